/*
 * Appends tab-separated lines to runlog.txt in the app's files directory, each line led by the
 * current time in milliseconds, for task events and for service start and stop. log and logTask
 * build a task line from the status, task id, execution id and name. logService prefixes the
 * status with Service. Every write goes through the synchronized write method, which skips the
 * line when the preference is false.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The run log: one line per service start/stop and task event, appended to a file in the app's files dir. */
public class RunLog {
	static final String FILE_NAME = "runlog.txt";
	// preference that turns the run log off
	static final String PREF_ENABLED = "rlEnabled";

	static void log(Context ctx, SharedPreferences prefs, TaskRunStatus status, Task task) {
		write(ctx, prefs, status + "\t" + task.getTaskId() + "\t" + task.getExecutionId() + "\t"
				+ (task.hasName() ? task.getName() : ""));
	}

	static void logTask(Context ctx, SharedPreferences prefs, TaskRunStatus status, Task task) {
		log(ctx, prefs, status, task);
	}

	static void logService(Context ctx, SharedPreferences prefs, ServiceRunStatus status) {
		write(ctx, prefs, "Service" + status);
	}

	/** Intent that starts the app's run-log activity, which clears the run log file. */
	static Intent makeIntent(Context ctx) {
		return new Intent(ctx, RunLogActivity.class);
	}

	static File getFile(Context ctx) {
		return new File(ctx.getFilesDir(), FILE_NAME);
	}

	private static synchronized void write(Context ctx, SharedPreferences prefs, String line) {
		// Null prefs or an unset preference both log, since the default is true.
		if(prefs != null && !prefs.getBoolean(PREF_ENABLED, true))
			return;
		// The file is opened in append mode and closed after each line; an I/O error is only
		// logged, never thrown.
		try(FileWriter w = new FileWriter(getFile(ctx), true)) {
			w.write(System.currentTimeMillis() + "\t" + line + "\n");
		} catch(IOException e) {
			Log.warn("RunLog", "write: " + e);
		}
	}
}
