/*
 * isSupported checks for API 19, where Telephony.Sms.getDefaultSmsPackage exists; the other two
 * methods call that API and both return the same package name.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

/** The default SMS app, which the platform names from Android 4.4. */
public class DefaultAppHelper {
	static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	static String getDefaultSmsPackage(Context ctx) {
		return Telephony.Sms.getDefaultSmsPackage(ctx);
	}

	static String current(Context ctx) {
		return getDefaultSmsPackage(ctx);
	}
}
