/*
 * Splits expression text into positioned tokens: one-character symbols, numbers, words,
 * double-quoted strings, '#' comments and line-start '@' directives. Whitespace is skipped, and
 * anything else throws IllegalTokenException. Callers construct it over the whole text, then loop
 * hasNext() and next(), replacing their variable with each returned token. That token shares the
 * text and resumes scanning from its own end.
 */
package cz.cytefen.maxpr.util;

import cz.cytefen.mexpr.exception.syntax.IllegalTokenException;

public class HToken {

	private static final String specialOneChar = "(){}[]+-/*;%^,=";

	private String str;

	private String token;

	/**
	 * Start inclusive and end exclusive within str, and null on the instance from the public
	 * constructor, so only tokens returned by next() have an offset or length.
	 */
	private int[] tokenPos;

	private HToken nextToken;

	private boolean nextTokenPresent;

	private HToken() {

	}

	public HToken(String str) {
		this.str = str;
	}

	
	/**
	 * Precondition: must call hasNext
	 * @return next token
	 */
	public HToken next() {
		// hasNext() has already scanned and cached the successor, so the pair scans only once;
		// next() called alone falls back to a fresh scan and throws at the end of the text.
		if (nextTokenPresent) {
			return nextToken;
		} else {
			HToken fToken = nextInternal();
			if (fToken == null) {
				throw new IllegalStateException("Unexpected end");
			}
			return fToken;
		}
	}

	private HToken nextInternal() {
		int[] nextTokenDim = findToken(str, tokenPos == null ? 0 : tokenPos[1]);
		if (nextTokenDim == null) {
			return null;
		}
		HToken fToken = new HToken();
		fToken.tokenPos = nextTokenDim;
		fToken.token = str.substring(nextTokenDim[0], nextTokenDim[1]);
		fToken.str = str;
		nextToken = fToken;
		nextTokenPresent = true;
		return fToken;
	}

	/**
	 * @return true if is next token present
	 */
	public boolean hasNext() {
		return nextInternal() != null;
	}

