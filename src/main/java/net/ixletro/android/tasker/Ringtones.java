/*
 * Looks up a system sound of one kind by its title and makes it the device default for that kind.
 * findRingtone walks the RingtoneManager cursor for the chosen type and returns the URI of the
 * first title match. setDefault accepts that result even when it is null, so a failed lookup
 * leaves the setting untouched.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

/** Default ringtone, notification sound and alarm sound. */
public class Ringtones {
	private static final String TAG = "Ring";
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

	/** Argument index 0 ringtone, 1 notification, 2 alarm. */
	public static int getType(int index) {
		// An index outside 0..2 throws ArrayIndexOutOfBoundsException.
		return TYPES[index];
	}

	/** The sound of that type titled name (case ignored), or null when there is none. */
	public static Uri findRingtone(Context ctx, int type, String name) {
		RingtoneManager rm = new RingtoneManager(ctx);
		rm.setType(type);
		Cursor c = rm.getCursor();
		if (c != null) {
			while (c.moveToNext()) {
				// The first title that matches wins, and the rest of the cursor is not read.
				if (name.equalsIgnoreCase(c.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
					return rm.getRingtoneUri(c.getPosition());
			}
		}
		Log.warn(TAG, "no sound of type " + type + " named " + name);
		return null;
	}

	/** A missing sound (null) leaves the default as it is. */
	public static void setDefault(Context ctx, int type, Uri uri) {
		if (uri == null)
			Log.error(TAG, "default of type " + type + " not changed");
		else
			RingtoneManager.setActualDefaultRingtoneUri(ctx, type, uri);
	}
}
