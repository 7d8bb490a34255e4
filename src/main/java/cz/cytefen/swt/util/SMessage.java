package cz.cytefen.swt.util;

import cz.cytefen.swt.status.StatusUtil;

import org.fensaren.core.util.ExceptionFensarenMessage;

public final class SMessage {
	private SMessage() {
	}

	/** An action that may throw. */
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	/** Runs the action; a failure is shown in the status line instead of being thrown. */
	public static void withErrorStatus(ThrowingRunnable action) {
		try {
			action.run();
		} catch (Exception e) {
			StatusUtil.setStatus(ExceptionFensarenMessage.getCombinedMessage(e));
		}
	}
}
