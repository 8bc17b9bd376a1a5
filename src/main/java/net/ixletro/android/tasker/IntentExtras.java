/*
 * Reads one extra from an intent and checks its class, so callers get either a value of the asked
 * type or null.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

/** Typed reads of intent extras that other apps fill. */
public class IntentExtras {
	/** The extra if it is of the class, else null (a wrong type is logged for the caller). */
	public static Object getExtra(Intent intent, String key, Class<?> cls, String caller) {
		Object v = intent.getExtras() == null ? null : intent.getExtras().get(key);
		// A missing extra and a null value both return null without a warning; only a present
		// value of another class is logged.
		if (v == null || cls.isInstance(v))
			return v;
		Log.warn("E", caller + ": extra " + key + " is a " + v.getClass().getSimpleName() + ", not " + cls.getSimpleName());
		return null;
	}
}
