/*
 * isEnabled reports whether a debugger is attached. start saves the thread's policy and installs
 * one that detects everything and logs it. stop restores the saved policy once, so stop without a
 * prior start does nothing.
 */
package net.ixletro.android.tasker;

import android.os.Debug;
import android.os.StrictMode;

/** While a debugger is attached, the service runs under a strict-mode policy that logs slow main-thread work. */
public class DebugMonitor {
	private static StrictMode.ThreadPolicy saved = null;

	static boolean isEnabled() {
		return Debug.isDebuggerConnected();
	}

	static synchronized void start() {
		saved = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
	}

	static synchronized void stop() {
		if(saved != null) {
			StrictMode.setThreadPolicy(saved);
			saved = null;
		}
	}
}
