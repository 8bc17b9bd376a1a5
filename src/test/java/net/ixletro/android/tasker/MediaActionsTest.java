/*
 * Drives media, notification, speech, HTTP and device actions through TaskRun and checks what they
 * leave on the Robolectric shadows of the Android services they use. Each test builds actions from
 * a numeric code and its arguments and runs them as one task. It then reads the per-step result
 * codes from run.code, task or built-in variables, or shadow state such as vibration patterns,
 * posted notifications, broadcast intents and player positions. A local HttpServer on a loopback
 * port is started before every test and stopped after it. Its echo handler appends each request to
 * a shared list, so HTTP tests can compare what was actually sent. Custom shadows and a fake media
 * store provider stand in for device parts, and a background thread supplies the speech engine's
 * asynchronous callbacks.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsTest {
	/**
	 * The Robolectric application, whose system services (vibrator, notification, audio, USB) the
	 * actions reach, so the shadows read here see the same state the actions changed.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Recreated before each test and stopped after it, so no test sees another's contexts or
	 * handlers.
	 */
	private HttpServer server;
	private String host;
	/** Method, URI, content type and body of each request the local server got. */
	private final List<String> requests = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back below into host; a backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", this::echo);
		server.createContext("/bin", ex -> {
			// a length of 0 sends the body in chunks, with no content length
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[10]);
			ex.close();
		});
		HttpContext secret = server.createContext("/secret", this::echo);
		// Realm "test"; only user ann with password pw1 passes, and any other pair or none gets a
		// challenge, which the auth test sees as status "401".
		secret.setAuthenticator(new BasicAuthenticator("test") {
			public boolean checkCredentials(String user, String pw) {
				return user.equals("ann") && pw.equals("pw1");
			}
		});
		// Started before host is built, so getAddress reports the bound port.
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes at once instead of waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Records "METHOD URI Content-Type body" and answers with that text prefixed by "got ". A
	 * missing Content-Type header prints as "null", giving for example "got GET /echo?a=1&b=x+y
	 * null " with a trailing space for the empty body. The list is locked because this runs on the
	 * server's thread while tests read it on theirs.
	 */
	private void echo(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String req = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body;
		synchronized (requests) {
			requests.add(req);
		}
		byte[] out = ("got " + req).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/plain");
		ex.getResponseHeaders().add("X-Test", "yes");
		// A length of -1 tells HttpServer that no body follows, which HEAD needs; other methods
		// send the exact byte count.
		ex.sendResponseHeaders(200, ex.getRequestMethod().equals("HEAD") ? -1 : out.length);
		if (!ex.getRequestMethod().equals("HEAD"))
			ex.getResponseBody().write(out);
		ex.close();
	}

	/** The action with "continue after error" set, so the task goes on after it fails. */
	private static Action lax(int code, Object... params) {
		Action a = action(code, params);
		a.setFlag(1);
		return a;
	}

	/**
	 * Resolves a path under Robolectric's external storage directory, which is where the actions
	 * place relative file arguments, as the HTTP output and recording tests show.
	 */
	private static File sd(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	// ---- vibration

	@Test
	public void vibrateForDurationAndPattern() throws Exception {
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Step 61 with 300 leaves the vibrator running for 300 ms.
		TaskRun.run(action(61, 300));
		assertTrue(shadowOf(v).isVibrating());
		assertEquals(300, shadowOf(v).getMilliseconds());

		// Commas, spaces and the x all act as separators, so the text yields the four durations 0,
		// 100, 50, 200; a repeat of -1 means the pattern plays once.
		TaskRun run = TaskRun.run(action(62, "0, 100,50 x 200"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertArrayEquals(new long[] {0, 100, 50, 200}, shadowOf(v).getPattern());
		assertEquals(-1, shadowOf(v).getRepeat());
	}

	// ---- tone, Morse, MIDI

	@Test
	public void toneAndMorseWriteTheirSamples() throws Exception {
		List<Integer> written = new ArrayList<>();
		// Keeps only the length of each buffer handed to an AudioTrack, so the tests count bytes
		// rather than inspect samples.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> written.add(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		// 50 ms of 16-bit mono at 44100 Hz
		TaskRun run = TaskRun.run(action(156, 440, 50, 1000, 3));
		// 50 ms at 44100 Hz is 0.05 × 44100 = 2205 frames, and at two bytes per 16-bit mono frame
		// that is one write of 4410 bytes.
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(List.of(2205 * 2), written);

		// one dot track (10 ms) and one dash track (30 ms), each written once and replayed
		written.clear();
		// "SOS" has nine symbols but only two writes arrive: the 10 ms dot is 441 frames (882
		// bytes) and the 30 ms dash is 1323 frames (2646 bytes), and later symbols replay those
		// tracks.
		run = TaskRun.run(action(157, "SOS", 600, 10, 1000, 3));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(List.of(441 * 2, 1323 * 2), written);
		// The listener is registered statically on the shadow class, so it is removed once the two
		// measured steps are done.
		ShadowAudioTrack.removeAudioDataListener(l);

		// bad frequency, empty text
		run = TaskRun.run(lax(156, "%nofreq", 50, 1000, 3), lax(157, "", 600, 10, 1000, 3));
		// "%nofreq" is an unset variable, so no frequency can be read, and empty text gives
		// nothing to sound; both steps still run because lax lets the task go on.
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	/** Keeps the MIDI status byte of each USB-MIDI packet sent. */
	@Implements(UsbDeviceConnection.class)
	public static class MidiStatusBytes extends ShadowUsbDeviceConnection {
		static final List<Integer> sent = new ArrayList<>();

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			// Byte 0 of a USB-MIDI event packet holds the cable and code index; byte 1 is the MIDI
			// status, whose high nibble is the message type and low nibble the channel. Masking
			// with 0xFF turns the signed byte into 0..255, and returning length reports every byte
			// as sent.
			sent.add(buffer[1] & 0xFF);
			return length;
		}
	}

	@Test
	@Config(shadows = MidiStatusBytes.class)
	public void midiPlaysOnAUsbMidiDeviceOnly() throws Exception {
		// Both steps fail with -3 while no USB MIDI device is attached; the second also has an
		// unreadable beat, "%nobeat".
		TaskRun run = TaskRun.run(lax(158, null, 0, 10, "C D E"), lax(158, null, 0, "%nobeat", "C"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));

		// a device with a MIDI streaming interface (audio class 1, subclass 3) and a bulk OUT endpoint
		UsbInterface midi = new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		// Address 0x02 has bit 7 clear, so the endpoint's direction is OUT; it is a bulk endpoint
		// with 64-byte packets, which is what the action writes to.
		midi.setEndpoints(new Parcelable[] {new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration conf = new UsbConfiguration(1, "c", 0x80, 50);
		conf.setInterfaces(new Parcelable[] {midi});
		UsbDevice keys = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "m", "Keys", "1", new UsbConfiguration[] {conf},
				"s", false, false, true, false, false).build(new IUsbSerialReader.Default());
		// The true grants permission for the device, so the action can open it without asking.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(keys, true);
		// 17 lines: the 17th is on channel 0 again, its notes end and its voice is a program change
		run = TaskRun.run(action(158, null, 2, 10, "C D E\nE - G" + "\nC".repeat(15)));
		assertEquals(Integer.valueOf(-1), run.code(0));
		List<Integer> sent = MidiStatusBytes.sent;
		// Each note on (high nibble 0x9) must be matched by a note off (0x8), so no note is left
		// sounding; 0x9F is a note on whose channel nibble F is channel 15, reached by the
		// sixteenth line.
		assertEquals("a note off for each note on", sent.stream().filter(b -> b >> 4 == 0x9).count(), sent.stream().filter(b -> b >> 4 == 0x8).count());
		assertTrue("channel 15 played, no channel pressure (0xD0)", sent.contains(0x9F) && !sent.contains(0xD0));
	}

	// ---- HTTP

	@Test
	public void httpGetPostHead() throws Exception {
		// The lines "a=1", "b=x y" and "bad" become the query a=1&b=x+y: the line with no = is
		// dropped and the space is form-encoded as +. A GET carries no body and no content type.
		TaskRun run = TaskRun.run(action(118, host, "echo", "a=1\nb=x y\nbad", "", "", 10, "", "", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		// Built-in 41 receives the status as text and built-in 42 the response body.
		assertEquals("200", Variables.getBuiltin(41));
		assertEquals("got GET /echo?a=1&b=x+y null ", Variables.getBuiltin(42));
		// The JDK's Headers class stores a name with only its first letter in upper case, so
		// X-Test reaches the task variables as X-test.
		assertTrue(run.vars.toString(), run.vars.toString().contains("X-test: yes"));

		sd("out").mkdirs();
		// The scheme and the leading slash in the path are both accepted. The body "k=v w" is sent
		// form-encoded with that content type, and the reply goes to out/post.txt.
		run = TaskRun.run(action(116, "http://" + host, "/echo", "k=v w", "", "", 10, "", "out/post.txt", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("got POST /echo application/x-www-form-urlencoded k=v+w", read(sd("out/post.txt")));

		// HEAD sets the status but clears the body variable to null, because the reply has no
		// body; the last recorded request confirms the method.
		run = TaskRun.run(action(117, host, "echo", "", "", "", 10, false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("200", Variables.getBuiltin(41));
		assertNull(Variables.getBuiltin(42));
		assertEquals("HEAD /echo null ", requests.get(requests.size() - 1));

		// binary data to a file: the size is what was read
		run = TaskRun.run(action(118, host, "bin", "", "", "", 10, "application/octet-stream", "out/bin.dat", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(10, sd("out/bin.dat").length());
		assertEquals("10", Variables.getBuiltin(43));
	}

	@Test
	public void httpFailures() throws Exception {
		int closed;
		// Binding port 0 and closing it at once leaves a port that was free a moment ago and now
		// has no listener, so connecting to it is refused.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		// Five steps fail: a host prefixed with @, an unset variable as timeout, the closed port,
		// POST data naming a missing file, and an output path that is the root directory. Each is
		// lax, so all five run.
		TaskRun run = TaskRun.run(lax(118, "@" + host, "echo", "", "", "", 10, "", "", false),
				lax(118, host, "echo", "", "", "", "%notime", "", "", false),
				lax(118, "127.0.0.1:" + closed, "echo", "", "", "", 10, "", "", false),
				lax(116, host, "echo", "/nosuch/file.txt", "", "", 10, "", "", false),
				lax(118, host, "echo", "", "", "", 10, "", "/", false));
		for (int i = 0; i < 5; i++)
			assertEquals("step " + i, Integer.valueOf(-3), run.code(i));
		// The echo handler saw nothing, so every failure stopped before a request reached the
		// server.
		assertTrue(requests.isEmpty());
	}

	@Test
	public void httpAuthCredentialsAnswerTheChallenge() throws Exception {
		// With no credentials stored, the server's challenge goes unanswered.
		TaskRun run = TaskRun.run(action(118, host, "secret", "", "", "", 10, "", "", false));
		assertEquals("401", Variables.getBuiltin(41));
		// a site whose name merely contains the host answers none of its challenges
		TaskRun.run(action(423, "intranet." + host, "ann:pw1"), action(118, host, "secret", "", "", "", 10, "", "", false));
		assertEquals("401", Variables.getBuiltin(41));
		// "nocolon" lacks the user:password separator and fails; "ann:pw1" is then stored for
		// host.
		run = TaskRun.run(lax(423, host, "nocolon"), action(423, host, "ann:pw1"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
		// forgotten in memory, as after a restart: the service's start reads them back
		HttpAuth.prepare(host);
		TaskRun.run(action(118, host, "secret", "", "", "", 10, "", "", false));
		// The stored pair now answers the challenge. The echo leaves out the Authorization header,
		// so the body shows only the method and path.
		assertEquals("200", Variables.getBuiltin(41));
		assertEquals("got GET /secret null ", Variables.getBuiltin(42));
	}

	// ---- notifications

	@Test
	public void notificationIsPostedOnItsChannelAndCancelled() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Step 523 with ongoing true must set FLAG_ONGOING_EVENT. Its channel must exist in the
		// manager, since notifications need a channel on Android 8 and later.
		TaskRun run = TaskRun.run(action(523, "Title", "some text", null, 0, true, 3));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("some text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));

		// the same title replaces its notification; 536 takes a vibration pattern
		TaskRun.run(action(536, "Title", "again", null, 0, "100,200", 3, false));
		// The count stays at one, so the second post with the same title replaced the first
		// instead of adding one.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		n = shadowOf(nm).getAllNotifications().get(0);
		assertArrayEquals(new long[] {100, 200}, n.vibrate);

		// 525 flashes the light in a colour and period; 538 with no sound file takes the default sound
		TaskRun.run(action(525, "Flash", "t", null, 0, 2, 500, 3, false), action(538, "Beep", "t", null, 0, "", 3, false));
		// Flash: the period 500 becomes both the on and off time, the colour comes from index 2
		// through ActionUtil.colorFromIndex, and defaults is 0, so no default sound, vibration or
		// light overrides it.
		for (Notification m : shadowOf(nm).getAllNotifications())
			if ("Flash".equals(m.extras.getString(Notification.EXTRA_TITLE)))
				assertArrayEquals(new int[] {ActionUtil.colorFromIndex(2), 500, 500, 0}, new int[] {m.ledARGB, m.ledOnMS, m.ledOffMS, m.defaults});
			else if ("Beep".equals(m.extras.getString(Notification.EXTRA_TITLE)))
				assertEquals(Notification.DEFAULT_SOUND, m.defaults);

		// an icon name with no drawable behind it falls back to one that shows
		run = TaskRun.run(action(523, "NoIcon", "t", new ImageSource("no_such_icon"), 0, false, 3));
		assertEquals(Integer.valueOf(-1), run.code(0));
		n = shadowOf(nm).getAllNotifications().stream().filter(m -> "NoIcon".equals(m.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		// A resource id of 0 would mean no drawable; a nonzero id shows the fallback icon was
		// used.
		assertTrue(n.getSmallIcon().getResId() != 0);
		// Cancelling NoIcon leaves Title, Flash and Beep posted.
		TaskRun.run(action(779, "NoIcon"));

		// Unknown matches nothing yet still returns -1; cancelling Title then leaves two.
		run = TaskRun.run(action(779, "Unknown"), action(779, "Title"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		// An empty title cancels every notification that is left.
		TaskRun.run(action(779, ""));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	// ---- speech

	/** Stands in for the engine service: reports each new engine's start-up, and its synthesis to a file, as done. */
	private Thread startEngine() {
		// Polls every 5 ms for an engine it has not yet answered. It sets file synthesis to
		// succeed before firing onInit, so a synthesizeToFile made after start-up completes. It
		// stops when interrupted, either at the loop check or while sleeping.
		Thread t = new Thread(() -> {
			TextToSpeech seen = null;
			while (!Thread.currentThread().isInterrupted()) {
				TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
				if (tts != null && tts != seen) {
					seen = tts;
					shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
					shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void saySpeaksAndItsEndReachesTheService() throws Exception {
		// Only en-US is made available, so the de-DE step below finds no language.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		Thread engine = startEngine();
		try {
			// The engine must be shut down by the time the task ends, as the isShutdown check
			// shows.
			TaskRun run = TaskRun.run(action(559, "hello there", "en-US", 3, 7, 0, true, false, false), action(697));
			assertEquals(Integer.valueOf(-1), run.code(0));
			assertEquals(Integer.valueOf(-1), run.code(1));
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			assertEquals("hello there", shadowOf(tts).getLastSpokenText());
			assertTrue(shadowOf(tts).isShutdown());

			// a focus loss takes waitingKeys first, as the worker's polling of the speech wait holds it
			AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) run.service.getSystemService(Context.AUDIO_SERVICE))
					.getLastAudioFocusRequest().listener;
			// The loss runs on its own thread so the test can hold waitingKeys meanwhile and see
			// the listener block on it.
			Thread loss = new Thread(() -> focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS));
			synchronized (run.service.waitingKeys) {
				loss.start();
				ThreadInfo info;
				// getLockOwnerId is -1 until the loss thread blocks on a monitor, so the loop
				// waits until it blocks on the one held here. If the loss ended without locking,
				// getThreadInfo returns null for the finished thread, the loop stops and the
				// assert fails. Leaving the block releases it, and join waits for it to finish.
				do {
					Thread.sleep(5);
					info = ManagementFactory.getThreadMXBean().getThreadInfo(loss.getId());
				} while (info != null && info.getLockOwnerId() != Thread.currentThread().getId());
				assertNotNull("the loss ended without waiting for waitingKeys", info);
			}
			loss.join();

			// to a file
			sd("speech").mkdirs();
			// The shadow writes the synthesized text plus a newline to the file, which is what the
			// file must hold afterwards.
			run = TaskRun.run(action(699, "to file", "en-US", "speech/out.wav", 5, 5, false, false));
			assertEquals(Integer.valueOf(-1), run.code(0));
			assertEquals("to file\n", read(sd("speech/out.wav")));
			// no language
			run = TaskRun.run(action(559, "hallo", "de-DE", 3, 5, 5, false, false, false));
			assertEquals(Integer.valueOf(-3), run.code(0));
			// focus refused: nothing is spoken, and the engine is shut down then, not when the worker ends
			shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
			boolean[] shutWhileWaiting = {false};
			// The callback gets the service and, under its taskQueue lock, looks for the task
			// paused at action index 1, the step after the refused speech. It records whether the
			// engine was already shut down at that point; step 30 keeps the task queued there long
			// enough to be seen.
			run = TaskRun.run(s -> {
				synchronized (s.taskQueue) {
					for (Object t : s.taskQueue)
						if (((Task) t).getActionIndex() == 1 && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown())
							shutWhileWaiting[0] = true;
				}
			}, lax(559, "refused", "en-US", 3, 7, 0, true, false, false), action(30, 300, 0, 0, 0, 0));
			assertEquals(Integer.valueOf(-3), run.code(0));
			assertTrue(shutWhileWaiting[0]);
		} finally {
			// Interrupted and joined even when an assert fails, so the engine thread does not keep
			// polling into later tests.
			engine.interrupt();
			engine.join();
		}
	}

	// ---- music and recording

	@Test
	public void musicPlaysSeeksAndStops() throws Exception {
		File song = sd("music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[16]);
		// The shadow needs media info for this path, here a track 60000 ms long, or preparing the
		// player fails.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// continue task immediately; each seek completes on the player's thread
		TaskRun run = TaskRun.run(action(444, "music/song.mp3", 0, false, 3, true), action(451, 20));
		// The seek of 20 is handed to the player's looper, so the position shows 20000 ms only
		// after that looper is idled.
		assertEquals(Integer.valueOf(-5), run.code(0));
		MediaPlayer mp = ExecuteService.mediaPlayer;
		assertTrue(mp.isPlaying());
		shadowOf(shadowOf(mp).getHandler().getLooper()).idle();
		assertEquals(20000, mp.getCurrentPosition());
		// a seek past the end is dropped, one before the start goes to 0
		for (int[] seek : new int[][] {{451, 50, 20000}, {453, 30, 0}}) {
			TaskRun.run(action(seek[0], seek[1]));
			shadowOf(shadowOf(mp).getHandler().getLooper()).idle();
			assertEquals(seek[2], mp.getCurrentPosition());
		}

		// Step 449 releases the player to END and clears the static field.
		TaskRun.run(action(449, true));
		assertNull(ExecuteService.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

		// the task waits for the track's end, which the player reports once the worker polls the wait
		Thread player = new Thread(() -> {
			// Checks up to 500 times, 10 ms apart, for the worker's log line; if the line never
			// appears the thread gives up without firing completion.
			for (int i = 0; i < 500; i++) {
				if (ShadowLog.getLogsForTag("E").stream().anyMatch(l -> l.msg.equals("stillWaiting: test Music"))) {
					shadowOf(ExecuteService.mediaPlayer).invokeCompletionListener();
					return;
				}
				try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			}
		});
		player.start();
		// Step 547 sets %after only once the wait has ended, so "1" shows the task resumed after
		// the track's end.
		run = TaskRun.run(action(444, "music/song.mp3", 0, false, 3, false), action(547, "%after", "1", false, false, false));
		player.join();
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("1", run.var("%after"));

		// missing file, bad start
		run = TaskRun.run(lax(444, "music/none.mp3", 0, false, 3, true), lax(444, "music/song.mp3", "%nostart", false, 3, true));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
		TaskRun.run(action(449, true));
	}

	@Test
	public void recordAudioThenStop() throws Exception {
		sd("rec").mkdirs();
		TaskRun run = TaskRun.run(action(445, "rec/memo.amr", 1, 100, 0, 0));
		assertEquals(Integer.valueOf(-1), run.code(0));
		// The mediaRecorder field is read through reflection.
		MediaRecorder r = ReflectionHelpers.getStaticField(ExecuteService.class, "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(r).getState());
		// The output keeps the base name but ends in .3gpp instead of the .amr given.
		assertEquals(sd("rec/memo.3gpp").toString(), shadowOf(r).getOutputPath());
		assertEquals(1, shadowOf(r).getAudioSource());
		// The size 100 is taken in kilobytes: 100 × 1024 = 102400 bytes.
		assertEquals(102400, shadowOf(r).getMaxFileSize());

		// Step 657 releases the recorder and clears the field.
		TaskRun.run(action(657));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).getState());
		assertNull(ReflectionHelpers.getStaticField(ExecuteService.class, "mediaRecorder"));
	}

	/** A recorder the device refuses to start. */
	@Implements(MediaRecorder.class)
	public static class RefusedRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("refused");
		}
	}

	@Test
	@Config(shadows = RefusedRecorder.class)
	public void aRecordingThatFailsToStartReleasesItsRecorderAndMusicPlaysOn() throws Exception {
		File song = sd("music/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[16]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		sd("rec").mkdirs();
		// The recording fails after the music has started; the test expects the recorder released
		// and nulled, and the player still playing.
		TaskRun.run(action(444, "music/song.mp3", 0, false, 3, true), action(445, "rec/memo.amr", 1, 100, 0, 0));
		assertNull(ReflectionHelpers.getStaticField(ExecuteService.class, "mediaRecorder"));
		assertTrue(ExecuteService.mediaPlayer.isPlaying());
		TaskRun.run(action(449, true));
	}

	@Test
	public void musicCommandsAndMediaKeys() throws Exception {
		// Step 443 with 0 and no target broadcasts a music service command, with 4 it sends stop
		// to the given package, and with 1 it asks for pause.
		TaskRun.run(action(443, 0, false), action(443, 4, true, "com.example.player"), action(443, 1, true, "com.example.player"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The first step's broadcast must carry the command "next".
		Intent cmd = sent.stream().filter(i -> "com.android.music.musicservicecommand".equals(i.getAction())).findFirst().get();
		assertEquals("next", cmd.getStringExtra("command"));
		List<KeyEvent> keys = new ArrayList<>();
		for (Intent i : sent)
			if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
				assertEquals("com.example.player", i.getPackage());
				keys.add(i.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
			}
		// stop pressed and released; pause is not sent while no music plays
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_MEDIA_STOP, keys.get(0).getKeyCode());
		assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
	}

	@Test
	public void musicDirectoryPlaysItsAudioFilesInTurn() throws Exception {
		File dir = sd("tunes");
		dir.mkdirs();
		// The two mp3 files are written out of name order, next to a text file; all three get
		// media info, so only the directory scan decides what plays.
		for (String n : new String[] {"b.mp3", "a.mp3", "notes.txt"}) {
			File f = new File(dir, n);
			Files.write(f.toPath(), new byte[16]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		TaskRun.run(action(447, "tunes", false, true, false, false, 0));
		MediaPlayer mp = ExecuteService.mediaPlayer;
		// a.mp3 plays first although b.mp3 was written first, and notes.txt is never chosen.
		assertEquals(DataSource.toDataSource(new File(dir, "a.mp3").toString()), shadowOf(mp).getDataSource());
		// a directory with no music leaves the list that plays as it was
		sd("silent").mkdirs();
		TaskRun.run(action(447, "silent", false, true, false, false, 0));
		assertEquals(DataSource.toDataSource(new File(dir, "a.mp3").toString()), shadowOf(ExecuteService.mediaPlayer).getDataSource());
		// Completing a.mp3 moves on to b.mp3 in a new ExecuteService.mediaPlayer.
		shadowOf(mp).invokeCompletionListener();
		assertEquals(DataSource.toDataSource(new File(dir, "b.mp3").toString()), shadowOf(ExecuteService.mediaPlayer).getDataSource());
		assertTrue(ExecuteService.mediaPlayer.isPlaying());
		// Stopping also clears the directory that was playing.
		TaskRun.run(action(449, true));
		assertNull(ExecuteService.playingDir);
		assertNull(ExecuteService.mediaPlayer);
	}

	// ---- sounds and ringtones

	/** The media store: two internal sounds (id, title, base URI, sort key), no external ones. */
	public static class Sounds extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores projection, selection and order: every internal audio query gets both rows, and
		 * any other URI gets an empty cursor.
		 */
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
			if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
				c.addRow(new Object[] {7L, "Bells", uri.toString(), "bells"});
				c.addRow(new Object[] {9L, "Chime", uri.toString(), "chime"});
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	private void ringtones() {
		Robolectric.setupContentProvider(Sounds.class, MediaStore.AUTHORITY);
	}

	@Test
	public void setDefaultRingtoneByTitle() throws Exception {
		ringtones();
		// Type 1 with "chime" sets the notification sound to the internal base URI with id 9
		// appended; the lower-case title still finds the row titled Chime.
		TaskRun.run(action(457, 1, "chime"));
		assertEquals("content://media/internal/audio/media/9",
				Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		// no such title: the default stays
		TaskRun.run(action(457, 1, "Gong"));
		assertEquals("content://media/internal/audio/media/9",
				Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}

	@Test
	public void playSoundByTitle() throws Exception {
		ringtones();
		// the sound plays only when its stream is audible
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		Uri bells = Uri.parse("content://media/internal/audio/media/7");
		// One second of media info, so the shadow can prepare the sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bells), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Keeps every MediaPlayer created, so the last one can be checked.
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
		// "bells" matches row 7 and plays; "Gong" has no row and fails with -3.
		TaskRun run = TaskRun.run(action(192, 2, "bells", 5), lax(192, 2, "Gong", 5));
		// the sound plays on the main thread
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
		MediaPlayer played = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(app, bells), shadowOf(played).getDataSource());
		assertTrue(played.isPlaying());
	}

	// ---- monitor, tiles, torch

	@Test
	public void monitorIconAndRefresh() throws Exception {
		// Step 138 stores the icon name in the preferences even while no MonitorService exists.
		TaskRun.run(action(138, "cust_warning"));
		assertEquals("cust_warning", StringUtil.getPrefs(app).getString(MonitorService.PREF_ICON, null));
		assertNull("refresh sent while the monitor is off", shadowOf(app).getNextStartedService());

		// The service is only created, not started, and that is enough for step 139 to send the
		// refresh.
		ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
		try {
			TaskRun.run(action(139));
			Intent refresh = shadowOf(app).getNextStartedService();
			assertEquals(MonitorService.ACTION_REFRESH, refresh.getAction());
			assertEquals(MonitorService.class.getName(), refresh.getComponent().getClassName());
		} finally {
			monitor.destroy();
		}
	}

	@Test
	public void quickTilesNeedTheCyanogenPlatform() throws Exception {
		// Without the platform property both tile steps fail.
		TaskRun run = TaskRun.run(lax(142, "Tile"), lax(143, "Tile"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));

		// on the platform the tile goes to its status bar service (not connected here)
		ShadowSystemProperties.override("ro.cm.version", "13.0");
		// Both steps pass once the property is set, although no status bar service answers.
		run = TaskRun.run(action(142, "Tile", null, true), action(143, "Tile"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
	}

	@Test
	public void flashlightIntentGoesToTheTorchApp() throws Exception {
		// No service resolves the flashlight intent yet, so step 455 starts nothing.
		TaskRun.run(action(455, 1, 0));
		assertNull(shadowOf(app).getNextStartedService());

		ResolveInfo torch = new ResolveInfo();
		torch.serviceInfo = new ServiceInfo();
		torch.serviceInfo.packageName = "com.teslacoilsw.flashlight";
		torch.serviceInfo.name = "com.teslacoilsw.flashlight.TorchService";
		// Makes the intent resolvable, and the action then aims its intent at the resolved
		// component.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.teslacoilsw.intent.FLASHLIGHT"), torch);
		// Step 455 with 2 asks for a toggle; with 1 and 150 it asks for a strobe of 150 and sets
		// no on extra.
		TaskRun.run(action(455, 2, 0), action(455, 1, 150));
		Intent toggle = shadowOf(app).getNextStartedService();
		assertEquals("com.teslacoilsw.flashlight.TorchService", toggle.getComponent().getClassName());
		assertTrue(toggle.getBooleanExtra("toggle", false));
		// Started services are queued in order, so the second getNextStartedService returns the
		// strobe intent.
		Intent strobe = shadowOf(app).getNextStartedService();
		assertEquals(150, strobe.getIntExtra("strobe", 0));
		assertFalse(strobe.hasExtra("on"));
	}
}
