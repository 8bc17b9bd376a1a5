/*
 * Sorts with a Collator for the configuration's locale at SECONDARY strength, which ignores case
 * but still tells accents apart. "apple" equals "Apple", while "a" and "á" differ.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.text.Collator;
import java.util.Comparator;

/** Alphabetic order of the context's locale, ignoring case. */
public class CaseComparator implements Comparator<String> {
	private final Collator collator;

	public CaseComparator(Context ctx) {
		collator = Collator.getInstance(LocaleUtils.fromConfiguration(ctx.getResources().getConfiguration()));
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(String a, String b) {
		return collator.compare(a, b);
	}
}
