/*
 * Cancels a notification by the package tag and id it was posted with.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Releases notifications recorded in the ID prefs (id -> package they were posted with). */
public class NotificationTasks {
	public static void release(Context ctx, String pkg, int id) {
		NotificationUtil.cancel(ctx, pkg, id);
	}
}
