/*
 * Fetches a URL with HttpURLConnection and turns the response into an action value. A HEAD gives
 * the status code; a GET gives the body, read as UTF-8 lines. An invalid what is rejected before
 * any connection is made.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Value fetched from a URL (action 344). what: 0 body of a GET, 1 status code of a HEAD,
 * 2 lines of a GET body (array). Credentials saved with HttpAuth answer a server's challenge.
 */
public class HttpAction {
	private static final int TIMEOUT_MS = 30000;

	public static ActionResult run(Context ctx, String label, int what, String url, Bundle vars, String varName) {
		ActionResult r = new ActionResult(-1);
		if (what < 0 || what > 2) {
			Log.error("E", label + ": unknown http value " + what);
			return r;
		}
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			// Both timeouts apply: up to 30 s to connect and 30 s for each read.
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setRequestMethod(what == 1 ? "HEAD" : "GET");
			int code = c.getResponseCode();
			Log.debug("E", label + ": " + url + " -> " + code + " for " + varName);
			if (what == 1)
				r.value = String.valueOf(code);
			else if (code >= 200 && code < 300) {
				List<String> lines = FileReadAction.readLines(c.getInputStream());
				if (what == 0)
					r.value = android.text.TextUtils.join("\n", lines);
				else
					r.values = lines;
			} else
				Log.warn("E", label + ": http status " + code);
		} catch (IOException | IllegalArgumentException e) {
			// A malformed URL arrives here as an IOException, and the result keeps no value.
			Log.warn("E", label + ": " + url + ": " + e);
		} finally {
			// Disconnects on every path, including after an error.
			if (c != null)
				c.disconnect();
		}
		return r;
	}
}
