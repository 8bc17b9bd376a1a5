/*
 * Collects tags in a static set guarded by the class lock and logs each tag only when first added.
 */
package net.ixletro.android.tasker;

import java.util.HashSet;
import java.util.Set;

/** The log tags components have registered. */
public class TagTracker {
	private static final Set<String> tags = new HashSet<>();

	static synchronized void register(String tag) {
		if(tags.add(tag))
			Log.debug("Tags", "register " + tag);
	}
}
