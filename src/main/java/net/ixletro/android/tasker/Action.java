/*
 * Holds one step of a task and its run-time state. The Bundle constructor and toBundle() are
 * inverses: argument i is stored under the key "i", and the list length is stored in "argc". The
 * many same-behaviour getters wrap the stored value in ActionArg, IntArg, BundleArg, AppTarget or
 * IconSource. setParam turns anything written into one of the four stored kinds. The run-state
 * fields are changed by the engine during a run and reset together by clearState(), so a fresh run
 * does not inherit an earlier loop index, wait or If match.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One step of a task: an action code, its stored arguments (String, Integer, Boolean or Bundle;
 * a string may hold %variables, expanded by the callers), an optional condition, and the state a
 * run leaves on it (If matched, For index, time already waited, result).
 */
public class Action {
	/**
	 * Values returned by getArgType, one for each of the four kinds setParam stores.
	 */
	static final int ARG_INT = 0, ARG_STRING = 1, ARG_BOOL = 2, ARG_BUNDLE = 3;
	// bits of flags
	private static final int CONTINUE_ON_ERROR = 1, QUIET = 4, PRIVATE = 8, NO_LOG = 16, BLOCKING = 32;
	/**
	 * A percent sign, one lower-case letter, then lower-case letters, digits or underscores. For
	 * example, "send %msg_1 to %Num" yields only %msg_1, because names starting with an upper-case
	 * letter are not matched.
	 */
	private static final Pattern LOCAL_VAR = Pattern.compile("%[a-z][a-z0-9_]*");

	private final int code;
	/**
	 * Argument i sits at position i, and unset slots hold null. Only setParam and the Bundle
	 * constructor add elements.
	 */
	private final List<Object> args = new ArrayList<>();
	private String label;
	private boolean enabled = true;
	/**
	 * Bits are only ever ORed in by setFlag; no method here clears one.
	 */
	private int flags;
	private ConditionSetup condition;
	/** Buttons of a notification action, each with the action a tap runs. */
	private final List<NotifButton> buttons = new ArrayList<>();

	// run state
	private boolean matched;
	/**
	 * For: how many loop values have been used; reset by stopLoop and clearState.
	 */
	private long loopIndex;
	/**
	 * Wait: milliseconds already waited, grown by shiftTime and zeroed by restartWait, markDone
	 * and clearState.
	 */
	private long elapsed;
	/**
	 * Set through setState and reset to 0 by clearState.
	 */
	int state;
	private ActionResult2 result;
	/** The task holding this action. */
	Task task;

	public Action(int code) {
		this.code = code;
	}

	/** Unpacks the form toBundle() writes. */
	Action(Bundle b) {
		// Chains to Action(int) so that code can stay final; a bundle without "code" gives 0.
		this(b.getInt("code"));
		label = b.getString("label");
		// Defaults to true, so a bundle without "on" loads as enabled.
		enabled = b.getBoolean("on", true);
		flags = b.getInt("flags");
		Bundle a = b.getBundle("args");
		// Reads exactly argc slots. A slot toBundle skipped because it was null comes back as
		// null, so later arguments keep their positions.
		for (int i = 0, n = b.getInt("argc"); i < n; i++)
			args.add(a.get(String.valueOf(i)));
		Bundle c = b.getBundle("cond");
		if (c != null)
			condition = new ConditionSetup(c);
		ArrayList<Bundle> btns = b.getParcelableArrayList("btns");
		// Each button bundle has a label "l", an optional icon "i" and an optional action "a",
		// which is decoded recursively through this same constructor.
		if (btns != null)
			for (Bundle n : btns)
				buttons.add(new NotifButton(n.getString("l"), n.containsKey("i") ? new ImageSource(n.getBundle("i")) : null,
						n.containsKey("a") ? new Action(n.getBundle("a")) : null));
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("code", code);
		b.putString("label", label);
		b.putBoolean("on", enabled);
		b.putInt("flags", flags);
		Bundle a = new Bundle();
		for (int i = 0; i < args.size(); i++) {
			Object v = args.get(i);
			String k = String.valueOf(i);
			if (v instanceof Integer)
				a.putInt(k, (Integer) v);
			else if (v instanceof Boolean)
				a.putBoolean(k, (Boolean) v);
			else if (v instanceof Bundle)
				a.putBundle(k, (Bundle) v);
			else if (v != null)
				a.putString(k, (String) v);
		}
		// argc is the full list size including null slots; the constructor needs it to rebuild the
		// gaps.
		b.putInt("argc", args.size());
		b.putBundle("args", a);
		if (condition != null)
			b.putBundle("cond", condition.toBundle());
		// Always written, even when empty; the reader also accepts a bundle without it.
		ArrayList<Bundle> btns = new ArrayList<>();
		for (NotifButton nb : buttons) {
			Bundle n = new Bundle();
			n.putString("l", nb.getLabel());
			if (nb.getIcon() != null)
				n.putBundle("i", nb.getIcon().toBundle());
			// Only a button with a task gets an "a" entry, and the reader gives the others a null
			// action.
			if (nb.hasTask())
				n.putBundle("a", nb.getTaskAction().toBundle());
			btns.add(n);
		}
		b.putParcelableArrayList("btns", btns);
		return b;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return ActionUtil.getActionName(code);
	}

