/*
 * Three query-mode numbers, 0 to 2. all() returns the same shared array each call, so callers must
 * not write to it.
 */
package net.ixletro.android.tasker;

/** Query modes of the database query action, by the action's mode choice. */
public class ActionCodes {
	static final int URI = 0;
	static final int TABLE = 1;
	static final int RAW = 2;
	private static final int[] ALL = {URI, TABLE, RAW};

	static int[] all() {
		return ALL;
	}
}
