/*
 * Builds a four-action task that sets %count, tests it, writes a file and closes the block, then
 * starts it through ExecuteService.runActions. Robolectric only records the start intent, so the
 * test builds the service from it and delivers it to onStartCommand itself. A listener prints each
 * action's progress, result code and the running task's local variables. The test then waits for
 * the worker thread to finish and prints what was written to the file.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric plays Android's part. The app's own entry ExecuteService.runActions sends the start
 * intent; it is delivered to the service as Android would, the worker runs the task to its end, and each
 * action's code and result code and the task's variables are printed.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void runTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Action set = new Action(547);
		set.setParam(0, "%count");
		set.setParam(1, "2+3");
		set.setParam(3, true);
		Action ifBig = new Action(37);
		ifBig.setCondition(new ConditionSetup("%count", ConditionSetup.GREATER, "4"));
		Action write = new Action(410);
		write.setParam(0, "example/count.txt");
		write.setParam(1, "count is %count");
		final Action[] actions = { set, ifBig, write, new Action(38) };
		// Only queues a service start; nothing runs until the intent is delivered below.
		ExecuteService.runActions(app, actions, 5, true);

		Intent start = Shadows.shadowOf(app).getNextStartedService();
		final ExecuteService service = Robolectric.buildService(ExecuteService.class, start).create().get();
		service.addListener(new TaskListener() {
			public void onProgress(int taskId, int index, int total, int resultCode) {
				String vars = "";
				// taskQueue is locked while iterated; the task whose execution id matches taskId
				// supplies the variables printed.
				synchronized (service.taskQueue) {
					for (Object t : service.taskQueue)
						if (((Task) t).getExecutionId() == taskId)
							vars = ((Task) t).getLocalVars().toString();
				}
				// index is zero based, so "action 1/4" reports actions[0].
				System.out.println("action " + (index + 1) + "/" + total + ": code " + actions[index].getCode()
						+ ", result " + resultCode + ", variables " + vars);
			}
			public void onActionDone(int taskId, int index, int code, ActionStatus status, SpannableStringBuilder log, int s, int e) {
				System.out.println("action " + (index + 1) + " ended: " + status + " " + log);
			}
			public void onProgress(int executionId, int callbackId) {
			}
			public void onStatus(int groupId, int taskId, int status) {
			}
		});
		// Delivers the start intent by hand, with start id 1.
		service.onStartCommand(start, 0, 1);
		// Waits up to 500 rounds of about 10 ms for the worker thread, idling the main looper each
		// round so work the task queues there can run.
		for (int i = 0; i < 500 && service.workThread != null && service.workThread.isAlive(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// The path is relative to external storage; "(none)" is printed when the file was not
		// written.
		File out = new File(Environment.getExternalStorageDirectory(), "example/count.txt");
		System.out.println(out.getName() + ": " + (out.exists() ? new String(Files.readAllBytes(out.toPath()), "UTF-8") : "(none)"));
	}
}
