/*
 * Reads and switches the Wi-Fi hotspot. State reads map the AP scale onto WIFI_STATE_* values, and
 * switching picks reflection, soft AP or tethered hotspot calls by platform level. Every failure
 * is logged and reported as unknown or false.
 */
package net.ixletro.android.tasker;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The Wi-Fi access point. AP states are given on the WifiManager.WIFI_STATE_* scale (0 disabling .. 3 enabled,
 * 4 unknown/failed), as the callers compare them.
 */
public class WifiTetherHelper {
	private static final String TAG = "WifiTetherHelper";

	/** The platform can switch the access point: setWifiApEnabled before Android 8, soft AP calls since. */
	static boolean hasApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	static int getWifiApState(WifiManager wm) {
		try {
			int s = wm.getWifiApState();
			// WIFI_AP_STATE_DISABLING (10) .. WIFI_AP_STATE_FAILED (14)
			return s >= WifiManager.WIFI_AP_STATE_DISABLING ? s - WifiManager.WIFI_AP_STATE_DISABLING : s;
		} catch (RuntimeException e) {
			Log.debug(TAG, "getWifiApState: " + e);
			return WifiManager.WIFI_STATE_UNKNOWN;
		}
	}

	static int getApState(WifiManager wm) {
		return getWifiApState(wm);
	}

	/** Issues the command; true when the platform accepted it. */
	static boolean setWifiApEnabled(WifiManager wm, boolean enable) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
						.invoke(wm, null, enable);
			// the tethered hotspot call exists from Android 11; Android 8 to 10 start the soft AP
			return enable ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? wm.startTetheredHotspot(null) : wm.startSoftAp(null))
					: wm.stopSoftAp();
		} catch (Exception e) {
			Log.warn(TAG, "setWifiApEnabled " + enable + ": " + e);
			return false;
		}
	}
}
