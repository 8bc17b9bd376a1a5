/*
 * Validates 1-based positions, inclusive up to count; a count of 0 accepts none.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

/** Checks of 1-based positions against a count. */
public class ValueChecks {
	static boolean checkIndex(int count, int index) {
		return index >= 1 && index <= count;
	}

	/** A position given as text: empty passes unless required, else it must be a position. */
	static boolean checkIndex(int count, String spec, boolean required) {
		if(TextUtils.isEmpty(spec))
			return !required;
		Integer index = StringUtil.toInteger(spec);
		// Text for which toInteger gives null fails.
		return index != null && checkIndex(count, index);
	}

	/** The span from start to end lies in order within the count; spec, if a position, lies in it. */
	static boolean checkIndexes(int count, String spec, int end, int start) {
		Integer index = StringUtil.toInteger(spec);
		// With count 5, start 2 and end 4, spec "3" passes and "5" fails; a spec that toInteger
		// cannot read adds no check.
		return start <= end && checkIndex(count, start) && checkIndex(count, end)
				&& (index == null || (index >= start && index <= end));
	}
}
