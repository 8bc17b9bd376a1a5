/*
 * Receives the final result of a plug-in's ordered broadcast and passes the code, the extras and
 * the captured task to ExecuteService.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver of a plug-in's ordered fire broadcast: hands its result code and extras to the service
 * (handleTaskResultFor). Code 3 means the plug-in is still working and will start the completion intent itself;
 * any other code finishes the action now, with the result extras as returned variables.
 */
public class OrderedResultReceiver extends BroadcastReceiver {
	private final ExecuteService service;
	private final Task task;

	public OrderedResultReceiver(ExecuteService service, Task task) {
		this.service = service;
		this.task = task;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.debug("E", "plug-in result " + getResultCode() + " for task " + task.getId());
		// getResultExtras(false) gives null rather than an empty bundle when the plug-in set no
		// extras.
		ExecuteService.handleTaskResultFor(service, getResultCode(), getResultExtras(false), task);
	}
}
