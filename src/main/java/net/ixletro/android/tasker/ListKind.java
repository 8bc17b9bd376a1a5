/*
 * Numeric codes from 1 to 6 for the component kinds the list-packages action can list;
 * ListType.fromCode maps a choice to them.
 */
package net.ixletro.android.tasker;

/** What the list-packages action lists (SERVICE is the mode the action falls through to). */
public class ListKind {
	static final int PACKAGE = 1;
	static final int APPLICATION = 2;
	static final int ACTIVITY = 3;
	static final int SERVICE = 4;
	static final int RECEIVER = 5;
	static final int PROVIDER = 6;
}
