/*
 * Runs parsing and evaluation of one source text on whichever thread calls evaluate or
 * loadLibraries, and hands every user-visible update to a UI executor. execute records the calling
 * thread so that cancel, called from another thread, can set the flag and interrupt it. publish
 * drops updates both before queuing and again when they run on the UI thread. Parse failures end
 * the run after reporting a status and, for positioned errors, an error span; evaluation failures
 * report a status and the loop moves on.
 */
package cz.cytefen.maxpr;

import cz.cytefen.exception.ExceptionMessage;
import cz.cytefen.mexpr.Config;
import cz.cytefen.mexpr.SuppliersLibrary;
import cz.cytefen.mexpr.exception.ParseExpressionException;
import cz.cytefen.mexpr.exception.run.EvalInterruptedException;
import cz.cytefen.mexpr.exception.run.EvaluateException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;
import java.util.function.Consumer;

import org.fensaren.core.ParsedExpression;
import org.fensaren.core.SourcesEvaluator;
import org.fensaren.core.exception.UnableParseException;
import org.fensaren.core.util.ExceptionFensarenMessage;

/**
 * One lifecycle of background evaluation in single worker thread. Callbacks are executed (possibly asynchronously)
 * on the UI thread.
 */
final class ExpressionEvaluation {

    private final AppendableResult result;

    private final SourcesEvaluator evaluator;

    private final String source;

    private final Config config;

    private final Integer significantFiguresPrecision;

    private final boolean scientificFormat;

    private final Consumer<Runnable> uiExecutor;

    /**
     * Volatile because cancel writes it under the lock while the worker and the UI callbacks read
     * it without one.
     */
    private volatile boolean cancelled;

    /**
     * Thread currently inside execute, or null; guarded by this object's monitor so cancel never
     * interrupts a thread that has already left.
     */
    private Thread worker;

    ExpressionEvaluation(AppendableResult result,
                         SourcesEvaluator evaluator,
                         String source,
                         Config config,
                         Integer significantFiguresPrecision,
                         boolean scientificFormat,
                         Consumer<Runnable> uiExecutor) {
        this.result = result;
        this.evaluator = evaluator;
        this.source = source;
        this.config = config;
        this.significantFiguresPrecision = significantFiguresPrecision;
        this.scientificFormat = scientificFormat;
        this.uiExecutor = uiExecutor;
    }

    void evaluate() {
        execute(() -> {
            // Previous results and status are cleared as the first queued update of this run.
            publish(() -> {
                result.clearResults();
                result.setStatus(null);
            });
            List<ParsedExpression> expressions = parseExpressions();
            if (expressions == null) {
                return;
            }
            // A failure in one expression sets the status but the loop continues, so later results
            // are still appended and the status shows the last failure.
            for (ParsedExpression expression : expressions) {
                if (isCancelled()) {
                    return;
                }
                try {
                    Object value = expression.expressionParser.evaluate();
                    if (!isCancelled()) {
                        String text = formatResult(value, significantFiguresPrecision, scientificFormat);
                        publish(() -> result.appendResult(text));
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    // An interruption that surfaces as a wrapped EvalInterruptedException ends the
                    // run silently instead of being shown as an error.
                    if (!isCancelled()
                        && !ExceptionFensarenMessage.isException(e, EvalInterruptedException.class)) {
                        publish(() -> result
                            .setStatus(ExceptionMessage.getCombinedMessage("Unable to evaluate " + expression.expression, e)));
                    } else {
                        return;
                    }
                }
            }
        });
    }

    void loadLibraries(Consumer<List<SuppliersLibrary>> onLoaded) {
        execute(() -> {
            // The parsed list is discarded; a parse failure publishes its status, yet loading
            // still continues unless cancelled.
            parseExpressions();
            if (isCancelled()) {
                return;
            }
            try {
                List<SuppliersLibrary> libraries = config.getSuppliersLibraryList();
                publish(() -> onLoaded.accept(libraries));
            } catch (Exception e) {
                if (!isCancelled()) {
                    publish(() -> result.setStatus(ExceptionFensarenMessage.getCombinedMessage(e)));
                }
            }
        });
    }

    /**
     * Stops the remainder of the evaluation: no new results are reported. The evaluation initialized later
     * is not affected.
     */
    synchronized void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void execute(Runnable action) {
        // If cancel ran first the action never starts; otherwise the thread is registered so a
        // later cancel can interrupt it.
        synchronized (this) {
            if (cancelled) {
                return;
            }
            worker = Thread.currentThread();
        }
        try {
            action.run();
        } finally {
            // Resetting under the same lock that cancel holds means no interrupt can arrive after
            // worker becomes null.
            synchronized (this) {
                worker = null;
                // discard a possibly interrupt request which was not received by the library code
                Thread.interrupted();
            }
        }
    }

    private List<ParsedExpression> parseExpressions() {
        if (isCancelled()) {
            return null;
        }
        // Returns null on every failure path; callers treat null as either already reported or
        // cancelled.
        try {
            return evaluator.parseAll(source, config);
        } catch (UnableParseException e) {
            publish(() -> {
                result.setStatus(ExceptionFensarenMessage.getInnermostMessage(e));
                // Offset and length from the parser let the result sink mark the faulty span of
                // the source.
                result.markError(e.getOffset(), e.getLength());
            });
        } catch (Exception e) {
            // Errors caused by cancellation are swallowed so that a stale run reports nothing.
            if (isCancelled() || ExceptionFensarenMessage.isException(e, EvalInterruptedException.class)) {
                return null;
            }
            String message;
            if (ExceptionFensarenMessage.isException(e, ParseExpressionException.class)
                || ExceptionFensarenMessage.isException(e, EvaluateException.class)) {
                message = ExceptionFensarenMessage.getInnermostMessage(e);
            } else {
                message = ExceptionMessage.getCombinedMessage("Unable to parse ", e);
            }
            publish(() -> result.setStatus(message));
        }
        return null;
    }

    private boolean isCancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    private void publish(Runnable update) {
        if (!isCancelled()) {
            uiExecutor.accept(() -> {
                // Checked again on the UI thread because cancel may run between queuing and
                // execution; only the flag is read here, not the UI thread's interrupt status.
                if (!cancelled) {
                    update.run();
                }
            });
        }
    }

    /**
     * Finite doubles go through BigDecimal, are optionally rounded to the given significant
     * figures, and have trailing zeros stripped; exponent is the decimal position of the leading
     * digit. With scientificFormat, nonzero values whose exponent is below -3 or at least 7 become
     * mantissa E exponent: 12345678.0 gives precision 8, scale 0 and exponent 7, so 1.2345678E+7,
     * while 0.001 gives exponent -3 and stays 0.001. Other values, NaN and infinities included,
     * use String.valueOf.
     */
    static String formatResult(Object value, Integer significantFiguresPrecision, boolean scientificFormat) {
        if (value instanceof Double number && Double.isFinite(number)) {
            BigDecimal bd = BigDecimal.valueOf(number.doubleValue());
            if (significantFiguresPrecision != null) {
                bd = bd.round(new MathContext(significantFiguresPrecision.intValue()));
            }
            bd = bd.stripTrailingZeros();
            int exponent = bd.precision() - bd.scale() - 1;
            if (scientificFormat && bd.signum() != 0 && (exponent < -3 || exponent >= 7)) {
                return bd.movePointLeft(exponent).toPlainString() + "E" + (exponent >= 0 ? "+" : "") + exponent;
            }
            return bd.toPlainString();
        } else {
            return String.valueOf(value);
        }
    }
}
