package cz.cytefen.swt.key;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Display-wide key filter: logs keys at debug level and runs the paste hook on Ctrl+V. */
public final class KeyLogger {
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyLogger.class);

	private static Runnable pasteRunnable;

	private KeyLogger() {
	}

	public static void init() {
		Display.getCurrent().addFilter(SWT.KeyDown, event -> {
			LOGGER.debug("key {} state {}", event.keyCode, event.stateMask);
			if (pasteRunnable != null && (event.stateMask & SWT.CTRL) != 0 && event.keyCode == 'v') {
				// the widget's own paste is suppressed, so the text is pasted once
				event.doit = false;
				pasteRunnable.run();
			}
		});
	}

	public static void setPasteRunnable(Runnable runnable) {
		pasteRunnable = runnable;
	}
}
