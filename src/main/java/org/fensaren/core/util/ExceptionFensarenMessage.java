package org.fensaren.core.util;

import java.nio.file.FileSystemException;

public final class ExceptionFensarenMessage {
	private ExceptionFensarenMessage() {
	}

	/** True when the throwable or one of its causes is of the given class. */
	public static boolean isException(Throwable e, Class<? extends Throwable> clazz) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (clazz.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/** Message of the deepest cause that has one. */
	public static String getInnermostMessage(Throwable e) {
		String message = null;
		for (Throwable t = e; t != null; t = t.getCause()) {
			message = t.getMessage() != null ? t.getMessage() : message;
		}
		return message != null ? message : e.getClass().getSimpleName();
	}

	/**
	 * Distinct messages of the throwable and its causes, joined by " - ". A file system
	 * exception's message is only the file name, so its class name goes before it.
	 */
	public static String getCombinedMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
			if (t instanceof FileSystemException) {
				message = t.getClass().getSimpleName() + ": " + message;
			}
			if (sb.indexOf(message) == -1) {
				sb.append(sb.length() > 0 ? " - " : "").append(message);
			}
		}
		return sb.toString();
	}
}
