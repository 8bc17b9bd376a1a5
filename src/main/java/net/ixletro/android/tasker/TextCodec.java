/*
 * Form-encodes and decodes strings as UTF-8, turning a space into "+" and back.
 */
package net.ixletro.android.tasker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** URL (form) encoding in UTF-8. */
public class TextCodec {
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			// UTF-8 support is always present, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	/** The decoded text, or null when s is not well encoded. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch(UnsupportedEncodingException | IllegalArgumentException e) {
			Log.warn("E", "url decode: " + e.getMessage());
			return null;
		}
	}
}
