/*
 * Converts text to a list of Morse sign codes, and symbolLength gives each sign's duration for a
 * chosen dot length, which a caller uses to turn the list into timing.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * International Morse code. Text becomes a list of signs: 0 dot, 1 dash, 2 gap between the
 * signs of a character, 3 gap between characters, 4 gap between words.
 */
public class MorseCode {
	static final int DOT = 0, DASH = 1, SIGN_GAP = 2, CHAR_GAP = 3, WORD_GAP = 4;

	/** Length of each sign in dot units. */
	private static final int[] UNITS = { 1, 3, 1, 3, 7 };

	private static final Map<Character, String> CODES = new HashMap<Character, String>();
	static {
		String[] table = {
			"A.-", "B-...", "C-.-.", "D-..", "E.", "F..-.", "G--.", "H....", "I..", "J.---",
			"K-.-", "L.-..", "M--", "N-.", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-",
			"U..-", "V...-", "W.--", "X-..-", "Y-.--", "Z--..",
			"0-----", "1.----", "2..---", "3...--", "4....-", "5.....", "6-....", "7--...", "8---..", "9----.",
			"..-.-.-", ",--..--", "?..--..", "'.----.", "!-.-.--", "/-..-.", "(-.--.", ")-.--.-",
			"&.-...", ":---...", ";-.-.-.", "=-...-", "+.-.-.", "--....-", "_..--.-", "\".-..-.",
			"$...-..-", "@.--.-."
		};
		// The first character of each entry is the key and the rest is its code, so "A.-" maps A
		// to ".-".
		for (String t : table)
			CODES.put(t.charAt(0), t.substring(1));
	}

	/** Milliseconds of a sign for a dot length. */
	public static long symbolLength(int sign, int dotMs) {
		// Widened to long before multiplying, so a large dot length cannot overflow; a sign
		// outside 0..4 throws. Example: a dash at 60 ms lasts 180 ms.
		return (long) UNITS[sign] * dotMs;
	}

	/** The signs for the text; characters without a code are left out. */
	public static List<Integer> parse(String text) {
		List<Integer> signs = new ArrayList<Integer>();
		boolean wordGap = false;
		for (char c : text.toUpperCase().toCharArray()) {
			String code = CODES.get(c);
			if (code == null) {
				// A word gap is pending only after some sign, so leading spaces add nothing.
				// Trailing spaces add nothing either, because the gap is written only before the
				// next coded character.
				if (Character.isWhitespace(c))
					wordGap = !signs.isEmpty();
				// Other characters without a code are skipped and do not clear a pending word gap.
				continue;
			}
			// Example: "A B" gives 0 2 1, then 4, then 1 2 0 2 0 2 0.
			if (!signs.isEmpty())
				signs.add(wordGap ? WORD_GAP : CHAR_GAP);
			wordGap = false;
			for (int i = 0; i < code.length(); i++) {
				if (i > 0)
					signs.add(SIGN_GAP);
				signs.add(code.charAt(i) == '.' ? DOT : DASH);
			}
		}
		return signs;
	}
}
