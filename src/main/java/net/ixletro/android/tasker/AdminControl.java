/*
 * Keeps a cached device-admin flag beside the system's device-policy state. isAvailable refreshes
 * the flag from the receiver and should run before setEnabled, which compares against the cache
 * and returns at once when the requested state already matches.
 */
package net.ixletro.android.tasker;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

/** Switches the app's device administrator (MyDeviceAdminReceiver) on or off. */
public class AdminControl {
	/** Last known state: read in isAvailable, kept by setEnabled and the receiver's callbacks. */
	static volatile boolean enabled;

	static boolean isAvailable(Context ctx) {
		if (MyDeviceAdminReceiver.dpm(ctx) == null)
			return false;
		// Refreshed only when a policy manager exists; otherwise the cached value is left
		// unchanged.
		enabled = MyDeviceAdminReceiver.isAdminActive(ctx);
		return true;
	}

	static boolean isEnabled() {
		return enabled;
	}

	/** Withdrawing is done at once; granting needs the user, so the system's admin screen is opened. */
	static void setEnabled(Context ctx, boolean enable) {
		if (enable == enabled)
			return;
		if (enable) {
			Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
					.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MyDeviceAdminReceiver.component(ctx))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The flag stays false here until the receiver reports or isAvailable runs again, so a
			// repeated enable call reopens the screen.
			ctx.startActivity(i);
		} else {
			MyDeviceAdminReceiver.dpm(ctx).removeActiveAdmin(MyDeviceAdminReceiver.component(ctx));
			enabled = false;
		}
	}
}