	/** The user's label, or the action's name when it has none. */
	public String getLabel() {
		// An empty label also falls back to the name.
		return label == null || label.length() == 0 ? getName() : label;
	}

	public String describe(Resources res) {
		return describe(res, false);
	}

	public String describe(Resources res, boolean withArgs) {
		// For example, an unlabelled code-41 action with args "hi" and 3 gives "Action 41 (41)
		// [hi, 3]" with withArgs set. A private action shows each argument as "*".
		StringBuilder sb = new StringBuilder(getLabel()).append(" (").append(code).append(')');
		if (withArgs) {
			sb.append(" [");
			for (int i = 0; i < args.size(); i++)
				sb.append(i == 0 ? "" : ", ").append(isPrivate() ? "*" : ActionArg.toText(args.get(i)));
			sb.append(']');
		}
		return sb.toString();
	}

	public boolean isEnabled() {
		return enabled;
	}

	// ---- arguments

	/** Sets argument i to an int, boolean, String or Bundle value (other values as their text). */
	public void setParam(int i, Object value) {
		// Pads with nulls, so setting argument 5 on an empty action leaves slots 0..4 unset
		// (getArgType gives -1).
		while (args.size() <= i)
			args.add(null);
		// An ImageSource is stored as its Bundle, which getImageParam reads back. Any other
		// unsupported object, such as a Long 7, is stored as its text "7".
		if (value instanceof ImageSource)
			value = ((ImageSource) value).toBundle();
		else if (!(value == null || value instanceof Integer || value instanceof Boolean || value instanceof String || value instanceof Bundle))
			value = String.valueOf(value);
		args.set(i, value);
	}

	public void setArg(int i, int value) {
		setParam(i, value);
	}

	public int getArgCount() {
		return args.size();
	}

	/** ARG_INT, ARG_STRING, ARG_BOOL, ARG_BUNDLE; -1 if argument i is unset. */
	public int getArgType(int i) {
		// Both an index past the end and a null slot give -1.
		Object v = raw(i);
		return v instanceof String ? ARG_STRING : v instanceof Integer ? ARG_INT : v instanceof Boolean ? ARG_BOOL
				: v instanceof Bundle ? ARG_BUNDLE : -1;
	}

	private Object raw(int i) {
		return i < args.size() ? args.get(i) : null;
	}

	/**
	 * Text comes from ActionArg.toText: an unset argument gives "", and Integer 3 gives "3".
	 */
	public ActionArg<String> getStringParam(int i) {
		Object v = raw(i);
		return new ActionArg<>(v, ActionArg.toText(v));
	}

	public ActionArg<String> getStringArg(int i) {
		return getStringParam(i);
	}

	public ActionArg<String> getStringArgument(int i) {
		return getStringParam(i);
	}

	public ActionArg<String> textArg(int i) {
		return getStringParam(i);
	}

	public ActionArg<String> getArg(int i) {
		return getStringParam(i);
	}

	public ActionArg<String> getActionArg(int i) {
		return getStringParam(i);
	}

