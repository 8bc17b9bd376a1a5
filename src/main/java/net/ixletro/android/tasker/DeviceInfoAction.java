/*
 * Answers one fixed device fact per call, as a string in an ActionResult created with -1. The what
 * code chooses the source: Build, the display metrics or the package manager.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Fixed facts about the device (action 349). what: 0 manufacturer, 1 model, 2 API level,
 * 3 Android version, 4 screen width (px), 5 screen height (px), 6 screen density (dpi),
 * 7 version of this app.
 */
public class DeviceInfoAction {
	public static ActionResult run(Context ctx, int what) {
		ActionResult r = new ActionResult(-1);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		switch (what) {
		case 0: r.value = Build.MANUFACTURER; break;
		case 1: r.value = Build.MODEL; break;
		case 2: r.value = String.valueOf(Build.VERSION.SDK_INT); break;
		case 3: r.value = Build.VERSION.RELEASE; break;
		case 4: r.value = String.valueOf(dm.widthPixels); break;
		case 5: r.value = String.valueOf(dm.heightPixels); break;
		case 6: r.value = String.valueOf(dm.densityDpi); break;
		case 7:
			try {
				// versionName of this app's own package; if the lookup fails, the value stays
				// unset and only a warning is logged.
				r.value = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.warn("E", "device info: own package not found");
			}
			break;
		// An unknown code leaves the value unset, so the caller gets the bare result.
		default: Log.error("E", "device info: unknown value " + what);
		}
		return r;
	}
}
