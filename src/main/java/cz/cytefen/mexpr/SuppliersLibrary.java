package cz.cytefen.mexpr;

import cz.cytefen.mexpr.util.classutil.SupplierInfos;

/** A named set of functions and constants: the embedded one or one external jar. */
public class SuppliersLibrary {
	public boolean embedded;

	public String name;

	public SupplierInfos supplierInfos;

	public SuppliersLibrary(boolean embedded, String name, SupplierInfos supplierInfos) {
		this.embedded = embedded;
		this.name = name;
		this.supplierInfos = supplierInfos;
	}
}
