/*
 * Static wrappers around ConnectivityManager for tethering and mobile data. The query methods
 * catch RuntimeException, including SecurityException and a null manager, and return false, null
 * or an empty array, so callers need no checks of their own. Calls that newer platforms no longer
 * have are looked up by reflection on each use, and when one is absent it reads as not available.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Method;

/** Tethering and mobile data through ConnectivityManager, including the calls older platforms had. */
public class NetworkHelper {
	private static final String TAG = "NetworkHelper";

	private static ConnectivityManager cm(Context ctx) {
		return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** A ConnectivityManager method of an older platform, or null where it is gone. */
	private static Method oldMethod(String name, Class<?>... types) {
		try {
			// getMethod finds public methods only, including ones hidden from the SDK but present
			// at run time.
			return ConnectivityManager.class.getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	static boolean hasTethering(Context ctx) {
		try {
			// A null manager or a missing permission throws here and is reported as no tethering.
			return cm(ctx).isTetheringSupported();
		} catch (RuntimeException e) {
			Log.debug(TAG, "isTetheringSupported: " + e);
			return false;
		}
	}

	static boolean isWifiTetherSupported(Context ctx) {
		return hasTethering(ctx);
	}

	static String[] getWifiTetherRegexes(Context ctx) {
		try {
			return cm(ctx).getTetherableWifiRegexs();
		} catch (RuntimeException e) {
			Log.debug(TAG, "getTetherableWifiRegexs: " + e);
			return new String[0];
		}
	}

	static boolean hasWifiTether(Context ctx) {
		// All three must hold: the wifi tether API exists, the platform supports tethering, and at
		// least one tetherable wifi pattern is listed.
		return WifiTetherHelper.hasApi() && isWifiTetherSupported(ctx) && getWifiTetherRegexes(ctx).length > 0;
	}

	/** The USB tether interface patterns as one alternation, null when there are none. */
	static String getTetherRegex(Context ctx) {
		String[] r;
		try {
			r = cm(ctx).getTetherableUsbRegexs();
		} catch (RuntimeException e) {
			Log.debug(TAG, "getTetherableUsbRegexs: " + e);
			return null;
		}
		// Example: the patterns "usb\\d" and "rndis\\d" become "usb\\d|rndis\\d".
		return r == null || r.length == 0 ? null : StringUtil.join(r, "|");
	}

	static String[] getTetheredInterfaces(Context ctx) {
		try {
			return cm(ctx).getTetheredIfaces();
		} catch (RuntimeException e) {
			return new String[0];
		}
	}

	static String[] getTetherableInterfaces(Context ctx) {
		try {
			return cm(ctx).getTetherableIfaces();
		} catch (RuntimeException e) {
			return new String[0];
		}
	}

	static boolean tether(Context ctx, String regex) {
		String[] ifaces = getTetherableInterfaces(ctx);
		int i = StringUtil.matchIndex(regex, ifaces);
		// Only the first interface that StringUtil.matchIndex matches is tethered, and -1 means
		// none matched. The tether call is outside any try, so its exceptions reach the caller.
		return i != -1 && cm(ctx).tether(ifaces[i]) == ConnectivityManager.TETHER_ERROR_NO_ERROR;
	}

	static boolean untether(Context ctx, String regex) {
		String[] ifaces = getTetheredInterfaces(ctx);
		int i = StringUtil.matchIndex(regex, ifaces);
		// The same search, but among the interfaces that are already tethered.
		return i != -1 && cm(ctx).untether(ifaces[i]) == ConnectivityManager.TETHER_ERROR_NO_ERROR;
	}

	/** ConnectivityManager.setRadio(int, boolean) existed before Android 5. */
	static boolean canSetMobileData() {
		return oldMethod("setRadio", int.class, boolean.class) != null;
	}

	static boolean setEnabled(ConnectivityManager cm, int networkType, boolean enable) {
		try {
			// When the method is missing, oldMethod gives null; the resulting exception lands in
			// the catch, which returns false with a warning.
			return (Boolean) oldMethod("setRadio", int.class, boolean.class).invoke(cm, networkType, enable);
		} catch (Exception e) {
			Log.warn(TAG, "setRadio " + networkType + " " + enable + ": " + e);
			return false;
		}
	}

	/** ConnectivityManager.setMobileDataEnabled(boolean) existed from Android 2.3 to 4.4. */
	static boolean hasMobileDataApi() {
		return oldMethod("setMobileDataEnabled", boolean.class) != null;
	}

	static void setMobileDataEnabled(ConnectivityManager cm, boolean enable) {
		try {
			// Failures are only logged, and the caller gets no result.
			oldMethod("setMobileDataEnabled", boolean.class).invoke(cm, enable);
		} catch (Exception e) {
			Log.warn(TAG, "setMobileDataEnabled " + enable + ": " + e);
		}
	}

	static boolean isMobileDataEnabled(ConnectivityManager cm) {
		try {
			return cm.getMobileDataEnabled();
		} catch (RuntimeException e) {
			Log.debug(TAG, "getMobileDataEnabled: " + e);
			return false;
		}
	}
}
