/*
 * Deletes the run log file as soon as the activity is created, then finishes without drawing
 * anything.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/** The app's run-log screen, started by action 148 (clearRunLog): it clears runlog.txt and ends, showing nothing. */
public class RunLogActivity extends Activity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		RunLog.getFile(this).delete();
		finish();
	}
}
