/*
 * Small static helpers: closing a stream quietly, reading the charset from a Content-Type value,
 * and building a device description for user-agent strings.
 */
package net.ixletro.android.tasker;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;

/** Stream and HTTP helpers. */
public class Misc {
	static void closeQuietly(Closeable c) {
		// Only IOException is swallowed here; a RuntimeException thrown by close still reaches the
		// caller.
		if(c != null)
			try {
				c.close();
			} catch(IOException e) {
				Log.debug("E", "close: " + e.getMessage());
			}
	}

	/** The charset named in a Content-Type header, else UTF-8. */
	static String getCharset(String contentType) {
		if(contentType != null)
			for(String part : contentType.split(";")) {
				part = part.trim();
				// The first charset parameter wins: "text/html; charset=\"ISO-8859-1\"" gives
				// ISO-8859-1, and substring(8) skips the eight characters of "charset=".
				if(part.toLowerCase().startsWith("charset="))
					return part.substring(8).replace("\"", "").trim();
			}
		return "UTF-8";
	}

	/** An agent naming the platform and device; mobile adds the "Mobile" token. */
	static String getUserAgent(boolean mobile) {
		// With release R and model M the result is "(Linux; Android R; M)", with " Mobile"
		// appended when asked.
		return "(Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
				+ (mobile ? " Mobile" : "");
	}
}
