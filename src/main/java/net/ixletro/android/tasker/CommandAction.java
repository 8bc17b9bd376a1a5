/*
 * Runs one or more command lines through ShellRunner with a one-minute timeout and collects output
 * and error lines. It then puts the part that what asks for into an ActionResult. Error output is
 * only logged.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * Value from a shell command line (action 345), run by sh. what: 0 output, 1 output lines
 * (array), 2 exit code.
 */
public class CommandAction {
	static final long TIMEOUT_MS = 60000;

	public static ActionResult run(int what, String command) {
		return run(what, new String[] { command });
	}

	static ActionResult run(int what, String[] commands) {
		List<String> out = new ArrayList<String>();
		List<String> err = new ArrayList<String>();
		int code = ShellRunner.run(false, TIMEOUT_MS, commands, out, err);
		if (!err.isEmpty())
			Log.debug("E", "command stderr: " + android.text.TextUtils.join("\n", err));
		ActionResult r = new ActionResult(-1);
		switch (what) {
		// Output lines are joined with newlines, and no trailing newline is added.
		case 0: r.value = android.text.TextUtils.join("\n", out); break;
		case 1: r.values = out; break;
		case 2: r.value = String.valueOf(code); break;
		// An unknown what leaves value and values unassigned by this method.
		default: Log.error("E", "command: unknown value " + what);
		}
		return r;
	}
}
