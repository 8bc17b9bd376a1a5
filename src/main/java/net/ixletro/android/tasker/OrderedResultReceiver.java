package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Last receiver of a plug-in's ordered fire broadcast. Result code 3 means the plug-in is still
 * working and will start the completion intent itself; any other code finishes the action now,
 * through the same completion intent, with the result extras as returned variables.
 */
public class OrderedResultReceiver extends BroadcastReceiver {
	private static final int PENDING = 3;

	private final Context service;
	private final Task task;

	public OrderedResultReceiver(Context service, Task task) {
		this.service = service;
		this.task = task;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int code = getResultCode();
		Log.debug("E", "plug-in result " + code + " for task " + task.getId());
		if (code == PENDING)
			return;
		Intent done = Plugin.getCompletionIntent(service, task.getId()).putExtra(Plugin.EXTRA_RESULT_CODE, code);
		Bundle extras = getResultExtras(false);
		if (extras != null)
			done.putExtras(extras);
		ExecuteService.startServiceSafely(service, done);
	}
}
