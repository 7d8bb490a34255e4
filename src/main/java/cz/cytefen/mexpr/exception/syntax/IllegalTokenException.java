package cz.cytefen.mexpr.exception.syntax;

import cz.cytefen.mexpr.exception.ParseExpressionException;

/** A character sequence that is no token; offset and length are its span in the scanned text. */
public class IllegalTokenException extends ParseExpressionException {
	private static final long serialVersionUID = 1L;

	private final int offset;

	private final int length;

	public IllegalTokenException(String token, int offset, int length) {
		super("Illegal token '" + token + "'");
		this.offset = offset;
		this.length = length;
	}

	public IllegalTokenException(String token, int offset, int length, String source) {
		this(token, offset, length);
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
