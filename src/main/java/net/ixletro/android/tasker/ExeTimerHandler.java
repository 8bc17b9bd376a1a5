/*
 * Turns each timer message, delivered on the main looper, into a wake-up of the service's work
 * thread. The message content is ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/** A timer message wakes the work thread, so it checks its queue and waits again. */
public class ExeTimerHandler extends Handler {
	private final ExecuteService service;

	ExeTimerHandler(ExecuteService service) {
		super(service.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.kickWorkThread();
	}
}
