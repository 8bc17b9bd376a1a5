/*
 * Reads the task id from a plug-in's completion intent and copies the returned variables into a
 * task's bundle.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

/** What a finished plug-in sends back: the task id, and variables (%name keys) for the task. */
public class PluginResult {
	/** The id from the completion intent, Integer.MAX_VALUE when it has none. */
	public static int getResultId(Intent intent) {
		// Integer.MAX_VALUE is only a fallback for a missing EXE_ID.
		return intent.getIntExtra(Plugin.EXTRA_EXE_ID, Integer.MAX_VALUE);
	}

	/** Copies the returned %variables into the task's variables. */
	public static void put(Bundle result, Bundle taskVars) {
		if (result == null || taskVars == null)
			return;
		for (String key : result.keySet()) {
			Object v = result.get(key);
			// Example: {"%out": 5, "x": "y"} adds only "%out", as the string "5", and replaces any
			// existing value.
			if (key.startsWith("%") && v != null)
				taskVars.putString(key, v.toString());
		}
	}
}
