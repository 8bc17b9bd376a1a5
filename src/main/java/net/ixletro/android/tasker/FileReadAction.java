/*
 * Reads one property of a file for an action and returns it in an ActionResult. The value stays
 * unset when the file is missing or reading fails. The path is resolved first. The exists check
 * runs before the file check so that it can answer false. Content and lines come from readLines.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Value read from a file (action 346); a relative path is under external storage. what:
 * 0 content, 1 lines (array), 2 size in bytes, 3 modified (seconds since 1970), 4 exists (true/false).
 */
public class FileReadAction {
	public static ActionResult run(Context ctx, String label, int what, String path) {
		ActionResult r = new ActionResult(-1);
		File f = resolve(path);
		if (what == 4) {
			// Answered for any path, so a directory also gives true.
			r.value = String.valueOf(f.exists());
			return r;
		}
		if (!f.isFile()) {
			Log.error("E", label + ": no file " + f);
			return r;
		}
		try {
			switch (what) {
			// The lines are rejoined with \n, so CRLF endings become \n and a final newline is
			// dropped.
			case 0: r.value = TextUtils.join("\n", readLines(f)); break;
			case 1: r.values = readLines(f); break;
			case 2: r.value = String.valueOf(f.length()); break;
			// lastModified is in milliseconds; e.g. 1700000000123 becomes 1700000000.
			case 3: r.value = String.valueOf(f.lastModified() / 1000); break;
			default: Log.error("E", label + ": unknown file value " + what);
			}
		} catch (IOException e) {
			Log.exception("E", label + ": read " + f, e);
		}
		return r;
	}

	static List<String> readLines(File f) throws IOException {
		return readLines(new FileInputStream(f));
	}

	/** The lines of a UTF-8 stream, which is closed after. */
	static List<String> readLines(InputStream stream) throws IOException {
		List<String> lines = new ArrayList<String>();
		// Closing the reader in finally also closes the stream, even when a read throws.
		BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		try {
			for (String l = in.readLine(); l != null; l = in.readLine())
				lines.add(l);
		} finally {
			in.close();
		}
		return lines;
	}

	static File resolve(String path) {
		File f = new File(path);
		// E.g. Download/a.txt becomes that path under the external storage root.
		return f.isAbsolute() ? f : new File(Environment.getExternalStorageDirectory(), path);
	}
}
