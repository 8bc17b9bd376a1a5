/*
 * Status values arrive as plain ints, with ids naming the execution, or the group and task.
 */
package net.ixletro.android.tasker;

/** A bound client's listener: queue progress and task status, plus the per-action callbacks of ExecuteListener. */
public interface TaskListener extends ExecuteListener {
	void onProgress(int executionId, int callbackId);

	void onStatus(int groupId, int taskId, int status);
}
