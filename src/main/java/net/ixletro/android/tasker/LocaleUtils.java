package net.ixletro.android.tasker;

import android.content.res.Configuration;

import java.util.Locale;

/** The first locale of a configuration. */
public class LocaleUtils {
	static Locale fromConfiguration(Configuration config) {
		return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
	}
}
