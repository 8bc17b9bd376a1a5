/*
 * Static lookups extending ActionUtil, so its indexOf and isKnownCode can be called without
 * qualification.
 */
package net.ixletro.android.tasker;

import android.util.SparseArray;

/**
 * Dispatcher tables of action codes (executeAction). Shares ActionUtil's helpers, e.g.
 * parseVibratePattern.
 */
public class ActionSpecs extends ActionUtil {
	/** Category of the codes that have one; 219 is category 30 (screens run by name). */
	private static final int[][] CATEGORIES = {{219, 30}};
	/** Screen (intent action) of each category-30 code other than 219; the code shows none. */
	private static final SparseArray<String> TARGETS = new SparseArray<>();
	/** Codes that share one accessibility global-action handler, in the order of the global actions 1.. */
	private static final int[] GLOBAL_ACTION_CODES = {219, 244, 245, 246, 247};

	/**
	 * Linear search: 219 gives 30, and any code without an entry, such as 244, gives 0.
	 */
	static int getCategory(int code) {
		for (int[] c : CATEGORIES)
			if (c[0] == code)
				return c[1];
		return 0;
	}

	static SparseArray<String> getTargetNames() {
		return TARGETS;
	}

	/** Global action (AccessibilityService.GLOBAL_ACTION_*) for one of the five shared codes. */
	static int toGlobalAction(int code) {
		// 219 gives 1 and 247 gives 5. A code not in the table gives 0, because indexOf returns
		// -1.
		return indexOf(GLOBAL_ACTION_CODES, code) + 1;
	}

	/** Audio stream of the volume actions 303..311: code - 303 (310 is the ringer mode, stream 7 is not settable). */
	static int streamOf(int code) {
		return code - 303;
	}

	/** Codes with no case of their own are plug-in actions. */
	static boolean isPlugin(int code) {
		// Any code absent from ActionUtil.CODES counts as a plug-in, so a code dropped from that
		// table is routed as one.
		return !isKnownCode(code);
	}
}
