/*
 * Wraps a plugin's settings Bundle, which is never null. It makes expanded copies on demand, so
 * the stored Bundle keeps its unexpanded text.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/** A Bundle argument (a plugin's settings): its String values may hold variables. */
public class BundleArg {
	public final Bundle bundle;

	BundleArg(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public boolean hasExtras() {
		return !bundle.isEmpty();
	}

	/** A copy with variables in every String value (nested Bundles too) expanded against vars. */
	public Bundle getSubstituted(Context context, String label, Bundle vars) {
		return substitute(context, bundle, vars);
	}

	private static Bundle substitute(Context context, Bundle in, Bundle vars) {
		// The copy constructor copies mappings only one level deep. Nested Bundles are therefore
		// replaced below with their own expanded copies, not edited in place; values that are
		// neither String nor Bundle stay as copied.
		Bundle out = new Bundle(in);
		for (String key : in.keySet()) {
			Object v = in.get(key);
			if (v instanceof String)
				out.putString(key, RingerUtil.expand(context, (String) v, vars));
			else if (v instanceof Bundle)
				out.putBundle(key, substitute(context, (Bundle) v, vars));
		}
		return out;
	}
}
