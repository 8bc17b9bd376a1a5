/*
 * Parses score notation. noteNumber turns a note name plus a shift into a MIDI number from 0 to
 * 127. parseVoice turns a dotted voice spec into bank MSB, bank LSB and program, filling the parts
 * from the right.
 */
package net.ixletro.android.tasker;

/** Note names and voices of MIDI scores. */
public class MidiNotes {
	/** A beat with no note. */
	public static final String REST = "-";

	private static final String LETTERS = "CDEFGAB";
	private static final int[] SEMITONES = { 0, 2, 4, 5, 7, 9, 11 };
	private static final int DEFAULT_OCTAVE = 4;

	/**
	 * MIDI number of a note: a letter A-G, then '#' (sharp) or '_' (flat), then an octave
	 * (default 4, C4 = 60), shifted up by unit semitones. -1 when not a note or out of range.
	 */
	public static int noteNumber(String note, int unit) {
		if (note.length() == 0)
			return -1;
		int letter = LETTERS.indexOf(Character.toUpperCase(note.charAt(0)));
		if (letter == -1)
			return -1;
		int n = SEMITONES[letter];
		int pos = 1;
		if (pos < note.length() && (note.charAt(pos) == '#' || note.charAt(pos) == '_')) {
			// '_' lowers the note by one: B_ is 10, and C_ gives -1, which is below C of the same
			// octave.
			n += note.charAt(pos) == '#' ? 1 : -1;
			pos++;
		}
		int octave = DEFAULT_OCTAVE;
		if (pos < note.length()) {
			// If StringUtil.toInteger can't read what follows the letter and accidental, the note
			// is rejected.
			Integer o = StringUtil.toInteger(note.substring(pos));
			if (o == null)
				return -1;
			octave = o;
		}
		// MIDI counts octaves from -1, hence octave + 1. C4 is 5 * 12 + 0 = 60, A4 is 5 * 12 + 9 =
		// 69, and unit 2 turns C4 into 62.
		int number = (octave + 1) * 12 + n + unit;
		return (number < 0 || number > 127) ? -1 : number;
	}

	/**
	 * Voice "msb.lsb.program": bank select MSB, bank select LSB, program. Fewer parts are the
	 * last ones ("5" = program 5, "1.5" = LSB 1, program 5); an empty part is -1 (unchanged).
	 * Null when a part is not a number from 0 to 127 or there are more than three.
	 */
	public static Integer[] parseVoice(String spec) {
		// Limit -1 keeps empty parts, so "1..5" is three parts with the middle one left at -1.
		String[] parts = spec.split("\\.", -1);
		if (parts.length > 3)
			return null;
		Integer[] voice = { -1, -1, -1 };
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0)
				continue;
			Integer v = StringUtil.toInteger(parts[i]);
			if (v == null || v < 0 || v > 127) {
				Log.error("MIDI", "bad voice part: " + spec);
				return null;
			}
			// Parts are right-aligned: with two parts, i = 0 goes to index 1 and i = 1 to index 2.
			voice[3 - parts.length + i] = v;
		}
		return voice;
	}
}
