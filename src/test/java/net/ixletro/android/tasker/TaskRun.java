/*
 * Starts ExecuteService the way the app does and records what the running task reports. started
 * clears services started earlier, calls send, takes the next started service intent, builds and
 * creates the service, registers itself as a listener and delivers the intent. It then loops up to
 * 1000 times while the worker thread lives, calling during, idling the main looper and sleeping 10
 * ms. The listener callbacks fill the index, code and done lists and copy the task's local
 * variables, which code and var read after the run.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs a task as the app does: ExecuteService.runActions sends the start intent, which is delivered to the
 * service; the worker runs the task to its end. Records each step's action index and result code, what the
 * listeners hear of each action's end, and the task's variables after its last step.
 */
class TaskRun implements TaskListener {
	/**
	 * Parallel to codes: position i of each list belongs to the same progress report.
	 */
	final List<Integer> indexes = new ArrayList<>();
	final List<Integer> codes = new ArrayList<>();
	/** What onActionDone heard: "index status". */
	final List<String> done = new ArrayList<>();
	/**
	 * Replaced on each progress report, so it holds the variables from the last report while the
	 * task was still queued.
	 */
	Bundle vars = new Bundle();
	ExecuteService service;

	static Action action(int code, Object... params) {
		Action a = new Action(code);
		// The parameter index is the argument position; null entries are skipped so a parameter
		// can be left unset.
		for (int i = 0; i < params.length; i++)
			if (params[i] != null)
				a.setParam(i, params[i]);
		return a;
	}

	static TaskRun run(Action... actions) throws Exception {
		return run(null, actions);
	}

	/** As run(actions); meanwhile the test thread hands the service to during, e.g. to send it an intent an action waits for. */
	static TaskRun run(Consumer<ExecuteService> during, Action... actions) throws Exception {
		return started(() -> ExecuteService.runActions(RuntimeEnvironment.getApplication(), actions, 5, true), during);
	}

	/** As run(during, actions), for a task that send hands to the service through another entry. */
	static TaskRun started(Runnable send, Consumer<ExecuteService> during) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// services an earlier run started (the monitor, a completion intent) are not this run's start intent
		Shadows.shadowOf(app).clearStartedServices();
		send.run();
		Intent start = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull("runActions started no service", start);
		TaskRun run = new TaskRun();
		// create runs before onStartCommand, in the order the system uses.
		run.service = Robolectric.buildService(ExecuteService.class, start).create().get();
		// Added before the start command so the first step's report is heard.
		run.service.addListener(run);
		run.service.onStartCommand(start, 0, 1);
		for (int i = 0; i < 1000 && run.service.workThread != null && run.service.workThread.isAlive(); i++) {
			if (during != null)
				during.accept(run.service);
			// Runs work posted to the main thread, such as work posted by runWithProxy's user
			// thread.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertFalse("worker still running", run.service.workThread != null && run.service.workThread.isAlive());
		return run;
	}

	/** Result code of the last step that ran the action at this index, or null if it never ran. */
	Integer code(int index) {
		Integer c = null;
		for (int i = 0; i < indexes.size(); i++)
			if (indexes.get(i) == index)
				c = codes.get(i);
		return c;
	}

	String var(String name) {
		return vars.getString(name);
	}

	/**
	 * Lists are appended under this object's lock. The variable copy is taken under the queue's
	 * lock and only while the task with this id is still queued.
	 */
	public void onProgress(int taskId, int index, int total, int resultCode) {
		synchronized (this) {
			indexes.add(index);
			codes.add(resultCode);
		}
		synchronized (service.taskQueue) {
			for (Object t : service.taskQueue)
				if (((Task) t).getExecutionId() == taskId)
					vars = new Bundle(((Task) t).getLocalVars());
		}
	}

	public synchronized void onActionDone(int taskId, int index, int code, ActionStatus status, SpannableStringBuilder log, int s, int e) {
		done.add(index + " " + status);
	}

	public void onProgress(int executionId, int callbackId) {
	}

	public void onStatus(int groupId, int taskId, int status) {
	}
}
