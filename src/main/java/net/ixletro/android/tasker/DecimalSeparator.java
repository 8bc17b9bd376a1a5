/*
 * Holds the decimal separator, at first from the default locale and after init from the locale of
 * the context's configuration; volatile so that get sees what init wrote.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.text.DecimalFormatSymbols;

/** The decimal separator of the device's locale. */
public class DecimalSeparator {
	private static volatile char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

	static void init(Context ctx) {
		separator = DecimalFormatSymbols.getInstance(LocaleUtils.fromConfiguration(ctx.getResources().getConfiguration()))
				.getDecimalSeparator();
	}

	static char get() {
		return separator;
	}
}
