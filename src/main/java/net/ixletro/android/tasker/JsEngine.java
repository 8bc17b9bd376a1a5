/*
 * Evaluates a script in a fresh Rhino scope on each run. run() copies the task's %-variables in as
 * strings, adds exit() and, when a Dialogs object is set, alert, confirm and prompt. It then
 * evaluates the script and hands the scope to copyBack. Stopping goes through the context factory:
 * each Context it makes is interpreted and checks the volatile stopped flag every 10000
 * instructions, throwing StopSignal once stop() has set it. getScriptFromAction supplies the
 * script text, and scriptHasDialogs tells whether the script needs an activity.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Runs the script of a JavaScript action (129: the code, 131: a file) with Rhino, interpreted.
 * The task's local variables (%name) are script variables (name); after the run the values of
 * those, and of new top-level variables with lower-case names, go back to the task. exit() ends
 * the script and the action; stop() ends a running script from another thread.
 */
public class JsEngine {
	private static final String TAG = "JS";
	/**
	 * Needs a whole word followed by '(' with optional spaces, so "myalert(" doesn't count.
	 */
	private static final Pattern DIALOGS = Pattern.compile("\\b(alert|confirm|prompt)\\s*\\(");
	/**
	 * Names that copyBack returns to the task even when the task lacked them: a lower-case letter,
	 * then lower-case letters, digits or underscores. "Total" or "_x" stay in the script.
	 */
	private static final Pattern LOCAL_NAME = Pattern.compile("[a-z][a-z0-9_]*");

	private final ExecuteService service;
	private final int id;
	private final String label;
	private final String source;
	/**
	 * Written by stop() on another thread and read by the factory's instruction observer. Nothing
	 * here clears it, so once set, every later run of this engine ends at its first check.
	 */
	private volatile boolean stopped = false;
	/** Shows alert, confirm and prompt where the script runs in an activity (proxy type 1); null in the service. */
	Dialogs dialogs;

	/** Shows a script's dialog and waits for the answer: not null for OK (prompt: the text), null for Cancel. */
	interface Dialogs {
		String show(String kind, String message, String value);
	}

	/** Thrown through the interpreter to end the script; scripts can't catch it. */
	private static class StopSignal extends Error {
	}

	private final ContextFactory factory = new ContextFactory() {
		@Override
		protected org.mozilla.javascript.Context makeContext() {
			org.mozilla.javascript.Context cx = super.makeContext();
			// Level -1 runs the interpreter instead of generating bytecode; Rhino's instruction
			// counting only works in interpreted mode.
			cx.setOptimizationLevel(-1);
			// Makes Rhino call observeInstructionCount about every 10000 instructions, which
			// bounds how long stop() takes to act.
			cx.setInstructionObserverThreshold(10000);
			return cx;
		}

		@Override
		protected void observeInstructionCount(org.mozilla.javascript.Context cx, int instructionCount) {
			// The throw unwinds out of evaluateString to the catch in run(), which treats it as a
			// normal end.
			if (stopped)
				throw new StopSignal();
		}
	};

	/**
	 * Only stores its arguments; priority is logged and not kept.
	 */
	JsEngine(ExecuteService service, int id, String label, String source, int priority) {
		this.service = service;
		this.id = id;
		this.label = label;
		this.source = source;
		Log.debug(TAG, source + " / " + label + ": engine " + id + ", priority " + priority);
	}