	/**
	 * Converted by ActionArg.toBool, so "true", "TRUE", "1" and Integer 2 are all true, and an
	 * unset argument is false.
	 */
	public ActionArg<Boolean> getBooleanParam(int i) {
		Object v = raw(i);
		return new ActionArg<>(v, ActionArg.toBool(v));
	}

	public ActionArg<Boolean> getBoolParam(int i) {
		return getBooleanParam(i);
	}

	public ActionArg<Boolean> getBool(int i) {
		return getBooleanParam(i);
	}

	public ActionArg<Boolean> getBoolArg(int i) {
		return getBooleanParam(i);
	}

	public ActionArg<Boolean> getBoolArgument(int i) {
		return getBooleanParam(i);
	}

	public ActionArg<Boolean> getBooleanArg(int i) {
		return getBooleanParam(i);
	}

	public ActionArg<Boolean> toggleArg(int i) {
		return getBooleanParam(i);
	}

	public IntArg getIntParam(int i) {
		// The raw stored value is handed over unconverted.
		return new IntArg(raw(i));
	}

	public IntArg getIntArg(int i) {
		return getIntParam(i);
	}

	public IntArg getIntArgument(int i) {
		return getIntParam(i);
	}

	public IntArg getInt(int i) {
		return getIntParam(i);
	}

	public IntArg getNumArg(int i) {
		return getIntParam(i);
	}

	public IntArg getNumberArg(int i) {
		return getIntParam(i);
	}

	public IntArg getNumberParam(int i) {
		return getIntParam(i);
	}

	public IntArg getSelectParam(int i) {
		return getIntParam(i);
	}

	public IntArg getChoiceArg(int i) {
		return getIntParam(i);
	}

	public IntArg spinnerArg(int i) {
		return getIntParam(i);
	}

	/**
	 * Unlike the other getters this one writes. A missing or non-Bundle argument, even a String,
	 * is replaced by an empty Bundle stored at i, so the returned BundleArg wraps the very Bundle
	 * held in args.
	 */
	public BundleArg getBundleArg(int i) {
		Object v = raw(i);
		if (!(v instanceof Bundle)) {
			v = new Bundle();
			setParam(i, v);
		}
		return new BundleArg((Bundle) v);
	}

	/** An app argument: "package" or "package/class". */
	public AppTarget getAppTarget(int i) {
		// Built from the argument's text, so an unset argument gives an AppTarget of "".
		return new AppTarget(ActionArg.toText(raw(i)));
	}

	public AppTarget getApp(int i) {
		return getAppTarget(i);
	}

	public AppTarget getAppParam(int i) {
		return getAppTarget(i);
	}

	/** An image argument: a packed ImageSource, or a text taken as a manual path or URI. */
	public IconSource getImageParam(int i) {
		Object v = raw(i);
		if (v instanceof Bundle)
			return new IconSource((Bundle) v);
		// A fresh Bundle backs the source, and it is not put back into args, so changes to it are
		// not stored.
		IconSource s = new IconSource(new Bundle());
		s.setSource((String) v, false);
		return s;
	}

	public ImageSource getImageArg(int i) {
		return getImageParam(i);
	}

	public ImageSource getImage(int i) {
		return getImageParam(i);
	}

	public ImageSource getIconArgument(int i) {
		return getImageParam(i);
	}

	/** The local variables (lower-case names) the action's text arguments use. */
	public Set<String> getVarKeys() {
		// LinkedHashSet keeps first-seen order and drops repeats: args "%a %b" and "%a" give [%a,
		// %b]. Only String arguments are scanned, not Bundles.
		Set<String> keys = new LinkedHashSet<>();
		for (Object v : args) {
			if (v instanceof String) {
				Matcher m = LOCAL_VAR.matcher((String) v);
				while (m.find())
					keys.add(m.group());
			}
		}
		return keys;
	}

	public List<NotifButton> getButtons() {
		// Returns the live list, not a copy; buttons added by a caller are written by toBundle.
		return buttons;
	}

	public boolean hasButtons() {
		return !buttons.isEmpty();
	}

	// ---- properties

	public void setFlag(int flag) {
		flags |= flag;
	}

	/** Whether an error ends the task ("continue after error" not set). */
	public boolean isErrorFatal() {
		// True with flags 0, so a new action stops the task on error.
		return (flags & CONTINUE_ON_ERROR) == 0;
	}

