/*
 * Prepares a file for a writing action and returns its path, size or time. Parent folders are made
 * first. Then opening and closing a FileOutputStream creates the file, emptying it unless append
 * is set.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes sure a file exists for writing (action 342): missing folders and the file are created;
 * without append an existing file is emptied. priv: only the app may read or write it. The
 * value is then what: 0 path, 1 size in bytes, 2 modified (seconds since 1970).
 */
public class FileWriteAction {
	public static ActionResult run(Context ctx, String label, int what, File f, boolean priv, boolean append) {
		ActionResult r = new ActionResult(-1);
		if (f == null)
			return r;
		try {
			File dir = f.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				Log.error("E", label + ": can't create " + dir);
				return r;
			}
			new FileOutputStream(f, append).close();
			if (priv) {
				// Everyone's access is cleared first, then granted to the owner alone. Granting
				// owner-only access by itself would leave the others' access in place.
				f.setReadable(false, false);
				f.setWritable(false, false);
				f.setReadable(true, true);
				f.setWritable(true, true);
			}
		} catch (IOException e) {
			Log.exception("E", label + ": write " + f, e);
			return r;
		}
		switch (what) {
		case 0: r.value = f.getPath(); break;
		case 1: r.value = String.valueOf(f.length()); break;
		// Milliseconds to seconds, as in FileReadAction.
		case 2: r.value = String.valueOf(f.lastModified() / 1000); break;
		default: Log.error("E", label + ": unknown file value " + what);
		}
		return r;
	}
}
