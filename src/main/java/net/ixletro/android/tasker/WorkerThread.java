/*
 * Runs the given runnable on a thread that is given a Looper before it starts. The exiting flag
 * tells other code that the loop has committed to leaving.
 */
package net.ixletro.android.tasker;

import android.os.Looper;

/** The service's work thread; it runs WorkRunnable with a Looper of its own, which exeThreadTidyUp quits. */
public class WorkerThread extends Thread {
	// set by the loop, under ExecuteService.stopLock, once it has decided to leave
	volatile boolean exiting = false;

	/**
	 * The service argument is not stored.
	 */
	WorkerThread(ExecuteService service, ThreadGroup group, Runnable runnable, String name) {
		super(group, runnable, name);
	}

	@Override
	public void run() {
		// Handlers made by actions on this thread need a Looper.
		if(Looper.myLooper() == null)
			Looper.prepare();
		// The runnable runs only after the Looper exists.
		super.run();
	}
}
