/*
 * Supplies the embedded constants pi and e as Double values. The private constructor makes
 * CONSTANTS hold the only instances, and Config wraps each one for the embedded library when
 * predefined classes are enabled.
 */
package cz.cytefen.mexpr.func;

import java.util.List;

/** A constant of the embedded library; CONSTANTS holds all of them. */
public class PredefinedConstant implements ConstantSupplier {
	public static final List<ConstantSupplier> CONSTANTS = List.of(
			new PredefinedConstant("pi", "ratio of a circle's circumference to its diameter", Math.PI),
			new PredefinedConstant("e", "base of the natural logarithm", Math.E));

	private final String name;

	private final String description;

	private final Double value;

	private PredefinedConstant(String name, String description, Double value) {
		this.name = name;
		this.description = description;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}
}
