/*
 * Runs file, archive, crypto, image, query and shell actions against Robolectric's external
 * storage. The tests check both the files left behind and each step's final result code. Every
 * action goes through run, so failing steps still let later ones run and one task can cover both
 * success and failure. run.code(i) gives the code of the action at index i. Actions get relative
 * paths, and sd resolves the same paths for the assertions.
 */
package net.ixletro.android.tasker;

import static net.ixletro.android.tasker.TaskRun.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {

	private static File sd(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/**
	 * Parent directories are created first, so tests can write nested paths directly.
	 */
	private static File write(String name, String text) throws Exception {
		File f = sd(name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Runs the actions with "continue after error" set, so that a failing step doesn't end the task. */
	private static TaskRun run(Action... actions) throws Exception {
		for (Action a : actions)
			a.setFlag(1);
		return TaskRun.run(actions);
	}

	/**
	 * In WorkRunnable.step, -1 and -5 mark the action OK and move on, while -3 is a failure.
	 */
	private static final Integer DONE = -1, FAILED = -3, STORED = -5;

	@Test
	public void moveCopyAndDeleteFiles() throws Exception {
		write("a/one.txt", "one");
		write("a/two.txt", "two");
		sd("b").mkdirs();
		// Step 0 moves a/one.txt into directory b under its own name, step 1 copies under a new
		// name, and step 2 deletes the source of that copy.
		TaskRun run = run(action(400, "a/one.txt", "b", false),
				action(405, "a/two.txt", "b/copy.txt", false),
				action(404, "a/two.txt", null, false),
				action(404, "a/missing.txt", null, false),
				action(405, "b/copy.txt", "b/copy.txt", false));
		assertEquals(STORED, run.code(0));
		assertFalse(sd("a/one.txt").exists());
		assertEquals("one", read(sd("b/one.txt")));
		assertEquals(STORED, run.code(1));
		assertEquals("two", read(sd("b/copy.txt")));
		assertEquals(STORED, run.code(2));
		assertFalse(sd("a/two.txt").exists());
		// Because of run's flag, the task goes on to step 4 after this failure.
		assertEquals("deleting a missing file", FAILED, run.code(3));
		assertEquals("copying a file onto itself", FAILED, run.code(4));
	}

	@Test
	public void makeCopyAndDeleteDirectories() throws Exception {
		write("src/sub/deep.txt", "deep");
		// The second argument of the first two steps decides whether missing parents are created.
		TaskRun run = run(action(409, "made/x/y", true, false),
				action(409, "made2/x/y", false, false),
				action(406, "src", "dst", false),
				action(408, "src", false, false),
				action(408, "src", true, false));
		assertEquals(STORED, run.code(0));
		assertTrue(sd("made/x/y").isDirectory());
		// The failed mkdir leaves not even the top directory behind.
		assertEquals("mkdir without parents", FAILED, run.code(1));
		assertFalse(sd("made2").exists());
		assertEquals(STORED, run.code(2));
		assertEquals("deep", read(sd("dst/sub/deep.txt")));
		assertEquals("a non-empty directory without recursion", FAILED, run.code(3));
		assertEquals(STORED, run.code(4));
		assertFalse(sd("src").exists());
	}

	@Test
	public void writeAppendsWithNewline() throws Exception {
		// Judging by the result, the third argument appends and the fourth adds a newline after
		// the text. The empty name fails without stopping the task.
		TaskRun run = run(action(410, "w/log.txt", "first", false, true),
				action(410, "w/log.txt", "second", true, true),
				action(410, "", "x", false, false));
		assertEquals(STORED, run.code(1));
		assertEquals("first\nsecond\n", read(sd("w/log.txt")));
		assertEquals("empty file name", FAILED, run.code(2));
	}

	@Test
	public void listFilesMatchingIntoArray() throws Exception {
		write("list/b.txt", "b");
		write("list/a.txt", "a");
		write("list/c.jpg", "c");
		write("list/sub/d.txt", "d");
		String dir = sd("list").getPath();
		// b.txt is written before a.txt, yet a.txt comes first, so the listing is sorted. The
		// non-recursive run has no third element, and the recursive one puts sub/d.txt third.
		TaskRun run = run(action(412, "list", "*.txt", false, false, 0, "%files"),
				action(412, "list", "*.txt", true, false, 0, "%deep"),
				action(412, "list/a.txt", "", false, false, 0, "%bad"));
		assertEquals(STORED, run.code(0));
		assertEquals(dir + "/a.txt", run.var("%files1"));
		assertEquals(dir + "/b.txt", run.var("%files2"));
		assertNull(run.var("%files3"));
		assertEquals(dir + "/sub/d.txt", run.var("%deep3"));
		// This only checks that this exact log line was written under tag E.
		assertTrue("names pass the service's matchesFileName", ShadowLog.getLogsForTag("E").stream()
				.anyMatch(l -> l.msg.equals("fa: c.jpg haveMatch: true match *.txt")));
		assertEquals("a file is no directory", FAILED, run.code(2));
	}

	@Test
	public void readFileLineParagraphAndWhole() throws Exception {
		write("r/text.txt", "l1\nl2\n\np1 a\np1 b\n\nlast\n");
		// The text has seven lines: a blank line separates the first pair of lines from the
		// paragraph "p1 a\np1 b", and another separates that paragraph from "last".
		TaskRun run = run(action(415, "r/text.txt", "2", "%line"),
				action(415, "r/text.txt", "", "%next"),
				action(416, "r/text.txt", "2", "%para"),
				action(415, "r/text.txt", "9", "%eof"),
				action(417, "r/text.txt", "%all"),
				action(417, "r/none.txt", "%none"),
				action(415, "r/text.txt", "x", "%bad"));
		assertEquals(STORED, run.code(0));
		assertEquals("l2", run.var("%line"));
		// An empty line number continues from where the previous read stopped.
		assertEquals("continues after the last line read", "p1 a", run.var("%next"));
		assertEquals("p1 a\np1 b", run.var("%para"));
		assertEquals("EOF", run.var("%eof"));
		assertEquals(STORED, run.code(4));
		assertEquals("l1\nl2\n\np1 a\np1 b\n\nlast\n", run.var("%all"));
		assertEquals(FAILED, run.code(5));
		assertEquals("line not a number", FAILED, run.code(6));
	}

	@Test
	public void readLineAndParagraphIntoExpandedName() throws Exception {
		write("r/named.txt", "l1\n\np1\n");
		// The name of the target variable is expanded before storing, so %ln%idx becomes %ln2 when
		// %idx is 2.
		TaskRun run = run(action(547, "%idx", "2", false, false, false),
				action(415, "r/named.txt", "1", "%ln%idx"),
				action(416, "r/named.txt", "2", "%pa%idx"));
		assertEquals("l1", run.var("%ln2"));
		assertEquals("p1", run.var("%pa2"));
	}

	@Test
	public void zipAndUnzip() throws Exception {
		write("z/one.txt", "one");
		write("z/dir/two.txt", "two");
		// A single source with an empty archive name gets an archive named after it next to it.
		// Several sources, separated by a newline, need a name.
		TaskRun run = run(action(420, "z/one.txt", false, 5, ""),
				action(420, "z/one.txt\nz/dir", false, 5, ""),
				action(420, "z/one.txt\nz/dir", true, 5, "z/arch"),
				action(422, "z/arch", true));
		assertEquals(STORED, run.code(0));
		try (ZipFile zip = new ZipFile(sd("z/one.txt.zip"))) {
			assertNotNull(zip.getEntry("one.txt"));
		}
		// The failed step creates no archive, and the named archive at step 2 is built from the
		// same sources.
		assertEquals("several sources without archive name", FAILED, run.code(1));
		assertEquals(STORED, run.code(2));
		assertEquals(STORED, run.code(3));
		assertEquals("one", read(sd("z/one.txt")));
		assertEquals("two", read(sd("z/dir/two.txt")));
		// Extraction restores both files over the originals and then removes arch.zip.
		assertFalse("the archive is deleted after extraction", sd("z/arch.zip").exists());
	}

	@Test
	public void gzipAndGunzip() throws Exception {
		write("g/data.txt", "packed text");
		// Unlike most file steps here, gzip reports -1, not -5. With the flag true the source is
		// removed after compression.
		TaskRun run = run(action(475, "g/data.txt", true),
				action(475, "g/none.txt", false));
		assertEquals(DONE, run.code(0));
		assertFalse(sd("g/data.txt").exists());
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(sd("g/data.txt.gz").toPath()))) {
			assertEquals("packed text", new String(in.readAllBytes(), "UTF-8"));
		}
		assertEquals(FAILED, run.code(1));
		// run is reused for a second task that decompresses the file and removes the .gz.
		run = run(action(476, "g/data.txt", true));
		assertEquals(DONE, run.code(0));
		assertEquals("packed text", read(sd("g/data.txt")));
		assertFalse(sd("g/data.txt.gz").exists());
	}

	@Test
	public void base64RoundTrip() throws Exception {
		write("b64/in.bin", "hello base64");
		// The file's encoded text is stored in %enc and then decoded back into a new file.
		TaskRun run = run(action(775, "b64/in.bin", "%enc"),
				action(776, "%enc", "b64/out.bin"),
				action(776, "%unset", "b64/none.bin"));
		assertEquals(STORED, run.code(0));
		// The value is trimmed before comparing, so trailing whitespace in the stored text does
		// not matter.
		assertEquals("aGVsbG8gYmFzZTY0", run.var("%enc").trim());
		assertEquals("hello base64", read(sd("b64/out.bin")));
		assertEquals("decoding an unset variable", FAILED, run.code(2));
		assertFalse(sd("b64/none.bin").exists());
	}

	@Test
	public void encryptAndDecryptWithKey() throws Exception {
		// Crypto keeps keys statically across the three runs below, so their order matters. The
		// key set here is used by both steps of the first run.
		File plain = write("c/secret.txt", "top secret");
		Crypto.setKey("k", "pass");
		TaskRun run = run(action(428, "c/secret.txt", "k", true, false),
				action(429, "c/secret.txt.tec", "k", false));
		assertEquals(DONE, run.code(0));
		assertEquals(DONE, run.code(1));
		assertEquals("top secret", read(plain));
		assertFalse(sd("c/secret.txt.tec").exists());
		assertTrue("keep-key flag set", Crypto.hasKey("k"));

		// Encrypting replaces the plain file with a .tec file, and the next step drops the key.
		run = run(action(428, "c/secret.txt", "k", true, false), action(437, "k"));
		assertTrue(sd("c/secret.txt.tec").exists());
		assertFalse(plain.exists());
		assertFalse("437 forgets the key", Crypto.hasKey("k"));

		// With a different pass the decryption fails, and the .tec file is left in place.
		Crypto.setKey("k", "wrong");
		run = run(action(429, "c/secret.txt.tec", "k", false));
		assertEquals("wrong key", FAILED, run.code(0));
		assertTrue(sd("c/secret.txt.tec").exists());
		assertFalse("a failed decryption drops the key", Crypto.hasKey("k"));
	}

	@Test
	public void encryptDirectoryAsksForMissingKeyThenRunsAgain() throws Exception {
		write("cd/a.txt", "a");
		write("cd/b.txt", "b");
		Crypto.clearKey("dk");
		// stands in for the user typing the key into the 436 dialog
		Thread user = new Thread(() -> {
			// The helper polls for up to 500 rounds of 10 ms for the scene to appear. It then sets
			// the key and destroys the scene on the main looper, so the action can run again with
			// a key.
			for (int i = 0; i < 500 && !SceneLookup.exists("Input Dialog"); i++)
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			Crypto.setKey("dk", "pw");
			new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> SceneLookup.destroy(RuntimeEnvironment.getApplication(), "Input Dialog", false));
		});
		user.start();
		// Both files in the directory are encrypted by the one action once the key is there.
		TaskRun run = run(action(434, "cd", "dk", false, false));
		user.join();
		assertEquals(DONE, run.code(0));
		assertTrue(sd("cd/a.txt.tec").exists());
		assertTrue(sd("cd/b.txt.tec").exists());
		assertFalse(sd("cd/a.txt").exists());
		assertFalse("keep-key flag not set", Crypto.hasKey("dk"));
		// The first started activity must be the scene request for "Input Dialog".
		Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SceneLookup.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Input Dialog", dialog.getStringExtra("scene"));
	}

	@Test
	public void openFileStartsViewIntent() throws Exception {
		write("o/pic.png", "x");
		Application app = RuntimeEnvironment.getApplication();
		// The type argument becomes the intent's MIME type. An empty type is used for the missing
		// file, which fails first.
		TaskRun run = run(action(102, "o/pic.png", "image/png"), action(102, "o/none.png", ""));
		assertEquals(STORED, run.code(0));
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(sd("o/pic.png")), i.getData());
		assertEquals("image/png", i.getType());
		assertEquals("a missing file", FAILED, run.code(1));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void valueQueriesStoreIntoVariables() throws Exception {
		write("v/lines.txt", "x\ny");
		// Binding to port 0 picks a free port, and the URL is built from the port the server
		// actually got.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = "served".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// Each step stores into a variable whose value is asserted below. %myvar is set just
			// before the command, and the assertion shows it reaching the shell as $myvar.
			TaskRun run = run(action(341, 1, "abc", "%upper"),
					action(342, 1, "v/new.txt", "%size", false),
					action(343, 0, "", "%playing"),
					action(344, 0, url, "%http"),
					action(345, 0, "echo hi", "%cmd"),
					action(346, 1, "v/lines.txt", "%line"),
					action(547, "%myvar", "from task", false, false, false),
					action(347, 0, "echo $myvar", "%exec"),
					action(348, 6, "", "%uptime"),
					action(349, 2, "", "%api"),
					action(346, 0, "v/none.txt", "%none"));
			assertEquals("ABC", run.var("%upper"));
			assertEquals("0", run.var("%size"));
			assertTrue(sd("v/new.txt").exists());
			assertEquals("false", run.var("%playing"));
			assertEquals("served", run.var("%http"));
			assertEquals("hi", run.var("%cmd"));
			assertEquals("x", run.var("%line1"));
			assertEquals("y", run.var("%line2"));
			assertEquals("from task", run.var("%exec"));
			assertNotNull(run.var("%uptime"));
			assertEquals(String.valueOf(Build.VERSION.SDK_INT), run.var("%api"));
			// The step at index 9 reports -5, and the missing file at index 10 fails.
			assertEquals(STORED, run.code(9));
			assertEquals("no value from a missing file", FAILED, run.code(10));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sqlQueryIntoArray() throws Exception {
		File db = sd("db/test.db");
		db.getParentFile().mkdirs();
		// There are three rows and only two have an age above 3: bob is 7, ann is 5 and cy is 2.
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("CREATE TABLE people (name TEXT, age INTEGER, note TEXT)");
		d.execSQL("INSERT INTO people VALUES ('bob', 7, NULL), ('ann', 5, 'x'), ('cy', 2, 'y')");
		d.close();
		// The first query selects age > ? with the argument 3, ordered by name. The columns are
		// joined with ":" and a NULL is written as <null>. The second is a raw count, and the
		// third names a table that does not exist.
		TaskRun run = run(action(667, 1, "db/test.db", "people", "name, age, note", "age > ?", "3", "name", ":", "%row", false),
				action(667, 2, "db/test.db", "", "", "SELECT count(*) FROM people", "", "", "", "%n", false),
				action(667, 1, "db/test.db", "nosuch", "", "", "", "", "", "%x", false));
		assertEquals(STORED, run.code(0));
		assertEquals("ann:5:x", run.var("%row1"));
		assertEquals("bob:7:<null>", run.var("%row2"));
		assertNull(run.var("%row3"));
		assertEquals("3", run.var("%n1"));
		assertEquals("no such table", FAILED, run.code(2));
	}

	@Test
	public void imageLoadEditFilterSave() throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		File in = sd("img/in.png");
		in.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(in)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Step 0 saves before anything is loaded. Steps 1 to 6 load, edit and crop the image, and
		// the last steps save it and touch it again.
		TaskRun run = run(action(188, "img/early.png", 100, false),
				action(185, in.getPath(), 0, false),
				action(187, 4, 0),
				action(189, 10, 20, 0, 50),
				action(190, 0),
				action(191, 0, 1),
				action(193, 0, 50),
				action(189, 60, 50, 0, 0),
				action(188, "img/out.jpg", 0, false),
				action(188, "img/out.png", 90, true),
				action(190, 0));
		assertEquals("nothing loaded yet", FAILED, run.code(0));
		for (int i = 1; i <= 6; i++)
			assertEquals("step " + i, DONE, run.code(i));
		// The left and right margins, 60 and 50, add up to 110, so the crop fails and the image
		// stays 40x20 edited.
		assertEquals("crop margins of 100% or more", FAILED, run.code(7));
		// A quality of 0 fails, while 90 with the last flag set succeeds.
		assertEquals("quality 0", FAILED, run.code(8));
		assertEquals(DONE, run.code(9));
		// crop 40x20 by 10%/20% and 0%/50% -> 28x10, rotate 90 -> 10x28, resize to height 50 -> 17x50
		Bitmap saved = BitmapFactory.decodeFile(sd("img/out.png").getPath());
		assertEquals(17, saved.getWidth());
		assertEquals(50, saved.getHeight());
		// The last step fails because the image is gone once it has been saved.
		assertEquals("recycled after saving", FAILED, run.code(10));
	}

	@Test
	public void bitmapCacheSlot() throws Exception {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		File in = sd("bc/icon.png");
		in.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(in)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bitmap2.png");
		// A file is stored into slot 2 as bitmap2.png in the app's files directory. The empty
		// argument and "STORED" also succeed on slot 2.
		TaskRun run = run(action(153, 2, "bc/icon.png"),
				action(153, 2, ""),
				action(153, 2, "STORED"),
				action(153, -1, "bc/icon.png"),
				action(153, 3, "STORED"),
				action(153, 3, "bc/none.png"));
		assertEquals(DONE, run.code(0));
		assertTrue(stored.exists());
		assertEquals(DONE, run.code(1));
		assertEquals(DONE, run.code(2));
		// Slot -1, "STORED" on the empty slot 3, and a missing file each fail.
		assertEquals("reserved slot", FAILED, run.code(3));
		assertEquals("nothing stored", FAILED, run.code(4));
		assertEquals("missing file", FAILED, run.code(5));
	}

	@Test
	public void imagesKeepAspectWithinBound() throws Exception {
		File in = sd("fit/in.png");
		in.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(in)) {
			Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The bound comes from the variable %max, so the load step expands it to 5.
		TaskRun run = run(action(547, "%max", "5", false, false, false),
				action(185, in.getPath(), "%max", false),
				action(188, "fit/out.png", 100, true),
				action(153, 4, "android.resource://net.ixletro.android.tasker/drawable/cust_warning", false, false));
		Bitmap saved = BitmapFactory.decodeFile(sd("fit/out.png").getPath());
		// 6x4 scaled to fit 5 keeps its aspect: the width becomes 5 and the height 4 × 5 / 6 ≈
		// 3.3, stored as 3.
		assertEquals("6x4 within 5: shrunk, not stretched", 5, saved.getWidth());
		assertEquals(3, saved.getHeight());
		Bitmap stored = BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bitmap4.png").getPath());
		// The resource is stored in slot 4 at 24x24.
		assertEquals("neither enlarged nor shrunk", 24, stored.getWidth());
		assertEquals(24, stored.getHeight());
	}

	@Test
	public void mediaScanOfAFile() throws Exception {
		File f = write("m/song.mp3", "x");
		// Robolectric's media scanner shadow records the absolute path that was scanned.
		TaskRun run = run(action(459, "m/song.mp3"));
		assertEquals(DONE, run.code(0));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath()));
	}

	@Test
	public void runShellSetsOutputErrorAndExitCode() throws Exception {
		// The first command writes to both streams and exits with 3, and each result goes to its
		// own variable. The second leaves the error and exit-code names empty. The third asks for
		// root.
		TaskRun run = run(action(123, "echo out1; echo err1 >&2; exit 3", 10, false, "%out", "%stderr", "%rc"),
				action(123, "echo only", 10, false, "%only", "", ""),
				action(123, "echo x", 10, true, "%root", "", "%rootcode"));
		assertEquals(DONE, run.code(0));
		assertEquals("out1", run.var("%out"));
		assertEquals("err1", run.var("%stderr"));
		assertEquals("3", run.var("%rc"));
		assertEquals("only", run.var("%only"));
		// The failed root step sets none of its variables.
		assertEquals("no su here", FAILED, run.code(2));
		assertNull(run.var("%root"));
	}
}
