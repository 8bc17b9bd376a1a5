/*
 * Reverses NumericComparator by swapping the arguments, so text now comes before numbers.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** NumericComparator's order reversed. */
public class NumericReverseComparator extends NumericComparator {
	public NumericReverseComparator(Context ctx) {
		super(ctx);
	}

	@Override
	public int compare(String a, String b) {
		return super.compare(b, a);
	}
}
