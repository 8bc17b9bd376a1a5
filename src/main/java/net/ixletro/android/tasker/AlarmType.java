/*
 * Five alarm codes in order in one array, so an argument of 0 picks NEXT (1) and 4 picks SNOOZE
 * (5); codes() hands out that shared array itself.
 */
package net.ixletro.android.tasker;

/** Alarm codes of the disable-alarm action: its first argument indexes codes(). */
public class AlarmType {
	static final int NEXT = 1;
	static final int LABEL = 2;
	static final int TIME = 3;
	static final int ALL = 4;
	static final int SNOOZE = 5;

	private static final int[] CODES = { NEXT, LABEL, TIME, ALL, SNOOZE };

	static int[] codes() {
		return CODES;
	}
}
