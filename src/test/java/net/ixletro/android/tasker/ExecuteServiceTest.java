package net.ixletro.android.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {

	/** Hands the actions to ExecuteService.runActions, delivers the start intent it sent, and waits for the worker to end. */
	static ServiceController<ExecuteService> run(Action... actions) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExecuteService.runActions(app, actions, 5, true);
		Intent start = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull("runActions started no service", start);
		ServiceController<ExecuteService> sc = Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
		ExecuteService service = sc.get();
		for (int i = 0; i < 500 && (service.currentTask == null || service.currentTask.isAlive()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertFalse("worker still running", service.currentTask != null && service.currentTask.isAlive());
		return sc;
	}

	static Action action(int code, Object... params) {
		Action a = new Action(code);
		for (int i = 0; i < params.length; i++)
			a.setParam(i, params[i]);
		return a;
	}

	@Test
	public void taskRunsThroughTheWorkerToItsEnd() throws Exception {
		Action ifSet = action(37);
		ifSet.setCondition(new ConditionSetup("%val", ConditionSetup.EQUALS, "5"));
		run(action(547, "%val", "2+3", false, true, false),
				ifSet,
				action(410, "out/result.txt", "val is %val", false, false),
				action(38));
		File out = new File(Environment.getExternalStorageDirectory(), "out/result.txt");
		assertTrue("the If branch wrote no file", out.exists());
		assertEquals("val is 5", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}
}
