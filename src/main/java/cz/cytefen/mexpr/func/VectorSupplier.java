/*
 * Builds vectors for vector(...) calls and for bracket literals whose elements are not all lists.
 * Each argument must be a Double, otherwise EvaluateException is thrown, so [1, "a"] fails. The
 * result is an unmodifiable copy, and [] gives an empty vector.
 */
package cz.cytefen.mexpr.func;

import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.util.List;

/** Builds the vector [a, b, ...] from numbers. */
public class VectorSupplier implements FunctionalSupplier {
	public String getName() {
		return "vector";
	}

	public String getDescription() {
		return "vector of the numbers";
	}

	public String getReturnType() {
		return "vector";
	}

	public List<String> getSyntaxes() {
		return List.of("vector(a, b, ...)", "[a, b, ...]");
	}

	public int getArgumentsCount() {
		return -1;
	}

	public Object apply(List<Object> args, GoniometricMode mode) {
		for (Object arg : args) {
			if (!(arg instanceof Double)) {
				throw new EvaluateException("Vector element " + arg + " is not a number");
			}
		}
		return List.copyOf(args);
	}
}
