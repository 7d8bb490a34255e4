package cz.cytefen.exception;

import org.fensaren.core.util.ExceptionFensarenMessage;

public final class ExceptionMessage {
	private ExceptionMessage() {
	}

	/** The prefix followed by the messages of the exception and its causes. */
	public static String getCombinedMessage(String prefix, Exception e) {
		return prefix + ": " + ExceptionFensarenMessage.getCombinedMessage(e);
	}
}
