/*
 * Defines the embedded library's functions as instances of one class. Each instance carries its
 * metadata and a lambda over the argument list and angle mode. The unary and trigonometric
 * factories build the one-argument entries, while min, max, sum and avg are written out in full.
 * Every lambda checks its arguments through numbers or vector and throws EvaluateException on the
 * wrong kind. The bracket builders are appended as their own classes, so they can also be called
 * by name.
 */
package cz.cytefen.mexpr.func;

import cz.cytefen.mexpr.exception.run.EvaluateException;
import cz.cytefen.mexpr.util.FuncTag;
import cz.cytefen.mexpr.util.GoniometricMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;

/** A function of the embedded library; FUNCTIONS holds all of them. */
public class PredefinedFunction implements FunctionalSupplier {
	/**
	 * The min and max Optionals are never empty, because the parser rejects a -1 function called
	 * without arguments. sum of an empty vector gives 0, and avg of an empty vector gives NaN
	 * through orElse.
	 */
	public static final List<FunctionalSupplier> FUNCTIONS = List.of(
			trigonometric("sin", "sine", Math::sin, false), trigonometric("cos", "cosine", Math::cos, false),
			trigonometric("tan", "tangent", Math::tan, false), trigonometric("asin", "arc sine", Math::asin, true),
			trigonometric("acos", "arc cosine", Math::acos, true), trigonometric("atan", "arc tangent", Math::atan, true),
			unary("sqrt", "square root", Math::sqrt), unary("abs", "absolute value", Math::abs),
			unary("exp", "e to the power of x", Math::exp), unary("ln", "natural logarithm", Math::log),
			unary("log", "decimal logarithm", Math::log10), unary("round", "nearest integer", x -> (double) Math.round(x)),
			unary("floor", "largest integer not above x", Math::floor),
			unary("ceil", "smallest integer not below x", Math::ceil),
			new PredefinedFunction("min", "smallest of the numbers", "min(a, b, ...)", -1, Set.of(),
					(args, mode) -> numbers(args, "min").stream().min(Double::compare).get()),
			new PredefinedFunction("max", "largest of the numbers", "max(a, b, ...)", -1, Set.of(),
					(args, mode) -> numbers(args, "max").stream().max(Double::compare).get()),
			new PredefinedFunction("sum", "sum of the vector's numbers", "sum(v)", 1, Set.of(FuncTag.VECTOR_ARG),
					(args, mode) -> numbers(vector(args, "sum"), "sum").stream().mapToDouble(d -> d).sum()),
			new PredefinedFunction("avg", "average of the vector's numbers", "avg(v)", 1, Set.of(FuncTag.VECTOR_ARG),
					(args, mode) -> numbers(vector(args, "avg"), "avg").stream().mapToDouble(d -> d).average()
							.orElse(Double.NaN)),
			new VectorSupplier(), new MatrixSupplier(), new TensorSupplier());

	private final String name;

	private final String description;

	private final String syntax;

	private final int argumentsCount;

	private final Set<FuncTag> tags;

	private final BiFunction<List<Object>, GoniometricMode, Object> function;

	private PredefinedFunction(String name, String description, String syntax, int argumentsCount, Set<FuncTag> tags,
			BiFunction<List<Object>, GoniometricMode, Object> function) {
		this.name = name;
		this.description = description;
		this.syntax = syntax;
		this.argumentsCount = argumentsCount;
		this.tags = tags;
		this.function = function;
	}

	private static PredefinedFunction unary(String name, String description, DoubleUnaryOperator operator) {
		// The parser checks beforehand that exactly one argument is given, so index 0 exists.
		return new PredefinedFunction(name, description, name + "(x)", 1, Set.of(),
				(args, mode) -> operator.applyAsDouble(numbers(args, name).get(0)));
	}

	/** Takes (or, for an inverse, gives) the angle in the unit of the mode. */
	private static PredefinedFunction trigonometric(String name, String description, DoubleUnaryOperator operator,
			boolean inverse) {
		return new PredefinedFunction(name, description, name + "(x)", 1, Set.of(), (args, mode) -> {
			double x = numbers(args, name).get(0);
			// Any mode other than DEG passes values through as radians. In DEG, sin(30) computes
			// sin of 30 degrees in radians, giving 0.5, and asin(0.5) converts the result back to
			// 30.
			if (mode != GoniometricMode.DEG) {
				return operator.applyAsDouble(x);
			}
			return inverse ? Math.toDegrees(operator.applyAsDouble(x)) : operator.applyAsDouble(Math.toRadians(x));
		});
	}

	private static List<Object> vector(List<Object> args, String name) {
		// Only the first argument is checked here. numbers then rejects nested lists, so sum of a
		// matrix fails.
		if (!(args.get(0) instanceof List<?> list)) {
			throw new EvaluateException(name + " needs a vector, not " + args.get(0));
		}
		return new ArrayList<>(list);
	}

	private static List<Double> numbers(List<Object> args, String name) {
		List<Double> numbers = new ArrayList<>();
		for (Object arg : args) {
			// Anything but a Double is rejected, including vectors, so sqrt([1]) throws.
			if (!(arg instanceof Double number)) {
				throw new EvaluateException(name + " needs numbers, not " + arg);
			}
			numbers.add(number);
		}
		return numbers;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getReturnType() {
		// Every instance of this class yields a number; the bracket builders report their own
		// types in their own classes.
		return "number";
	}

	public List<String> getSyntaxes() {
		return List.of(syntax);
	}

	public int getArgumentsCount() {
		return argumentsCount;
	}

	public Set<FuncTag> getTags() {
		// Only sum and avg carry VECTOR_ARG; all others have the empty set.
		return tags;
	}

	public Object apply(List<Object> args, GoniometricMode mode) {
		return function.apply(args, mode);
	}
}
