/*
 * Puts a timeout in milliseconds into an intent as an int extra under one fixed key, for the
 * receiver to read.
 */
package net.ixletro.android.tasker;

import android.content.Intent;

/** Tells a plug-in how long it has to finish. */
public class IntentTimeouts {
	static final String EXTRA_TIMEOUT_MS = "net.ixletro.android.tasker.extras.TIMEOUT_MS";

	public static void setTimeout(Intent intent, int ms) {
		intent.putExtra(EXTRA_TIMEOUT_MS, ms);
	}
}
