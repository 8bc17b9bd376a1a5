/*
 * Holds one task run: an ordered action list with a cursor, identity and queue fields, flags, a
 * local variable Bundle and links to a parent and waited-for children. pack and the BundleData
 * constructor carry the stored fields through a Bundle; run state (active, finished, result,
 * output) stays out, and the parent object is lost, leaving only parentId. The block helpers scan
 * action codes 37/38 (If/End If), 39/40 (For/End For) and 43 (Else) with depth counters. Ending a
 * run through end removes its id from the parent's wait set, which isWaiting and isParent read.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A task: its actions, the position reached, priority, ids, flags, local variables, links to the
 * task that started it and the tasks it waits for, and its stop and error state. pack(0) and
 * new Task(BundleData) carry it through an intent.
 */
public class Task {
	/**
	 * Bit masks for flags: setFlagged toggles FLAG_VISIBLE and markError toggles FLAG_ERROR.
	 */
	static final int FLAG_ERROR = 2, FLAG_VISIBLE = 0x10;

	/**
	 * Public, but addAction is the path that sets each action's task back-link.
	 */
	public final List<Action> actions = new ArrayList<>();
	/**
	 * Position of the current action; it may run past the end, which isFinished treats as done.
	 */
	private int index;

	private String name;
	private int taskId = -1;
	/**
	 * Run id, -1 until setExecutionId; taskId keeps the stored task's id across runs.
	 */
	private int executionId = -1;
	private int groupId = -1;
	private int callbackId = -1;
	private int profileId = -1;
	/**
	 * Default 5, also the default when unpacking.
	 */
	private int priority = 5;
	private long receivedTime;
	private int collisionMode;
	private boolean exitTask;
	private boolean hidden;
	private boolean locked;
	private String caller;
	private Bundle sourceData;

	private int flags;
	private int options;
	private int state;
	private boolean localVarRoot;
	/**
	 * Replaced by the unpacked Bundle when one is present; pack stores a copy.
	 */
	private Bundle vars = new Bundle();
	private String returnVar;

	/** The run id of the task that started this one, -1 if none. */
	private int parentId = -1;
	/**
	 * Set only by addChild and never packed, so an unpacked task has a parentId but no parent:
	 * hasParent can be true while wantsOutput is false.
	 */
	private Task parent;
	/** Run ids of the tasks this one waits on to finish or return a value. */
	private final Set<Integer> childIds = new LinkedHashSet<>();

	// run state (not packed)
	private volatile boolean active;
	/**
	 * 0 while active or never deactivated, else the time setActive(false) ran.
	 */
	private long pausedAt;
	private volatile boolean finished;
	private volatile boolean stopped;
	private int resultCode;
	private ActionResult2 result;
	private final StringBuilder output = new StringBuilder();
	private VariableContext variableContext;

	/** Unpacks what pack(0) wrote; a packed single action becomes a task of that one action. */
	public Task(BundleData data) {
		// Keys are the short names pack writes; a missing int key takes the same default the field
		// starts with.
		Bundle b = data.toBundle();
		// A Bundle with "code" but no "acts" is a single packed Action, and every other field
		// keeps its default.
		if (!b.containsKey("acts") && b.containsKey("code")) {
			addAction(new Action(b));
			return;
		}
		ArrayList<Bundle> acts = b.getParcelableArrayList("acts");
		if (acts != null)
			for (Bundle a : acts)
				addAction(new Action(a));
		index = b.getInt("idx");
		name = b.getString("name");
		taskId = b.getInt("tid", -1);
		executionId = b.getInt("eid", -1);
		groupId = b.getInt("gid", -1);
		callbackId = b.getInt("cbid", -1);
		profileId = b.getInt("pid", -1);
		priority = b.getInt("pri", 5);
		receivedTime = b.getLong("rt");
		collisionMode = b.getInt("cm");
		exitTask = b.getBoolean("exit");
		hidden = b.getBoolean("hid");
		locked = b.getBoolean("lck");
		caller = b.getString("caller");
		sourceData = b.getBundle("src");
		flags = b.getInt("flags");
		options = b.getInt("opts");
		state = b.getInt("state");
		localVarRoot = b.getBoolean("lvr");
		Bundle v = b.getBundle("vars");
		if (v != null)
			vars = v;
		returnVar = b.getString("ret");
		parentId = b.getInt("par", -1);
		// The LinkedHashSet keeps the packed order of the waited-for ids.
		int[] kids = b.getIntArray("kids");
		if (kids != null)
			for (int k : kids)
				childIds.add(k);
	}

