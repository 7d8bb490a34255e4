package cz.cytefen.swt.status;

import org.eclipse.jface.action.StatusLineManager;

/** Holds the main window's status line so that helpers can report to it. */
public final class StatusUtil {
	private static StatusLineManager statusLineManager;

	private StatusUtil() {
	}

	public static void setStatusLineManager(StatusLineManager manager) {
		statusLineManager = manager;
	}

	public static void setStatus(String message) {
		if (statusLineManager != null) {
			statusLineManager.setMessage(message);
		}
	}
}
