/*
 * Finds the run of letters and digits ending just before a caret position.
 */
package cz.cytefen.maxpr.util;

public class PrevTokenAnalyzer {

	/**
	 * Find the alphanumeric token ending just before position.
	 * 
	 * @param str
	 * @param position
	 * @return previous token, or empty string when there is none or it starts with a digit
	 */
	public static String prevToken(String str, int position) {
		int pos = position;
		while (--pos >= 0 && (Character.isAlphabetic(str.charAt(pos)) || Character.isDigit(str.charAt(pos)))) {

		}
		if (pos + 1 == position) {
			return "";
		}
		if (Character.isDigit(str.charAt(pos + 1))) {
			return "";
		}
		return str.substring(pos + 1, position);
	}

	public static void main(String[] args) {
		// For " (2abc" at 5 the run is "2ab", because the 'c' sits at the position itself; it
		// starts with a digit, so this prints an empty line.
		System.out.println(prevToken(" (2abc", 5));
	}

}
