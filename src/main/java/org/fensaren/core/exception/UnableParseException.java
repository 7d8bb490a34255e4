package org.fensaren.core.exception;

/** A source can't be parsed; offset and length mark the faulty span in the source. */
public class UnableParseException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int offset;

	private final int length;

	public UnableParseException(String message, int offset, int length) {
		super(message);
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
