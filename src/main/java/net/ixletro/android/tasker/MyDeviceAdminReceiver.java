/*
 * Names this receiver as the app's admin component and asks DevicePolicyManager whether it is an
 * active admin or the device owner. Its callbacks keep AdminControl.enabled in step with the
 * user's grants.
 */
package net.ixletro.android.tasker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** The app's device administrator; it tells AdminControl when the user grants or withdraws it. */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
	static ComponentName component(Context ctx) {
		return new ComponentName(ctx, MyDeviceAdminReceiver.class);
	}

	static DevicePolicyManager dpm(Context ctx) {
		return (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	static boolean isAdminActive(Context ctx) {
		DevicePolicyManager dpm = dpm(ctx);
		// A missing policy service counts as not active.
		return dpm != null && dpm.isAdminActive(component(ctx));
	}

	static boolean isAdminOwner(Context ctx) {
		DevicePolicyManager dpm = dpm(ctx);
		// Checks device-owner status of the whole package, which is separate from being an active
		// admin.
		return dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName());
	}

	@Override
	public void onEnabled(Context ctx, Intent intent) {
		// The system calls this when the user activates the admin.
		AdminControl.enabled = true;
	}

	@Override
	public void onDisabled(Context ctx, Intent intent) {
		AdminControl.enabled = false;
	}
}
