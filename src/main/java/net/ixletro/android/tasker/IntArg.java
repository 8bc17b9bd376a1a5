/*
 * Holds an int argument. The parent converts the raw value with ActionArg.toInt. Text that is not
 * a plain signed integer is also kept as a variable name, which getIntValue expands through
 * RingerUtil.expand when the action runs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/** A numeric argument, which may instead hold a variable name to be expanded when the action runs. */
public class IntArg extends ActionArg<Integer> {
	/** True when the stored text is not a number, e.g. "%count". */
	public final boolean isVariable;
	public final String varName;

	IntArg(Object raw) {
		super(raw, ActionArg.toInt(raw));
		// Only a String can be a variable. The text is trimmed before the test, so " 42 " counts
		// as a number, while "4.5" or "%n" is a variable.
		isVariable = raw instanceof String && !((String) raw).trim().matches("-?\\d+");
		varName = isVariable ? (String) raw : null;
	}

	public boolean isVariable() {
		return isVariable;
	}

	/** The expanded value; Integer.MAX_VALUE if it is not a number or out of int range. */
	public int getIntValue(Context context, Bundle vars) {
		if (!isVariable)
			return getIntValue();
		String expanded = RingerUtil.expand(context, varName, vars);
		try {
			long v = Long.parseLong(expanded.trim());
			// Parsing as a long first lets out-of-range text such as 3000000000 map to
			// Integer.MAX_VALUE instead of overflowing.
			return v > Integer.MAX_VALUE || v < Integer.MIN_VALUE ? Integer.MAX_VALUE : (int) v;
		} catch (RuntimeException e) {
			return Integer.MAX_VALUE;
		}
	}
}
