/*
 * Raised when evaluation finds the thread's interrupt flag set; as an EvaluateException it is
 * caught by the same handlers.
 */
package cz.cytefen.mexpr.exception.run;

/** The evaluating thread was interrupted. */
public class EvalInterruptedException extends EvaluateException {
	private static final long serialVersionUID = 1L;

	public EvalInterruptedException() {
		super("Evaluation interrupted");
	}
}
