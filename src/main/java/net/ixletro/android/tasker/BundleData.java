/*
 * Holds a Bundle and replaces null with an empty one; toBundle hands out that same instance, not a
 * copy.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

/** A packed task or action: the Bundle that carries it through an intent. */
public class BundleData {
	final Bundle bundle;

	public BundleData(Bundle bundle) {
		this.bundle = bundle == null ? new Bundle() : bundle;
	}

	public Bundle toBundle() {
		return bundle;
	}
}
