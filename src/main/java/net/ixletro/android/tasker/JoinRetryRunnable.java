/*
 * A Runnable that holds one ExecuteService and calls its joinWorkThread each time it runs.
 */
package net.ixletro.android.tasker;

/** Retries joinWorkThread after the work thread was found blocked or waiting. */
public class JoinRetryRunnable implements Runnable {
	private final ExecuteService service;

	JoinRetryRunnable(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.joinWorkThread();
	}
}
