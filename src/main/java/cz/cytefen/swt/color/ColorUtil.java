/*
 * Caches SWT colors by their exact hex string, so each distinct string creates one Color that all
 * callers share.
 */
package cz.cytefen.swt.color;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

public final class ColorUtil {
	private static final Map<String, Color> COLORS = new HashMap<>();

	private ColorUtil() {
	}

	/** Color for a "#RRGGBB" string, created once and shared. */
	public static synchronized Color getColor(String hex) {
		return COLORS.computeIfAbsent(hex, h -> {
			// substring(1) drops the '#'. For example, "#FF8000" gives 0xFF8000, which splits into
			// 255, 128, 0.
			int rgb = Integer.parseInt(h.substring(1), 16);
			return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
		});
	}
}
