/*
 * Finds a plug-in receiver by the action code derived from its component name. It also builds the
 * intent that fires the plug-in and the intent that reports completion back to ExecuteService.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

/**
 * Plug-ins are broadcast receivers of a PluginType's fire action. A plug-in action's code
 * names its receiver: codeFor(component). The plug-in reports back by starting the completion
 * intent (action ACTION_PLUGIN_FINISHED) with the extras PluginResult reads.
 */
public class Plugin {
	static final String ACTION_FINISHED = "net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED";
	static final String EXTRA_RESULT_CODE = "net.ixletro.android.tasker.extras.RESULT_CODE";
	static final String EXTRA_EXE_ID = "net.ixletro.android.tasker.extras.EXE_ID";

	/** A timeout (seconds) of this value waits for the plug-in without limit. */
	private static final int NO_TIMEOUT = 3600;

	/** Codes of plug-in actions lie above every built-in code. */
	static int codeFor(ComponentName cn) {
		// The name's hash is cut to 30 bits and bit 30 is set, so codes run from 0x40000000 to
		// 0x7fffffff and are never negative. Components whose names hash alike share a code, and
		// the first receiver listed then wins.
		return 0x40000000 | (cn.flattenToString().hashCode() & 0x3fffffff);
	}

	/** The fire intent for the installed plug-in with that code, or null when none has it. */
	public static Intent getFireIntent(Context ctx, PluginType type, int code, Bundle settings) {
		Intent fire = new Intent(type.fireAction);
		// Every receiver of the fire action is scanned and its code recomputed, so no table of
		// codes is kept.
		for (ResolveInfo ri : ctx.getPackageManager().queryBroadcastReceivers(fire, 0)) {
			ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			if (codeFor(cn) == code)
				return fire.setComponent(cn);
		}
		// settings is used only in this log line.
		Log.error("E", "no plug-in installed for code " + code + " (" + settings.size() + " settings)");
		return null;
	}

	public static int getNoTimeoutValue() {
		return NO_TIMEOUT;
	}

	/** Starts the service with the id of the task whose plug-in action finished. */
	public static Intent getCompletionIntent(Context ctx, int exeId) {
		// The id that PluginResult.getResultId reads back links the finished action to its task.
		return new Intent(ctx, ExecuteService.class)
				.setAction(ACTION_FINISHED)
				.putExtra(EXTRA_EXE_ID, exeId);
	}
}
