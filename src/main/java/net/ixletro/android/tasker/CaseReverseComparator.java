/*
 * Reverses the order by swapping the arguments, so strings that differ only in case still compare
 * equal.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** CaseComparator's order reversed. */
public class CaseReverseComparator extends CaseComparator {
	public CaseReverseComparator(Context ctx) {
		super(ctx);
	}

	@Override
	public int compare(String a, String b) {
		return super.compare(b, a);
	}
}
