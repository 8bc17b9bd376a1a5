/*
 * Maps sound titles to ringtone Uris through Ringtones and RingtoneManager, and gives scheme-less
 * URLs an http scheme.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/** Uris of sounds by type and title, and URL clean-up. */
public class UriUtil {

	/** Sound type index of the action (0 ringtone, 1 notification, 2 alarm) to a RingtoneManager type. */
	public static int typeForCode(int code) {
		return Ringtones.getType(code);
	}

	/** Title of the current default sound of the type, "" when there is none. */
	public static String defaultTitle(Context ctx, int type) {
		Uri u = RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
		// When no default is set the Uri is null, and when it cannot be loaded the Ringtone is
		// null; both end as "".
		Ringtone r = u == null ? null : RingtoneManager.getRingtone(ctx, u);
		return r == null ? "" : r.getTitle(ctx);
	}

	/** Uri of the sound of the type with the title (case ignored); the default one for its title; else null. */
	public static Uri getUri(Context ctx, int type, String title) {
		Uri u = Ringtones.findRingtone(ctx, type, title);
		if (u != null)
			return u;
		// This fallback compares exactly, case included, and needs a non-null title.
		if (title.equals(defaultTitle(ctx, type)))
			return RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
		return null;
	}

	/** Lower-case scheme; a URL without a scheme ("www.x.org") gets http. */
	public static Uri normalise(Uri uri) {
		if (uri.getScheme() == null)
			uri = Uri.parse("http://" + uri.toString());
		return uri.normalizeScheme();
	}
}