	/** Runs the script on this thread; false when it failed (the message goes to %errmsg). */
	public boolean run(String script, Bundle vars) {
		// enterContext binds the Context to this thread, so the Context.exit in the finally must
		// run on the same thread.
		org.mozilla.javascript.Context cx = factory.enterContext();
		try {
			// A new standard scope on each run, so no script sees the variables of an earlier one.
			ScriptableObject scope = cx.initStandardObjects();
			// Only keys starting with % and having non-null values become script variables, as
			// strings without the %. For example, %count = 5 becomes count = "5".
			if (vars != null)
				for (String key : vars.keySet())
					if (key.startsWith("%") && vars.get(key) != null)
						ScriptableObject.putProperty(scope, key.substring(1), vars.get(key).toString());
			ScriptableObject.putProperty(scope, "exit", new BaseFunction() {
				@Override
				public Object call(org.mozilla.javascript.Context c, Scriptable s, Scriptable thisObj, Object[] args) {
					// exit() passes this engine's id to ExecuteService.stopJsiFor when there is a
					// service, then ends the script the same way a stop does.
					if (service != null)
						ExecuteService.stopJsiFor(service, id, false);
					throw new StopSignal();
				}
			});
			if (dialogs != null)
				for (String kind : new String[] {"alert", "confirm", "prompt"})
					ScriptableObject.putProperty(scope, kind, new BaseFunction() {
						@Override
						public Object call(org.mozilla.javascript.Context c, Scriptable s, Scriptable thisObj, Object[] args) {
							// The first argument becomes the message and the second the default
							// text, both converted with Rhino's toString; a missing argument is an
							// empty string.
							String answer = dialogs.show(kind, args.length > 0 ? org.mozilla.javascript.Context.toString(args[0]) : "",
									args.length > 1 ? org.mozilla.javascript.Context.toString(args[1]) : "");
							// alert gives undefined; confirm gives true unless the answer is null
							// (Cancel); prompt gives the entered text, or null.
							return kind.equals("alert") ? Undefined.instance : kind.equals("confirm") ? (Object) (answer != null) : answer;
						}
					});
			try {
				// The source name shown in errors is the action's source, or "script" when it is
				// null; line numbering starts at 1.
				cx.evaluateString(scope, script, source == null ? "script" : source, 1, null);
			} catch (StopSignal s) {
				Log.debug(TAG, id + ": script ended");
			}
			if (vars != null)
				copyBack(scope, vars);
			return true;
		} catch (RhinoException e) {
			Log.error(TAG, label + ": " + e.details() + " line " + e.lineNumber());
			if (vars != null)
				vars.putString("%errmsg", e.details());
			return false;
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	/**
	 * Copies top-level values back as %name strings. Objects and functions (both Scriptable),
	 * undefined and null are skipped. A name not already in vars passes only if it matches
	 * LOCAL_NAME. For example, if a script sets total = 3 and Count = 4, %total = "3" is added,
	 * while Count is dropped unless %Count was already there.
	 */
	private static void copyBack(ScriptableObject scope, Bundle vars) {
		// getIds can hold Integer ids for indexed properties; only String names are copied.
		for (Object o : scope.getIds()) {
			if (!(o instanceof String))
				continue;
			String name = (String) o;
			Object v = scope.get(name, scope);
			if (v == null || v instanceof Undefined || v instanceof Scriptable)
				continue;
			if (vars.containsKey("%" + name) || LOCAL_NAME.matcher(name).matches())
				vars.putString("%" + name, org.mozilla.javascript.Context.toString(v));
		}
	}

	/**
	 * Only sets the flag, so the script ends at its next instruction check. A script waiting
	 * inside a Java call, such as a dialog, runs no instructions and keeps waiting until the call
	 * returns.
	 */
	public void stop() {
		stopped = true;
	}

	/** The code of a JavaScriptlet, or the text of a JavaScript action's file; null if unreadable. */
	public static String getScriptFromAction(ExecuteService ctx, Action action, Bundle vars) {
		// For other codes the argument is the code itself. For code 131 it is a path: variables in
		// it are expanded, then the file is read and its lines are joined with newlines.
		String arg = action.getStringArg(0).value;
		if (action.getCode() != 131)
			return arg;
		File f = FileReadAction.resolve(RingerUtil.expandVariables(ctx, arg, vars));
		try {
			return android.text.TextUtils.join("\n", FileReadAction.readLines(f));
		} catch (IOException e) {
			Log.error(TAG, "can't read script " + f + ": " + e.getMessage());
			return null;
		}
	}

	/** Scripts with dialogs need an activity to run in. */
	public static boolean scriptHasDialogs(String script) {
		// find() searches the whole text, so a dialog name inside a comment or string literal also
		// counts.
		return DIALOGS.matcher(script).find();
	}

	public static void sendMessageWithID(Handler handler, int what, int id) {
		// The id goes in arg1 of the message; arg2 is 0 and obj is null.
		handler.sendMessage(handler.obtainMessage(what, id, 0));
	}
}
