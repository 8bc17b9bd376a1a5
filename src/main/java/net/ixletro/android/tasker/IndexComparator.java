/*
 * Sorts Integer positions in descending order by comparing the second value to the first; the
 * constructor ignores its Context.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.Comparator;

/** List positions, highest first, so removing them one by one leaves the others in place. */
public class IndexComparator implements Comparator<Integer> {
	public IndexComparator(Context ctx) {
	}

	@Override
	public int compare(Integer a, Integer b) {
		return b.compareTo(a);
	}
}
