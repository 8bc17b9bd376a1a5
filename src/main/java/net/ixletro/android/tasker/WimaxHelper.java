/*
 * Each call looks the service up again; with no service, getState gives 4 and setEnabled does
 * nothing.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * WiMAX through the "wimax" system service some devices had (states 0 disabling, 1 disabled, 2 enabling,
 * 3 enabled, 4 unknown). Its manager class is not in the SDK, so it is reached by reflection.
 */
public class WimaxHelper {
	private static final String TAG = "WimaxHelper";
	private static final int UNKNOWN = 4;

	private static Object service(Context ctx) {
		return ctx.getSystemService("wimax");
	}

	static boolean isAvailable(Context ctx) {
		return service(ctx) != null;
	}

	static int getState(Context ctx) {
		Object s = service(ctx);
		try {
			// Reflection or cast failures also give 4, so callers see unknown instead of an
			// exception.
			return s == null ? UNKNOWN : (Integer) s.getClass().getMethod("getWimaxState").invoke(s);
		} catch (Exception e) {
			Log.warn(TAG, "getWimaxState: " + e);
			return UNKNOWN;
		}
	}

	static void setEnabled(Context ctx, boolean enable) {
		Object s = service(ctx);
		try {
			if (s != null)
				s.getClass().getMethod("setWimaxEnabled", boolean.class).invoke(s, enable);
		} catch (Exception e) {
			Log.warn(TAG, "setWimaxEnabled " + enable + ": " + e);
		}
	}
}
