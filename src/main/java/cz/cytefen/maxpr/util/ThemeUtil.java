/*
 * Classifies a colour as dark or light by its Rec. 709 weighted luminance on the 0–255 scale,
 * counting it dark below 128.
 */
package cz.cytefen.maxpr.util;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public final class ThemeUtil {

	private ThemeUtil() {

	}

	public static boolean isDark(Color background) {
		RGB rgb = background.getRGB();
		double luminance = 0.2126 * rgb.red + 0.7152 * rgb.green + 0.0722 * rgb.blue;
		return luminance < 128;
	}
}
