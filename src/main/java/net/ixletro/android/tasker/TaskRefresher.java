/*
 * Sends a broadcast, limited to this app's own package, saying that task names changed.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

/** Tells the app's task views that the configured task names changed. */
public class TaskRefresher {
	static final String ACTION = "net.ixletro.android.tasker.TASKS_CHANGED";

	static void refresh(Context ctx, boolean all) {
		// The all flag travels as the boolean extra "all".
		ctx.sendBroadcast(new Intent(ACTION).setPackage(ctx.getPackageName()).putExtra("all", all));
	}
}
