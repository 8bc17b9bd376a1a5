/*
 * Decides how an alarm is scheduled: shouldWake works out from the screen and idle state whether
 * the alarm must fire during doze, and set picks one of the four AlarmManager calls from that flag
 * and from whether exact alarms are allowed.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Exact alarms for the service's waits. */
public class AlarmUtils {
	/** An alarm must get through idle (doze) when the screen is off or the device already idles. */
	static boolean shouldWake(Context ctx, boolean screenOn) {
		// Before Android 6 there is no idle mode, so the answer is always false there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return false;
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return !screenOn || (pm != null && pm.isDeviceIdleMode());
	}

	static void set(AlarmManager am, int type, long time, PendingIntent pi, boolean wake, String tag) {
		// From Android 12 the app must be allowed exact alarms; below that they always are.
		// Example: wake true and exact false ends in setAndAllowWhileIdle.
		boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
		Log.debug(tag, "alarm at " + time + " exact: " + exact + " through idle: " + wake);
		if (wake && exact)
			am.setExactAndAllowWhileIdle(type, time, pi);
		else if (wake)
			am.setAndAllowWhileIdle(type, time, pi);
		else if (exact)
			am.setExact(type, time, pi);
		else
			am.set(type, time, pi);
	}
}
