package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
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
		TaskRun run = TaskRun.run(action(547, "%val", "2+3", false, true, false),
				ifSet,
				action(410, "out/result.txt", "val is %val", false, false),
				action(38));
		File out = new File(Environment.getExternalStorageDirectory(), "out/result.txt");
		assertTrue("the If branch wrote no file", out.exists());
		assertEquals("val is 5", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		assertEquals(Integer.valueOf(-5), run.code(2));
		assertEquals("5", run.var("%val"));
	}
}
