package cz.cytefen.mexpr.exception.run;

/** An expression can't be evaluated. */
public class EvaluateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EvaluateException(String message) {
		super(message);
	}
}
