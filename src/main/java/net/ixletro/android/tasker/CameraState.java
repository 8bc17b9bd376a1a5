/*
 * Holds one volatile flag, so a torch state written on one thread is seen on others. It records
 * only what was set, not the hardware state.
 */
package net.ixletro.android.tasker;

import android.os.Build;

/** The torch state the app last set; the torch API exists from Android 6. */
public class CameraState {
	private static volatile boolean on;

	static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	static boolean isOn() {
		return on;
	}

	static void setOn(boolean value) {
		on = value;
	}
}
