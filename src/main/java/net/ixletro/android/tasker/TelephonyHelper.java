/*
 * Wraps TelephonyManager and TelecomManager, which getTelephony obtains together, and for data
 * state, answering and ending calls it picks the call that exists at the running platform level.
 * The data setters report success by reading the state back through isDataEnabled, not by trusting
 * the setter.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

/**
 * The phone's radio, data and call controls that doHandlePhone uses, over TelephonyManager and TelecomManager.
 * Below the levels where isDataEnabled, acceptRingingCall and endCall came, TelephonyManager's older system calls
 * do the same work (getDataEnabled, answerRingingCall, endCall; setDataEnabled is one of them there).
 */
public class TelephonyHelper {
	private final TelephonyManager tm;
	private final TelecomManager telecom;

	private TelephonyHelper(TelephonyManager tm, TelecomManager telecom) {
		this.tm = tm;
		this.telecom = telecom;
	}

	/** Null when the device has no telephony service. */
	static TelephonyHelper getTelephony(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		TelecomManager telecom = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
		// Both managers are needed, so a helper is built only when neither lookup returned null.
		return tm == null || telecom == null ? null : new TelephonyHelper(tm, telecom);
	}

	boolean isRadioOn() {
		return tm.isRadioOn();
	}

	boolean setRadio(boolean on) {
		return tm.setRadio(on);
	}

	boolean enableDataConnectivity() {
		tm.setDataEnabled(true);
		// The result is the state read back after the request, so it is false when the change did
		// not take effect.
		return isDataEnabled(tm);
	}

	boolean disableDataConnectivity() {
		tm.setDataEnabled(false);
		// Likewise true only if data reads as off afterwards.
		return !isDataEnabled(tm);
	}

	/** isDataEnabled exists from Android 8; before it getDataEnabled tells the same. */
	@SuppressWarnings("deprecation")
	static boolean isDataEnabled(TelephonyManager tm) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.isDataEnabled() : tm.getDataEnabled();
	}

	void silenceRinger() {
		telecom.silenceRinger();
	}

	@SuppressWarnings("deprecation")
	void answerRingingCall() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			telecom.acceptRingingCall();
		else
			tm.answerRingingCall();
	}

	@SuppressWarnings("deprecation")
	boolean endCall() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? telecom.endCall() : tm.endCall();
	}
}