	/**
	 * Writes every stored field under the keys the constructor reads; run state, the parent object
	 * and the result are left out.
	 */
	public BundleData pack(int flags) {
		Bundle b = new Bundle();
		ArrayList<Bundle> acts = new ArrayList<>();
		for (Action a : actions)
			acts.add(a.toBundle());
		b.putParcelableArrayList("acts", acts);
		b.putInt("idx", index);
		b.putString("name", name);
		b.putInt("tid", taskId);
		b.putInt("eid", executionId);
		b.putInt("gid", groupId);
		b.putInt("cbid", callbackId);
		b.putInt("pid", profileId);
		b.putInt("pri", priority);
		b.putLong("rt", receivedTime);
		b.putInt("cm", collisionMode);
		b.putBoolean("exit", exitTask);
		b.putBoolean("hid", hidden);
		b.putBoolean("lck", locked);
		b.putString("caller", caller);
		b.putBundle("src", sourceData);
		b.putInt("flags", this.flags);
		b.putInt("opts", options);
		b.putInt("state", state);
		b.putBoolean("lvr", localVarRoot);
		// The variables are copied, so later changes to this task's vars do not reach the packed
		// data.
		b.putBundle("vars", new Bundle(vars));
		b.putString("ret", returnVar);
		b.putInt("par", parentId);
		int[] kids = new int[childIds.size()];
		int i = 0;
		for (int k : childIds)
			kids[i++] = k;
		b.putIntArray("kids", kids);
		return new BundleData(b);
	}

	/** A new run of this stored task: same actions, name, ids and variables, fresh run state. */
	public Task newSubtask() {
		// The round trip through pack copies actions and variables; the position, run id, parent
		// id and wait set are then reset and each action's state is cleared.
		Task t = new Task(pack(0));
		t.index = 0;
		t.executionId = -1;
		t.parentId = -1;
		t.childIds.clear();
		for (Action a : t.actions)
			a.clearState();
		return t;
	}

	/** The name a JavaScript run from this task reports as its source, e.g. "task:Backup". */
	static String sourceName(Task task, String kind) {
		// For kind "task", an unnamed task with id 7 gives "task:anon7".
		return kind + ":" + task.getLogName();
	}

	/** The variable that receives the n-th parameter passed to a task: %par1, %par2. */
	static String varNameFor(int n) {
		return "%par" + n;
	}

	// ---- actions and position

	public void addAction(Action a) {
		// Null is ignored; each added action points back to this task.
		if (a == null)
			return;
		a.task = this;
		actions.add(a);
	}

	public int getActionCount() {
		return actions.size();
	}

	public Action getAction(int i) {
		// Out-of-range positions give null rather than throwing, so getCurrentAction is null once
		// index passes the end.
		return i >= 0 && i < actions.size() ? actions.get(i) : null;
	}

	public Action getCurrentAction() {
		return getAction(index);
	}

	public Action getAction() {
		return getCurrentAction();
	}

	/** getArg/getArgCount: the task's actions, read for their results. */
	public Action getArg(int i) {
		return getAction(i);
	}

	public int getArgCount() {
		return getActionCount();
	}

	public int getActionIndex() {
		return index;
	}

	public void nextAction() {
		// No bounds check; stepping past the last action is how a run reaches its end.
		index++;
	}

	public void setActionIndex(int index) {
		this.index = index;
	}

	public void previousAction() {
		// Stops at 0.
		if (index > 0)
			index--;
	}

	/**
	 * The If headers (code 37) enclosing position pos, innermost first; also the For headers (39)
	 * if withLoops. Only the innermost one unless all. ifs=false leaves out the If headers.
	 */
	public List findEnclosing(int pos, boolean withLoops, boolean all, boolean ifs) {
		// Scans backwards from the action before pos, counting End If (38) and End For (40) so
		// closed inner blocks are skipped: for codes 37, 37, 38, x and pos 3, the 38 raises
		// ifDepth to 1, the If at 1 cancels it and the If at 0 is returned.
		List<Action> found = new ArrayList<>();
		int ifDepth = 0, forDepth = 0;
		// Without all, the loop stops at the first header found.
		for (int i = pos - 1; i >= 0 && (all || found.isEmpty()); i--) {
			int c = actions.get(i).getCode();
			if (c == 38)
				ifDepth++;
			else if (c == 40)
				forDepth++;
			else if (c == 37) {
				if (ifDepth > 0)
					ifDepth--;
				else if (ifs)
					found.add(actions.get(i));
			} else if (c == 39) {
				if (forDepth > 0)
					forDepth--;
				else if (withLoops)
					found.add(actions.get(i));
			}
		}
		return found;
	}

