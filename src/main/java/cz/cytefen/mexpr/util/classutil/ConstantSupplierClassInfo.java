/*
 * Copies a constant supplier's name and description once at construction, keeps the supplier
 * itself, and orders instances by name.
 */
package cz.cytefen.mexpr.util.classutil;

import cz.cytefen.mexpr.func.ConstantSupplier;

public class ConstantSupplierClassInfo implements Comparable<ConstantSupplierClassInfo> {
	public String constantName;

	public String constantDescription;

	public ConstantSupplier supplier;

	public ConstantSupplierClassInfo(ConstantSupplier supplier) {
		this.supplier = supplier;
		this.constantName = supplier.getName();
		this.constantDescription = supplier.getDescription();
	}

	@Override
	public int compareTo(ConstantSupplierClassInfo o) {
		// String.compareTo is case-sensitive, so "Z" sorts before "a".
		return constantName.compareTo(o.constantName);
	}
}
