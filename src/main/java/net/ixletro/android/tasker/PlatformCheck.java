/*
 * Tells whether the platform level reports screen on and off to receivers registered at run time.
 */
package net.ixletro.android.tasker;

import android.os.Build;

public class PlatformCheck {

	/** Screen on/off is reported to receivers registered at run time since Android 2.0. */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}
}
