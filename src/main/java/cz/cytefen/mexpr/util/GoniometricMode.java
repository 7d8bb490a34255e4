package cz.cytefen.mexpr.util;

/** Angle unit of the trigonometric functions. */
public enum GoniometricMode {
	RAD, DEG
}
