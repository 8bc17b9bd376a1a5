/*
 * Pairs an API-level check with the matching settings query for write-settings and overlay access;
 * both grants start at Android 6.0.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Permissions that need a user grant in the system settings since Android 6.0. */
public class SystemPermissions {

	public static boolean writeSettingsNeedsGrant() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean canWriteSettings(Context ctx) {
		return Settings.System.canWrite(ctx);
	}

	public static boolean overlayNeedsGrant() {
		return writeSettingsNeedsGrant();
	}

	public static boolean canDrawOverlays(Context ctx) {
		// Settings.canDrawOverlays and Settings.System.canWrite exist only from API 23, so call
		// them only where the NeedsGrant checks return true.
		return Settings.canDrawOverlays(ctx);
	}
}
