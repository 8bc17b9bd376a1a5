/*
 * Swaps the arguments to LengthComparator, so the longest strings come first and ties between
 * equal lengths are also reversed.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** LengthComparator's order reversed. */
public class LengthReverseComparator extends LengthComparator {
	public LengthReverseComparator(Context ctx) {
		super(ctx);
	}

	@Override
	public int compare(String a, String b) {
		return super.compare(b, a);
	}
}
