/*
 * A plain mutable holder filled during an action run and read by the worker. Only code is set by
 * every constructor; the other fields stay null or false unless assigned.
 */
package net.ixletro.android.tasker;

import java.util.List;

/** What running one action gave: a result code and what the worker must do next. */
public class ActionResult {
	/** -1 done, -2 run the position again (followUp first), -3 failed, -4 stop, -5 done, -6 loop end, -7 condition false. */
	public int code;
	/** An action to run before this position is run again. */
	public Action followUp;
	/** The task the action names, if it names one. */
	public String targetName;
	/** A task the action started, for the worker to queue. */
	public Task task;
	/** Set when the action took care of its own output. */
	public boolean handled;
	/** One value for the result variable. */
	public String value;
	/** Several values, stored as the elements of the result variable. */
	public List<String> values;

	public ActionResult(int code) {
		this.code = code;
	}

	/**
	 * Used when the action yields output; value, values or both may be non-null.
	 */
	public ActionResult(int code, String value, List<String> values) {
		this.code = code;
		this.value = value;
		this.values = values;
	}
}
