/*
 * Decides kid mode by comparing the running package name with the main package. isKid and isActive
 * give the same answer, and every check stores it for isEnabled.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** A kid app is a stand-alone app made from this one: it runs under a package name of its own. */
public class Kid {
	static final String MAIN_PACKAGE = "net.ixletro.android.tasker";

	// last answer of isKidApp, for callers without a Context
	private static volatile boolean kid = false;

	static boolean isKidApp(Context ctx) {
		kid = !MAIN_PACKAGE.equals(ctx.getPackageName());
		return kid;
	}

	static boolean isKid(Context ctx) {
		return isKidApp(ctx);
	}

	static boolean isActive(Context ctx) {
		return isKidApp(ctx);
	}

	/**
	 * False until some isKidApp call has run in this process.
	 */
	static boolean isEnabled() {
		return kid;
	}
}
