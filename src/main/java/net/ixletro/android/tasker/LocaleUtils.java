/*
 * Returns the primary locale of a Configuration, reading the single field or the locale list
 * depending on the SDK level.
 */
package net.ixletro.android.tasker;

import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/** The first locale of a configuration. */
public class LocaleUtils {
	/** Locale lists exist from Android 7; before it the configuration has one locale. */
	static Locale fromConfiguration(Configuration config) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return config.locale;
		// An empty locale list gives null rather than failing in get(0).
		return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
	}
}
