/*
 * Wraps android.util.Log behind two volatile flags that applyPrefs sets from prefs. enabled gates
 * every debug and info path, and verbose only counts while enabled is on. The many short methods
 * are aliases that fall into four primitives, d, i, w and e, so changing the gating there changes
 * it everywhere; the Throwable variants call android.util.Log directly. The class also dumps
 * intents and appends styled lines to an action's output.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's log, written to android.util.Log. Logger, LogUtil, DebugLog and AppLog are other names
 * of this class. Debug and info lines follow the logging pref (leEnle); warnings and errors always go out.
 */
public class Log {
	/**
	 * These defaults hold until applyPrefs runs: logging on, verbose off.
	 */
	private static volatile boolean enabled = true;
	private static volatile boolean verbose = false;

	/** Reads the logging prefs: 24 (leEnle) turns logging on, 25 (dsd) adds the long task dumps. */
	static void applyPrefs(SharedPreferences prefs) {
		enabled = prefs.getBoolean("leEnle", true);
		verbose = prefs.getBoolean("dsd", false);
	}

	static boolean isEnabled() {
		return enabled;
	}

	static boolean isVerbose() {
		// With dsd true and leEnle false this is false.
		return enabled && verbose;
	}

	static void d(String tag, String msg) {
		if(enabled)
			android.util.Log.d(tag, msg);
	}

	static void i(String tag, String msg) {
		if(enabled)
			android.util.Log.i(tag, msg);
	}

	static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	static void debug(String tag, String msg) {
		d(tag, msg);
	}

	static void info(String tag, String msg) {
		i(tag, msg);
	}

	static void warn(String tag, String msg) {
		w(tag, msg);
	}

	static void warning(String tag, String msg) {
		w(tag, msg);
	}

	static void error(String tag, String msg) {
		e(tag, msg);
	}

	/**
	 * Checks enabled itself, because d has no Throwable form.
	 */
	static void debug(String tag, String msg, Throwable t) {
		if(enabled)
			android.util.Log.d(tag, msg, t);
	}

	static void debugError(String tag, String msg, Throwable t) {
		debug(tag, msg, t);
	}

	static void error(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}

	static void exception(String tag, String msg, Throwable t) {
		error(tag, msg, t);
	}

	/** The flag is the caller's "also tell the user"; the line is an error either way. */
	static void error(String tag, boolean toUser, String msg) {
		e(tag, msg);
	}

	/**
	 * Same as debugIf: when the flag is false nothing is logged, even with logging on.
	 */
	static void debug(String tag, boolean when, String msg) {
		debugIf(tag, when, msg);
	}

	static void debugIf(String tag, boolean when, String msg) {
		if(when)
			d(tag, msg);
	}

	static void warnIf(String tag, boolean when, String msg) {
		if(when)
			w(tag, msg);
	}

	/** An error when isError, else a debug line. */
	static void log(String tag, boolean isError, String msg) {
		if(isError)
			e(tag, msg);
		else
			d(tag, msg);
	}

	/** The frames of t from index first on, one debug line each. */
	static void stackTrace(String tag, int first, Throwable t) {
		StackTraceElement[] frames = t.getStackTrace();
		// A first index past the last frame logs nothing; a negative one makes the array read
		// throw.
		for(int i = first; i < frames.length; i++)
			d(tag, "  at " + frames[i]);
	}

	static void info(String tag, Intent intent) {
		dumpIntent(tag, intent, true);
	}

	static void dumpIntent(String tag, Intent intent, boolean withExtras) {
		// The URI line and every extra go out at info level, so nothing prints while logging is
		// off; each extra value is shown through string concatenation.
		i(tag, intent.toUri(0));
		Bundle extras = intent.getExtras();
		if(withExtras && extras != null)
			for(String key : extras.keySet())
				i(tag, "  " + key + " = " + extras.get(key));
	}

	/** Adds text as a new line of an action's output; level 2 (error) is red and logged as an error. */
	static void appendToBuilder(Context ctx, SpannableStringBuilder builder, int level, String tag, String text) {
		// A newline goes only before the second and later entries, so the output never starts with
		// a blank line.
		if(builder.length() > 0)
			builder.append('\n');
		// start is taken after the newline, so only the new text gets coloured.
		int start = builder.length();
		builder.append(text);
		// Levels 2 and above are red and logged as errors; lower levels are plain text and debug
		// lines.
		if(level >= 2)
			builder.setSpan(new ForegroundColorSpan(ctx.getColor(android.R.color.holo_red_dark)), start,
					builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		log(tag, level >= 2, text);
	}
}
