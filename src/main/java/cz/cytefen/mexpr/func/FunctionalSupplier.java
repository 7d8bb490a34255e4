package cz.cytefen.mexpr.func;

import cz.cytefen.mexpr.util.FuncTag;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.util.List;
import java.util.Set;

/**
 * A function of a library: a public class with a no-argument constructor. Arguments and results
 * are Double numbers, List vectors (nested for matrices and tensors) or Strings.
 */
public interface FunctionalSupplier {
	String getName();

	String getDescription();

	/** e.g. "number" or "vector" */
	String getReturnType();

	/** e.g. "sin(x)" */
	List<String> getSyntaxes();

	/** number of arguments, or -1 for one or more */
	int getArgumentsCount();

	default Set<FuncTag> getTags() {
		return Set.of();
	}

	Object apply(List<Object> args, GoniometricMode mode);
}
