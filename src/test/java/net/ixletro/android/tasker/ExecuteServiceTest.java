/*
 * Runs a short task end to end through the worker using TaskRun, and checks the file and variables
 * it leaves. Also packs a task into the intent buildMacroIntent makes, sends its extras through a
 * Parcel, and checks that the rebuilt task matches the original.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExecuteServiceTest {

	@Test
	public void taskRunsThroughTheWorkerToItsEnd() throws Exception {
		Action ifSet = action(37);
		ifSet.setCondition(new ConditionSetup("%val", ConditionSetup.EQUALS, "5"));
		// The first action evaluates 2+3 into %val. The If at index 1 lets the write at index 2
		// run only when %val equals 5, so the file exists only if the evaluation gave 5.
		TaskRun run = TaskRun.run(action(547, "%val", "2+3", false, true, false),
				ifSet,
				action(410, "out/result.txt", "val is %val", false, false),
				action(38));
		File out = new File(Environment.getExternalStorageDirectory(), "out/result.txt");
		assertTrue("the If branch wrote no file", out.exists());
		assertEquals("val is 5", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// The write at index 2 reports -5.
		assertEquals(Integer.valueOf(-5), run.code(2));
		assertEquals("5", run.var("%val"));
	}

	@Test
	public void packedTaskComesBackWholeThroughAParcel() {
		// Priority, a local variable and a condition are each checked after the round trip.
		Task task = ConfigStore.newTask();
		task.setPriority(7);
		task.setVar("%local", "one");
		task.addAction(action(547, "%x", "3*4", false, true, false));
		Action ifAction = action(37);
		ifAction.setCondition(new ConditionSetup("%x", ConditionSetup.GREATER, "10"));
		task.addAction(ifAction);
		task.addAction(action(410, "f.txt", "%x", true, false));
		// The extras are taken from the intent and the task is read back from the bundle stored
		// under "mcro".
		Bundle extras = ExecuteService.buildMacroIntent(RuntimeEnvironment.getApplication(), task, 1, -1, -1, null, null, null, null).getExtras();
		Parcel p = Parcel.obtain();
		p.writeBundle(extras);
		p.setDataPosition(0);
		// Task's class loader is passed so the values inside the bundle can be rebuilt when it is
		// read back.
		Bundle back = p.readBundle(Task.class.getClassLoader());
		p.recycle();
		Task copy = new Task(new BundleData(back.getBundle("mcro")));
		// The debug strings compare the whole task, and the asserts below also check single
		// fields.
		assertEquals(task.toDebugString(null, true), copy.toDebugString(null, true));
		assertEquals(7, copy.getPriority());
		assertEquals("one", copy.getVars().getString("%local"));
		assertEquals("%x > 10", copy.getAction(1).getCondition().describe(null));
	}
}
