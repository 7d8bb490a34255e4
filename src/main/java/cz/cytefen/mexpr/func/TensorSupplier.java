package cz.cytefen.mexpr.func;

import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.util.List;

/** Builds a tensor from matrices (or deeper tensors) of one shape. */
public class TensorSupplier implements FunctionalSupplier {
	public String getName() {
		return "tensor";
	}

	public String getDescription() {
		return "tensor of the matrices";
	}

	public String getReturnType() {
		return "tensor";
	}

	public List<String> getSyntaxes() {
		return List.of("tensor(m1, m2, ...)", "[[[a, b], [c, d]], [[e, f], [g, h]]]");
	}

	public int getArgumentsCount() {
		return -1;
	}

	public Object apply(List<Object> args, GoniometricMode mode) {
		return sameShape(args, "Tensor element");
	}

	static List<Object> sameShape(List<Object> args, String what) {
		String shape = shape(args.get(0));
		for (Object arg : args) {
			if (!(arg instanceof List) || !shape.equals(shape(arg))) {
				throw new EvaluateException(what + " " + arg + " differs in shape from " + args.get(0));
			}
		}
		return List.copyOf(args);
	}

	/** "2x3" for a list of two lists of three numbers, "" for a number. */
	private static String shape(Object value) {
		return value instanceof List<?> list ? list.size() + "x" + shape(list.get(0)) : "";
	}
}
