/*
 * Passes one file's absolute path to MediaScannerConnection.scanFile, with no MIME type and no
 * completion callback.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaUtil {

	/** Asks the media scanner to (re)read one file. */
	public static void scan(Context ctx, File f) {
		MediaScannerConnection.scanFile(ctx, new String[] { f.getAbsolutePath() }, null, null);
	}
}
