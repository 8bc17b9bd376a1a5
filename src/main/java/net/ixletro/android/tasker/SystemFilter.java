/*
 * Keeps the connected listener instance in a static field so that static helpers can read and
 * request the Do Not Disturb filter. The system's connect and disconnect callbacks set and clear
 * it; while it is null, getFilter answers unknown and setFilter and isSupported answer false.
 */
package net.ixletro.android.tasker;

import android.app.NotificationManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;

/**
 * The system interruption filter (Do Not Disturb), reached through this notification listener
 * once the user has granted notification access and the system has connected it. Filter values
 * are NotificationManager's INTERRUPTION_FILTER_* constants.
 */
public class SystemFilter extends NotificationListenerService {
	/**
	 * Volatile so callback and caller threads see the latest value; readers copy it to a local
	 * once, so the null check and the call use the same instance.
	 */
	private static volatile SystemFilter connected;

	@Override
	public void onListenerConnected() {
		connected = this;
	}

	@Override
	public void onListenerDisconnected() {
		connected = null;
	}

	static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connected != null;
	}

	static int getFilter() {
		SystemFilter s = connected;
		return s == null ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN : s.getCurrentInterruptionFilter();
	}

	static boolean setFilter(int filter) {
		SystemFilter s = connected;
		// Only values from ALL through ALARMS are forwarded; the call is a request, so true means
		// it was sent, not that the filter changed.
		if (s == null || filter < NotificationManager.INTERRUPTION_FILTER_ALL || filter > NotificationManager.INTERRUPTION_FILTER_ALARMS)
			return false;
		s.requestInterruptionFilter(filter);
		return true;
	}

	static String filterName(int filter) {
		switch (filter) {
			case NotificationManager.INTERRUPTION_FILTER_ALL:
				return "all";
			case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
				return "priority";
			case NotificationManager.INTERRUPTION_FILTER_NONE:
				return "none";
			case NotificationManager.INTERRUPTION_FILTER_ALARMS:
				return "alarms";
			default:
				return "unknown";
		}
	}

	/** Notification badges (launcher dots with a count) exist from Android 8. */
	static boolean supportsBadges() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}
