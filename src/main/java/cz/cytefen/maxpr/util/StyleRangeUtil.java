/*
 * Keeps a start-ordered list of SWT style ranges in step with edits: ranges touched by an insert
 * are pulled out, and new ones are slotted back in order.
 */
package cz.cytefen.maxpr.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.custom.StyleRange;

public class StyleRangeUtil {

	/**
	 * 
	 * @param ranges                  input range
	 * @param offset                  insert offset
	 * @param length                  insert length
	 * @return removed StyleRanges
	 */
	public static List<StyleRange> removeOverlapingStyleRanges(List<StyleRange> ranges, int offset, int length) {
		List<StyleRange> removedStyleRanges = new ArrayList<>();
		Iterator<StyleRange> iterator = ranges.iterator();
		while (iterator.hasNext()) {
			StyleRange styleRange = iterator.next();
			int sOffset = styleRange.start;
			int sLength = styleRange.length;
			// A range is removed if it contains offset or starts inside the inserted span; for a
			// range at 5 with length 3, an insert at 7 removes it and one at 8 keeps it.
			if (sOffset <= offset && offset < sOffset + sLength || offset <= sOffset && sOffset < offset + length) {
				removedStyleRanges.add(styleRange);
				iterator.remove();
			}
		}
		return removedStyleRanges;
	}
	
	public static void insertStyleRange(List<StyleRange> ranges, StyleRange insertStyleRange) {
		for (int i = 0; i < ranges.size(); i++) {
			StyleRange styleRange = ranges.get(i);
			// Inserts before the first range with a greater start, so equal starts go after
			// existing ones and an empty list simply appends.
			if (styleRange.start > insertStyleRange.start) {
				ranges.add(i, insertStyleRange);
				return;
			}
		}
		ranges.add(insertStyleRange);
	}

}
