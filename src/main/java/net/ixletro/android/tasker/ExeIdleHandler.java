/*
 * A handler bound to the main looper, so work posted to it runs on the UI thread.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Looper;

/** Handler of the main thread for work posted while the service is idle. */
public class ExeIdleHandler extends Handler {
	ExeIdleHandler() {
		super(Looper.getMainLooper());
	}
}
