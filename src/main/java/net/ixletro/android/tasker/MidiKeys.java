/*
 * Key index i maps to offset i, so C is 0 and B is 11; the same array is returned on every call.
 */
package net.ixletro.android.tasker;

/** Musical keys C, C#, D ... B: semitones above C, added to every note of a score. */
public class MidiKeys {
	private static final int[] OFFSETS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

	public static int[] offsets() {
		return OFFSETS;
	}
}
