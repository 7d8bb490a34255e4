package cz.cytefen.mexpr.func;

/** A constant of a library: a public class with a no-argument constructor. */
public interface ConstantSupplier {
	String getName();

	String getDescription();

	Object getValue();
}
