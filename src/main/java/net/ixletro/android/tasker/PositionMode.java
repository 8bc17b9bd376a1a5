/*
 * Modes for inserting text, with a helper that lists all of them.
 */
package net.ixletro.android.tasker;

/** Where new text goes in an element: instead of the old text, before it or after it. */
public enum PositionMode {
	Replace, Start, End;

	public static PositionMode[] all() {
		// values() returns a fresh copy on each call, so callers may change it.
		return values();
	}
}
