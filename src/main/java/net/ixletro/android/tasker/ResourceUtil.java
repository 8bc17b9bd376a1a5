/*
 * Looks up resource names in the context's package and passes theme attribute lookups through to
 * ThemeUtil.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Resource names and theme attributes. */
public class ResourceUtil {
	/**
	 * The notification variant of a drawable name, if the context's package has one: "hd_x" has
	 * "hd_zzz_note_x". Otherwise the name itself.
	 */
	static String getNotificationIconName(Context ctx, String name) {
		if(name.startsWith("hd_")) {
			String note = "hd_zzz_note_" + name.substring(3);
			// getIdentifier answers 0 when the package has no drawable of that name.
			if(ctx.getResources().getIdentifier(note, "drawable", ctx.getPackageName()) != 0)
				return note;
		}
		return name;
	}

	static int resolveAttrResource(Context ctx, int attr) {
		return ThemeUtil.getAttrResource(ctx, attr);
	}
}
