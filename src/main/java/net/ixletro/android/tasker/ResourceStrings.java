/*
 * Builds placeholder texts from string numbers and answers string arrays from the single table it
 * holds; the context is never read.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Numbered strings and string arrays (Res and StringRes are other names of this class). The texts
 * are not in the project: a string is its number followed by its arguments ("696: a, b").
 */
public class ResourceStrings {
	// array 48: the music service's command names, in the order of the media control codes
	// (0 next, 1 pause, 2 previous, 3 toggle pause, 4 stop, 5 play)
	private static final String[] MUSIC_COMMANDS = {"next", "pause", "previous", "togglepause", "stop", "play"};

	static String get(Context ctx, int id, Object... args) {
		// Without arguments, only the number: get(ctx, 12) gives "12".
		return args.length == 0 ? String.valueOf(id) : id + ": " + StringUtil.join(args, ", ");
	}

	static String format(Context ctx, int id, Object... args) {
		return get(ctx, id, args);
	}

	/** Only array 48 is known; the others (6, 45, 64, 70) hold values the code does not show. */
	static String[] getArray(Context ctx, int id) {
		if(id == 48)
			return MUSIC_COMMANDS.clone();
		Log.warn("Res", "string array " + id + ": no values");
		// Unknown arrays give an empty array, never null.
		return new String[0];
	}

	static String[] getStrings(Context ctx, int id) {
		return getArray(ctx, id);
	}
}
