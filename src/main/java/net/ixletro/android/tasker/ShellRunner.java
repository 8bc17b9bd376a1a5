/*
 * Runs commands by starting one shell process and writing them to its stdin, followed by exit. Two
 * threads meanwhile read stdout and stderr, so the process can't stall on a full pipe. Synchronous
 * calls go straight to exec and return its code. Background runs use a shared cached thread pool
 * and keep their result Bundle under an id until getResultBundle takes it, waking waiters with
 * notifyAll on the given Context. running maps ids to processes so kill and shutdown can destroy
 * them; only runs with an id of 0 or more are registered.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs shell commands through sh, or Android's su when root is asked. The commands are written
 * to the shell's stdin, one a line. Exit codes: the shell's own, 127 when the shell can't be started
 * (no su), 124 when the timeout ran out (the process is killed), 137 when interrupted.
 */
public class ShellRunner {

	private static final String TAG = "Shell";

	private static final int EXIT_NO_SHELL = 127;
	private static final int EXIT_TIMEOUT = 124;
	private static final int EXIT_KILLED = 137;

	// background runs by id: the live process, and the result once done
	private static final Map<Integer, Process> running = new HashMap<Integer, Process>();
	/**
	 * A result stays until getResultBundle removes it; a new run with the same id drops the old
	 * result first.
	 */
	private static final Map<Integer, Bundle> results = new HashMap<Integer, Bundle>();
	/**
	 * Created lazily under the results lock and set back to null by shutdown, so a later run
	 * builds a new pool.
	 */
	private static ExecutorService executor;

	public static int run(boolean root, long timeoutMs, String cmd) {
		// No output lists are given: the lines are read and discarded.
		return run(root, timeoutMs, new String[] { cmd }, null, null);
	}

	public static int run(boolean root, long timeoutMs, String[] cmds, List out, List err) {
		// An id of -1 keeps a synchronous run out of running, so kill can't reach it.
		return exec(-1, root, timeoutMs, cmds, out, err);
	}

	/**
	 * Starts the commands in the background under id. When done, getResultBundle(id) holds
	 * "res" (exit code, if wanted), "out" (stdout lines, if wanted) and "err" (stderr lines),
	 * and the service waiting on its monitor is woken. A timeout below 0 means none.
	 */
	public static void run(final Context ctx, final int id, final boolean root, final int timeoutMs,
			final boolean wantOut, final boolean wantExit, final String[] cmds) {
		// Removing the old result first keeps isFinished false until this run's Bundle is stored.
		synchronized (results) {
			results.remove(id);
			if (executor == null)
				executor = Executors.newCachedThreadPool();
			executor.execute(new Runnable() {
				public void run() {
					ArrayList<String> out = new ArrayList<String>();
					ArrayList<String> err = new ArrayList<String>();
					int code = exec(id, root, timeoutMs, cmds, out, err);
					Bundle b = new Bundle();
					if (wantExit)
						b.putInt("res", code);
					if (wantOut)
						b.putStringArrayList("out", out);
					// err is always included, even when neither output nor exit code was asked
					// for.
					b.putStringArrayList("err", err);
					synchronized (results) {
						results.put(id, b);
					}
					Log.debug(TAG, "run " + id + " finished, code " + code);
					// Waiters must wait on this same Context object; notifyAll needs that object's
					// monitor, hence the synchronized block.
					synchronized (ctx) {
						ctx.notifyAll();
					}
				}
			});
		}
	}

	public static boolean isFinished(int id) {
		synchronized (results) {
			return results.containsKey(id);
		}
	}

	public static Bundle getResultBundle(int id) {
		synchronized (results) {
			return results.remove(id);
		}
	}

	public static void kill(int id) {
		Process p;
		synchronized (running) {
			// Only the lookup is locked, and destroy is called outside the lock; a finished run is
			// no longer in the map, so kill then does nothing.
			p = running.get(id);
		}
		if (p != null) {
			Log.debug(TAG, "kill " + id);
			p.destroy();
		}
	}

	/**
	 * Destroys every background process, then stops the pool with shutdownNow, which interrupts
	 * its workers; an interrupted exec returns 137.
	 */
	public static void shutdown() {
		synchronized (running) {
			for (Process p : running.values())
				p.destroy();
		}
		synchronized (results) {
			if (executor != null) {
				executor.shutdownNow();
				executor = null;
			}
		}
	}

