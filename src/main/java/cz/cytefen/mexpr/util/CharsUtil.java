/*
 * Static helper that returns the String form of a Chars value.
 */
package cz.cytefen.mexpr.util;

public final class CharsUtil {
	private CharsUtil() {
	}

	public static String toString(Chars chars) {
		return chars.toString();
	}
}
