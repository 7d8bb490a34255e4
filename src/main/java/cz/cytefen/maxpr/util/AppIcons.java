/*
 * Registers an icon under a key, loading it from /icons/dark or /icons/light depending on the
 * current display's widget background, so it must run on the SWT UI thread.
 */
package cz.cytefen.maxpr.util;

import cz.cytefen.swt.image.ImageUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public final class AppIcons {

	private AppIcons() {

	}

	public static void put(String key, String icon) {
		boolean dark = ThemeUtil.isDark(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		String theme = dark ? "dark" : "light";
		ImageUtil.put(key, "/icons/" + theme + "/" + icon + ".png");
	}

}
