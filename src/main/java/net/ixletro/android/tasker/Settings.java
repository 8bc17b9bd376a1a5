/*
 * Reads and writes the app's flags, and its names and flags stored per index, in the preferences
 * from StringUtil.getPrefs. Every access goes through prefs, which also stores the application
 * context in appContext. appContext is therefore set only once some setting has been read or
 * written.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** The app's own settings, kept in its default preferences. */
public class Settings {
	static final String PREF_SCREEN_RECEIVER = "screenRecv";
	static final String PREF_TTS_SHUTDOWN = "ttsShutdown";
	static final String PREF_TASK_NAME = "taskName";
	static final String PREF_SLOT_NAME = "slotName";
	static final String PREF_SLOT_FLAGS = "slotFlags";

	// the application context of the last call, for SlotUpdater
	static volatile Context appContext;

	private static SharedPreferences prefs(Context ctx) {
		// The application context is stored rather than the given one, so this static field
		// doesn't keep an activity alive.
		appContext = ctx.getApplicationContext();
		return StringUtil.getPrefs(ctx);
	}

	static boolean isScreenReceiverOn(Context ctx) {
		return prefs(ctx).getBoolean(PREF_SCREEN_RECEIVER, false);
	}

	/** Whether the speech engine is shut down after each speech. */
	static boolean ttsShutdownEnabled(Context ctx) {
		// Defaults to true when the preference has never been set.
		return prefs(ctx).getBoolean(PREF_TTS_SHUTDOWN, true);
	}

	static boolean getShutdownTts(Context ctx) {
		return ttsShutdownEnabled(ctx);
	}

	static void setTaskName(Context ctx, int index, String name) {
		// The key is the prefix plus the index, for example taskName3; commit writes synchronously
		// and blocks until the write is done.
		prefs(ctx).edit().putString(PREF_TASK_NAME + index, name).commit();
	}

	static void setSlotName(Context ctx, int slot, String name) {
		prefs(ctx).edit().putString(PREF_SLOT_NAME + slot, name).commit();
	}

	static void setSlotFlags(Context ctx, int slot, int flags) {
		prefs(ctx).edit().putInt(PREF_SLOT_FLAGS + slot, flags).commit();
	}

	/** Opens the settings page of the app's main screen. */
	static Intent makeIntent(Context ctx, boolean newTask, int page) {
		// The page number goes in as the Main.EXTRA_SETTINGS extra; newTask adds
		// FLAG_ACTIVITY_NEW_TASK for starting from outside an activity.
		Intent intent = new Intent(ctx, Main.class).putExtra(Main.EXTRA_SETTINGS, page);
		if(newTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
