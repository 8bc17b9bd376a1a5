package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SystemActionsTest {
	/**
	 * JUnit builds a new instance for every test, so app and cr are read fresh from the
	 * Robolectric application each time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	/**
	 * Interface names passed to the fake connector's tether call, in call order; it starts empty
	 * because each test gets its own instance.
	 */
	private final List<String> tethered = new ArrayList<>();

	/** Stands in for the platform's tethering service: supported, one USB interface usb0 ready, no Wi-Fi tether interfaces. */
	@Before
	public void tetheringService() {
		// The proxy answers by method name only, and the positions args[2], args[3] and args[0]
		// are where those connector methods take their listener or callback; any other method does
		// nothing and returns null.
		ShadowServiceManager.addBinderService(Context.TETHERING_SERVICE, ITetheringConnector.class,
				(ITetheringConnector) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITetheringConnector.class},
						(proxy, m, args) -> {
							// Answers through the listener with no error, so TetheringManager
							// treats tethering as supported.
							if (m.getName().equals("isTetheringSupported"))
								((IIntResultListener) args[2]).onResult(TetheringManager.TETHER_ERROR_NO_ERROR);
							else if (m.getName().equals("tether")) {
								// Records the requested interface before reporting success, so a
								// test can compare the list with what it expects.
								tethered.add((String) args[0]);
								((IIntResultListener) args[3]).onResult(TetheringManager.TETHER_ERROR_NO_ERROR);
							} else if (m.getName().equals("registerTetheringEventCallback")) {
								TetheringCallbackStartedParcel p = new TetheringCallbackStartedParcel();
								p.config = new TetheringConfigurationParcel();
								// The pattern usb\d matches usb0, so the one available interface
								// counts as tetherable USB. The empty Wi-Fi pattern list means no
								// interface ever counts as Wi-Fi tetherable, which
								// usbTetherAndNoWifiTether depends on.
								p.config.tetherableUsbRegexs = new String[] {"usb\\d"};
								p.config.tetherableWifiRegexs = new String[0];
								p.states = new TetherStatesParcel();
								p.states.availableList = new TetheringInterface[] {new TetheringInterface(TetheringManager.TETHERING_USB, "usb0")};
								// No interface starts out tethered, so every tethering change in a
								// test comes from the action under test.
								p.states.tetheredList = new TetheringInterface[0];
								((ITetheringEventCallback) args[0]).onCallbackStarted(p);
							}
							return null;
						}));
	}

	/** The action, set to let the task go on after it fails. */
	private static Action cont(int code, Object... params) {
		Action a = action(code, params);
		// Flag bit 1 lets later steps still run and report, so one run can hold a code for every
		// step even after one of them fails.
		a.setFlag(1);
		return a;
	}

	/** How many power-control broadcasts (ExecuteService.broadcastUri) carried this command. */
	private int powerCommands(String command) {
		// Counts over every broadcast since the test began. Only explicit broadcasts with a
		// component set and with data exactly equal to command are counted; for example, one such
		// broadcast with data "3" gives 1.
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (command.equals(i.getDataString()) && i.getComponent() != null)
				n++;
		return n;
	}

	/**
	 * Keeps overwriting found, so it returns the last broadcast with this action, or null if none
	 * was sent.
	 */
	private Intent broadcast(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}

	@Test
	public void wifiOnOffToggleAndControl() throws Exception {
		// Granted before any toggling so the Wi-Fi changes made by the actions below are
		// permitted.
		shadowOf(app).grantPermissions("android.permission.CHANGE_WIFI_STATE");
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		// Wi-Fi starts off, so the 425 step with 1 must turn it on and report -1.
		TaskRun run = TaskRun.run(action(425, 1));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertTrue(wm.isWifiEnabled());
		// 426 reconnect (forced): fails with no saved network, then connects to the saved one
		WifiConfiguration home = new WifiConfiguration();
		// SSIDs are kept in quotes, and getSSID is compared against the same quoted form.
		home.SSID = "\"Home\"";
		// With no saved network yet, the forced reconnect reports -3; cont lets the run finish
		// regardless.
		run = TaskRun.run(cont(426, 2, 1));
		assertEquals(Integer.valueOf(-3), run.code(0));
		wm.enableNetwork(wm.addNetwork(home), false);
		// One run reconnects and then applies 425 with 2, so the connection info still holds Home
		// while Wi-Fi ends up off.
		run = TaskRun.run(action(426, 2, 1), action(425, 2));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("\"Home\"", wm.getConnectionInfo().getSSID());
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void bluetoothStateAndName() throws Exception {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// The adapter starts disabled, so the enabled state afterwards can only come from the 294
		// step.
		ba.disable();
		TaskRun run = TaskRun.run(action(294, 1), action(295, "Kitchen"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertTrue(ba.isEnabled());
		assertEquals("Kitchen", ba.getName());
		run = TaskRun.run(action(294, 2));
		assertFalse(ba.isEnabled());
	}

	@Test
	public void usbTetherAndNoWifiTether() throws Exception {
		// Both steps are cont, so the second step still runs and reports after the first.
		TaskRun run = TaskRun.run(cont(114, 1), cont(113, 1));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Arrays.asList("usb0"), tethered);
		// No interface matches the empty Wi-Fi pattern list, so this step reports -3.
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	@Test
	public void mobileDataWimaxWithoutRootOrRadio() throws Exception {
		// 433 cannot switch data on 6.0+ without root; its result is not kept, but the settings refresh follows the try
		TaskRun run = TaskRun.run(action(433, 1), action(439, 1));
		assertEquals(Integer.valueOf(-1), run.code(0));
		// Exactly one explicit broadcast with data 99 shows the follow-up was sent once, even
		// though the 433 attempt itself changed nothing.
		assertEquals(1, powerCommands("99"));
		assertEquals(Integer.valueOf(-1), run.code(1));
	}

	@Test
	public void airplaneModeWithoutSecureSettingsNeedsRootAndFails() throws Exception {
		TaskRun run = TaskRun.run(action(333, 1));
		assertEquals(Integer.valueOf(-3), run.code(0));
		// The default 0 passed to getInt also covers a setting that was never written, so this
		// holds whether the action failed early or wrote nothing.
		assertEquals(0, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0));
	}

	@Test
	public void gpsSendsPowerCommandOnlyOnChange() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is already on, so the 332 step with 1 finds nothing to change and sends no
		// broadcast; the 332 step with 0 differs from the current state and sends exactly one.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TaskRun.run(action(332, 1));
		assertEquals(0, powerCommands("3"));
		TaskRun.run(action(332, 0));
		assertEquals(1, powerCommands("3"));
	}

	@Test
	public void batterySaverNeedsRoot() throws Exception {
		TaskRun run = TaskRun.run(action(323, 0));
		assertEquals(Integer.valueOf(-3), run.code(0));
	}

	@Test
	public void toggleSettingsByCode() throws Exception {
		// The mode starts at 0 and ends at 1, so a step that did nothing cannot pass.
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		// The last two steps are cont so each of them reaches the end and reports -3.
		TaskRun run = TaskRun.run(action(808, 2), action(427, 2), cont(136, 1), cont(820, 1));
		assertEquals(Integer.valueOf(-5), run.code(0));
		assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(Integer.valueOf(-5), run.code(1));
		assertEquals(2, Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY));
		assertEquals(Integer.valueOf(-3), run.code(2));
		assertEquals(Integer.valueOf(-3), run.code(3));
	}

	@Test
	public void settingWritesAskForTheGrantAndTheManifestFitsTheCode() throws Exception {
		// Setting the write-settings app op to errored means the app holds no grant to modify
		// system settings. VpnService.prepare is also made to return null.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowVpnService.setPrepareResult(null);
		Intent[] seen = new Intent[2];
		// runWithProxy answers as the user; seen[1] is the request the started proxy made, here
		// expected to be the system screen for the write-settings grant.
		runWithProxy(seen, action(808, 2));
		assertNotNull("808 asked no 'modify system settings' grant", seen[1]);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, seen[1].getAction());
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
				.requestedPermissions).containsAll(Arrays.asList("android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE")));
		// ExecuteService's PendingIntents carry no mutability flag: a target of 31 or more refuses them
		int target = app.getApplicationInfo().targetSdkVersion;
		// Accepts a target from 24 up to 30 only.
		assertTrue("targetSdkVersion " + target, target >= 24 && target < 31);
	}

	@Test
	public void brightnessTimeoutAndPref() throws Exception {
		Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		// brightness below 20 is raised to 20; 30 s + 2 min; an unset variable and a period under 100 fail
		TaskRun run = TaskRun.run(action(810, 5), action(812, 30, 2, 0), action(815, 0, 250), cont(812, "%none", 0, 0),
				action(815, 0, 50));
		assertEquals(Integer.valueOf(-5), run.code(0));
		assertEquals(20, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Integer.valueOf(-5), run.code(1));
		assertEquals(150000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(Integer.valueOf(-1), run.code(2));
		assertEquals(250L, StringUtil.getPrefs(app).getLong("lperiod", 0));
		assertEquals(Integer.valueOf(-3), run.code(3));
		assertEquals(Integer.valueOf(-3), run.code(4));

		// the Bluetooth check time must exceed the Bluetooth timeout (here 30 s) by 15 s
		StringUtil.getPrefs(app).edit().putLong("bttp", 30).commit();
		run = TaskRun.run(cont(815, 1, 40), action(815, 1, 45));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(45L, StringUtil.getPrefs(app).getLong("btpiod", 0));
	}

	@Test
	public void audioToggles() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Both settings start at 0, so reading 1 afterwards shows the steps wrote them.
		Settings.System.putInt(cr, "vibrate_when_ringing", 0);
		Settings.System.putInt(cr, "notification_light_pulse", 0);
		// speakerphone, mic mute, Bluetooth SCO, vibrate when ringing, notification light pulse
		TaskRun run = TaskRun.run(action(254, 1), action(301, 1), action(296, 1), action(256, 1), action(259, 1));
		assertTrue(am.isSpeakerphoneOn());
		assertTrue(am.isMicrophoneMute());
		assertTrue(am.isBluetoothScoOn());
		assertEquals(Integer.valueOf(-5), run.code(3));
		assertEquals(1, Settings.System.getInt(cr, "vibrate_when_ringing"));
		assertEquals(Integer.valueOf(-5), run.code(4));
		assertEquals(1, Settings.System.getInt(cr, "notification_light_pulse"));
	}

	@Test
	public void streamVolumesAndRingerMode() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The last step names an unset variable and reports -3, while the three steps before it
		// set music volume 4, notification volume 2 and vibrate mode.
		TaskRun run = TaskRun.run(action(306, 4), action(308, 2), action(310, 1), action(307, "%nope"));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals(Integer.valueOf(-3), run.code(3));
	}

	@Test
	public void rootOnlyActionsFail() throws Exception {
		// Every step is cont so all six run and report. The loop's message names the failing step
		// index.
		TaskRun run = TaskRun.run(cont(59, 0), cont(701, 0, 1), cont(702, "abc", 1), cont(703, 0), cont(702, "", 1),
				cont(18, "com.example.app", true));
		for (int i = 0; i < 6; i++)
			assertEquals("step " + i, Integer.valueOf(-3), run.code(i));
	}

	@Test
	public void killAppWithoutRoot() throws Exception {
		// Killing an ordinary package without root gives -1, while the name acore gives -3.
		TaskRun run = TaskRun.run(action(18, "com.example.app", false), action(18, "acore", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	@Test
	public void deviceAdmin() throws Exception {
		// With no admin active, 16 fails and 150 with 1 opens the system screen that asks to add
		// the device admin.
		TaskRun run = TaskRun.run(cont(16), action(150, 1));
		assertEquals(Integer.valueOf(-3), run.code(0));
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
		// active but not device owner: 16 fails; 150 toggles the admin off
		shadowOf(dpm).setActiveAdmin(admin);
		run = TaskRun.run(cont(16), action(150, 2));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertFalse(dpm.isAdminActive(admin));
		// The admin is made active again after ownership is set, because the previous run removed
		// it.
		shadowOf(dpm).setDeviceOwner(admin);
		shadowOf(dpm).setActiveAdmin(admin);
		run = TaskRun.run(action(16));
		assertEquals(Integer.valueOf(-1), run.code(0));
	}

	@Test
	public void networkModeBroadcast() throws Exception {
		TaskRun.run(action(735, 258));
		// The test expects the action value 258 to arrive as the networkMode extra 2.
		Intent sent = broadcast("com.android.internal.telephony.MODIFY_NETWORK_MODE");
		assertNotNull(sent);
		assertEquals(2, sent.getIntExtra("networkMode", -1));
	}

	@Test
	public void carAndNightMode() throws Exception {
		UiModeManager umm = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
		// Car mode on with night mode on; a later 988 step with 2 returns the mode type to normal.
		TaskRun.run(action(988, 1, false), action(989, 1));
		assertEquals(Configuration.UI_MODE_TYPE_CAR, umm.getCurrentModeType());
		assertEquals(UiModeManager.MODE_NIGHT_YES, umm.getNightMode());
		TaskRun.run(action(988, 2, false));
		assertEquals(Configuration.UI_MODE_TYPE_NORMAL, umm.getCurrentModeType());
	}

	@Test
	public void unknownLightFails() throws Exception {
		// An unknown LED name and a name containing a parent-directory part both report -3; cont
		// lets the second run after the first.
		TaskRun run = TaskRun.run(cont(999, "nosuchled", 10), cont(999, "../x", 10));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	@Test
	public void autoSyncAirplaneRadiosAndAlarmToggle() throws Exception {
		// Sync starts off so the 909 step with 1 visibly turns it on.
		ContentResolver.setMasterSyncAutomatically(false);
		TaskRun.run(action(909, 1), action(910, true, true, false, true, false), action(911, "Wake", true));
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		// The five flags true, true, false, true, false are expected to give the list
		// bluetooth,wifi,cell.
		assertEquals("bluetooth,wifi,cell", Settings.System.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS));
		Intent alarm = broadcast("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
		assertEquals("Wake", alarm.getStringExtra("name"));
		assertTrue(alarm.getBooleanExtra("enable", false));
	}

	@Test
	public void timeZone() throws Exception {
		// The default time zone belongs to the whole JVM, so it is restored in finally for the
		// tests that follow.
		TimeZone before = TimeZone.getDefault();
		try {
			TaskRun.run(action(440, "Asia/Tokyo"));
			assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void clipboardPlainAndHtml() throws Exception {
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		TaskRun.run(action(105, "hello", false));
		assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());
		// With the HTML flag set, the text is kept as the clip's HTML text rather than only as
		// plain text.
		TaskRun.run(action(105, "<b>bold</b>", true));
		assertEquals("<b>bold</b>", cm.getPrimaryClip().getItemAt(0).getHtmlText());
	}

	@Test
	public void accessibilityAndStatusBar() throws Exception {
		// without the accessibility service: global actions fail, the status bar is expanded through its manager
		TaskRun run = TaskRun.run(cont(219), cont(512, 0), action(513));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
		assertNotNull(broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// onServiceConnected is called by hand so the actions can find a running service.
		MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
		service.onServiceConnected();
		try {
			run = TaskRun.run(action(219), action(246), action(512, 0));
			// One global action per step: 219 back, while 246 and 512 with 0 both open
			// notifications.
			assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
					AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
		} finally {
			// Unbinds in finally so the service is unbound even when an assertion fails.
			service.onUnbind(new Intent());
		}
	}

	@Test
	public void phoneActions() throws Exception {
		// 731 sends a media-button broadcast carrying a headset-hook key event, 732 fails, and 734
		// reports -1.
		TaskRun run = TaskRun.run(action(731), cont(732, 1), action(734));
		Intent button = broadcast(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent ev = button.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ev.getKeyCode());
		// the radio cannot be switched by an app here; silencing with no call ringing does nothing
		assertEquals(Integer.valueOf(-3), run.code(1));
		assertEquals(Integer.valueOf(-1), run.code(2));
	}

	@Test
	public void locationFixRequestAndStop() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// the GPS listener is there while the task waits out its 2 s fix time, and gone after 331
		AtomicBoolean requested = new AtomicBoolean();
		// Polls every 10 ms, up to 400 times (about 4 s), and stops once a GPS request is seen,
		// because the request exists only during the 2 s fix wait.
		Thread watch = new Thread(() -> {
			for (int i = 0; i < 400 && !requested.get(); i++) {
				requested.set(!shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		watch.start();
		// The third step names an unset variable for the fix time and reports -3; 331 in between
		// removes the request.
		TaskRun run = TaskRun.run(action(90, 0, 2, false, false), action(331, 0), action(90, 0, "%bad", true, false));
		// Joined before asserting, so requested holds the watcher's final answer.
		watch.join();
		assertTrue(requested.get());
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(Integer.valueOf(-3), run.code(2));
	}

	@Test
	public void netFixEndsTheFixWaitEarly() throws Exception {
		shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		long start = System.currentTimeMillis();
		// Runs on the test thread between checks of the worker; once a network request exists it
		// delivers a fix, which should end the 30 s wait early.
		TaskRun run = TaskRun.run(s -> {
			if (!shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
				shadowOf(lm).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		}, action(90, 1, 30, false, false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		// 15 s is half the configured wait, so passing shows the fix ended it early rather than a
		// timeout.
		assertTrue("the fix ended the 30 s wait", System.currentTimeMillis() - start < 15000);
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void callLogOpensRecentCalls() throws Exception {
		TaskRun.run(action(490, 0));
		assertEquals("com.android.phone.action.RECENT_CALLS", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void keyboardPickerAndToggle() throws Exception {
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both steps report -1, and the soft keyboard is left showing.
		TaskRun run = TaskRun.run(action(804), action(987));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void torchOnAllCameras() throws Exception {
		CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		// With no camera present the step reports -3; after two cameras are added, 175 with 1
		// turns both torches on and 175 with 2 turns both off.
		TaskRun run = TaskRun.run(action(175, 1));
		assertEquals(Integer.valueOf(-3), run.code(0));
		shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		shadowOf(cm).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
		TaskRun.run(action(175, 1));
		assertTrue(shadowOf(cm).getTorchMode("0") && shadowOf(cm).getTorchMode("1"));
		TaskRun.run(action(175, 2));
		assertFalse(shadowOf(cm).getTorchMode("0") || shadowOf(cm).getTorchMode("1"));
	}

	/**
	 * Runs the task, playing the user for the proxy activity it starts: seen[0] gets the proxy's start intent,
	 * seen[1] the proxy's own request (answered OK with a picture), or null when it asks nothing.
	 */
	private TaskRun runWithProxy(Intent[] seen, Action... actions) throws Exception {
		// Work is posted to the main looper so the activity is built on the main thread, where
		// TaskRun's loop runs it while idling that looper.
		Handler main = new Handler(Looper.getMainLooper());
		Thread user = new Thread(() -> {
			// Waits up to 500 polls of 10 ms (about 5 s) for the task to start an activity.
			for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			main.post(() -> {
				seen[0] = shadowOf(app).getNextStartedActivity();
				try {
					// Builds whichever activity class the start intent names and runs it through
					// setup, as the system would.
					Activity proxy = Robolectric.buildActivity(Class.forName(seen[0].getComponent().getClassName())
							.asSubclass(Activity.class), seen[0]).setup().get();
					// a proxy that asks nothing has finished already
					ShadowActivity.IntentForResult req = proxy.isFinishing() ? null : shadowOf(proxy).getNextStartedActivityForResult();
					seen[1] = req == null ? null : req.intent;
					// Clears the started activities so this proxy's requests are not picked up by
					// a later run in the same test.
					shadowOf(app).clearNextStartedActivities();
					if (req != null)
						shadowOf(proxy).receiveResult(req.intent, Activity.RESULT_OK,
								new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			});
		});
		user.start();
		TaskRun run = TaskRun.run(actions);
		// Joined after the task ends so seen is filled before the caller reads it.
		user.join();
		return run;
	}

	@Test
	public void proxiesRunAndTheTaskWaitsForThem() throws Exception {
		// Without the camera grant the capture proxy could not be used.
		shadowOf(app).grantPermissions("android.permission.CAMERA");
		Intent[] seen = new Intent[2];
		TaskRun run = runWithProxy(seen, action(176, "shot.png"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(CameraProxy.class.getName(), seen[0].getComponent().getClassName());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, seen[1].getAction());
		// The picture is written under external storage with the given name; a length above 0
		// shows bytes were written.
		assertTrue("the picture is saved to the named file", new File(Environment.getExternalStorageDirectory(), "shot.png").length() > 0);
		// 101's transparent proxy is started without history: it asks nothing and ends at once
		run = runWithProxy(seen, action(101));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(ProxyTransparent.class.getName(), seen[0].getComponent().getClassName());
		assertNull(seen[1]);
	}

	@Test
	public void javaScriptWithDialogsRunsInTheProxy() throws Exception {
		// The script file is written where FileReadAction.resolve places the name, so 131 can load
		// it.
		java.nio.file.Files.write(FileReadAction.resolve("greet.js").toPath(), "var bye = 'bye ' + prompt('Name?');".getBytes());
		// Each pass starts the pending proxy if one was started, then answers the latest showing
		// dialog by typing Ann and pressing the positive button.
		TaskRun run = TaskRun.run(service -> {
			if (shadowOf(app).peekNextStartedActivity() != null)
				Robolectric.buildActivity(ProxyTransparent.class, shadowOf(app).getNextStartedActivity()).setup();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing()) {
				((EditText) shadowOf(d).getView()).setText("Ann");
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}, action(129, "var n = prompt('Name?'); var greeting = 'hi ' + n;", "", true, 60),
				action(131, "greet.js", "", true, 60),
				action(547, "%after", "%greeting, %bye", false, false, false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("129 and 131 (the script in a file) run in the proxy", "hi Ann, bye Ann", run.var("%after"));
	}

	@Test
	public void interruptionFilterThroughListener() throws Exception {
		// Without the notification listener, 312 reports -3.
		TaskRun run = TaskRun.run(action(312, 1));
		assertEquals(Integer.valueOf(-3), run.code(0));
		SystemFilter listener = Robolectric.setupService(SystemFilter.class);
		listener.onListenerConnected();
		try {
			TaskRun.run(action(312, 2));
			// After the listener connects, 312 with 2 sets the filter to none.
			assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, listener.getCurrentInterruptionFilter());
		} finally {
			listener.onListenerDisconnected();
		}
	}

	@Test
	public void grabMediaButtons() throws Exception {
		TaskRun.run(action(511, 0, true));
		// The grab starts asynchronously, so this polls up to 200 times, 10 ms apart, about 2 s.
		for (int i = 0; i < 200 && !GrabSession.isActive(); i++)
			Thread.sleep(10);
		assertTrue(GrabSession.isActive());
		// with a session held, release goes through the new API even when not asked for
		TaskRun.run(action(511, 1, false));
		for (int i = 0; i < 200 && GrabSession.isActive(); i++)
			Thread.sleep(10);
		assertFalse(GrabSession.isActive());
	}

	@Test
	public void validateSystemMount() throws Exception {
		// /system is no mount point on this host
		TaskRun run = TaskRun.run(action(124, null, false));
		assertEquals(Integer.valueOf(-3), run.code(0));
	}
}
