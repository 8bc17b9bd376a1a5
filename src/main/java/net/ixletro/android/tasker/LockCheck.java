/*
 * Reports the lock as on when the stored lock-code pref is non-empty; a missing pref and "" both
 * mean off.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.TextUtils;

/** The UI lock: on once the user has set a lock code. */
public class LockCheck {
	static final String PREF_CODE = "lockCode";

	static boolean isEnabled(Context ctx) {
		return !TextUtils.isEmpty(StringUtil.getPrefs(ctx).getString(PREF_CODE, null));
	}
}
