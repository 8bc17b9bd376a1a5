/*
 * Runs short tasks through TaskRun and checks what scene, element, dialog, widget and editor
 * actions do to real views, windows, started activities, broadcasts and preferences under
 * Robolectric. Each test stores scene definitions through ConfigStore, runs actions built with
 * action or cont, then idles the main looper so work queued there lands before the assertions.
 * Most tests share the scene "Main" from storeMain, and tearDown destroys every name in LIVE so
 * the next test starts with no scene alive. Overlay scenes are checked through the shadow window
 * manager's views, activity scenes by building the SceneLookup activity from the started intent.
 * whenReady lets a test act on a scene while the task that shows it still blocks the test thread.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SceneActionsTest {
	/**
	 * Every scene name a test here may leave alive; tearDown destroys each one, so a test that
	 * creates a scene under another name must add it here or later tests may find it still there.
	 */
	private static final String[] LIVE = { "Main", "Web", "Input Dialog", "Action 15", "Action 941" };
	private Application app;
	private ConfigStore store;
	/**
	 * Activity intents already taken from the shadow application by started(); they are kept
	 * because getNextStartedActivity removes each intent it returns, and the editor callback
	 * removes the one it handles.
	 */
	private final List<Intent> startedIntents = new java.util.ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Settings.canDrawOverlays reports true from here on, for the overlay scenes.
		ShadowSettings.setCanDrawOverlays(true);
		store = new ConfigStore();
		// Both states start set; editorAndSettingsScreensAreOpened checks that a failed task open
		// unsets Passive again.
		ConfigStore.setState(ConfigState.Active, true);
		ConfigStore.setState(ConfigState.Passive, true);
	}

	/** Saves the scene to the config file, from which the service reads it. */
	private void save(Scene s) {
		// A scene of the same name replaces the one stored before, and the whole store is then
		// written.
		store.scenes.put(s.getName(), s);
		store.save(app);
		ConfigStore.setState(ConfigState.Active, true);
	}

	@After
	public void tearDown() {
		for (String name : LIVE)
			SceneLookup.destroy(app, name, false);
		// Runs whatever the destroys left queued on the main looper before the next test starts.
		ShadowLooper.idleMainLooper();
	}

	/** Stores scene "Main" (400 x 300) with a text element "Label", a text edit "Edit" and an image "Pic". */
	private void storeMain() {
		// Element bounds are position then size: Label's height of 50 is what
		// elementGeometryVisibilityAndNewElement still expects after only its width changes.
		Scene s = new Scene("Main", 400, 300);
		s.addElement(SceneElement.of("Label", SceneElement.Type.TEXT, 10, 10, 200, 50));
		s.addElement(SceneElement.of("Edit", SceneElement.Type.TEXTEDIT, 10, 70, 200, 50));
		s.addElement(SceneElement.of("Pic", SceneElement.Type.IMAGE, 10, 130, 72, 72));
		save(s);
	}

	private static List<View> windows() {
		// The shadow window manager lists every view added as a window, so each shown overlay
		// scene counts as one entry.
		ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/** An action whose failure does not end the task (flag 1: continue after error). */
	private static Action cont(int code, Object... params) {
		Action a = action(code, params);
		// Later actions in the same run then still execute, so a test can read the result codes of
		// several failing steps in turn.
		a.setFlag(1);
		return a;
	}

	/** Shows "Main" as an overlay, with the task going on at once (param 7). */
	private static Action showOverlay() {
		return action(47, "Main", 0, 100, 100, 0, true, false, true);
	}

	/**
	 * Looks in the live scene held by SceneLookup, so the view returned is the one shown, not part
	 * of the stored definition.
	 */
	private static View view(String element) {
		return SceneLookup.get("Main").getElement(element).getView();
	}

	/** Once ready holds (polled off the main thread), runs then on the main thread while TaskRun idles it. */
	private static void whenReady(BooleanSupplier ready, Runnable then) {
		// TaskRun.run blocks the test thread while it idles the main looper, so the condition is
		// polled on another thread and then is posted back to run inside that idling; 500 polls 20
		// ms apart give about 10 s.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 500 && !ready.getAsBoolean(); i++)
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupt gives up without running then.
					return;
				}
			// Checked again because the loop also ends when its 500 tries run out; if ready never
			// holds, then is never run and the assertions see the unchanged state.
			if (ready.getAsBoolean())
				new Handler(Looper.getMainLooper()).post(then);
		});
		// A daemon thread cannot keep the JVM alive if a test ends while it still polls.
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void overlaySceneIsShownChangedHiddenAndDestroyed() throws Exception {
		storeMain();
		TaskRun run = TaskRun.run(showOverlay(), action(64, "Main", "Label", 0, "hello"));
		ShadowLooper.idleMainLooper();
		// Throughout these tests a step that works is expected to give -1 and a failing step -3.
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(1, windows().size());
		// The window view's first child is the scene root, whose children follow the order the
		// elements were added, so child 0 is Label.
		ViewGroup root = (ViewGroup) ((ViewGroup) windows().get(0)).getChildAt(0);
		assertEquals(3, root.getChildCount());
		assertEquals("hello", ((TextView) root.getChildAt(0)).getText().toString());

		run = TaskRun.run(action(48, "Main", 0), action(48, "Main", 0));
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("hiding a hidden scene", Integer.valueOf(-3), run.code(1));
		assertEquals(0, windows().size());
		// Hiding removes the window but keeps the scene, so it can be shown again without being
		// created.
		assertTrue(SceneLookup.exists("Main"));

		run = TaskRun.run(action(49, "Main"), action(49, "Main"), action(47, "Nowhere", 0, 100, 100, 0, true, false, true));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("destroying a scene that is gone", Integer.valueOf(-1), run.code(1));
		assertEquals("showing an undefined scene", Integer.valueOf(-3), run.code(2));
		assertFalse(SceneLookup.exists("Main"));
	}

	@Test
	public void activitySceneWaitEndsAndDestroyFinishesItsActivity() throws Exception {
		storeMain();
		// Mode 5 with false as the last parameter shows through an activity and makes the task
		// wait; no activity is built here, so the wait runs out and the status reads background.
		TaskRun run = TaskRun.run(action(47, "Main", 5, 100, 100, 0, true, false, false),
				action(194, "Main", 0, "%status"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("not shown within 2 s: the wait ended", "background", run.var("%status"));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(SceneLookup.class.getName(), shown.getComponent().getClassName());

		// Building the activity from the queued intent brings the scene up; assertSame shows the
		// activity hosts the live scene's own views rather than new ones.
		Activity host = Robolectric.buildActivity(SceneLookup.class, shown).setup().get();
		FrameLayout frame = host.findViewById(R.id.scene_host);
		assertSame(view("Label"), ((ViewGroup) frame.getChildAt(0)).getChildAt(0));

		run = TaskRun.run(action(49, "Main"), action(194, "Main", 0, "%status"));
		ShadowLooper.idleMainLooper();
		// Destroying the scene finishes the activity that hosts it, and the status of a destroyed
		// scene reads uncreated.
		assertTrue(host.isFinishing());
		assertEquals("uncreated", run.var("%status"));
	}

	@Test
	public void createUpdateAndSceneProperties() throws Exception {
		storeMain();
		// The three cont steps on the undefined scene fail with -3 yet let the run go on to step
		// 6, which sets %mine in this first task.
		TaskRun run = TaskRun.run(action(46, "Main"), action(194, "Main", 0, "%status"), action(194, "Main", 1, "%w"),
				cont(46, "Nowhere"), cont(194, "Nowhere", 0, "%status"), cont(194, "Nowhere", 1, "%w"),
				action(547, "%mine", "first task's", false, false, false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertTrue(SceneLookup.exists("Main"));
		assertFalse("46 creates, it does not show", SceneLookup.isShowing("Main"));
		assertEquals(Integer.valueOf(-3), run.code(3));
		// the status of the undefined scene fails and clears the variable set before
		assertEquals(Integer.valueOf(-3), run.code(4));
		assertNull(run.var("%status"));
		assertEquals(Integer.valueOf(-3), run.code(5));
		// Step 5 clears %w in the same way, though step 2 had set it.
		assertNull(run.var("%w"));

		run = TaskRun.run(action(547, "%mine", "second task's", false, false, false), showOverlay(),
				action(194, "Main", 0, "%status"), action(194, "Main", 1, "%w"));
		assertEquals("visible", run.var("%status"));
		assertEquals("400", run.var("%w"));
		assertEquals("the scene brings no other task's variables", "second task's", run.var("%mine"));
		ShadowLooper.idleMainLooper();
		run = TaskRun.run(action(194, "Main", 4, "%y"));
		assertEquals("a 300 px overlay window at the centre of a 470 px display", "18", run.var("%y"));
	}

	@Test
	public void elementStyleActionsChangeTheViews() throws Exception {
		storeMain();
		TaskRun run = TaskRun.run(showOverlay(),
				action(50, "Main", "Label", 20),
				action(51, "Main", "Label", 0, "#ff0000", "#0000ff"),
				action(54, "Main", "Label", "#00ff00"),
				action(55, "Main", "Label", "", "bold"),
				action(56, "Main", "Label", 2, "#ffffff"),
				action(63, "Main", "Edit", "type here", ""),
				action(67, "Main", "Label", 51),
				action(71, "Main", "Label", 4),
				action(66, "Main", "Pic", new ImageSource("cust_warning")));
		ShadowLooper.idleMainLooper();
		// Ten steps: the show plus the nine style actions, all expected to succeed.
		for (int i = 0; i <= 9; i++)
			assertEquals("step " + i, Integer.valueOf(-1), run.code(i));
		TextView label = (TextView) view("Label");
		assertEquals(20f, label.getTextSize(), 0.01f);
		// Two colours make the background a GradientDrawable holding them in the given order, red
		// then blue; the border from step 5 is read from the same drawable.
		assertArrayEquals(new int[] { Color.RED, Color.BLUE }, ((GradientDrawable) label.getBackground()).getColors());
		assertEquals(Color.GREEN, label.getCurrentTextColor());
		assertEquals(2, shadowOf((GradientDrawable) label.getBackground()).getStrokeWidth());
		assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
		assertEquals("type here", ((TextView) view("Edit")).getHint().toString());
		// Step 7 passed 51, and 51 / 255 is the 0.2 alpha checked here.
		assertEquals(0.2f, label.getAlpha(), 0.01f);
		assertEquals(4f, label.getElevation(), 0.01f);
		assertNotNull(((ImageView) view("Pic")).getDrawable());

		// Five bad steps, each expected to fail: a size that is not a number, a missing element,
		// an unreadable colour, a text size on an image, and an image on a text element.
		run = TaskRun.run(cont(50, "Main", "Label", "%nonum"), cont(54, "Main", "Nothing", "#00ff00"),
				cont(54, "Main", "Label", "notacolour"), cont(50, "Main", "Pic", 10), cont(66, "Main", "Label", new ImageSource("cust_warning")));
		for (int i = 0; i <= 4; i++)
			assertEquals("bad step " + i, Integer.valueOf(-3), run.code(i));
		// The failed colour change leaves the green set by the first run.
		assertEquals(Color.GREEN, label.getCurrentTextColor());
	}

	@Test
	public void elementGeometryVisibilityAndNewElement() throws Exception {
		storeMain();
		TaskRun run = TaskRun.run(showOverlay(),
				action(57, "Main", "Label", 0, 30, 40, 0),
				action(58, "Main", "Label", 1, 150, 999, 0),
				action(65, "Main", "Pic", false, 0, false),
				action(60, "Main", "Go", "Go!", "#ff0000", "", 5, 6, "go button"),
				cont(60, "Main", "Go", "Again", "", "", 5, 6, ""));
		ShadowLooper.idleMainLooper();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view("Label").getLayoutParams();
		assertEquals(30, lp.leftMargin);
		assertEquals(40, lp.topMargin);
		assertEquals("58 with 1 sets the width only", 150, lp.width);
		assertEquals(50, lp.height);
		assertEquals(View.GONE, view("Pic").getVisibility());
		Button go = (Button) view("Go");
		assertEquals("Go!", go.getText().toString());
		assertEquals("go button", go.getContentDescription().toString());
		// The new button is placed in the same container as the stored elements.
		assertSame(view("Label").getParent(), go.getParent());
		assertEquals("an element of that name exists", Integer.valueOf(-3), run.code(5));
	}

	@Test
	public void iconButtonKeepsItsTextColourAndDescriptionInANewView() throws Exception {
		storeMain();
		// Mode 5 with the task going on at once: the button is added to the scene before any
		// activity shows it.
		TaskRun.run(action(47, "Main", 5, 100, 100, 0, true, false, true),
				action(60, "Main", "Go", "Go!", "#ff0000", "", 5, 6, "go button", new ImageSource("cust_warning")));
		// the activity comes up after the button was added: its view is made then
		Robolectric.buildActivity(SceneLookup.class, shadowOf(app).getNextStartedActivity()).setup();
		// The button view was made by the activity from element data, so text, colour, description
		// and icon must all have been kept on the element.
		Button go = (Button) view("Go");
		assertEquals("Go!", go.getText().toString());
		assertEquals(Color.RED, go.getCurrentTextColor());
		assertEquals("go button", go.getContentDescription().toString());
		// Compound drawables come as left, top, right, bottom, so index 0 is an icon on the left
		// of the text.
		assertNotNull("the icon", go.getCompoundDrawables()[0]);
		assertEquals("66 sets a button's icon", Integer.valueOf(-1), TaskRun.run(action(66, "Main", "Go", new ImageSource("cust_warning"))).code(0));
	}

	@Test
	public void elementTextIsSetChangedAndRead() throws Exception {
		storeMain();
		TaskRun run = TaskRun.run(showOverlay(),
				action(69, "Main", "Label", 0, "40"),
				action(69, "Main", "Label", 1, "2"),
				action(64, "Main", "Label", 2, " km"),
				action(195, "Main", "Label", 0, "%text"),
				action(195, "Main", "Pic", 2, "%picw"),
				cont(69, "Main", "Label", 2, "1"),
				cont(195, "Main", "Nothing", 0, "%picw"));
		ShadowLooper.idleMainLooper();
		assertEquals("42 km", ((TextView) view("Label")).getText().toString());
		assertEquals("42 km", run.var("%text"));
		assertEquals("subtracting from a non-number", Integer.valueOf(-3), run.code(6));
		// Step 5 reads a property of the image into %picw; step 7's failed read then clears it.
		assertEquals(Integer.valueOf(-1), run.code(5));
		assertEquals("reading a missing element clears the variable", Integer.valueOf(-3), run.code(7));
		assertNull(run.var("%picw"));
	}

	@Test
	public void textSetWhileTheElementIsAppliedShows() throws Exception {
		storeMain();
		TaskRun.run(showOverlay());
		ShadowLooper.idleMainLooper();
		SceneElement label = SceneLookup.get("Main").getElement("Label");
		// the apply of the first text lasts until the task, let go by %Applying, has set the second
		label.view = new TextView(app) {
			@Override
			public void setText(CharSequence t, BufferType type) {
				super.setText(t, type);
				if ("Today: ".equals(String.valueOf(t))) {
					// Setting %Applying lets the conditioned action 35 pass, so the task goes on
					// to the append while this call is still inside setText.
					RingerUtil.putVariable(app, "%Applying", "1", "test");
					// Holds the apply for up to 500 waits of 20 ms until the element's stored text
					// reaches "Today: 3", so the second change happens while the first is still
					// being applied.
					for (int i = 0; i < 500 && !"Today: 3".equals(label.text); i++)
						java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
				}
			}
		};
		// Its condition holds only once %Applying has been set from inside setText.
		Action untilApplying = action(35, 50, 0, 0, 0, 0);
		untilApplying.setCondition(new ConditionSetup("%Applying", ConditionSetup.IS_SET, ""));
		TaskRun run = TaskRun.run(action(64, "Main", "Label", 0, "Today: "), untilApplying, action(64, "Main", "Label", 2, "3"));
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(-1), run.code(2));
		// The append made while the first apply was held still reaches the view.
		assertEquals("Today: 3", ((TextView) view("Label")).getText().toString());
	}

	@Test
	public void webElementLoadsRunsScriptAndTakesFocus() throws Exception {
		Scene s = new Scene("Web", 0, 0);
		s.addElement(SceneElement.of("Page", SceneElement.Type.WEB, 0, 0, 300, 300));
		s.addElement(SceneElement.of("Edit", SceneElement.Type.TEXTEDIT, 0, 300, 300, 50));
		save(s);
		TaskRun run = TaskRun.run(action(47, "Web", 3, 100, 100, 0, true, false, true),
				action(68, "Web", "Page", 0, "http://localhost/%raw"),
				cont(53, "Web", null, false, "document.title='x'"),
				cont(68, "Web", "Edit", 0, "http://localhost/"));
		// Step 2 ran before this activity was built, which is why it fails.
		Intent shown = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(SceneLookup.class, shown).setup();
		ShadowLooper.idleMainLooper();
		Scene live = SceneLookup.get("Web");
		WebView page = (WebView) live.getElement("Page").getView();
		assertEquals("load takes the raw value", "http://localhost/%raw", shadowOf(page).getLastLoadedUrl());
		assertEquals("no script before the scene shows", Integer.valueOf(-3), run.code(2));
		assertEquals("68 needs a web element", Integer.valueOf(-3), run.code(3));

		// With the activity up, the same script runs and action 73 gives Edit the focus.
		run = TaskRun.run(action(53, "Web", null, false, "document.title='x'"), action(73, "Web", "Edit"));
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("document.title='x'", shadowOf(page).getLastEvaluatedJavascript());
		assertTrue(live.getElement("Edit").getView().isFocused());
	}

	@Test
	public void overlayBlockWaitsUntilItsSceneIsGone() throws Exception {
		final Object[] shown = new Object[2];
		// Polled until the block's scene shows; the callback records the window count and %bpar,
		// then destroys the scene, which is what lets the first step end.
		whenReady(() -> SceneLookup.isShowing("Action 15"), () -> {
			shown[0] = windows().size();
			shown[1] = SceneLookup.get("Action 15").getVariables().getString("%bpar");
			SceneLookup.destroy(app, "Action 15", false);
		});
		// The second step gets a non-numeric code and fails without showing anything.
		TaskRun run = TaskRun.run(action(15, "", "1234", null, false), action(15, "", "12a"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(1, shown[0]);
		assertEquals("the code is exposed to the scene", "1234", shown[1]);
		assertEquals(0, windows().size());
		assertEquals("non-numeric code", Integer.valueOf(-3), run.code(1));

		// Registered codes are static service state, hence the finally that clears them for other
		// tests.
		ExecuteService.registerCode("1234");
		try {
			run = TaskRun.run(action(15, "", "1234"));
			assertEquals("a registered code shows nothing", Integer.valueOf(-5), run.code(0));
			assertFalse(SceneLookup.exists("Action 15"));
		} finally {
			ExecuteService.clearRegisteredCodes();
		}
	}

	@Test
	public void dialogSceneIsShownInAnActivityAndItsWaitEnds() throws Exception {
		// The destroy comes first so the show right after it takes the wait-for-cleanup path the
		// log check looks for; step 2 is given %bad where a timeout belongs.
		TaskRun run = TaskRun.run(action(49, "Action 941"), action(941, "Pick one", "", 1, true), cont(941, "x", "", "%bad"));
		assertEquals(Integer.valueOf(-1), run.code(1));
		assertTrue("a show right after a destroy waits for its cleanup", ShadowLog.getLogsForTag("E").stream()
				.anyMatch(l -> l.msg.equals("pre-show-scene wait for cleanup of old")));
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals("Action 941", shown.getStringExtra("scene"));
		// The intent names the scene and carries the display type as an ordinal of DisplayType.
		assertEquals(DisplayType.DialogDimBehind.ordinal(), shown.getIntExtra("type", -1));
		// The action's first parameter reaches the scene as %par1.
		assertEquals("Pick one", SceneLookup.get("Action 941").getVariables().getString("%par1"));
		assertEquals("bad timeout", Integer.valueOf(-3), run.code(2));
	}

	@Test
	public void keyDialogCopiesTheTypedTextOnTimeout() throws Exception {
		// Waits until the dialog is showing and its activity intent is queued, then builds that
		// activity and types into the dialog's edit field before the timeout ends it.
		whenReady(() -> SceneLookup.isShowing("Input Dialog") && shadowOf(app).peekNextStartedActivity() != null, () -> {
			Activity a = Robolectric.buildActivity(SceneLookup.class, shadowOf(app).getNextStartedActivity()).setup().get();
			((EditText) SceneLookup.get("Input Dialog").getElement("TextEdit1").getView()).setText("secret");
		});
		TaskRun run = TaskRun.run(action(436, "Key", "mykey", true, null, DialogDefaults.getLayout(), 1, true),
				action(194, "Input Dialog", 0, "%status"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("secret", run.var("%value"));
		assertTrue("the key reaches Crypto under its name", Crypto.hasKey("mykey"));
		assertFalse("the timeout destroys the dialog", SceneLookup.exists("Input Dialog"));
	}

	@Test
	public void uiMessageIsToasted() throws Exception {
		// %none stays as written in the toast, with no variable replacement.
		TaskRun.run(action(548, "Backup done %none", false));
		ShadowLooper.idleMainLooper();
		assertEquals("Backup done %none", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void widgetsAreConfiguredByName() throws Exception {
		// W1 is unknown at first: 155 only warns and 544 fails; 543 with 1 then gives it type
		// WidgetUtil.ICON_LABEL so the later steps store their values.
		TaskRun run = TaskRun.run(action(155, "W1", "Label"), cont(544, "W1", 1, 2, 3, 4),
				action(543, "W1", 1), action(140, "W1", "Backup"), action(155, "W1", "Home"),
				action(152, "W1", new ImageSource("cust_warning")), action(544, "W1", 10, 20, 30, 40));
		SharedPreferences p = app.getSharedPreferences("widgets", Context.MODE_PRIVATE);
		assertEquals("unknown widget: label not set, only a warning", Integer.valueOf(-1), run.code(0));
		assertEquals("bounds of an unknown widget", Integer.valueOf(-3), run.code(1));
		assertEquals(WidgetUtil.ICON_LABEL, p.getInt("W1.type", -1));
		assertEquals("Backup", p.getString("W1.task", null));
		assertEquals("Home", p.getString("W1.label", null));
		assertEquals("cust_warning", p.getString("W1.icon", null));
		// Bounds given as 10, 20, 30, 40 are stored in reverse order, 40,30,20,10.
		assertEquals("40,30,20,10", p.getString("W1.bounds", null));
	}

	@Test
	public void widgetElementChangesAreBroadcast() throws Exception {
		TaskRun run = TaskRun.run(action(740, "Clock / Hour", "%none"), action(762, "Clock", "#000000", "#ffffff"),
				action(721, "Clock", true), action(795, "Clock", 1, 120, 80), action(760, "Clock", "%nonum"));
		List<Intent> sent = new java.util.ArrayList<>();
		// All broadcasts so far are scanned; only the MAKE_CHANGES ones count.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().endsWith("MAKE_CHANGES"))
				sent.add(i);
		// The failing fifth step sends nothing, so the last four broadcasts belong to steps 0 to 3
		// in order.
		Intent text = sent.get(sent.size() - 4);
		assertEquals("net.ixletro.android.zoom.ACTION_MAKE_CHANGES", text.getAction());
		// The name "Clock / Hour" becomes the path of the widget URI.
		assertEquals("widget://Clock/Hour", text.getDataString());
		assertEquals("%none", text.getStringExtra("text"));
		assertEquals("#ffffff", sent.get(sent.size() - 3).getStringExtra("endColour"));
		assertTrue(sent.get(sent.size() - 2).getBooleanExtra("visible", false));
		Bundle size = sent.get(sent.size() - 1).getExtras();
		assertEquals(120, size.getInt("widthPort"));
		assertFalse("portrait only", size.containsKey("widthLand"));
		assertEquals("non-numeric alpha is not sent", Integer.valueOf(-3), run.code(4));
	}

	@Test
	public void editorAndSettingsScreensAreOpened() throws Exception {
		Bundle job = new Bundle();
		job.putString("name", "Job");
		store.tasks.put("Job", new Task(new BundleData(job)));
		storeMain();
		List<String> edited = new java.util.ArrayList<>();
		// Callback run by TaskRun: it opens each ActionEdit intent once, records the text its
		// content shows, or "ended" if the activity finished during setup, then finishes and
		// destroys it so the task's wait for the editor can end.
		TaskRun run = TaskRun.run(s -> {
			Intent edit = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(ActionEdit.class.getName()));
			if (edit == null)
				return;
			// Removed so a later call does not open the same editor again.
			startedIntents.remove(edit);
			ActivityController<ActionEdit> c = Robolectric.buildActivity(ActionEdit.class, edit).setup();
			ViewGroup content = c.get().findViewById(android.R.id.content);
			edited.add(c.get().isFinishing() ? "ended" : ((TextView) content.getChildAt(0)).getText().toString());
			c.get().finish();
			c.pause().stop().destroy();
		}, action(134, "Action 547"), action(134, "No Such Action"), action(172, "Main", "Label"),
				action(147, 3), action(148), action(171, "Job", ""), cont(171, "Nowhere", ""));
		assertEquals("the editor opens on the action, and on none for an unknown label", List.of("Action 547", ""), edited);
		assertEquals("the editor's wait ended", Integer.valueOf(-1), run.code(1));
		assertEquals(Integer.valueOf(-1), run.code(2));
		Intent scene = started(i -> i.hasExtra(Main.EXTRA_SCENE));
		assertEquals(Main.class.getName(), scene.getComponent().getClassName());
		assertEquals("Main", scene.getStringExtra(Main.EXTRA_SCENE));
		assertEquals("Label", scene.getStringExtra(Main.EXTRA_JUMP));
		assertEquals(3, started(i -> i.hasExtra(Main.EXTRA_SETTINGS)).getIntExtra(Main.EXTRA_SETTINGS, -1));
		Intent clear = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(RunLogActivity.class.getName()));
		assertNotNull("148 starts the app's run-log activity", clear);
		assertTrue(RunLog.getFile(app).exists());
		// Building the run-log activity is what deletes the file.
		Robolectric.buildActivity(RunLogActivity.class, clear).setup();
		assertFalse("148 clears the run log", RunLog.getFile(app).exists());
		assertEquals("Job", started(i -> i.hasExtra(Main.EXTRA_TASK)).getStringExtra(Main.EXTRA_TASK));
		assertEquals("unknown task", Integer.valueOf(-3), run.code(6));
		assertFalse("a failed open drops the UI copy", ConfigStore.isLoaded(ConfigState.Passive));
	}

	/** The first activity started so far that passes the test (main thread). */
	private Intent started(java.util.function.Predicate<Intent> test) {
		// getNextStartedActivity removes each intent it returns, so all queued ones are moved into
		// startedIntents first; matches come back in start order and stay in the list for later
		// calls.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			startedIntents.add(i);
		for (Intent i : startedIntents)
			if (test.test(i))
				return i;
		return null;
	}
}
