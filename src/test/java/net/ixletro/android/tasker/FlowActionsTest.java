/*
 * Runs flow-control and variable actions through TaskRun and checks the variables, global values
 * and per-action codes they leave. setUp resets the active ConfigStore before each test. store
 * imports named tasks into it, so actions that call a task by name can find it. global reads a
 * value through RingerUtil, and run.var reads the task's own variable. Several tests use Wait
 * actions or busy-loop scripts to keep a task held long enough for another task or a listener to
 * act.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Base64;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/** Flow and variable actions: blocks, loops, jumps, waits, sub-tasks, stops, scripts, variables, arrays, plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class FlowActionsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts from a freshly set active store.
		ConfigStore.setStore(ConfigState.Active, null);
	}

	/**
	 * The condition is attached to the action passed in, and the same object is returned, for use
	 * inline in the action lists.
	 */
	private static Action when(Action a, String left, int op, String right) {
		a.setCondition(new ConditionSetup(left, op, right));
		return a;
	}

	/**
	 * All three flags are false, so the value is stored as given.
	 */
	private static Action set(String name, String value) {
		return action(547, name, value, false, false, false);
	}

	/** The action with "continue after error" set, so a failure does not end the task. */
	private static Action tolerant(Action a) {
		a.setFlag(1);
		return a;
	}

	private String global(String name) {
		return RingerUtil.getValue(app, name, null);
	}

	private static Bundle taskBundle(String name, Action... actions) {
		Task t = ConfigStore.newTask();
		for (Action a : actions)
			t.addAction(a);
		// The name is added after packing, and it is the name importItem files the task under.
		Bundle b = t.pack(0).toBundle();
		b.putString("name", name);
		return b;
	}

	private static byte[] marshall(Bundle b) {
		Parcel p = Parcel.obtain();
		p.writeBundle(b);
		byte[] bytes = p.marshall();
		p.recycle();
		return bytes;
	}

	/** A named task packed as ConfigStore imports it: Base64 of its marshalled Bundle. */
	private static String packed(String name, Action... actions) {
		return Base64.encodeToString(marshall(taskBundle(name, actions)), Base64.DEFAULT);
	}

	/**
	 * Import flag 0 is used.
	 */
	private void store(String name, Action... actions) {
		ConfigStore.getActive(app).importItem(app, packed(name, actions), 0);
	}

	@Test
	public void elseRunsOnlyWhenItsIfAndElseIfsFailed() throws Exception {
		// %a is x, so the first If fails and the ElseIf matches, which skips the Else. The second
		// block takes its If on IS_SET, and the third takes its Else because NOT_SET fails.
		TaskRun run = TaskRun.run(set("%a", "x"),
				when(action(37), "%a", ConditionSetup.EQUALS, "y"), set("%r", "if"),
				when(action(43), "%a", ConditionSetup.EQUALS, "x"), set("%r", "elseif"),
				action(43), set("%r", "else"),
				action(38),
				when(action(37), "%a", ConditionSetup.IS_SET, ""), set("%s", "if"),
				action(43), set("%s", "else"),
				action(38),
				when(action(37), "%a", ConditionSetup.NOT_SET, ""), set("%t", "if"),
				action(43), set("%t", "else"),
				action(38));
		assertEquals("elseif", run.var("%r"));
		assertEquals("if", run.var("%s"));
		assertEquals("else", run.var("%t"));
	}

	@Test
	public void forLoopTakesRangeAndListItemsThenEnds() throws Exception {
		// "1:3, a" gives 1, 2, 3 and then a. With its last flag true, the action after the For
		// appends to %acc each pass.
		TaskRun run = TaskRun.run(set("%acc", ""),
				action(39, "%i", "1:3, a"),
				action(547, "%acc", "%i-", false, false, true),
				action(40),
				set("%z", "after"));
		assertEquals("1-2-3-a-", run.var("%acc"));
		assertEquals("after", run.var("%z"));
		assertNull("the loop variable is cleared at the end", run.var("%i"));
		// The final code of the For is -6, at the round where its items run out, and the loop's
		// end action gives -2.
		assertEquals(Integer.valueOf(-6), run.code(1));
		assertEquals(Integer.valueOf(-2), run.code(3));

		// a range bound that is not a number fails the loop, which clears its variable
		run = TaskRun.run(set("%i", "old"), action(39, "%i", "1:%none"), action(40));
		// Setting %i to "old" first shows that the failure clears a variable that was set.
		assertEquals(Integer.valueOf(-3), run.code(1));
		assertNull(run.var("%i"));
	}

	@Test
	public void gotoJumpsToLabelOrNumber() throws Exception {
		// The action carrying the label "top" adds 1 to %n. While %n is below 3 the labelled Goto
		// jumps back, so %n ends at 3.
		Bundle top = action(888, "%n", 1, 0).toBundle();
		top.putString("label", "top");
		TaskRun run = TaskRun.run(set("%n", "0"),
				new Action(top),
				when(action(135, 1, null, "top"), "%n", ConditionSetup.LESS, "3"),
				action(135, 0, 6),
				set("%skipped", "yes"),
				set("%z", "end"));
		// Goto 6 returns 5, the zero-based index of the sixth action, so the set at index 4 is
		// skipped.
		assertEquals("3", run.var("%n"));
		assertNull(run.var("%skipped"));
		assertEquals("end", run.var("%z"));
		assertEquals(Integer.valueOf(5), run.code(3));

		// An unknown label fails, and without the continue flag the task stops.
		run = TaskRun.run(action(135, 1, null, "nowhere"), set("%z", "end"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertNull(run.var("%z"));
		// to the end of a For loop that isn't there
		run = TaskRun.run(action(135, 3), set("%z", "end"));
		assertEquals(Integer.valueOf(-3), run.code(0));
	}

	@Test
	public void waitSleepsAndRunsAgainUntilItsTimeIsUp() throws Exception {
		long start = System.currentTimeMillis();
		// 300 ms is the Wait's time, which is also the lower bound the elapsed time is checked
		// against.
		TaskRun run = TaskRun.run(action(30, 300, 0, 0, 0, 0), set("%z", "w"));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// codes keeps every code in order. The first is -2 (run again), and code(0) gives the last
		// one, -1.
		assertEquals(Integer.valueOf(-2), run.codes.get(0));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("w", run.var("%z"));
	}

	@Test
	public void failureSetsErrAndStopsTheTaskUnlessContinueOnError() throws Exception {
		// %err is one-based, and code(1) stays null because the task stopped before the second
		// action.
		TaskRun run = TaskRun.run(action(30, "%unset", 0, 0, 0, 0), set("%z", "w"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals("1", run.var("%err"));
		assertNull(run.code(1));

		// Here the failing action is at index 1, so %err is "2", and the task goes on.
		run = TaskRun.run(set("%z", ""), tolerant(action(30, "%unset", 0, 0, 0, 0)), set("%z", "w"));
		assertEquals("2", run.var("%err"));
		assertEquals("w", run.var("%z"));
	}

	@Test
	public void listenersHearEveryActionsEndAndATaskWaitingOnItsScriptIsPaused() throws Exception {
		boolean[] paused = new boolean[1];
		// The listener scans the queue under its lock and records whether any task is paused while
		// the script runs.
		TaskRun run = TaskRun.run(s -> {
			synchronized (s.taskQueue) {
				for (Object t : s.taskQueue)
					paused[0] |= ((Task) t).isPaused();
			}
		}, set("%a", "1"), tolerant(action(30, "%unset", 0, 0, 0, 0)),
				action(129, "var t = Date.now(); while (Date.now() - t < 300) {}", "", true, 10));
		// The statuses are those step reports: OK for the set, and ErrIgnore for a tolerated
		// failure.
		assertTrue(run.done.containsAll(Arrays.asList("0 OK", "1 ErrIgnore")));
		assertTrue("paused while its script ran", paused[0]);
	}

	@Test
	public void waitUntilWaitsUntilItsConditionHolds() throws Exception {
		// Setter waits 200 ms and then sets %Flag. The caller starts it without waiting and then
		// holds at Wait Until, re-checking every 50 ms until %Flag is set.
		store("Setter", action(30, 200, 0, 0, 0, 0), action(547, "%Flag", "1", false, false, false));
		TaskRun run = TaskRun.run(action(130, "Setter", 0, "", "", "", false),
				when(action(35, 50, 0, 0, 0, 0), "%Flag", ConditionSetup.IS_SET, ""),
				set("%z", "%Flag"));
		assertEquals("1", run.var("%z"));
	}

	@Test
	public void performTaskHoldsItsCallerAndReturnFillsTheCallersVariable() throws Exception {
		store("Sub", action(30, 200, 0, 0, 0, 0), action(126, "got %par1", true), action(547, "%Never", "x", false, false, false));
		// Sub gets p1 as %par1, and its Return writes into the caller's %res.
		TaskRun run = TaskRun.run(action(130, "Sub", 0, "p1", "", "%res", true), set("%after", "%res"));
		// The first code of the calling action is -4, which suspends the caller until Sub has left
		// the queue.
		assertEquals(Integer.valueOf(-4), run.codes.get(0));
		assertEquals("got p1", run.var("%res"));
		assertEquals("got p1", run.var("%after"));
		assertNull("Return stopped the sub-task", global("%Never"));

		// A task name that is not stored fails at once.
		run = TaskRun.run(action(130, "Missing", 0, "", "", "", false), set("%z", "w"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		// A return variable given without % fails.
		run = TaskRun.run(action(130, "Sub", 0, "", "", "res", true));
		assertEquals(Integer.valueOf(-3), run.code(0));
	}

	@Test
	public void startMacroTaskGivesTheTaskItsFilesAsNumberedVariables() throws Exception {
		Task task = ConfigStore.newTask();
		task.addAction(set("%got", "%file1 %file2"));
		// The paths become %file1 and %file2 in list order, using the prefix "file".
		TaskRun run = TaskRun.started(() -> ExecuteService.startMacroTask(app, task, Arrays.asList("/a", "/b"), "file", true), null);
		assertEquals("/a /b", run.var("%got"));
	}

	@Test
	public void startMacroServiceHandsOnTheCallersGroup() {
		Task task = ConfigStore.newTask();
		task.addAction(set("%x", "1"));
		Shadows.shadowOf(app).clearStartedServices();
		// The group id 7 is carried as the "gid" extra of the started service intent.
		ExecuteService.startMacroService(app, task, 1, 7, -1, null, null, null, null);
		assertEquals(7, Shadows.shadowOf(app).getNextStartedService().getIntExtra("gid", -1));
	}

	@Test
	public void aListenerMayRemoveItselfWhenToldOfANewTask() throws Exception {
		boolean[] added = {false};
		// The guard makes the body run only once. The body adds a listener that removes itself
		// during its own callback, then queues a second task.
		TaskRun.run(s -> {
			if (!added[0]) {
				added[0] = true;
				TaskRun leaver = new TaskRun() {
					public void onStatus(int groupId, int taskId, int status) {
						service.removeListener(this);
					}
				};
				leaver.service = s;
				s.addListener(leaver);
				ExecuteService.runActions(app, new Action[] {set("%Second", "1")}, 5, true);
				// The intent that runActions started is fed to the running service by hand, with
				// start id 2.
				s.onStartCommand(Shadows.shadowOf(app).getNextStartedService(), 0, 2);
			}
		}, action(30, 200, 0, 0, 0, 0));
		assertEquals("1", global("%Second"));
	}

	@Test
	public void equalPrioritiesGoToTheTaskReceivedFirst() throws Exception {
		store("B", action(547, "%Seq", "b1", false, false, true), action(547, "%Seq", "b2", false, false, true));
		// B is queued without waiting, and the caller's appends finish before B's, so %Seq ends
		// "a1a2b1b2".
		TaskRun.run(action(130, "B", 0, "", "", "", false),
				action(547, "%Seq", "a1", false, false, true), action(547, "%Seq", "a2", false, false, true));
		assertEquals("a1a2b1b2", global("%Seq"));
	}

	@Test
	public void endingTasksAndScriptsReachTheirOwnRunAndAction() throws Exception {
		// X (run 2) ends at position 3, the run id of Sub (run 3), which the caller waits on
		store("X", set("%x", "1"), set("%x", "2"), set("%x", "3"));
		store("Sub", action(30, 300, 0, 0, 0, 0), action(126, "got", true));
		// Both calls are queued, X's without waiting and Sub's with waiting.
		TaskRun run = TaskRun.run(action(130, "X", 0, "", "", "", false),
				action(130, "Sub", 0, "", "", "%res", true), set("%after", "%res"));
		assertEquals("got", run.var("%after"));

		// the script's OK goes to its action (0), not to the action at its run id (1)
		ActionResult2[][] seen = new ActionResult2[1][];
		// The listener keeps the last non-null result of getTaskArgs(1, 2) it sees, and the
		// assertion reads its first entry.
		TaskRun.run(s -> {
			ActionResult2[] r = s.getTaskArgs(1, 2);
			if (r != null)
				seen[0] = r;
		}, action(129, "var t = Date.now(); while (Date.now() - t < 300) {}", "", true, 10), action(30, 300, 0, 0, 0, 0));
		assertEquals(ActionResult2.OK, seen[0][0]);
	}

	@Test
	public void stopEndsItsOwnTaskOrAWaitingTaskByName() throws Exception {
		// Stop without its error flag ends the task with -4; with the flag it reports -3. Either
		// way the next action never runs.
		TaskRun run = TaskRun.run(action(137, false, ""), set("%z", "w"));
		assertEquals(Integer.valueOf(-4), run.code(0));
		assertNull(run.code(1));
		run = TaskRun.run(action(137, true, ""), set("%z", "w"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertNull(run.code(1));

		// Inner stops Mid by name while Mid waits on it, so Mid's set never runs. The caller still
		// goes on, because Mid left the queue.
		store("Inner", action(137, false, "Mid"));
		store("Mid", action(130, "Inner", 0, "", "", "", true), action(547, "%Mid", "ran", false, false, false));
		TaskRun.run(action(130, "Mid", 0, "", "", "", true), action(547, "%Caller", "ran", false, false, false));
		assertNull(global("%Mid"));
		assertEquals("ran", global("%Caller"));
	}

	@Test
	public void loadConfigImportsATaskOrReplacesTheStore() throws Exception {
		// Mode 0 imports the packed task into the store, and the second action runs it at once.
		TaskRun run = TaskRun.run(action(133, 0, null, packed("Imp", action(547, "%Imp", "1", false, false, false))),
				action(130, "Imp", 0, "", "", "", true));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("1", global("%Imp"));

		Bundle tasks = new Bundle();
		tasks.putBundle("FromFile", taskBundle("FromFile", set("%q", "1")));
		Bundle config = new Bundle();
		config.putBundle("tasks", tasks);
		File file = new File(app.getFilesDir(), "other.dat");
		Files.write(file.toPath(), marshall(config));
		// Mode 1 loads the file as a new store and ends the task with -4. Afterwards FromFile is
		// present, Imp is gone and MonitorService is started.
		run = TaskRun.run(action(133, 1, null, file.getPath()), set("%z", "w"));
		assertEquals(Integer.valueOf(-4), run.code(0));
		assertNull(run.code(1));
		assertTrue(ConfigStore.getActive(app).hasTask("FromFile"));
		assertFalse(ConfigStore.getActive(app).hasTask("Imp"));
		Intent restart = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), restart.getComponent().getClassName());

		// An empty import string fails, and so does a file that does not exist.
		assertEquals(Integer.valueOf(-3), TaskRun.run(action(133, 0, null, "")).code(0));
		assertEquals(Integer.valueOf(-3), TaskRun.run(action(133, 1, null, "/no/such.dat")).code(0));
	}

	@Test
	public void javaScriptReadsAndSetsTaskVariablesAndAnErrorStopsTheTask() throws Exception {
		// The task's %a is visible to the script as a, and the script's b and s come back as %b
		// and %s.
		TaskRun run = TaskRun.run(set("%a", "3"),
				action(129, "var b = a * 2; var s = 'x' + b;", "", true, 10),
				set("%after", "%s"));
		assertEquals("6", run.var("%b"));
		assertEquals("x6", run.var("%after"));

		// A syntax error ends the task, so the set after it reports nothing.
		run = TaskRun.run(action(129, "var b = ;", "", true, 10), set("%z", "w"));
		assertNull(run.code(1));
	}

	@Test
	public void javaScriptFromAFile() throws Exception {
		File script = new File(Environment.getExternalStorageDirectory(), "s.js");
		script.getParentFile().mkdirs();
		Files.write(script.toPath(), "var n = 'from ' + 'file';".getBytes("UTF-8"));
		// The script path is relative to external storage, like the file actions.
		TaskRun run = TaskRun.run(action(131, "s.js", "", true, 10), set("%after", "%n"));
		assertEquals("from file", run.var("%after"));
		assertEquals(Integer.valueOf(-3), TaskRun.run(action(131, "none.js", "", true, 10)).code(0));
	}

	@Test(timeout = 120000)
	public void scriptsPastTheirTimeLimitEndWithoutHangingTheWorker() throws Exception {
		// Without auto-exit each script holds its task until the 1 s limit; then the script thread
		// stops the scripts while the worker removes their tasks. Two runs, as the hang is a race.
		Action script = action(129, "var x = 1;", "", false, 1);
		store("J", script);
		Action j = action(130, "J", 0, "", "", "", false);
		// The timeout turns a hang into a failure. The null code shows the final set never ran.
		for (int i = 0; i < 2; i++)
			assertNull(TaskRun.run(j, j, j, j, script, set("%z", "w")).code(5));
	}

	@Test
	public void setAddAndSubtractVariables() throws Exception {
		// As the assertions show, the results wrap at 10: 8 plus 5 gives 3, and 2 minus 5 gives 7.
		// %c evaluates to 2*(3+1) = 8, and then "!" is appended.
		TaskRun run = TaskRun.run(set("%a", "8"), action(888, "%a", 5, 10),
				set("%b", "2"), action(890, "%b", 5, 10),
				action(547, "%c", "2*(%a+1)", false, true, false),
				action(547, "%c", "!", false, false, true),
				set("%d", "t"), tolerant(action(888, "%d", 1, 0)),
				tolerant(action(547, "%e", "2*", false, true, false)),
				action(547, "bad", "1", false, false, false));
		assertEquals("3", run.var("%a"));
		assertEquals("7", run.var("%b"));
		assertEquals("8!", run.var("%c"));
		// Index 7 adds to a non-number, index 8 is an incomplete expression, and index 9 is a name
		// without %. %d keeps "t" after the failed add.
		assertEquals(Integer.valueOf(-3), run.code(7));
		assertEquals(Integer.valueOf(-3), run.code(8));
		assertEquals(Integer.valueOf(-3), run.code(9));
		assertEquals("t", run.var("%d"));
	}

	@Test
	public void randomAndVariableTest() throws Exception {
		// The range 4 to 4 can only give 4. A minimum above the maximum fails, and so does a
		// pattern that "abc" does not match.
		TaskRun run = TaskRun.run(action(545, "%r", 4, 4), tolerant(action(545, "%s", 5, 3)),
				action(546, "abc", "a*", false), tolerant(action(546, "abc", "x*", false)));
		assertEquals("4", run.var("%r"));
		assertEquals(Integer.valueOf(-3), run.code(1));
		assertEquals(Integer.valueOf(-1), run.code(2));
		assertEquals(Integer.valueOf(-3), run.code(3));
	}

	@Test
	public void variableTestIgnoresCaseOnlyWhenAsked() throws Exception {
		// Matching "Abc" against "abc" succeeds only with the last flag set.
		TaskRun run = TaskRun.run(tolerant(action(546, "Abc", "abc", false)), action(546, "Abc", "abc", true));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
	}

	@Test
	public void splitJoinAndSplitText() throws Exception {
		// Joining with the flag true also removes the parts %v1 and %v2. The double space in "x y
		// z" still leaves z as the third part.
		TaskRun run = TaskRun.run(set("%v", "a;b;c"), action(590, "%v", ";", false), action(592, "%v", "+", true),
				action(354, "%p", "x y  z", ""), action(590, "%unset", ";", false));
		assertEquals("a+b+c", run.var("%v"));
		assertNull("join deleted the parts", run.var("%v1"));
		assertEquals("z", run.var("%p3"));
		assertEquals(Integer.valueOf(-3), run.code(4));
	}

	@Test
	public void convertAndSubstring() throws Exception {
		// 255 converted into %h gives FF. The substrings count from 1: from 2 with length 3 gives
		// bcd.
		TaskRun run = TaskRun.run(set("%v", "255"), action(596, "%v", 23, "%h"), action(596, "%h", 29, ""),
				set("%t", "abcdef"), action(597, "%t", 2, 3, false, "%sub"),
				action(597, "%t", 5, 9, true, "%end"), tolerant(action(597, "%t", 5, 9, false, "%bad")),
				action(596, "%none", 0, ""));
		assertEquals("FF", run.var("%h"));
		// Length 9 from position 5 runs past the end: with the flag true it stops at the end, and
		// without it the action fails.
		assertEquals("bcd", run.var("%sub"));
		assertEquals("ef", run.var("%end"));
		assertEquals(Integer.valueOf(-3), run.code(6));
		assertEquals(Integer.valueOf(-3), run.code(7));
	}

	@Test
	public void searchReplaceStoresMatchesAndReplaces() throws Exception {
		// The pattern matches "two" and "three", which are stored as %m1 and %m2 and both replaced
		// by T. An unset variable fails, and so does the invalid pattern "(".
		TaskRun run = TaskRun.run(set("%v", "one two three"),
				action(598, "%v", "t\\w+", false, false, false, "%m", true, "T"),
				tolerant(action(598, "%none", "x", false, false, false, "", false, "")),
				action(598, "%v", "(", false, false, false, "", false, ""));
		assertEquals("one T T", run.var("%v"));
		assertEquals("three", run.var("%m2"));
		assertEquals(Integer.valueOf(-3), run.code(2));
		assertEquals(Integer.valueOf(-3), run.code(3));
	}

	@Test
	public void arrayInsertPutProcessAndClear() throws Exception {
		// The join c,b,y,z records the array after the insert, put and process steps. After the
		// clear, the insert at position 0 fails.
		TaskRun run = TaskRun.run(action(354, "%arr", "a b c", ""),
				action(355, "%arr", 1, "z", false), action(356, "%arr", 2, "y"),
				action(357, "%arr", 2), set("%j", "%arr()"),
				action(369, "%arr"), action(355, "%arr", 0, "q", false));
		assertEquals("c,b,y,z", run.var("%j"));
		assertNull(run.var("%arr1"));
		assertEquals(Integer.valueOf(-3), run.code(6));
	}

	@Test
	public void ringtoneActionPlaysTheToneItsVariableNames() throws Exception {
		Uri tone = Uri.parse("content://settings/system/ringtone");
		// The media info registered for the URI lets the shadow player open it, and the alarm
		// volume is raised from zero.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(5000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		TaskRun run = TaskRun.run(set("%tone", tone.toString()),
				action(549, "%tone", true, false), action(549, "tone", false, false));
		// Only the variable holding the URI plays; the bare name "tone" fails.
		assertEquals(1, RingerUtil.getCount());
		assertEquals(Integer.valueOf(-3), run.code(2));
	}

	@Test
	public void javaFunctionCallsMethodsAndReleaseDropsStoredObjects() throws Exception {
		Reflect.objectStore.clear();
		Reflect.objectStore.put("Buf", new StringBuilder("ab"));
		// The hex result is appended to the stored builder, which is then released, so the length
		// call on it fails.
		TaskRun run = TaskRun.run(action(664, "%hex", "Integer", "toHexString {String} (int)", "255"),
				action(664, "%out", "Buf", "append {StringBuilder} (String)", "c%hex"),
				action(665, 0, "Buf"),
				action(664, "%len", "Buf", "length {int} ()"));
		assertEquals("ff", run.var("%hex"));
		assertEquals("abcff", run.var("%out"));
		assertFalse(Reflect.objectStore.containsKey("Buf"));
		assertEquals(Integer.valueOf(-3), run.code(3));
	}

	@Test
	public void javaFunctionKeepsNewObjectUnderPlainNameAndAssignsTextToVariable() throws Exception {
		Reflect.objectStore.clear();
		// A target without % keeps the new object in Reflect.objectStore under that name. "assign"
		// stores the text of the static field.
		TaskRun run = TaskRun.run(action(664, "Sb", "StringBuilder", "new {StringBuilder} (String)", "ab"),
				action(664, "%maxint", "Integer.MAX_VALUE", "assign"));
		assertEquals("ab", String.valueOf(Reflect.objectStore.get("Sb")));
		assertEquals(String.valueOf(Integer.MAX_VALUE), run.var("%maxint"));
	}

	@Test
	public void indexCheckAcceptsOnlyAnOrderedSpanWithinTheCount() throws Exception {
		// Only the first check is accepted: an end of 9 is past the count of 5, and the third
		// check fails too.
		TaskRun run = TaskRun.run(action(915, 5, "3", 4, 2), tolerant(action(915, 5, "3", 9, 2)), action(915, 5, "1", 4, 2));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
		assertEquals(Integer.valueOf(-3), run.code(2));
	}

	@Test
	public void profileStateIsSetForKnownProfilesOnly() throws Exception {
		// The profile starts inactive. An unknown profile name fails.
		ConfigStore.getActive(app).setProfileActive("Night", false);
		TaskRun run = TaskRun.run(action(159, "Night", 0), action(159, "Gone", 0));
		assertTrue(ConfigStore.getActive(app).isProfileActive("Night"));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	@Test
	public void taskNamesAndSlotSettingsAreStored() throws Exception {
		store("T1", set("%a", "1"));
		// The task name is stored under index 0, and slot 2 gets the name and the flags 5.
		TaskRun.run(action(161, "T1", ""), action(162, 2, "T1", 5));
		SharedPreferences prefs = StringUtil.getPrefs(app);
		assertEquals("T1", prefs.getString(Settings.PREF_TASK_NAME + 0, null));
		assertEquals("T1", prefs.getString(Settings.PREF_SLOT_NAME + 2, null));
		assertEquals(5, prefs.getInt(Settings.PREF_SLOT_FLAGS + 2, 0));

		// An unknown task name changes neither stored name, but the slot flags still become 6.
		TaskRun.run(action(161, "Unknown"), action(162, 2, "Unknown", 6));
		assertEquals("T1", prefs.getString(Settings.PREF_TASK_NAME + 0, null));
		assertEquals("T1", prefs.getString(Settings.PREF_SLOT_NAME + 2, null));
		assertEquals(6, prefs.getInt(Settings.PREF_SLOT_FLAGS + 2, 0));
	}

	@Test
	public void pluginActionSendsItsFireIntentWithExpandedSettings() throws Exception {
		ComponentName cn = new ComponentName("com.example.plug", "com.example.plug.Fire");
		int code = Plugin.codeFor(cn);
		// With no receiver registered for the component, the plug-in action fails.
		assertEquals(Integer.valueOf(-3), TaskRun.run(action(code, new Bundle())).code(0));

		ShadowPackageManager spm = Shadows.shadowOf(app.getPackageManager());
		spm.addReceiverIfNotPresent(cn);
		spm.addIntentFilterForReceiver(cn, new IntentFilter(PluginType.Action.fireAction));
		Bundle settings = new Bundle();
		settings.putString("msg", "v=%v");
		// The settings are expanded before sending, so "v=%v" arrives as "v=7", and the action
		// reports -5.
		TaskRun run = TaskRun.run(set("%v", "7"), action(code, settings, null, null, 0));
		assertEquals(Integer.valueOf(-5), run.code(1));
		Intent fired = null;
		// The loop keeps the last broadcast sent to the plug-in's component.
		List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
		for (Intent i : sent)
			if (cn.equals(i.getComponent()))
				fired = i;
		assertEquals(PluginType.Action.fireAction, fired.getAction());
		assertEquals("v=7", fired.getStringExtra("msg"));
	}
}
