/*
 * A class holding only the name of that preference file.
 */
package net.ixletro.android.tasker;

/** The call filter's sources (source -> "block" or the adding action's name) live in this preference file. */
public class SetupCallFilter {
	static final String FILTER_PREFS_FILE = "callfilter";
}
