/*
 * Callbacks the service sends while a task runs: progress through its actions, then each finished
 * action's result code, status and log span.
 */
package net.ixletro.android.tasker;

import android.text.SpannableStringBuilder;

/** Callbacks about each action a task runs; every TaskListener is one (the service keeps both in one list). */
public interface ExecuteListener {
	void onProgress(int taskId, int actionIndex, int total, int state);

	void onActionDone(int taskId, int actionIndex, int code, ActionStatus status, SpannableStringBuilder log, int start, int end);
}
