/*
 * Constant order fixes the ordinals: Running first, then the exits, then the rejections.
 */
package net.ixletro.android.tasker;

/** What happened to a task, as the run log records it (RunLogEvent names the same values). */
public enum TaskRunStatus {
	Running, ExitOK, ExitErr, ExitKill, ExitRep, RejOff, RejCopy, RejBad, RejMaxQ
}