	public List findActions(int pos, boolean withLoops, boolean all, boolean ifs) {
		return findEnclosing(pos, withLoops, all, ifs);
	}

	/** The position of the first action with code at or after from, skipping nested blocks (38 ends 37, 40 ends 39); -1 if none. */
	public int findForward(int from, int code) {
		int depth = 0;
		for (int i = Math.max(from, 0); i < actions.size(); i++) {
			int c = actions.get(i).getCode();
			// from must be past the opening header; starting on it counts the header as nested and
			// skips its own close.
			if (c == code && depth == 0)
				return i;
			// code - 1 is the opener of the searched close (37 for 38, 39 for 40): codes 39, 40,
			// 40 searched for 40 from 0 give 2, the first 40 closing the nested 39.
			if (c == code - 1)
				depth++;
			else if (c == code && depth > 0)
				depth--;
		}
		return -1;
	}

	/** The position of the first action with code at or before from, skipping nested blocks (39 opens 40...); -1 if none. */
	public int findBackward(int from, int code) {
		int depth = 0;
		for (int i = Math.min(from, actions.size() - 1); i >= 0; i--) {
			int c = actions.get(i).getCode();
			if (c == code && depth == 0)
				return i;
			// code + 1 is the close of the searched opener: searching back for 39 over codes 39,
			// 39, 40 from 2 counts the 40, lets the inner 39 cancel it and returns 0.
			if (c == code + 1)
				depth++;
			else if (c == code && depth > 0)
				depth--;
		}
		return -1;
	}

	/** The position of the action labelled label (variables expanded), -1 if none. */
	public int findLabel(Context context, String label, Bundle vars) {
		// The label is expanded once; stored labels are compared exactly, case included, and the
		// first match wins.
		String want = RingerUtil.expand(context, label, vars);
		for (int i = 0; i < actions.size(); i++) {
			if (want.equals(actions.get(i).getLabel()))
				return i;
		}
		return -1;
	}

	/** The position given by spec, a 1-based number or a label, within [from, to] (-1: no bound); -1 if none. */
	public int findAction(Resources res, String spec, int from, int to) {
		// Negative bounds leave that end open and to is clamped to the last action; a spec of
		// digits only is a 1-based position, so "3" means index 2 and gives -1 outside [lo, hi].
		int lo = from < 0 ? 0 : from, hi = to < 0 ? actions.size() - 1 : Math.min(to, actions.size() - 1);
		if (spec.matches("\\d+")) {
			int p = Integer.parseInt(spec) - 1;
			return p >= lo && p <= hi ? p : -1;
		}
		// Labels here are compared without variable expansion, unlike findLabel.
		for (int i = lo; i <= hi; i++) {
			if (spec.equals(actions.get(i).getLabel()))
				return i;
		}
		return -1;
	}

	/** Whether every Else (43) lies inside an If (37) block. */
	public boolean hasMatchedElses() {
		// An End If at depth 0 leaves depth at 0 and is not an error here; checkBlocks rejects it.
		int depth = 0;
		for (Action a : actions) {
			int c = a.getCode();
			if (c == 37)
				depth++;
			else if (c == 38 && depth > 0)
				depth--;
			else if (c == 43 && depth == 0)
				return false;
		}
		return true;
	}

	/** Whether If/End If (37/38) and For/End For (39/40) blocks nest without overlapping; unclosed blocks pass only if allowOpen. */
	public boolean checkBlocks(boolean allowOpen) {
		// A stack of open header codes: each close must match the top, so codes 37, 39, 38 fail
		// when the 38 meets the open 39, and a close with nothing open fails at once.
		ArrayList<Integer> open = new ArrayList<>();
		for (Action a : actions) {
			int c = a.getCode();
			if (c == 37 || c == 39)
				open.add(c);
			else if (c == 38 || c == 40) {
				if (open.isEmpty() || open.remove(open.size() - 1) != c - 1)
					return false;
			}
		}
		// Else (43) is not checked here; hasMatchedElses does that.
		return allowOpen || open.isEmpty();
	}

	// ---- names and description

	public String getName() {
		return name == null ? "" : name;
	}

	public boolean hasName() {
		return name != null && name.length() > 0;
	}

	public String getLogName() {
		// Unnamed tasks are logged by id, e.g. "anon12", or "anon-1" before an id is set.
		return hasName() ? name : "anon" + taskId;
	}

