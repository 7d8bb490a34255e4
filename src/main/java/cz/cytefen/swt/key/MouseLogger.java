/*
 * Installs a display-wide mouse-down filter that logs the button, position and widget at debug
 * level.
 */
package cz.cytefen.swt.key;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs mouse clicks at debug level. */
public final class MouseLogger {
	private static final Logger LOGGER = LoggerFactory.getLogger(MouseLogger.class);

	private MouseLogger() {
	}

	public static void init() {
		// Display.getCurrent() is null off the UI thread, so init must run there.
		Display.getCurrent().addFilter(SWT.MouseDown,
				event -> LOGGER.debug("mouse {} at {},{} on {}", event.button, event.x, event.y, event.widget));
	}
}
