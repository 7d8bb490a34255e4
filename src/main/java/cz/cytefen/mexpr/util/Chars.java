package cz.cytefen.mexpr.util;

/** A part of a source text; the offset is absolute in the source. */
public class Chars implements CharSequence {
	private final String source;

	private final int offset;

	private final int length;

	public Chars(String source, int offset, int length) {
		this.source = source;
		this.offset = offset;
		this.length = length;
	}

	public int getOffset() {
		return offset;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		return source.charAt(offset + index);
	}

	/** The part from start to end of this part, still positioned in the whole source. */
	@Override
	public Chars subSequence(int start, int end) {
		return new Chars(source, offset + start, end - start);
	}

	@Override
	public String toString() {
		return source.substring(offset, offset + length);
	}
}
