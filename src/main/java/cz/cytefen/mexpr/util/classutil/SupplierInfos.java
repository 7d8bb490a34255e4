package cz.cytefen.mexpr.util.classutil;

import java.util.ArrayList;
import java.util.List;

/** Functions and constants of one library. */
public class SupplierInfos {
	public List<FunctionalSupplierClassInfo> funcInfos = new ArrayList<>();

	public List<ConstantSupplierClassInfo> consInfos = new ArrayList<>();
}
