/*
 * Keeps the connected accessibility service in a static field so static helpers can run global
 * actions from anywhere in the process. The field is set on connect and cleared on unbind, and
 * every helper returns false while it is null.
 */
package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/** Performs global actions (back, home, notifications ...) while the user has the service enabled. */
public class MyAccessibilityService extends AccessibilityService {
	/**
	 * Volatile so that other threads see connect and unbind at once.
	 */
	private static volatile MyAccessibilityService instance;

	@Override
	protected void onServiceConnected() {
		instance = this;
	}

	@Override
	public boolean onUnbind(android.content.Intent intent) {
		instance = null;
		return super.onUnbind(intent);
	}

	/**
	 * Events are ignored; the service is used only for global actions.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	}

	@Override
	public void onInterrupt() {
	}

	/** The service is connected and the global action is known to this platform (1 back .. 15). */
	static boolean canPerform(int globalAction) {
		return instance != null && globalAction >= GLOBAL_ACTION_BACK && globalAction <= GLOBAL_ACTION_TAKE_SCREENSHOT;
	}

	static boolean runGlobalAction(int globalAction) {
		// Read once into a local variable so that an unbind between the check and the call cannot
		// cause a null dereference.
		MyAccessibilityService s = instance;
		return s != null && s.performGlobalAction(globalAction);
	}

	/** As canPerform; when not, a warning is logged under the caller's tag if asked for. */
	static boolean isAvailable(int globalAction, boolean warn, String tag) {
		boolean ok = canPerform(globalAction);
		if (!ok && warn)
			Log.warn(tag, "accessibility service not running, can't do global action " + globalAction);
		return ok;
	}
}
