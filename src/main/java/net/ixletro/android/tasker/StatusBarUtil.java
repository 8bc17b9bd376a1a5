/*
 * Fetches the status bar service on each call and opens or closes the notification panel,
 * reporting failure as false.
 */
package net.ixletro.android.tasker;

import android.app.StatusBarManager;
import android.content.Context;

/** Expands or collapses the notification panel through StatusBarManager (needs EXPAND_STATUS_BAR). */
public class StatusBarUtil {
	private static StatusBarManager manager(Context ctx) {
		return (StatusBarManager) ctx.getSystemService(Context.STATUS_BAR_SERVICE);
	}

	static boolean isAvailable(Context ctx) {
		return manager(ctx) != null;
	}

	/**
	 * Any exception, such as a missing permission or a null service, is logged and becomes false.
	 */
	static boolean setExpanded(Context ctx, boolean expand) {
		try {
			if (expand)
				manager(ctx).expandNotificationsPanel();
			else
				manager(ctx).collapsePanels();
			return true;
		} catch (Exception e) {
			Log.warn("StatusBarUtil", "expand " + expand + ": " + e);
			return false;
		}
	}
}
