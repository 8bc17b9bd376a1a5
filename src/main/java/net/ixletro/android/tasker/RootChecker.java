/*
 * Answers whether the device has an su binary and whether that binary yields a working root shell,
 * keeping the shell result in a shared static flag. hasRoot runs id as root through ShellRunner at
 * most once, until check() clears the flag. canRoot and prefersRoot return that same kept answer.
 * needsRoot decides from the WRITE_SECURE_SETTINGS permission whether global settings must be
 * written through such a shell.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/** Root checks: is there an su binary, and does it give a root shell. RootUtils and DeviceUtils are other names for it. */
public class RootChecker {

	private static final String TAG = "Root";

	// result of the last su test, null until tested
	private static Boolean granted;

	/** Whether an su binary is where Android roots put it. */
	public static boolean isRooted(Context ctx) {
		return ShellRunner.findSu() != null;
	}

	/** Whether su gives a working root shell; tested once, again after check(). */
	public static synchronized boolean hasRoot(Context ctx) {
		// The su test runs only when the binary is found. A zero exit of id within 10 seconds
		// counts as granted, and either outcome is kept until check().
		if (granted == null)
			granted = isRooted(ctx) && ShellRunner.run(true, 10000L, "id") == 0;
		return granted;
	}

	public static boolean canRoot(Context ctx) {
		return hasRoot(ctx);
	}

	/** Forgets the last su test, so the next hasRoot tests again, and logs what is seen now. */
	public static synchronized void check(Context ctx, String caller) {
		granted = null;
		Log.debug(TAG, caller + ": su present: " + isRooted(ctx));
	}

	public static int getGlobalInt(ContentResolver cr, String name) {
		// A setting that does not exist reads as 0.
		return Settings.Global.getInt(cr, name, 0);
	}

	/** Global settings can only be written through a root shell without WRITE_SECURE_SETTINGS. */
	public static boolean needsRoot(Context ctx) {
		return ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED;
	}

	/** Root is used even when not asked for where a root shell is there. */
	public static boolean prefersRoot(Context ctx) {
		return hasRoot(ctx);
	}
}
