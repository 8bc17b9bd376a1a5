/*
 * Encodes text for one-line use: it takes the UTF-8 bytes, then applies Base64 with NO_WRAP so
 * that no line breaks are inserted.
 */
package net.ixletro.android.tasker;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 of UTF-8 text on one line (as in an Authorization header). */
public class Base64Util {
	static String encode(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
