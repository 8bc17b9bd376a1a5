/*
 * Call normalize only when isAvailable is true; it lower-cases and drops parameters, so
 * "Text/HTML; charset=utf-8" gives "text/html".
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Build;

/** MIME type normalizing as intent filters expect it (Intent.normalizeMimeType, Android 4.1+). */
public class TextNormalizer {
	static boolean isAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	static String normalize(String type) {
		return Intent.normalizeMimeType(type);
	}
}
