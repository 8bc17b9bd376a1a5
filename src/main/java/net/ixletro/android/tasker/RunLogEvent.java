/*
 * Aliases for TaskRunStatus values, so callers can name run-log task events through this holder;
 * the private constructor keeps it from being instantiated.
 */
package net.ixletro.android.tasker;

/** The run log's task events under the name handleNewTask uses: the values of TaskRunStatus. */
public final class RunLogEvent {
	static final TaskRunStatus Running = TaskRunStatus.Running;
	static final TaskRunStatus ExitRep = TaskRunStatus.ExitRep;
	static final TaskRunStatus RejOff = TaskRunStatus.RejOff;
	static final TaskRunStatus RejCopy = TaskRunStatus.RejCopy;
	static final TaskRunStatus RejBad = TaskRunStatus.RejBad;
	static final TaskRunStatus RejMaxQ = TaskRunStatus.RejMaxQ;

	private RunLogEvent() {
	}
}
