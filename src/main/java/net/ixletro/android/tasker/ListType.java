/*
 * Gathers small static helpers for listing and starting app components. Each one is a single
 * Android API call or a delegation to another class, and none keeps state.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/** Package, icon and intent helpers used when listing or starting app components. */
public class ListType {
	/** Package of the app's classes. */
	static String getBasePackage() {
		return ListType.class.getPackage().getName();
	}

	/** Package that holds the app's resources (R). */
	static String getKidPackage() {
		// R's class name is package.R, so cutting at the last dot leaves its package. This matches
		// getBasePackage only when R is generated in the classes' own package.
		String r = R.class.getName();
		return r.substring(0, r.lastIndexOf('.'));
	}

	static int getKidIconId(Context c) {
		// 0 when the manifest sets no application icon.
		return c.getApplicationInfo().icon;
	}

	static int getAppIconRes(Context c) {
		return getKidIconId(c);
	}

	/** List-packages action choice (from 0) -> ListKind, 0 if out of range. */
	static int fromCode(int code) {
		// Choice 0 becomes 1 (PACKAGE), and the last index, SwitchMaps.listTypes.length - 1,
		// becomes that length; negative or larger choices give 0.
		return code >= 0 && code < SwitchMaps.listTypes.length ? code + 1 : 0;
	}

	static Intent homeIntent() {
		// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
		// activity, such as a service.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Packages of the apps that can be the default SMS app (they receive SMS_DELIVER). */
	static List<String> installedSmsApps(PackageManager pm) {
		List<String> r = new ArrayList<>();
		// A package with several SMS_DELIVER receivers is added only once; the order follows the
		// PackageManager's answer.
		for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0))
			if (!r.contains(ri.activityInfo.packageName))
				r.add(ri.activityInfo.packageName);
		return r;
	}

	/** The intent aimed at the first component that resolves it, or null if none does. */
	static Intent makeExplicit(PackageManager pm, IntentTarget target, Intent intent) {
		return AppInfo.resolveImplicit(pm, target, intent);
	}
}
