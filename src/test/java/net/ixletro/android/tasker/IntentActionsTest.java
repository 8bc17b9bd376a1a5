/*
 * Tests that running task actions through TaskRun produces the intents, broadcasts, service
 * starts, SMS sends, provider inserts and preference writes the app relies on, as recorded by
 * Robolectric's shadows. Each test builds actions with action(code, args...), runs them with
 * TaskRun.run, and reads the per-action result codes and variables from the returned run. The
 * helpers below drain the shadow application's queues of started activities and services and scan
 * its sent broadcasts. Tests that need a reply, from a voice recognizer or a plug-in, pass a hook
 * that TaskRun.run calls with the ExecuteService; the hook answers once by calling onStartCommand
 * with the reply intent.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class IntentActionsTest {
	/**
	 * The shadow of this application holds every started activity, service and broadcast the tests
	 * inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Activities already drained from the shadow but not yet handed out by activity(), oldest
	 * first.
	 */
	private final List<Intent> started = new ArrayList<>();

	/** The next activity started, in the order they were started. */
	private Intent activity() {
		// New intents are inserted at this fixed index, so they go after anything left over from
		// an earlier call. Draining C, B, A (latest first) gives [C], then [B, C], then [A, B, C],
		// which is start order.
		int end = started.size();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			started.add(end, i); // the shadow gives the latest first
		// Returns null once both the shadow queue and the buffer are empty, which lets tests
		// assert that nothing more was started.
		return started.isEmpty() ? null : started.remove(0);
	}

	/**
	 * Returns the last broadcast with the given action, or null if none was sent; callers that
	 * dereference the result fail with a NullPointerException when nothing matched.
	 */
	private Intent broadcast(String act) {
		Intent found = null;
		// The loop keeps overwriting found, so a later broadcast with the same action replaces an
		// earlier one.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (act.equals(i.getAction()))
				found = i;
		return found;
	}

	private Intent service(String cls) {
		// Consumes started services until one matches: either its explicit component's class name
		// or its action equals cls, since && binds tighter than ||. Services skipped on the way
		// are discarded and cannot be found by a later call.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent() != null && cls.equals(i.getComponent().getClassName()) || cls.equals(i.getAction()))
				return i;
		return null;
	}

	/** The action with "continue after error" set, so one task can try several failing actions. */
	private static Action cont(Action a) {
		// Sets flag 1 on the action and returns the same object, so it can wrap action(...) inline
		// in a TaskRun.run argument list.
		a.setFlag(1);
		return a;
	}

	/**
	 * Registers a single resolve result for the intent with the shadow package manager, so lookups
	 * the code under test makes for that intent find this package and class.
	 */
	private void resolves(Intent intent, String pkg, String cls) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = cls;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
	}

	/**
	 * Creates the file under the external storage directory, making parent folders first, and
	 * writes the text as UTF-8; actions are then given the relative path.
	 */
	private File sdFile(String path, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void launchAppStartsTheComponentWithItsData() throws Exception {
		// The short class ".Main" is expected to be expanded with the package name into
		// com.example.app.Main.
		TaskRun run = TaskRun.run(action(20, "com.example.app/.Main", "content://x/1", false, false));
		Intent i = activity();
		assertEquals(-1, (int) run.code(0));
		assertEquals(new ComponentName("com.example.app", "com.example.app.Main"), i.getComponent());
		assertEquals(Uri.parse("content://x/1"), i.getData());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0);
		assertEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// a package alone launches its launcher activity
		resolves(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.sample.notes"),
				"org.sample.notes", "org.sample.notes.Start");
		assertEquals(-1, (int) TaskRun.run(action(20, "org.sample.notes")).code(0));
		assertEquals(new ComponentName("org.sample.notes", "org.sample.notes.Start"), activity().getComponent());

		// 22 launches the home screen the monitor found
		resolves(ListType.homeIntent(), "com.example.home", "com.example.home.Launcher");
		// The monitor service is created before action 22 runs and destroyed after, so the action
		// runs while it exists; the launcher resolved for homeIntent() is the component expected.
		ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
		run = TaskRun.run(action(22));
		monitor.destroy();
		assertEquals(-1, (int) run.code(0));
		assertEquals("com.example.home.Launcher", activity().getComponent().getClassName());
	}

	@Test
	public void activityStartsThatFindNoAppFail() throws Exception {
		// no app takes these intents (903: no speech recognizer is installed)
		shadowOf(app).checkActivities(true);
		// Every action carries the continue flag, so all six run and each records its own -3.
		TaskRun run = TaskRun.run(cont(action(20, "com.example.none/.Main")), cont(action(166)), cont(action(902, "5551234")),
				cont(action(904)), cont(action(903, "Say", 0, "", 1, 5)), cont(action(567, 60, "", true)));
		for (int i = 0; i < 6; i++)
			assertEquals("action " + i, -3, (int) run.code(i));
	}

	@Test
	public void homeScreenOpensThePage() throws Exception {
		TaskRun.run(action(25, 3));
		Intent i = activity();
		assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
		// The same page number 3 is expected in two extras.
		assertEquals(3, i.getIntExtra("com.fede.launcher.extra.SCREEN", 0));
		assertEquals(3, i.getIntExtra("net.ixletro.android.tasker.extras.HOME_PAGE", 0));
	}

	@Test
	public void smsGoesToEveryNumber() throws Exception {
		// Before the permission is granted the action records -3 and sends nothing.
		assertEquals("no SEND_SMS permission", -3, (int) TaskRun.run(action(41, "555", "x", false)).code(0));
		shadowOf(app).grantPermissions("android.permission.SEND_SMS");
		// 170 characters are too long for one message, so the third action is expected to go out
		// as a two-part multipart send.
		char[] longText = new char[170];
		Arrays.fill(longText, 'x');
		// The recipient list "555, ,666" has a blank entry; the last single-part send went to 666,
		// and its sent intent carries a tel: URI for that number. The %msg variable set by action
		// 547 is expanded to "hi there".
		TaskRun.run(action(547, "%msg", "hi there", false, false, false), action(41, "555, ,666", "%msg", false),
				action(41, "777", new String(longText), false));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("666", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi there", sms.getLastSentTextMessageParams().getText());
		assertEquals(Uri.parse("tel:666"), shadowOf(sms.getLastSentTextMessageParams().getSentIntent()).getSavedIntent().getData());
		assertEquals("777", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(2, sms.getLastSentMultipartTextMessageParams().getSentIntents().size());
	}

	@Test
	public void binarySmsSendsTheDecodedDataToThePort() throws Exception {
		// 134 zero bytes, one past the 133-byte limit the second action is expected to hit.
		byte[] big = new byte[134];
		shadowOf(app).grantPermissions("android.permission.SEND_SMS");
		TaskRun run = TaskRun.run(action(42, "555", 50000, "aGk="),
				cont(action(42, "555", 80, android.util.Base64.encodeToString(big, 0))), cont(action(42, "555", "%port", "aGk=")));
		ShadowSmsManager.DataMessageParams p = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertEquals(-1, (int) run.code(0));
		// Port 50000 does not fit a signed short, so the shadow reports it cast to short; the
		// comparison casts the expected value the same way.
		assertEquals((short) 50000, p.getDestinationPort());
		// "aGk=" is Base64 that decodes to the bytes of "hi".
		assertArrayEquals("hi".getBytes(), p.getData());
		assertEquals(-3, (int) run.code(1)); // over 133 bytes
		assertEquals(-3, (int) run.code(2)); // port variable unset
	}

	@Test
	public void messageComposeBuildsSendIntents() throws Exception {
		sdFile("pics/a.txt", "x");
		// Action 250 gives an SMS compose intent; the two 111 actions differ in having no number
		// with a subject, or a number and no subject.
		TaskRun.run(action(250, "555 1234", "body"), action(111, "", "Subj", "Body", "pics/a.txt"),
				action(111, "5550106", "", "See you", "pics/a.txt"));
		Intent sms = activity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The space in "555 1234" is percent-encoded as %20 in the smsto: URI.
		assertEquals(Uri.parse("smsto:555%201234"), sms.getData());
		assertEquals("body", sms.getStringExtra("sms_body"));
		// With no number the message is sent as ACTION_SEND with text, subject and the attached
		// file as a stream.
		Intent mms = activity();
		assertEquals(Intent.ACTION_SEND, mms.getAction());
		assertEquals("Body", mms.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Subj", mms.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", mms.getType());
		assertTrue(mms.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("pics/a.txt"));
		// With a number the intent uses an smsto: URI and the body goes in sms_body, still with
		// the attachment.
		mms = activity();
		assertEquals(Uri.parse("smsto:5550106"), mms.getData());
		assertEquals("See you", mms.getStringExtra("sms_body"));
		assertTrue(mms.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("pics/a.txt"));
	}

	@Test
	public void scriptLaunchPassesTheNamedVariables() throws Exception {
		File script = sdFile("sl4a/scripts/go.py", "print 1");
		// Only %a is set; %b is named but unset, and the second script file does not exist.
		TaskRun.run(action(547, "%a", "one", false, false, false), action(112, "go.py", false, "%a, %b"), action(112, "no.py", true, ""));
		Intent i = activity();
		// The script path extra is the full path of the file created under external storage, not
		// the relative name given to the action.
		assertEquals("com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT", i.getAction());
		assertEquals(script.toString(), i.getStringExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH"));
		assertEquals("one", i.getStringExtra("%a"));
		// An unset variable is left out of the extras instead of being passed empty.
		assertFalse(i.hasExtra("%b"));
		assertNull("a missing script starts nothing", activity());
	}

	@Test
	public void mapOpensPointsAddressesAndRejectsBadInput() throws Exception {
		// The first two actions succeed and have no continue flag; the last two have it so the
		// task reaches them after their failures.
		TaskRun run = TaskRun.run(action(119, 0, "", "51.5,-0.1", 15, ""), action(119, 2, "Main St"),
				cont(action(119, 1, "Main St")), cont(action(119, 0, "", "%nowhere", 1, "")));
		// Coordinates "51.5,-0.1" with zoom 15 become a geo: URI with a z query.
		assertEquals(Uri.parse("geo:51.5,-0.1?z=15"), activity().getData());
		assertEquals(Uri.parse("google.navigation:q=Main St"), activity().getData());
		assertEquals(-3, (int) run.code(2)); // street view takes no address
		assertEquals(-3, (int) run.code(3)); // no coordinates
		// Only the two successful actions started activities.
		assertNull(activity());
	}

	@Test
	public void emailIsSentToEachRecipient() throws Exception {
		TaskRun.run(action(125, "a@x.org,b@x.org", "Hello", "Body"));
		Intent i = activity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("message/rfc822", i.getType());
		// The comma-separated recipients are split into a string array extra.
		assertArrayEquals(new String[] { "a@x.org", "b@x.org" }, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", i.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webSearchAndBrowse() throws Exception {
		TaskRun.run(action(100, "cats", true), action(100, "dogs", false), action(104, "Example.org/a"));
		Intent web = activity();
		assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
		assertEquals("cats", web.getStringExtra("query"));
		assertEquals(Intent.ACTION_SEARCH, activity().getAction());
		Intent view = activity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://Example.org/a"), view.getData());
	}

	@Test
	public void listPackagesFillsAnArray() throws Exception {
		// The pattern "net.ixletro*" is expected to match only this app's package, filling %pk1
		// and leaving %pk2 unset; mode 9 is expected to fail.
		TaskRun run = TaskRun.run(action(109, 0, "net.ixletro*", "%pk"), cont(action(109, 9, "", "%bad")));
		assertEquals(app.getPackageName(), run.var("%pk1"));
		assertNull(run.var("%pk2"));
		assertEquals(-3, (int) run.code(1));
	}

	@Test
	public void alarmsAreShownDismissedAndSnoozed() throws Exception {
		// Actions 3 and 4 carry the continue flag because they are expected to fail; action 165
		// with mode 3 still runs after them.
		TaskRun run = TaskRun.run(action(166), action(165, 2, 15, 30), action(165, 4, 0, 10), cont(action(165, 2, 24, 0)),
				cont(action(165, 1, 0, 0, "")), action(165, 3));
		assertEquals(AlarmClock.ACTION_SHOW_ALARMS, activity().getAction());
		Intent time = activity();
		assertEquals(AlarmClock.ALARM_SEARCH_MODE_TIME, time.getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
		// Hour 15 is expected as 3 with the PM extra set.
		assertEquals(3, time.getIntExtra(AlarmClock.EXTRA_HOUR, 0));
		assertTrue(time.getBooleanExtra(AlarmClock.EXTRA_IS_PM, false));
		Intent snooze = activity();
		assertEquals(AlarmClock.ACTION_SNOOZE_ALARM, snooze.getAction());
		assertEquals(10, snooze.getIntExtra(AlarmClock.EXTRA_ALARM_SNOOZE_DURATION, 0));
		assertEquals(-3, (int) run.code(3)); // hour 24
		assertEquals(-3, (int) run.code(4)); // no label
		assertEquals(AlarmClock.ALARM_SEARCH_MODE_ALL, activity().getStringExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE));
	}

	@Test
	public void vpnStartsTheServiceForTheApp() throws Exception {
		// Robolectric returns this value from VpnService.prepare, and null there means no consent
		// screen is needed.
		ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
		TaskRun run = TaskRun.run(action(173, VpnType.BlockOthers.ordinal(), "com.example.app"));
		Intent i = service(MyVpnService.class.getName());
		// The action records -5 after handing the type ordinal and package to the VPN service.
		assertEquals(-5, (int) run.code(0));
		assertEquals(VpnType.BlockOthers.ordinal(), i.getIntExtra("type", -1));
		assertEquals("com.example.app", i.getStringExtra("pkg"));
	}

	@Test
	public void defaultSmsAppMustBeAnSmsApp() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.sms";
		ri.activityInfo.name = "com.example.sms.Receiver";
		// Only com.example.sms resolves the SMS deliver action, so only it counts as an SMS app.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), ri);
		// The other package is rejected with -3; the SMS app gets the system change-default
		// request naming its package.
		TaskRun run = TaskRun.run(cont(action(252, "com.example.other")), action(252, "com.example.sms"));
		assertEquals(-3, (int) run.code(0));
		Intent i = activity();
		assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", i.getAction());
		assertEquals("com.example.sms", i.getStringExtra("package"));
	}

	@Test
	public void shareFileSendsItThroughAChooser() throws Exception {
		File f = sdFile("share/a.txt", "x");
		TaskRun run = TaskRun.run(action(376, "share/a.txt", "", true, "Pick"), cont(action(376, "share/none.txt", "")));
		Intent chooser = activity();
		// The send intent is wrapped inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(-5, (int) run.code(0));
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Pick", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("text/plain", send.getType());
		// The stream is a file: URI of the absolute path, and the type is given as text/plain.
		assertEquals(Uri.parse("file://" + f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(-3, (int) run.code(1));
	}

	/** The tables of intent actions these codes index hold no values (the code does not show them): each fails. */
	@Test
	public void actionsOfUnfilledTablesFail() throws Exception {
		// Each code is given the arguments 0, 0 and the continue flag, so all of them run in one
		// task and each must record -3.
		int[] codes = { 371, 556, 568, 643, 456, 555, 599, 458 };
		Action[] actions = new Action[codes.length];
		for (int i = 0; i < codes.length; i++)
			actions[i] = cont(action(codes[i], 0, 0));
		TaskRun run = TaskRun.run(actions);
		for (int i = 0; i < codes.length; i++)
			assertEquals("code " + codes[i], -3, (int) run.code(i));
	}

	@Test
	public void intentsForOtherApps() throws Exception {
		// Three of these actions send broadcasts and two start activities; the activities are read
		// back in start order.
		TaskRun.run(action(395, true), action(553), action(558, "T", "D"), action(442, 1, "late"), action(450, true, false, true));
		Intent juice = broadcast("com.latedroid.juicedefender.action.TOGGLE_ENABLED");
		assertTrue(juice.getBooleanExtra("enabled", false));
		// The tag extra is expected to equal the app's own name string.
		assertEquals(app.getString(R.string.app_name), juice.getStringExtra("tag"));
		assertNotNull(broadcast("com.zegoggles.smssync.BACKUP"));
		Intent note = broadcast("org.damazio.notifier.service.UserReceiver.USER_MESSAGE");
		assertEquals("T", note.getStringExtra("title"));
		assertEquals("D", note.getStringExtra("description"));
		Intent sleep = activity();
		assertEquals("com.lslk.sleepbot.IntentAPI", sleep.getComponent().getClassName());
		assertTrue(sleep.getBooleanExtra("Wake up", false));
		assertEquals("late", sleep.getStringExtra("Note"));
		Intent apn = activity();
		assertEquals("com.google.code.apndroid.intent.action.CHANGE_REQUEST", apn.getAction());
		assertEquals(1, apn.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", -1));
		// The MMS target state is expected as 0 while the main target state is 1.
		assertEquals(0, apn.getIntExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", -1));
	}

	@Test
	public void alarmTaskSetsTheAlarm() throws Exception {
		// The second action asks for minute 60, which is expected to fail.
		TaskRun run = TaskRun.run(action(566, 7, 45, "Wake", "up", 0, false), cont(action(566, 7, 60, "", "", 0, false)));
		Intent i = activity();
		assertEquals(AlarmClock.ACTION_SET_ALARM, i.getAction());
		assertEquals(7, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
		assertEquals(45, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
		// The label and message arguments are joined with a space into one alarm message.
		assertEquals("Wake up", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
		assertEquals(-3, (int) run.code(1));
	}

	@Test
	public void timerIsSet() throws Exception {
		// The second action gives an unset variable as the length and is expected to fail.
		TaskRun run = TaskRun.run(action(567, 90, "Tea", false), cont(action(567, "%none", "", true)));
		Intent i = activity();
		assertEquals(AlarmClock.ACTION_SET_TIMER, i.getAction());
		assertEquals(90, i.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
		assertTrue(i.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
		assertEquals("Tea", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
		assertEquals(-3, (int) run.code(1));
	}

	@Test
	public void calendarEventIsInserted() throws Exception {
		// The fake calendar cursor has a first row and returns 7 for every long column, so the
		// chosen calendar id is 7.
		shadowOf(app.getContentResolver()).setCursor(CalendarContract.Calendars.CONTENT_URI, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public long getLong(int column) {
				return 7;
			}

			public void close() {
			}
		});
		// The start time is checked against this moment with a one-minute tolerance.
		long now = System.currentTimeMillis();
		// "30/60" is expected as a start 30 minutes from now and a length of 60 minutes, so DTEND
		// minus DTSTART is 3,600,000 ms; "1/2/3" has too many parts and fails.
		TaskRun run = TaskRun.run(action(612, "30/60", "Home", "Dentist", "check", "Main St", false, true),
				cont(action(612, "1/2/3", "", "x")));
		ContentValues v = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(-1, (int) run.code(0));
		assertEquals(7L, (long) v.getAsLong(CalendarContract.Events.CALENDAR_ID));
		assertEquals("Dentist", v.getAsString(CalendarContract.Events.TITLE));
		assertEquals("Main St", v.getAsString(CalendarContract.Events.EVENT_LOCATION));
		assertEquals(60 * 60000L, v.getAsLong(CalendarContract.Events.DTEND) - v.getAsLong(CalendarContract.Events.DTSTART));
		assertTrue(Math.abs(v.getAsLong(CalendarContract.Events.DTSTART) - now - 30 * 60000L) < 60000L);
		// The availability flag among the action's arguments is expected to mark the event as
		// free.
		assertEquals(CalendarContract.Events.AVAILABILITY_FREE, (int) v.getAsInteger(CalendarContract.Events.AVAILABILITY));
		assertEquals(-3, (int) run.code(1));
	}

	@Test
	public void sendIntentToActivityReceiverAndService() throws Exception {
		// The extras "count:(int) 5" and "name:%who" check a typed int extra and variable
		// expansion of %who to "Ann".
		TaskRun run = TaskRun.run(action(547, "%who", "Ann", false, false, false),
				action(877, "com.example.GO", 5, "Text/Plain", "content://x/1", "count:(int) 5", "name:%who", "bad", "com.example",
						"com.example.Target", IntentTarget.activity.ordinal()),
				action(877, "com.example.PING", 0, "", "", "k:v", "", "", "", "", IntentTarget.broadcastReceiver.ordinal()),
				action(877, "com.example.SVC", 0, "", "", "", "", "", "com.example", "", IntentTarget.service.ordinal()),
				cont(action(877, "com.example.NONE", 0, "", "", "", "", "", "", "", IntentTarget.service.ordinal())));
		Intent a = activity();
		assertEquals(new ComponentName("com.example", "com.example.Target"), a.getComponent());
		assertTrue(a.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(Uri.parse("content://x/1"), a.getData());
		// The given type "Text/Plain" is expected back in lower case.
		assertEquals("text/plain", a.getType());
		assertEquals(5, a.getIntExtra("count", 0));
		assertEquals("Ann", a.getStringExtra("name"));
		assertEquals("v", broadcast("com.example.PING").getStringExtra("k"));
		// A service intent with only a package set is started and records -1.
		assertEquals("com.example", service("com.example.SVC").getPackage());
		assertEquals(-1, (int) run.code(3));
		assertEquals(-3, (int) run.code(4)); // an implicit service intent nothing resolves
	}

	@Test
	public void fileBrowserOpensTheFolderAndEndsTheTask() throws Exception {
		// Action 901 comes after the file browser only to show the task stops there.
		TaskRun run = TaskRun.run(action(900, "Download", "*.txt", true), action(901, 1));
		Intent i = activity();
		assertEquals("net.ixletro.android.filer.Filer", i.getComponent().getClassName());
		// The relative folder is resolved against external storage before being passed as
		// start_dir.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Download").toString(), i.getStringExtra("start_dir"));
		assertEquals("*.txt", i.getStringExtra("file_match"));
		assertTrue(i.getBooleanExtra("show_hidden", false));
		// The file browser action records -4, and no code is recorded for the next action.
		assertEquals(-4, (int) run.code(0));
		assertNull("the task ended at the file browser", run.code(1));
	}

	@Test
	public void contactsAndCalls() throws Exception {
		TaskRun run = TaskRun.run(action(901, 1), action(901, 7), action(902, "+1 555", true), action(902, "555", false));
		assertEquals("com.android.contacts.action.LIST_FREQUENT", activity().getAction());
		Intent call = activity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number "+1 555" is percent-encoded in the tel: URI, the plus as %2B and the space as
		// %20.
		assertEquals("tel:%2B1%20555", call.getDataString());
		assertEquals(Intent.ACTION_DIAL, activity().getAction());
		assertEquals(-1, (int) run.code(2));
	}

	@Test
	public void voiceResultsReachTheWaitingAction() throws Exception {
		// A recognizer is registered so action 903 has an app to start.
		resolves(VoiceProxy.getRecognizerIntent(), "com.example.voice", "com.example.voice.Recognizer");
		boolean[] sent = { false };
		// TaskRun.run calls this hook with the service; the jobs map is read under its lock, and
		// the results are delivered only once the voice job is registered and only once in all.
		TaskRun run = TaskRun.run(service -> {
			boolean waiting;
			synchronized (service.jobsByName) {
				waiting = service.jobsByName.containsKey("Voice Group");
			}
			if (waiting && !sent[0]) {
				sent[0] = true;
				// The results intent carries two candidates; the built-in read with 92 later holds
				// both joined by a comma.
				Intent results = new Intent(app, ExecuteService.class).setAction("net.ixletro.android.tasker.RECCY")
						.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("call home", "call hom")));
				service.onStartCommand(results, 0, 2);
			}
		}, action(903, "Say it", 1, "en", 2, 30), action(904));
		// The activity started is VoiceProxy, carrying the prompt, the maximum of 2 results, the
		// language model and the language.
		Intent proxy = activity();
		assertEquals(VoiceProxy.class.getName(), proxy.getComponent().getClassName());
		assertEquals("Say it", proxy.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		assertEquals(2, proxy.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, proxy.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
		assertEquals("en", proxy.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		assertEquals("call home,call hom", RingerUtil.getBuiltin(92));
		assertEquals(-1, (int) run.code(0));
		// Action 904 starts the voice command activity once 903 has its results.
		assertEquals("android.intent.action.VOICE_COMMAND", activity().getAction());
	}

	@Test
	public void callFilterAddsListsAndRemovesSources() throws Exception {
		SharedPreferences filters = app.getSharedPreferences(SetupCallFilter.FILTER_PREFS_FILE, 0);
		// The second add for "222" leaves its earlier value "333" in place.
		TaskRun.run(action(95, "111"), action(97, "222", "333"), action(95, "222"));
		assertEquals("block", filters.getString("111", null));
		assertEquals("333", filters.getString("222", null));
		TaskRun.run(action(99, "111"));
		assertFalse(filters.contains("111"));
		// An empty source is stored under the key "*", and removing with an empty source clears
		// every entry.
		TaskRun.run(action(95, ""));
		assertEquals("block", filters.getString("*", null));
		TaskRun.run(action(99, ""));
		assertTrue(filters.getAll().isEmpty());
	}

	/** The plug-in side: takes the completion intent from the fire broadcast and sends it back with these extras. */
	private java.util.function.Consumer<ExecuteService> plugin(Bundle extras) {
		// One-element array so the lambda can record that it has already answered.
		boolean[] sent = { false };
		return service -> {
			synchronized (service.jobsByName) {
				// Waits until a job whose name contains "Plugin" is registered before reading the
				// fire broadcast.
				if (sent[0] || !service.jobsByName.keySet().toString().contains("Plugin"))
					return;
			}
			Intent fire = broadcast(PluginType.Action.fireAction);
			sent[0] = true;
			try {
				// The completion intent travels as an intent URI string; it is parsed back and the
				// extras added before it is delivered to the service.
				Intent done = Intent.parseUri(fire.getStringExtra("net.ixletro.android.tasker.extras.COMPLETION_INTENT"), Intent.URI_INTENT_SCHEME);
				service.onStartCommand(done.putExtras(extras), 0, 2);
			} catch (java.net.URISyntaxException e) {
				// A malformed completion URI fails the test instead of leaving the action waiting.
				throw new AssertionError(e);
			}
		};
	}

	@Test
	public void pluginCompletionReturnsVariablesOrFails() throws Exception {
		ComponentName cn = new ComponentName("com.example.plugin", "com.example.plugin.Fire");
		resolves(new Intent(PluginType.Action.fireAction), cn.getPackageName(), cn.getClassName());
		Bundle ok = new Bundle();
		ok.putString("%answer", "42");
		// Plugin.codeFor(cn) gives the action code for this plug-in component; the last argument
		// is 30.
		Action fired = action(Plugin.codeFor(cn), new Bundle(), null, null, 30);
		TaskRun run = TaskRun.run(plugin(ok), fired, action(547, "%after", "yes", false, false, false));
		// The variable in the reply extras is set in the task, and the next action still runs.
		assertEquals("42", run.var("%answer"));
		assertEquals("yes", run.var("%after"));

		// Clears the first run's fire broadcast so the hook can only pick up the one the second
		// run sends.
		shadowOf(app).clearBroadcastIntents();
		Bundle failed = new Bundle();
		failed.putInt(Plugin.EXTRA_RESULT_CODE, 2);
		fired = action(Plugin.codeFor(cn), new Bundle(), null, null, 30);
		fired.setFlag(32); // blocking: a failure ends the task
		run = TaskRun.run(plugin(failed), fired, action(547, "%after", "yes", false, false, false));
		// The plug-in action itself still records -1 when its reply carries result code 2; the
		// failure shows in the task ending before action 547.
		assertEquals(-1, (int) run.code(0));
		assertNull("a failed blocking plug-in ends the task", run.code(1));
	}

	@Test
	public void pluginOrderedResultFinishesTheActionAtOnce() throws Exception {
		ComponentName cn = new ComponentName("com.example.plugin", "com.example.plugin.Fire");
		resolves(new Intent(PluginType.Action.fireAction), cn.getPackageName(), cn.getClassName());
		// The receiver answers the ordered fire broadcast directly by setting a result code and
		// result extras, with no completion intent.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				setResultCode(1);
				getResultExtras(true).putString("%answer", "42");
			}
		}, new IntentFilter(PluginType.Action.fireAction));
		TaskRun run = TaskRun.run(action(Plugin.codeFor(cn), new Bundle(), null, null, 30), action(547, "%after", "yes", false, false, false));
		assertEquals("42", run.var("%answer"));
		assertEquals("yes", run.var("%after"));
	}
}
