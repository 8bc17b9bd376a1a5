package net.ixletro.android.tasker;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

/**
 * The phone's radio, data and call controls that doHandlePhone uses, over TelephonyManager and TelecomManager
 * (the hidden ITelephony interface the code was written against is not the one the platform has now).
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
		return tm.isDataEnabled();
	}

	boolean disableDataConnectivity() {
		tm.setDataEnabled(false);
		return !tm.isDataEnabled();
	}

	void silenceRinger() {
		telecom.silenceRinger();
	}

	@SuppressWarnings("deprecation")
	void answerRingingCall() {
		telecom.acceptRingingCall();
	}

	@SuppressWarnings("deprecation")
	boolean endCall() {
		return telecom.endCall();
	}
}
