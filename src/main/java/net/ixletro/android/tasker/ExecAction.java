/*
 * Runs a command through CommandAction after prefixing it with export lines that put the task's
 * variables into the shell environment.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Value from a command run with the task's local variables in its environment (action 347):
 * %name becomes $name. what as for CommandAction.
 */
public class ExecAction {
	public static ActionResult run(Context ctx, int what, String command, Bundle vars) {
		List<String> cmds = new ArrayList<String>();
		if (vars != null) {
			for (String key : vars.keySet()) {
				Object v = vars.get(key);
				String name = key.startsWith("%") ? key.substring(1) : key;
				// Null values and names that are not shell identifiers are skipped. Values are
				// single-quoted, and each ' becomes '\'' to close the quote, add an escaped quote
				// and reopen. E.g. %msg = it's gives export msg='it'\''s'.
				if (v != null && name.matches("[A-Za-z_][A-Za-z0-9_]*"))
					cmds.add("export " + name + "='" + v.toString().replace("'", "'\\''") + "'");
			}
		}
		cmds.add(command);
		return CommandAction.run(what, cmds.toArray(new String[cmds.size()]));
	}
}
