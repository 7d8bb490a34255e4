/*
 * Copies a function supplier's name, return type, description, class and tags once at
 * construction. It keeps the supplier so that syntaxes can be read later, and it orders instances
 * by function name.
 */
package cz.cytefen.mexpr.util.classutil;

import cz.cytefen.mexpr.func.FunctionalSupplier;
import cz.cytefen.mexpr.util.FuncTag;

import java.util.Set;

public class FunctionalSupplierClassInfo implements Comparable<FunctionalSupplierClassInfo> {
	public String functionName;

	public String returnType;

	public String functionDescription;

	public Class<?> supplierClass;

	public Set<FuncTag> tags;

	public FunctionalSupplier supplier;

	public FunctionalSupplierClassInfo(FunctionalSupplier supplier) {
		this.supplier = supplier;
		this.functionName = supplier.getName();
		this.returnType = supplier.getReturnType();
		this.functionDescription = supplier.getDescription();
		this.supplierClass = supplier.getClass();
		this.tags = supplier.getTags();
	}

	public String getSyntaxesString() {
		// Syntaxes are read from the supplier on each call, so two entries give "f(x), f(x, y)".
		return String.join(", ", supplier.getSyntaxes());
	}

	@Override
	public int compareTo(FunctionalSupplierClassInfo o) {
		return functionName.compareTo(o.functionName);
	}
}
