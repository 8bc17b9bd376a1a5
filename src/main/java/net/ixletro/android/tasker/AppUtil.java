/*
 * Helpers for the service: starting activities without throwing, setting flags on proxy intents,
 * and checking system settings and URI schemes.
 */
package net.ixletro.android.tasker;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/** StringUtil under another name, with the activity-start helpers. */
public class AppUtil extends StringUtil {
	static File getExtStorageRoot() {
		return getSdRoot();
	}

	/** Starts the activity; false (logged) when none can take the intent or it is not allowed. */
	static boolean startActivity(Context ctx, Intent intent) {
		// Only these two exceptions become false, so an action can report the failure; any other
		// exception still reaches the caller.
		try {
			ctx.startActivity(intent);
			return true;
		} catch(ActivityNotFoundException | SecurityException e) {
			Log.warn("E", "start activity " + intent + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Flags for a proxy activity started from the service. A plain proxy leaves no history; the
	 * alternative (a permission grant) stays, so the user comes back to it from the settings screen.
	 */
	static void prepareIntent(Intent intent, boolean altMode) {
		// NEW_TASK is needed because the start comes from the service, not from an activity.
		// EXCLUDE_FROM_RECENTS keeps the proxy out of the recent apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if(!altMode)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	static boolean settingExists(ContentResolver cr, String name) {
		// A setting that was never written reads as null, so this tells an absent setting from an
		// empty one.
		return Settings.System.getString(cr, name) != null;
	}

	static boolean hasScheme(Uri uri, String scheme) {
		// The comparison is exact and case-sensitive, and a null URI gives false.
		return uri != null && scheme.equals(uri.getScheme());
	}
}
