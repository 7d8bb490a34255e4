/*
 * Pairs one expression's source text with the parser built for it; parseAll creates these, and
 * evaluateAllParsed later calls evaluate on each parser.
 */
package org.fensaren.core;

import cz.cytefen.mexpr.ExpressionParser;

public class ParsedExpression {
    public CharSequence expression;
    public ExpressionParser expressionParser;

    public ParsedExpression(CharSequence expression, ExpressionParser expressionParser) {
        this.expression = expression;
        this.expressionParser = expressionParser;
    }
}
