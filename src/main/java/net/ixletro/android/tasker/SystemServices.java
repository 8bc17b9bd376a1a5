/*
 * Forwards get to ServiceLocator.getService with the same arguments in the same order.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Another name for ServiceLocator. */
public class SystemServices extends ServiceLocator {

	public static Object get(Context ctx, String name, String tag, String caller) {
		return getService(ctx, name, tag, caller);
	}
}
