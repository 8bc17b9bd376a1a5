/*
 * Uses reflection to check whether AudioManager still has the vibrate-setting methods. Call the
 * getter or setter only after its can* check has passed, because a missing method throws
 * NoSuchMethodError.
 */
package net.ixletro.android.tasker;

import android.media.AudioManager;

/** AudioManager's old vibrate settings (VIBRATE_TYPE_*, VIBRATE_SETTING_*), where the platform still has them. */
public class VibrateSettings {
	public static boolean canGetVibrateSetting() {
		return hasMethod("getVibrateSetting", int.class);
	}

	public static boolean canSetVibrateSetting() {
		return hasMethod("setVibrateSetting", int.class, int.class);
	}

	@SuppressWarnings("deprecation")
	public static int getVibrateSetting(AudioManager am, int type) {
		return am.getVibrateSetting(type);
	}

	@SuppressWarnings("deprecation")
	public static void setVibrateSetting(AudioManager am, int type, int setting) {
		am.setVibrateSetting(type, setting);
	}

	private static boolean hasMethod(String name, Class<?>... args) {
		try {
			// getMethod finds public methods only, and only with exactly the parameter types
			// given.
			AudioManager.class.getMethod(name, args);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
