/*
 * Constants naming the preference files that map notification titles and ids.
 */
package net.ixletro.android.tasker;

/** Names of the app's own preference files. */
public final class PrefKeys {
	// notification id -> package of its icon
	static final String ID_PREFS_NAME = "notificationIds";
	// notification title -> notification id
	static final String TASK_PREFS_NAME = "notificationTitles";

	/**
	 * Private so the class cannot be instantiated.
	 */
	private PrefKeys() {
	}
}
