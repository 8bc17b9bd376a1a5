/*
 * A single lookup table of switch case numbers read by index; index 0 gives case 1.
 */
package net.ixletro.android.tasker;

/** Case of disableAlarm's switch for AlarmType code - 1: 1 next, 2 label, 3 time, 0 (default) all. */
public class AlarmTypeSwitch {
	static final int[] map = { 1, 2, 3, 0 };
}