	public boolean stopOnFail() {
		return isErrorFatal();
	}

	public boolean isQuiet() {
		return (flags & QUIET) != 0;
	}

	public boolean isPrivate() {
		return (flags & PRIVATE) != 0;
	}

	public boolean isLogEnabled() {
		// Inverted bit: logging is on unless NO_LOG is set.
		return (flags & NO_LOG) == 0;
	}

	/** Whether the task waits for the action (a plugin) to report back. */
	public boolean isBlocking() {
		return (flags & BLOCKING) != 0;
	}

	/** Whether the action runs in a task started by another task. */
	public boolean hasParent() {
		// False while no task has been assigned.
		return task != null && task.hasParent();
	}

	/** The Android permissions the action needs, each with the action's name as its reason. */
	public Map<String, String> getPermissions(Context context, HashMap extra) {
		// When extra is given, adds to that same map and returns it, so one map can gather a whole
		// task's needs. A later action needing the same permission overwrites the reason with its
		// own name.
		Map<String, String> perms = extra == null ? new HashMap<String, String>() : extra;
		String[] needed;
		// A code not listed needs nothing. For example, 808 adds WRITE_SETTINGS with the reason
		// "Action 808".
		switch (code) {
			case 41: case 42:
				needed = new String[] { "android.permission.SEND_SMS" };
				break;
			case 90:
				needed = new String[] { "android.permission.ACCESS_FINE_LOCATION" };
				break;
			case 176:
				needed = new String[] { "android.permission.CAMERA" };
				break;
			case 15: case 47:
				needed = new String[] { "android.permission.SYSTEM_ALERT_WINDOW" };
				break;
			case 427: case 808: case 810: case 812:
				needed = new String[] { "android.permission.WRITE_SETTINGS" };
				break;
			case 425: case 426:
				needed = new String[] { "android.permission.CHANGE_WIFI_STATE" };
				break;
			default:
				needed = new String[0];
		}
		for (String p : needed)
			perms.put(p, getName());
		return perms;
	}

	// ---- condition

	void setCondition(ConditionSetup c) {
		condition = c;
	}

	public boolean hasCondition() {
		return condition != null;
	}

	public ConditionSetup getCondition() {
		return condition;
	}

	/** Wait Until: its condition failed, so the wait starts over; the condition is tested again after it. */
	public void restartWait() {
		elapsed = 0;
	}

	/** Whether the action's condition holds (true without one); %variables come from localVars, then parentVars. */
	public boolean testConditions(ExecuteService service, boolean log, Bundle localVars, Bundle parentVars, String label) {
		if (condition == null)
			return true;
		// Variables are resolved by the condition itself from the two bundles passed through.
		boolean ok = condition.test(service, localVars, parentVars);
		if (log)
			Log.debug("E", label + ": condition " + condition.describe(service.getResources()) + ": " + ok);
		return ok;
	}

	/** On an If: whether it, or one of its Else Ifs, matched, so later Else branches are skipped. */
	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public void setElseFlag(boolean matched) {
		setMatched(matched);
	}

	// ---- run state

	public void setState(int state) {
		this.state = state;
	}

	public void setResult(ActionResult2 result) {
		this.result = result;
	}

	public ActionResult2 getResult() {
		return result;
	}

	/** For: one more value of the loop has been used. */
	public void markRun() {
		loopIndex++;
	}

	public long getLoopIndex() {
		return loopIndex;
	}

	public void stopLoop() {
		// Zeroing lets the next pass through the For start again at its first value.
		loopIndex = 0;
	}

	/** Wait: time already waited, in ms; not zero while a wait is under way. */
	public long getElapsed() {
		return elapsed;
	}

	public boolean isWaitFlagSet() {
		// A wait counts as started only once some time has been added; at 0 ms it still reads as
		// not started.
		return elapsed != 0;
	}

	public void shiftTime(long millis) {
		elapsed += millis;
	}

	/** Wait over: the next run waits the whole time again. */
	public void markDone() {
		elapsed = 0;
	}

	/** Forgets what earlier runs left (loop index, wait, If match, result). */
	public void clearState() {
		// Arguments, flags, label and condition are left untouched.
		matched = false;
		loopIndex = 0;
		elapsed = 0;
		state = 0;
		result = null;
	}
}
