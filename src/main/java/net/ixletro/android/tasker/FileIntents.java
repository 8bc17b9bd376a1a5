/*
 * Builds an intent that opens a file in an app that views its type. The intent can be started from
 * outside an activity and grants read access to the file URI.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileIntents {

	/** A VIEW intent for the file, with the MIME type given or else the one of its extension. */
	public static Intent openIntent(Context ctx, File file, String mimeType) {
		if (TextUtils.isEmpty(mimeType)) {
			String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			// The extension is taken from the URI form and lowercased before the MIME lookup; e.g.
			// photo.JPG looks up jpg. An unknown extension leaves the type null.
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file), mimeType);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return i;
	}
}
