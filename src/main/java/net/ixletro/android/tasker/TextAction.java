/*
 * Computes one result from text according to what: single answers go into value, and word or line
 * lists into values. An unknown what only logs and returns the result without setting either. text
 * must not be null.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Value of a text (action 341). what: 0 length, 1 upper case, 2 lower case, 3 trimmed,
 * 4 words (array), 5 lines (array).
 */
public class TextAction {
	public static ActionResult run(Context ctx, String label, int what, String text) {
		ActionResult r = new ActionResult(-1);
		switch (what) {
		case 0: r.value = String.valueOf(text.length()); break;
		case 1: r.value = text.toUpperCase(Locale.getDefault()); break;
		case 2: r.value = text.toLowerCase(Locale.getDefault()); break;
		case 3: r.value = text.trim(); break;
		case 4: r.values = split(text.trim(), "\\s+"); break;
		case 5: r.values = split(text, "\r?\n"); break;
		default: Log.error("E", label + ": unknown text value " + what);
		}
		return r;
	}

	private static List<String> split(String text, String regex) {
		// Empty text gives an empty list, because splitting "" yields one empty element; trailing
		// empty pieces are dropped, so "a\nb\n" gives [a, b].
		return text.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split(regex)));
	}
}