	/**
	 * The processes of a package, from ps run as root: name, pid, uid and package list, as far
	 * as ps shows them. An empty list when ps fails.
	 */
	public static List<ActivityManager.RunningAppProcessInfo> getProcessList(String pkgName) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		List<String> out = new ArrayList<String>();
		// The command after || runs plain ps where -A -o isn't accepted. Each line is split on
		// whitespace: the first column is the user, the second must be a number (the PID), and the
		// last is the name, so a header line fails the number test and is skipped.
		if (run(true, 5000L, new String[] { "ps -A -o USER,PID,NAME || ps" }, out, null) == 0) {
			for (String line : out) {
				String[] cols = line.trim().split("\\s+");
				if (cols.length < 3 || !cols[1].matches("\\d+"))
					continue;
				String name = cols[cols.length - 1];
				// This is a prefix match, so x.y matches both x.y:svc and x.yz.
				if (!name.startsWith(pkgName))
					continue;
				ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
						name, Integer.parseInt(cols[1]), new String[] { pkgName });
				info.uid = uidOf(cols[0]);
				list.add(info);
			}
		}
		return list;
	}

	// ps user names: u0_a12 is app uid 10012, a plain number is the uid itself, system 1000, radio 1001
	private static int uidOf(String user) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("u(\\d+)_a(\\d+)").matcher(user);
		if (m.matches())
			return Integer.parseInt(m.group(1)) * 100000 + android.os.Process.FIRST_APPLICATION_UID + Integer.parseInt(m.group(2));
		if (user.matches("\\d+"))
			return Integer.parseInt(user);
		// Any other name gives 0.
		return user.equals("radio") ? android.os.Process.PHONE_UID : user.equals("system") ? android.os.Process.SYSTEM_UID : 0;
	}

	/**
	 * The su of an Android root: only the places Android roots put it, never the host's path,
	 * so a root command can't run as root on a machine that only hosts the app.
	 */
	static File findSu() {
		// The first of these directories that holds a file named su wins.
		for (String dir : new String[] { "/system/xbin", "/system/bin", "/system/sbin", "/su/bin", "/vendor/bin" }) {
			File su = new File(dir, "su");
			if (su.isFile())
				return su;
		}
		return null;
	}

	private static int exec(int id, boolean root, long timeoutMs, String[] cmds, List out, List err) {
		File su = root ? findSu() : null;
		// With root and no su found, "su" is used only in the log; the throw below returns 127
		// without starting anything.
		String shell = root ? (su == null ? "su" : su.getPath()) : "sh";
		Process p;
		try {
			if (root && su == null)
				throw new IOException("not found");
			p = new ProcessBuilder(shell).start();
		} catch (IOException e) {
			Log.warn(TAG, shell + ": " + e.getMessage());
			if (err != null)
				err.add(e.getMessage());
			return EXIT_NO_SHELL;
		}
		if (id >= 0)
			synchronized (running) {
				running.put(id, p);
			}
		// The readers start before the commands are written, so output can't fill a pipe and stall
		// the shell while its stdin is still being written.
		Thread outReader = drain(p.getInputStream(), out);
		Thread errReader = drain(p.getErrorStream(), err);
		int code;
		try {
			OutputStream in = p.getOutputStream();
			StringBuilder sb = new StringBuilder();
			for (String c : cmds)
				sb.append(c).append('\n');
			// The trailing exit ends the shell after the last command, so the wait below returns.
			sb.append("exit\n");
			try {
				in.write(sb.toString().getBytes("UTF-8"));
				in.close();
			} catch (IOException e) {
				// the shell ended before reading everything; its exit code tells
			}
			// A timeout below 0 waits without limit; a timeout of 0 succeeds only if the shell has
			// already exited.
			if (timeoutMs < 0) {
				code = p.waitFor();
			} else if (waitFor(p, timeoutMs)) {
				code = p.exitValue();
			} else {
				Log.warn(TAG, "timeout after " + timeoutMs + "ms: " + cmds[0]);
				// destroy only signals the process; 124 is returned without waiting for the
				// process to end.
				p.destroy();
				code = EXIT_TIMEOUT;
			}
			// Each reader gets at most 1000 ms to finish; after that the code is returned anyway,
			// and lines may still arrive in the lists.
			outReader.join(1000);
			errReader.join(1000);
		} catch (InterruptedException e) {
			p.destroy();
			code = EXIT_KILLED;
		} finally {
			// The process is unregistered on every path, including an interruption.
			if (id >= 0)
				synchronized (running) {
					running.remove(id);
				}
		}
		Log.debug(TAG, shell + " exit " + code + ": " + cmds[0]);
		return code;
	}

	// whether the process ended within timeoutMs: waitFor with a timeout exists from Android 8, before it the
	// process is polled
	private static boolean waitFor(Process p, long timeoutMs) throws InterruptedException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
		// exitValue throws IllegalThreadStateException while the process runs, so the process is
		// polled every 100 ms or for the time left if that is less. For example, a 250 ms timeout
		// sleeps 100, 100 and 50, then returns false.
		long end = SystemClock.elapsedRealtime() + timeoutMs;
		while (true)
			try {
				p.exitValue();
				return true;
			} catch (IllegalThreadStateException e) {
				long left = end - SystemClock.elapsedRealtime();
				if (left <= 0)
					return false;
				Thread.sleep(Math.min(left, 100));
			}
	}

	// reads a stream to its end in its own thread, keeping the lines when a list is given
	private static Thread drain(final InputStream is, final List lines) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line;
					// Lines are stored without their line ending. Each add locks the list, because
					// a reader that outlived its 1000 ms join may still be adding while the caller
					// reads.
					while ((line = r.readLine()) != null)
						if (lines != null)
							synchronized (lines) {
								lines.add(line);
							}
					r.close();
				} catch (IOException e) {
					// the process was destroyed
				}
			}
		});
		t.start();
		return t;
	}
}
