/*
 * getString and getStringArray pass straight through to ResourceStrings' get and getArray.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Another name of ResourceStrings. */
public class Res extends ResourceStrings {
	static String getString(Context ctx, int id, Object... args) {
		return get(ctx, id, args);
	}

	static String[] getStringArray(Context ctx, int id) {
		return getArray(ctx, id);
	}
}