	/**
	 * Returns {start, end} of the first token at or after fromPos, or null if only whitespace
	 * remains. An '@' anywhere other than a line start is illegal, and comments and directives
	 * stop before the first \r or \n, or at the end of the text.
	 */
	private static int[] findToken(String str, int fromPos) {
		for (int i = fromPos; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (!Character.isWhitespace(ch)) {
				if (ch == '@' && isOnLineBeginning(i, str)) {
					int end = findStringLineEnd(i, str);
					return new int[] { i, end == -1 ? str.length() : end };
				} else if (ch == '#') {
					int end = findStringLineEnd(i, str);
					return new int[] { i,  end == -1 ? str.length() : end };
				} else if (specialOneChar.indexOf(ch) != -1) {
					return new int[] {i, i+1};
				} else if (ch == '"') {
					return parseText(str, i);
				} else if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_'
						|| ch == '+' || ch == '-') {
					// Words end at whitespace or a one-char symbol; any other character throws
					// with the text up to and including it, e.g. "ab$" at offset 0 with length 3.
					if (ch >= '0' && ch <= '9') {
						return parseNumber(str, i);
					}
					int j = i + 1;
					for (; j < str.length(); j++) {
						char chNow = str.charAt(j);
						if (Character.isWhitespace(chNow) || specialOneChar.indexOf(chNow) != -1) {
							break;
						}
						if ((chNow >= 'A' && chNow <= 'Z') || (chNow >= 'a' && chNow <= 'z') || (chNow >= '0' && chNow <= '9') || chNow == '_') {
							continue;
						}
						throw new IllegalTokenException(str.substring(i, j + 1), i, 1 + j - i);
					}
					return new int[] { i, j };
				} else {
					throw new IllegalTokenException(Character.toString(ch), i, 1);
				}
			}
		}
		return null;
	}

	/**
	 * There are no escapes: the next quote closes the string, so "a" at 0 spans {0, 3}, and an
	 * unclosed string reports the rest of the text.
	 */
	private static int[] parseText(String str, int firstDoubleQuoteCharacterIndex) {
		int indexOf = str.indexOf('"', firstDoubleQuoteCharacterIndex + 1);
		if (indexOf < 0) {
			String rest = str.substring(firstDoubleQuoteCharacterIndex);
			throw new IllegalTokenException(rest, firstDoubleQuoteCharacterIndex, rest.length(), str);
		}
		return new int[] { firstDoubleQuoteCharacterIndex, indexOf + 1 };
	}

	/**
	 * Trace of "12.5e-3": digits, then a '.' that must be followed by a digit ("3.x" fails as
	 * "3."), then 'e', an optional sign and a digit, giving {0, 7}.
	 */
	private static int[] parseNumber(String str, int firstNumberCharacterIndex) {
		boolean exponentState = false;
		boolean numberInExponent = false;
		int i = firstNumberCharacterIndex + 1;
		for (; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch >= '0' && ch <= '9') {
				if (exponentState) {
					numberInExponent = true;
				}
				continue;
			} else if (ch == '.') {
				i++;
				if (i >= str.length()) {
					String rest = str.substring(firstNumberCharacterIndex);
					throw new IllegalTokenException(rest, firstNumberCharacterIndex, rest.length(), str);
				}
				ch = str.charAt(i);
				if (ch >= '0' && ch <= '9') {
					continue;
				}
				throw new IllegalTokenException(str.substring(firstNumberCharacterIndex, i), firstNumberCharacterIndex, i - firstNumberCharacterIndex);
			} else if (ch == 'E' || ch == 'e') {
				if (exponentState) {
					throw new IllegalTokenException(str.substring(firstNumberCharacterIndex, i), firstNumberCharacterIndex, i - firstNumberCharacterIndex);
				}
				i++;
				if (i >= str.length()) {
					i--;
					break;
				}
				ch = str.charAt(i);
				if (ch == '+' || ch == '-' || Character.isDigit(ch)) {
					if (!Character.isDigit(ch)) {
						i++;
					}
					if (i >= str.length()) {
						String rest = str.substring(firstNumberCharacterIndex);
						throw new IllegalTokenException(rest, firstNumberCharacterIndex, rest.length());
					}
					ch = str.charAt(i);
					if (ch >= '0' && ch <= '9') {
						exponentState = true;
						numberInExponent = true;
						continue;
					} else {
						// A signed exponent with no digit after it, as in "2e+x", steps back to
						// the 'e', so the token is just "2".
						i -= 2;
						break;
					}
				} else {
					// Likewise a lone 'e', as in "2e" or "2ex", is left out of the number.
					i--;
					break;
				}
			} else {
				break;
			}
		}
		if (exponentState && !numberInExponent) {
			throw new IllegalTokenException(str.substring(firstNumberCharacterIndex, i), firstNumberCharacterIndex, i - firstNumberCharacterIndex);
		}
		return new int[] { firstNumberCharacterIndex, i };
	}


	/**
	 * 
	 * @return string token value
	 */
	public String getString() {
		return token;
	}

	@Override
	public String toString() {
		return token;
	}

	/**
	 * 
	 * @return offset
	 */
	public int getOffset() {
		return tokenPos[0];
	}

	/**
	 * 
	 * @return length
	 */
	public int getLength() {
		return tokenPos[1] - tokenPos[0];
	}
	
	public String getExpressionFromPos() {
		return str.substring(tokenPos[0]);
	}
	
	public static boolean isText(String string) {
		return string.startsWith("\"");
	}
	
	/**
	 * Returns the earliest \r or \n at or after fromPos, or -1 if there is neither, so CR, LF and
	 * CRLF all stop at the first break character.
	 */
	public static int findStringLineEnd(int fromPos, String text) {
		int rPos = text.indexOf("\r", fromPos);
		int nPos = text.indexOf("\n", fromPos);
		if (rPos == -1) {
			return nPos;
		}
		if (nPos == -1) {
			return rPos;
		}
		return Math.min(rPos, nPos);
	}

	public static boolean isOnLineBeginning(int pos, String text) {
		if (pos == 0) {
			return true;
		}
		char ch = text.charAt(pos - 1);
		return ch == '\r' || ch == '\n';
	}

}
