package cz.cytefen.mexpr.util;

public enum FuncTag {
	/** the function takes a vector argument */
	VECTOR_ARG
}
