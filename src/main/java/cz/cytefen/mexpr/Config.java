/*
 * Holds the evaluation settings through chained with-methods that return this, and builds the list
 * of function libraries lazily on first request. Changing the external libraries or the
 * predefined-classes flag drops the cached list, so the next getSuppliersLibraryList call rebuilds
 * it. The angle mode and the metric-prefix flag are read directly and do not touch the cache.
 */
package cz.cytefen.mexpr;

import cz.cytefen.mexpr.func.ConstantSupplier;
import cz.cytefen.mexpr.func.FunctionalSupplier;
import cz.cytefen.mexpr.func.PredefinedConstant;
import cz.cytefen.mexpr.func.PredefinedFunction;
import cz.cytefen.mexpr.util.GoniometricMode;
import cz.cytefen.mexpr.util.classutil.ClassNamesUtil;
import cz.cytefen.mexpr.util.classutil.ConstantSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.FunctionalSupplierClassInfo;
import cz.cytefen.mexpr.util.classutil.SupplierInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Settings of an evaluation and the function libraries it uses. */
public class Config {
	private GoniometricMode goniometricMode = GoniometricMode.RAD;

	/**
	 * False by default, so ExpressionParser rejects a number followed by a metric prefix unless
	 * this is turned on.
	 */
	private boolean defaultMetricPrefixes;

	/**
	 * Empty by default, which leaves only the embedded library.
	 */
	private Collection<File> externalLibraries = List.of();

	private boolean predefinedClasses = true;

	private List<SuppliersLibrary> suppliersLibraryList;

	public Config withGoniometricMode(GoniometricMode goniometricMode) {
		this.goniometricMode = goniometricMode;
		return this;
	}

	public Config withDefaultMetricPrefixes(boolean defaultMetricPrefixes) {
		this.defaultMetricPrefixes = defaultMetricPrefixes;
		return this;
	}

	public Config withExternalLibraries(Collection<File> externalLibraries) {
		this.externalLibraries = externalLibraries;
		// Cleared so the next getSuppliersLibraryList call scans the new jars.
		suppliersLibraryList = null;
		return this;
	}

	public Config withPredefinedClasses(boolean predefinedClasses) {
		this.predefinedClasses = predefinedClasses;
		suppliersLibraryList = null;
		return this;
	}

	public GoniometricMode getGoniometricMode() {
		return goniometricMode;
	}

	public boolean isDefaultMetricPrefixes() {
		return defaultMetricPrefixes;
	}

	/**
	 * The embedded library first (empty without predefined classes), then one library per
	 * external jar, named after the jar.
	 */
	public synchronized List<SuppliersLibrary> getSuppliersLibraryList() {
		// Each jar is scanned by ClassNamesUtil only when the list is built, so name lookups
		// during parsing reuse the result.
		if (suppliersLibraryList == null) {
			List<SuppliersLibrary> list = new ArrayList<>();
			SupplierInfos embedded = new SupplierInfos();
			if (predefinedClasses) {
				for (FunctionalSupplier function : PredefinedFunction.FUNCTIONS) {
					embedded.funcInfos.add(new FunctionalSupplierClassInfo(function));
				}
				for (ConstantSupplier constant : PredefinedConstant.CONSTANTS) {
					embedded.consInfos.add(new ConstantSupplierClassInfo(constant));
				}
			}
			// Added even when empty, so the embedded library always comes first; ExpressionParser
			// takes the first match in list order, so a predefined name wins over the same name in
			// a jar.
			list.add(new SuppliersLibrary(true, "Predefined", embedded));
			for (File jar : externalLibraries) {
				list.add(new SuppliersLibrary(false, jar.getName(), ClassNamesUtil.getSupplierInfos(jar)));
			}
			suppliersLibraryList = list;
		}
		return suppliersLibraryList;
	}
}