	public String getDescription() {
		return getLogName() + " (id " + taskId + ", run " + executionId + ")";
	}

	public String toDebugString(Resources res) {
		return toDebugString(res, -1, true);
	}

	public String toDebugString(Resources res, boolean withArgs) {
		return toDebugString(res, -1, withArgs);
	}

	/** The task and its actions, at most max of them (-1: all). */
	public String toDebugString(Resources res, int max, boolean withArgs) {
		// max counts actions, not lines: max 2 prints actions 0 and 1 after the header line.
		StringBuilder sb = new StringBuilder(" [").append(getDescription()).append(" pri ").append(priority)
				.append(" flags ").append(flags).append(" at ").append(index).append(']');
		for (int i = 0; i < actions.size() && (max < 0 || i < max); i++)
			sb.append("\n  ").append(i).append(": ").append(actions.get(i).describe(res, withArgs));
		return sb.toString();
	}

	// ---- ids

	public void setExecutionId(int id) {
		executionId = id;
	}

	public int getExecutionId() {
		return executionId;
	}

	public int getId() {
		return getExecutionId();
	}

	public int getRunId() {
		return getExecutionId();
	}

	public int getExeId() {
		return getExecutionId();
	}

	/** The id of the stored task this run comes from. */
	public int getTaskId() {
		return taskId;
	}

