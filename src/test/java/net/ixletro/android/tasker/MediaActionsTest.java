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
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Vibrator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String host;
	/** Method, URI, content type and body of each request the local server got. */
	private final List<String> requests = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", this::echo);
		HttpContext secret = server.createContext("/secret", this::echo);
		secret.setAuthenticator(new BasicAuthenticator("test") {
			public boolean checkCredentials(String user, String pw) {
				return user.equals("ann") && pw.equals("pw1");
			}
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void echo(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String req = ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body;
		synchronized (requests) {
			requests.add(req);
		}
		byte[] out = ("got " + req).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/plain");
		ex.getResponseHeaders().add("X-Test", "yes");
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
		TaskRun.run(action(61, 300));
		assertTrue(shadowOf(v).isVibrating());
		assertEquals(300, shadowOf(v).getMilliseconds());

		TaskRun run = TaskRun.run(action(62, "0, 100,50 x 200"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertArrayEquals(new long[] {0, 100, 50, 200}, shadowOf(v).getPattern());
		assertEquals(-1, shadowOf(v).getRepeat());
	}

	// ---- tone, Morse, MIDI

	@Test
	public void toneAndMorseWriteTheirSamples() throws Exception {
		List<Integer> written = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener l = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> written.add(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		// 50 ms of 16-bit mono at 44100 Hz
		TaskRun run = TaskRun.run(action(156, 440, 50, 1000, 3));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(List.of(2205 * 2), written);

		// one dot track (10 ms) and one dash track (30 ms), each written once and replayed
		written.clear();
		run = TaskRun.run(action(157, "SOS", 600, 10, 1000, 3));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(List.of(441 * 2, 1323 * 2), written);
		ShadowAudioTrack.removeAudioDataListener(l);

		// bad frequency, empty text
		run = TaskRun.run(lax(156, "%nofreq", 50, 1000, 3), lax(157, "", 600, 10, 1000, 3));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	@Test
	public void midiWithoutUsbMidiDeviceFails() throws Exception {
		TaskRun run = TaskRun.run(lax(158, null, 0, 10, "C D E"), lax(158, null, 0, "%nobeat", "C"));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-3), run.code(1));
	}

	// ---- HTTP

	@Test
	public void httpGetPostHead() throws Exception {
		TaskRun run = TaskRun.run(action(118, host, "echo", "a=1\nb=x y\nbad", "", "", 10, "", "", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("200", Variables.getBuiltin(41));
		assertEquals("got GET /echo?a=1&b=x+y null ", Variables.getBuiltin(42));
		assertTrue(run.vars.toString(), run.vars.toString().contains("X-test: yes"));

		sd("out").mkdirs();
		run = TaskRun.run(action(116, "http://" + host, "/echo", "k=v w", "", "", 10, "", "out/post.txt", false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("got POST /echo application/x-www-form-urlencoded k=v+w", read(sd("out/post.txt")));

		run = TaskRun.run(action(117, host, "echo", "", "", "", 10, false));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals("200", Variables.getBuiltin(41));
		assertNull(Variables.getBuiltin(42));
		assertEquals("HEAD /echo null ", requests.get(requests.size() - 1));
	}

	@Test
	public void httpFailures() throws Exception {
		int closed;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		TaskRun run = TaskRun.run(lax(118, "@" + host, "echo", "", "", "", 10, "", "", false),
				lax(118, host, "echo", "", "", "", "%notime", "", "", false),
				lax(118, "127.0.0.1:" + closed, "echo", "", "", "", 10, "", "", false),
				lax(116, host, "echo", "/nosuch/file.txt", "", "", 10, "", "", false));
		for (int i = 0; i < 4; i++)
			assertEquals("step " + i, Integer.valueOf(-3), run.code(i));
		assertTrue(requests.isEmpty());
	}

	@Test
	public void httpAuthCredentialsAnswerTheChallenge() throws Exception {
		TaskRun run = TaskRun.run(action(118, host, "secret", "", "", "", 10, "", "", false));
		assertEquals("401", Variables.getBuiltin(41));
		run = TaskRun.run(lax(423, host, "nocolon"), action(423, host, "ann:pw1"),
				action(118, host, "secret", "", "", "", 10, "", "", false));
		assertEquals(Integer.valueOf(-3), run.code(0));
		assertEquals(Integer.valueOf(-1), run.code(1));
		assertEquals("200", Variables.getBuiltin(41));
		assertEquals("got GET /secret null ", Variables.getBuiltin(42));
	}

	// ---- notifications

	@Test
	public void notificationIsPostedOnItsChannelAndCancelled() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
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
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		n = shadowOf(nm).getAllNotifications().get(0);
		assertArrayEquals(new long[] {100, 200}, n.vibrate);

		run = TaskRun.run(action(779, "Unknown"), action(779, "Title"));
		assertEquals(Integer.valueOf(-1), run.code(0));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
