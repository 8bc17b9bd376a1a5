/*
 * Finds the first component that takes an implicit intent. It asks the PackageManager for
 * services, for broadcast receivers or, for any other kind, for activities. It then returns a copy
 * of the intent aimed at that component's package and class.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Turns an implicit intent into an explicit one for the first component of the given kind that takes it. */
public class AppInfo {
	static Intent resolve(PackageManager pm, ComponentType type, Intent intent) {
		return resolveImplicit(pm, (IntentTarget) type, intent);
	}

	/** Null when no component takes the intent. */
	static Intent resolveImplicit(PackageManager pm, IntentTarget type, Intent intent) {
		List<ResolveInfo> l;
		switch (type) {
			case service:
				l = pm.queryIntentServices(intent, 0);
				break;
			case broadcastReceiver:
				l = pm.queryBroadcastReceivers(intent, 0);
				break;
			default:
				l = pm.queryIntentActivities(intent, 0);
				break;
		}
		if (l == null || l.isEmpty())
			return null;
		ResolveInfo ri = l.get(0);
		// A service match fills serviceInfo, while receiver and activity matches fill
		// activityInfo, so this one line covers all three kinds.
		ComponentInfo ci = ri.serviceInfo != null ? ri.serviceInfo : ri.activityInfo;
		// The copy leaves the caller's intent unchanged.
		return new Intent(intent).setClassName(ci.packageName, ci.name);
	}
}