	public void setGroupId(int id) {
		groupId = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getGroup() {
		return getGroupId();
	}

	public int getCallbackId() {
		return callbackId;
	}

	public void setProfileId(int id) {
		profileId = id;
	}

	public int getProfileId() {
		return profileId;
	}

	// ---- queueing

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setReceivedTime(long time) {
		receivedTime = time;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	/** How long the task has been queued, in ms. */
	public long getQueueTime() {
		// Measured from the wall clock, so it is only meaningful after setReceivedTime.
		return System.currentTimeMillis() - receivedTime;
	}

	/** What to do when a copy is already queued: 0 drop the new one, 1 replace the queued one, else run both. */
	public int getCollisionMode() {
		return collisionMode;
	}

	public boolean isExitTask() {
		return exitTask;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	// ---- flags and state

	public void addFlag(int flag) {
		flags |= flag;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlagged(boolean on) {
		if (on)
			flags |= FLAG_VISIBLE;
		else
			flags &= ~FLAG_VISIBLE;
	}

	public void setOption(int bit, boolean on) {
		// bit is a shift count: bit 3 sets the value 8; Java masks the shift to 0..31.
		if (on)
			options |= 1 << bit;
		else
			options &= ~(1 << bit);
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setLocalVarRoot(boolean root) {
		localVarRoot = root;
	}

	public void setActive(boolean on) {
		active = on;
		// Deactivating stamps the time for isPaused and getPausedTime; activating zeroes it.
		pausedAt = on ? 0 : System.currentTimeMillis();
	}

	public boolean isActive() {
		return active;
	}

	/** Started, then set inactive before its end. */
	public boolean isPaused() {
		// isFinished may end the task here, so this check can change state.
		return pausedAt != 0 && !isFinished();
	}

	public long getPausedTime() {
		return pausedAt == 0 ? 0 : System.currentTimeMillis() - pausedAt;
	}

	/** Waiting: its current action is in a wait or holds a wait state, or it waits on tasks it started. */
	public boolean isWaiting() {
		Action a = getCurrentAction();
		// Any waited-for child counts even when the current action is idle; past the end the
		// action is null and only children matter.
		return !childIds.isEmpty() || (a != null && (a.isWaitFlagSet() || a.state != 0));
	}

	// ---- ending and errors

	/** Finished: ended, or past its last action. */
	public boolean isFinished() {
		// Running past the last action ends the run here, lazily, which also releases the parent's
		// wait; isDone reads finished without this step.
		if (!finished && index >= actions.size())
			end(false);
		return finished;
	}

	public boolean isDone() {
		return finished;
	}

	public boolean isStopped() {
		return stopped;
	}

	private void end(boolean stop) {
		// stopped only ever turns on, so a later normal end keeps an earlier stop.
		finished = true;
		stopped |= stop;
		// Releases the parent's wait on this run id; the link exists only for children added
		// through addChild in this process.
		if (parent != null)
			parent.clearWait(executionId);
	}

	/** Ends the task; keep marks it stopped, as a kill of its group (finishTaskGroup) does. */
	public void finish(boolean keep) {
		end(keep);
	}

	public void setDone(boolean done) {
		if (done)
			end(false);
	}

	public void stop(boolean withError) {
		// The error flag is set before ending, so it is in place when the parent is released.
		if (withError)
			markError(true);
		end(true);
	}

	public void setAbort(boolean abort) {
		if (abort)
			stop(true);
	}

	/** The current action of this run (id: its run id, as the callers pass it) ended with r. */
	public void finish(int id, ActionResult2 r) {
		// The result is stored on the task and on the current action, if there is one.
		result = r;
		Action a = getCurrentAction();
		if (a != null)
			a.setResult(r);
	}

	public void actionFinished(int id, ActionResult2 r) {
		finish(id, r);
	}

	public boolean hasResult() {
		return result != null;
	}

	/** Takes over the result of a task this one waited on. */
	public void takeResultFrom(Task other) {
		// Output is appended, not replaced, so several children's output accumulates.
		result = other.result;
		resultCode = other.resultCode;
		output.append(other.output);
	}

	public void setResultCode(int code) {
		resultCode = code;
	}

	public void markError(boolean on) {
		if (on)
			flags |= FLAG_ERROR;
		else
			flags &= ~FLAG_ERROR;
	}

	public void setErrorFlag(boolean on) {
		markError(on);
	}

	public boolean hasError() {
		return hasFlag(FLAG_ERROR);
	}

	// ---- variables

	public void setVar(String name, String value) {
		vars.putString(name, value);
	}

	public void putVariable(String name, String value) {
		setVar(name, value);
	}

	public void clearVar(String name) {
		vars.remove(name);
	}

	public Bundle getVars() {
		return vars;
	}

	public Bundle getLocalVariables() {
		return getVars();
	}

	public Bundle getLocalVars() {
		return getVars();
	}

	public Bundle getVariables() {
		return getVars();
	}

	public Bundle getParentVariables() {
		// Null when no parent object is linked, even if parentId is set.
		return parent == null ? null : parent.getVars();
	}

	public void setReturnVar(String name) {
		returnVar = name;
	}

	public String getReturnVar() {
		return returnVar;
	}

	public boolean hasReturnVar() {
		return returnVar != null && returnVar.length() > 0;
	}

	public void setSourceData(Bundle data) {
		sourceData = data;
	}

	/** Whether the task was started with source data (from a scene element). */
	public boolean hasSourceData() {
		return sourceData != null;
	}

	public boolean hasCaller() {
		return caller != null;
	}

	public String getCaller() {
		return caller;
	}

	public VariableContext getVariableContext() {
		// Created on first use and kept for the task's life; it is not packed.
		if (variableContext == null)
			variableContext = new VariableContext();
		return variableContext;
	}

	// ---- parent and children

	/**
	 * Links a task this one started (after its run id is set); if wait, this one waits until it
	 * ends or returns. A "return" variable of the child names the variable its return value goes to.
	 */
	void addChild(Task child, boolean wait) {
		// Both the object link and the id are set; the parent's run id is read now, so it must
		// already be assigned.
		child.parent = this;
		child.parentId = executionId;
		// A "return" variable is moved out of the child's variables into returnVar, so it no
		// longer sits among its locals.
		String ret = child.vars.getString("return");
		if (ret != null) {
			child.vars.remove("return");
			child.returnVar = ret;
		}
		// Without wait nothing enters childIds, so the parent neither waits nor counts the child
		// as one.
		if (wait)
			childIds.add(child.getId());
	}

	public boolean hasParent() {
		// Based on the packed id, so it survives pack and unpack while parent does not.
		return parentId != -1;
	}

	public boolean isParent() {
		// True only while some waited-for child has not ended.
		return !childIds.isEmpty();
	}

	public boolean hasChildren() {
		return isParent();
	}

	public Set<Integer> getChildIds() {
		return childIds;
	}

	public boolean isReturning() {
		return isParent();
	}

	public Set<Integer> getReturnIds() {
		return getChildIds();
	}

	public boolean isWaitingFor(int id) {
		return childIds.contains(id);
	}

	public void clearWait(int id) {
		childIds.remove(id);
	}

	public boolean isJsiShared() {
		return hasParent();
	}

	// ---- output

	/** Whether a starting task collects this one's output. */
	public boolean wantsOutput() {
		return parent != null;
	}

	public StringBuilder getOutputBuilder() {
		// A child writes into its parent's builder, one level up only; a grandchild writes into
		// the child's.
		return parent == null ? output : parent.output;
	}

	public void setOutput(String text) {
		// Replaces this task's own builder, not the parent's one that getOutputBuilder may return.
		output.setLength(0);
		output.append(text);
	}
}
