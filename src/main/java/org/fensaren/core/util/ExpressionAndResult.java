/*
 * Holds an expression's source text with the value its evaluation returned, as evaluateAllParsed
 * builds it.
 */
package org.fensaren.core.util;

public class ExpressionAndResult {
    public CharSequence expression;

    public Object result;

    public ExpressionAndResult(CharSequence expression, Object result) {
        super();
        this.expression = expression;
        this.result = result;
    }
}
