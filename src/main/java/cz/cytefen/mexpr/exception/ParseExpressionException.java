package cz.cytefen.mexpr.exception;

import cz.cytefen.mexpr.util.Chars;

/** An expression can't be parsed; the position, when set, is the faulty part of the source. */
public class ParseExpressionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private Chars position;

	public ParseExpressionException(String message) {
		super(message);
	}

	public Chars getPosition() {
		return position;
	}

	public void setPosition(Chars position) {
		this.position = position;
	}
}
