/*
 * Turns expression text into SWT style ranges for syntax colouring. HToken splits the text, and
 * each token gets a foreground colour chosen by its first character from a light or a dark
 * palette. Ranges come out in text order, one per coloured token, with no background or font
 * style.
 */
package cz.cytefen.maxpr.util;

import cz.cytefen.swt.color.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class StyleRangesScanner {
	
	private static List<String> OPERATORS = List.of("+", "-", "*", "/", "^");
	
	private static List<String> PARENTHESES = List.of("(", ")");
	
	public static List<StyleRange> getStyleRanges(String str, boolean darkBackground) {
		Color operatorsColor = ColorUtil.getColor(darkBackground ? "#E5A1D9" : "#7F0055");
		Color parenthesesColor = ColorUtil.getColor(darkBackground ? "#E1BE72" : "#C45606");
		Color numberColor = ColorUtil.getColor(darkBackground ? "#91C7FF" : "#0000FF");
		Color identColor = ColorUtil.getColor(darkBackground ? "#7CD5CF" : "#408080");
		Color stringColor = ColorUtil.getColor(darkBackground ? "#B6D98B" : "#808000");
		Color commentColor = ColorUtil.getColor(darkBackground ? "#9AAAB4" : "#666666");
		Color directiveColor = ColorUtil.getColor(darkBackground ? "#DCB3FF" : "#ED17D5");
		List<StyleRange> ranges = new ArrayList<>();
		try {
			HToken fToken = new HToken(str);
			while (fToken.hasNext()) {
				// Reassigning fToken is required: each token's hasNext() scans from its own end,
				// so keeping the first instance would return the first token forever.
				fToken = fToken.next();
				String string = fToken.getString();
				// '@' and '#' are tested first because directives and comments can contain any
				// characters. One-char symbols other than operators and parentheses, such as ';'
				// or ',', get no range, and neither do words starting with '_'.
				if (string.charAt(0) == '@') {
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), directiveColor, null, SWT.NORMAL));
				} else if (string.charAt(0) == '#') {
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), commentColor, null, SWT.NORMAL));
				} else if (OPERATORS.contains(string)) {
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), operatorsColor, null, SWT.NORMAL));
				} else if (PARENTHESES.contains(string)) {
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), parenthesesColor, null, SWT.NORMAL));
				} else if (Character.isDigit(string.charAt(0))){
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), numberColor, null, SWT.NORMAL));
				} else if (Character.isAlphabetic(string.charAt(0))){
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), identColor, null, SWT.NORMAL));
				} else if (string.charAt(0) == '"'){
					ranges.add(new StyleRange(fToken.getOffset(), fToken.getLength(), stringColor, null, SWT.NORMAL));
				}
			}
		} catch (Exception e) {
			// invalid input: keep the ranges found so far
		}
		return ranges;
	}
	
	/**
	 * Returns the earliest \r or \n at or after fromPos, or -1 if there is neither, in the same
	 * way as HToken.findStringLineEnd.
	 */
	public static int findStringLineEnd(int fromPos, String text) {
		int rPos = text.indexOf("\r", fromPos);
		int nPos = text.indexOf("\n", fromPos);
		if (rPos == -1) {
			return nPos;
		}
		if (nPos == -1) {
			return rPos;
		}
		return Math.min(rPos, nPos);
	}


}
