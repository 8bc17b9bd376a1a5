/*
 * Compares strings by length first and breaks ties with CaseComparator's compare, so "ab" sorts
 * before "abc".
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Shortest first; equal lengths alphabetically. */
public class LengthComparator extends CaseComparator {
	public LengthComparator(Context ctx) {
		super(ctx);
	}

	@Override
	public int compare(String a, String b) {
		return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : super.compare(a, b);
	}
}
