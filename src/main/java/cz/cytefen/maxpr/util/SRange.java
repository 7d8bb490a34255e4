/*
 * Mutable offset-and-length span; matchOverlap also counts a zero-length span that lies inside a
 * token, such as offset 5 against a token covering 5–6.
 */
package cz.cytefen.maxpr.util;

public class SRange {
	
	public int offset;
	public int length;
	
	public SRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}
	
	public boolean matchOverlap(HToken hToken) {
		return offset <= hToken.getOffset() && offset + length > hToken.getOffset() || hToken.getOffset() <= offset && offset < hToken.getOffset() + hToken.getLength();
	}

}
