package cz.cytefen.mexpr.util;

import java.util.regex.Pattern;

/**
 * Splits a statement at its definition separator '=' (outside strings and comments): "x = 3" and
 * "f(a, b) = a + b" are definitions, a statement without '=' is an expression.
 */
public class LeftRight {
	private static final Pattern NAME = Pattern.compile("\\s*[A-Za-z_]\\w*\\s*(\\(\\s*[A-Za-z_]\\w*\\s*(,\\s*[A-Za-z_]\\w*\\s*)*\\))?\\s*");

	private final Chars statement;

	private final int separatorPos;

	/** @param separatorPos position of '=' in the statement, or -1 to find it */
	public LeftRight(Chars statement, int separatorPos) {
		this.statement = statement;
		this.separatorPos = separatorPos >= 0 ? separatorPos : findSeparator(statement);
	}

	private static int findSeparator(Chars statement) {
		boolean inText = false;
		for (int i = 0; i < statement.length(); i++) {
			char ch = statement.charAt(i);
			if (ch == '"') {
				inText = !inText;
			} else if (!inText && ch == '#') {
				return -1;
			} else if (!inText && ch == '=') {
				return i;
			}
		}
		return -1;
	}

	public boolean isCommented() {
		return statement.toString().strip().startsWith("#");
	}

	public boolean isExpression() {
		return separatorPos == -1;
	}

	public boolean isDef() {
		return separatorPos != -1 && NAME.matcher(statement.subSequence(0, separatorPos)).matches();
	}

	/** The defined name, with its parameter list for a function: "f(a, b)". */
	public String getVariableName() {
		return statement.subSequence(0, separatorPos).toString().strip();
	}

	public int getRightOffset() {
		return separatorPos + 1;
	}

	public int getRightLength() {
		return statement.length() - separatorPos - 1;
	}
}
