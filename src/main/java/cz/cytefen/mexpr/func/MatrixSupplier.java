/*
 * Builds matrices for matrix(...) calls and for two-level bracket literals. It takes any number of
 * arguments and hands them to TensorSupplier.sameShape, which requires each row to be a list
 * shaped like the first row and returns an unmodifiable copy.
 */
package cz.cytefen.mexpr.func;

import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.util.List;

/** Builds the matrix [[a, b], [c, d]] from row vectors of one length. */
public class MatrixSupplier implements FunctionalSupplier {
	public String getName() {
		return "matrix";
	}

	public String getDescription() {
		return "matrix of the row vectors";
	}

	public String getReturnType() {
		return "matrix";
	}

	public List<String> getSyntaxes() {
		return List.of("matrix(row1, row2, ...)", "[[a, b], [c, d]]");
	}

	public int getArgumentsCount() {
		return -1;
	}

	public Object apply(List<Object> args, GoniometricMode mode) {
		return TensorSupplier.sameShape(args, "Matrix row");
	}
}
