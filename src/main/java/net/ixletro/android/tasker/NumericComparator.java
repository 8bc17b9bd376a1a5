/*
 * Orders strings by numeric value when both parse as numbers, puts numbers before text, and
 * otherwise falls back to CaseComparator.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Smallest number first; values that are not numbers come after them, alphabetically. */
public class NumericComparator extends CaseComparator {
	public NumericComparator(Context ctx) {
		super(ctx);
	}

	@Override
	public int compare(String a, String b) {
		Double x = StringUtil.parseDouble(a), y = StringUtil.parseDouble(b);
		// Example: "9" sorts before "10", unlike plain string order.
		if(x != null && y != null)
			return Double.compare(x, y);
		// Example: "5" against "x" gives -1.
		if(x != null || y != null)
			return x != null ? -1 : 1;
		return super.compare(a, b);
	}
}
