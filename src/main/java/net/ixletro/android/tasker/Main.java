/*
 * Shows a TextView describing its start intent: a task (in detail when the UI data has it), else a
 * scene name, else a settings page number, followed by a jump target. A static counter is raised
 * in onStart and lowered in onStop, both under the class lock, so isActive can tell whether any
 * instance is currently started.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** The app's main screen: opens the task, scene or settings page named by its extras. */
public class Main extends Activity {
	static final String EXTRA_TASK = "net.ixletro.android.tasker.extra.TASK";
	static final String EXTRA_SCENE = "net.ixletro.android.tasker.extra.SCENE";
	static final String EXTRA_JUMP = "net.ixletro.android.tasker.extra.JUMP";
	static final String EXTRA_SETTINGS = "net.ixletro.android.tasker.extra.SETTINGS";

	/**
	 * A count rather than a boolean, so overlapping instances, for example one starting before
	 * another stops, still leave isActive correct.
	 */
	private static int visible = 0;

	static synchronized boolean isActive() {
		return visible > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(describe(getIntent()));
		setContentView(view);
	}

	private String describe(Intent intent) {
		StringBuilder text = new StringBuilder();
		String task = intent.getStringExtra(EXTRA_TASK);
		String scene = intent.getStringExtra(EXTRA_SCENE);
		if(task != null) {
			SceneRegistry data = ConfigStore.getDataForUi(this);
			// A task name the UI data doesn't know is shown as plain text.
			text.append(data.hasTask(task) ? data.getTask(task).toDebugString(getResources()) : task);
		} else if(scene != null)
			text.append(scene);
		else if(intent.hasExtra(EXTRA_SETTINGS))
			text.append("settings ").append(intent.getIntExtra(EXTRA_SETTINGS, 0));
		String jump = intent.getStringExtra(EXTRA_JUMP);
		// Added whatever else was shown, so with only a jump extra the text starts with a newline.
		if(jump != null)
			text.append("\n> ").append(jump);
		return text.toString();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Locking Main.class pairs with the static synchronized isActive, so both use one lock.
		synchronized(Main.class) {
			visible++;
		}
	}

	@Override
	protected void onStop() {
		synchronized(Main.class) {
			visible--;
		}
		super.onStop();
	}
}
