/*
 * Decides whether a path lies on a removable volume and whether a persisted tree grant covers it,
 * and performs file, directory, text, zip and gzip operations directly on java.io.File.
 * removableRoot maps a path to its volume root using the app's external files directories.
 * isExternalSd, hasAccess and needsAccess build on it, and several other methods simply return
 * needsAccess. Copy and archive operations stream through pipe and close through close, logging IO
 * failures and returning false or null instead of throwing.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File operations of the file actions. Since Android 4.4 a removable SD card can't be written
 * directly; there the document layer (a tree grant kept by the content resolver) is needed, and
 * without a grant the caller hands the action to the proxy that asks for one. Everything else
 * works on java.io.File.
 */
public class DocFileAccess {

	private static final String TAG = "DFA";

	// root of the removable volume f is on, or null when it is on none
	private static File removableRoot(Context ctx, File f) {
		if (f == null)
			return null;
		File[] dirs = ctx.getExternalFilesDirs(null);
		String path = f.getAbsolutePath();
		// the first is the primary storage, the others are removable volumes
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] == null)
				continue;
			String d = dirs[i].getAbsolutePath();
			// Everything before /Android/data/ is the volume root:
			// /storage/ABCD-1234/Android/data/x/files gives /storage/ABCD-1234; null entries stand
			// for unavailable volumes.
			int k = d.indexOf("/Android/data/");
			if (k < 0)
				continue;
			String root = d.substring(0, k);
			// The trailing slash keeps /storage/ABCD-12345 from counting as lying on
			// /storage/ABCD-1234.
			if (path.equals(root) || path.startsWith(root + "/"))
				return new File(root);
		}
		return null;
	}

	// f, or its nearest existing parent
	private static File existing(File f) {
		// A path that doesn't exist yet is judged by the nearest existing ancestor, the directory
		// it would be created in; null if none exists.
		while (f != null && !f.exists())
			f = f.getParentFile();
		return f;
	}

	/** Whether f is on a removable SD card; with write, only when it can't be written directly. */
	public static boolean isExternalSd(Context ctx, File f, boolean write) {
		if (removableRoot(ctx, f) == null)
			return false;
		if (!write)
			return true;
		File e = existing(f);
		// Before API 19 the card counts as directly writable; from 19 on it counts only when the
		// write check fails, including when no ancestor exists.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (e == null || !e.canWrite());
	}

	/** Whether a document tree grant for f's volume allows the reads / writes asked. */
	public static boolean hasAccess(Context ctx, File f, boolean read, boolean write) {
		File root = removableRoot(ctx, f);
		if (root == null)
			return false;
		// the tree id of a volume is its uuid (the root's name) and a colon
		String tree = "/tree/" + root.getName() + "%3A";
		for (UriPermission p : ctx.getContentResolver().getPersistedUriPermissions()) {
			// The URI text is matched by suffix, so /storage/ABCD-1234 matches a grant ending in
			// /tree/ABCD-1234%3A (the encoded colon); the grant must carry every permission asked,
			// and a false flag asks for nothing.
			if (p.getUri().toString().endsWith(tree) &&
					(!read || p.isReadPermission()) && (!write || p.isWritePermission()))
				return true;
		}
		return false;
	}

	/**
	 * Whether the action on f must go to the proxy: not through root, f on a removable SD card
	 * that can't be used directly, and no grant for it yet.
	 */
	public static boolean needsAccess(Context ctx, File f, boolean root, boolean read, boolean write) {
		// Root access skips the check; otherwise a grant is looked for only when direct access
		// fails, so a directly writable card never goes to the proxy.
		return !root && isExternalSd(ctx, f, write) && !hasAccess(ctx, f, read, write);
	}

	/**
	 * needsAccessRequest, needsProxy, isDocumentPath and isDocumentFile all return needsAccess
	 * with the same arguments.
	 */
	public static boolean needsAccessRequest(Context ctx, File f, boolean root, boolean read, boolean write) {
		return needsAccess(ctx, f, root, read, write);
	}

	public static boolean needsProxy(Context ctx, File f, boolean root, boolean read, boolean write) {
		return needsAccess(ctx, f, root, read, write);
	}

	public static boolean isDocumentPath(Context ctx, File f, boolean root, boolean read, boolean write) {
		return needsAccess(ctx, f, root, read, write);
	}

	public static boolean isDocumentFile(Context ctx, File f, boolean root, boolean read, boolean write) {
		return needsAccess(ctx, f, root, read, write);
	}

	/** Whether the checks on f go through the document layer (f is on a removable SD card). */
	public static boolean useDocFile(Context ctx, File f, boolean write, String caller) {
		// Only decides and logs; the operations below use java.io.File whatever this returns.
		boolean use = isExternalSd(ctx, f, write);
		if (use)
			Log.debug(TAG, caller + ": document file for " + f);
		return use;
	}

	/** The document of f, null when it doesn't exist. */
	public static DocFile getDocFile(Context ctx, File f, String caller) {
		if (!f.exists()) {
			Log.debug(TAG, caller + ": no document " + f);
			return null;
		}
		return new DocFile(f);
	}

	public static boolean exists(Context ctx, File f) {
		return f.exists();
	}

	public static boolean isDirectory(Context ctx, File f) {
		return f.isDirectory();
	}

	public static boolean isExistingDirectory(Context ctx, File f) {
		return f.exists() && f.isDirectory();
	}

	public static boolean isNonEmptyDirectory(Context ctx, File f) {
		// list returns null when f isn't a directory or can't be read, so those cases and an empty
		// directory all give false.
		String[] names = f.list();
		return names != null && names.length > 0;
	}

	public static boolean makeDirectory(Context ctx, File f, boolean parents) {
		return parents ? f.mkdirs() : f.mkdir();
	}

	public static boolean delete(Context ctx, File f) {
		return f.delete();
	}

	/** Deletes a directory with everything in it. */
	public static boolean deleteDirectory(Context ctx, File f) {
		// Depth-first, because a directory can only be deleted once it is empty; the first failure
		// stops and leaves the rest in place.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				if (c.isDirectory() ? !deleteDirectory(ctx, c) : !c.delete())
					return false;
		return f.delete();
	}

	/** Renames, or copies and deletes where a rename can't (another volume). */
	public static boolean move(Context ctx, File from, File to) {
		// renameTo fails across volumes, for example from internal storage to the SD card; then it
		// copies, and deletes the source only after a complete copy.
		if (from.renameTo(to))
			return true;
		boolean copied = from.isDirectory() ? copyDirectory(ctx, from, to, true) : copyFile(ctx, from, to, true);
		return copied && (from.isDirectory() ? deleteDirectory(ctx, from) : from.delete());
	}

	/** Copies a file; with sync the data is flushed to the device before it counts as done. */
	public static boolean copyFile(Context ctx, File from, File to, boolean sync) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			pipe(in, out);
			// Flushes the data to the device before returning, so move doesn't delete the source
			// while the copy still sits in buffers.
			if (sync)
				out.getFD().sync();
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "copy " + from + " -> " + to + ": " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Copies a directory with everything in it. */
	public static boolean copyDirectory(Context ctx, File from, File to, boolean sync) {
		if (!to.isDirectory() && !to.mkdirs())
			return false;
		File[] children = from.listFiles();
		if (children == null)
			return false;
		for (File c : children) {
			File dest = new File(to, c.getName());
			// The first failure aborts and leaves a partial copy; existing target files of the
			// same name are overwritten.
			if (c.isDirectory() ? !copyDirectory(ctx, c, dest, sync) : !copyFile(ctx, c, dest, sync))
				return false;
		}
		return true;
	}

	public static InputStreamReader openReader(Context ctx, File f) throws IOException {
		return new InputStreamReader(new FileInputStream(f), "UTF-8");
	}

	/** The whole file as text, null when it can't be read. */
	public static String readToString(Context ctx, File f) {
		byte[] data = readBytes(ctx, f);
		try {
			// The IOException branch catches the checked UnsupportedEncodingException of the
			// charset-name constructor.
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** The whole file, null when it can't be read. */
	public static byte[] readBytes(Context ctx, File f) {
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pipe(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			Log.warn(TAG, "read " + f + ": " + e.getMessage());
			return null;
		} finally {
			close(in);
		}
	}

	public static boolean writeBytes(Context ctx, byte[] data, File f) {
		OutputStream out = null;
		try {
			// Overwrites an existing file; unlike writeText, it doesn't create missing parent
			// directories.
			out = new FileOutputStream(f);
			out.write(data);
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "write " + f + ": " + e.getMessage());
			return false;
		} finally {
			close(out);
		}
	}

	public static boolean writeText(Context ctx, String text, File f, boolean append) {
		Writer w = null;
		try {
			File dir = f.getParentFile();
			if (dir != null)
				dir.mkdirs();
			// With append, text goes to the end of an existing file; without it, the file is
			// truncated first.
			w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8");
			w.write(text);
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "write " + f + ": " + e.getMessage());
			return false;
		} finally {
			close(w);
		}
	}

	/**
	 * Names in dir the filter accepts; when the filter recurses, also those in subdirectories,
	 * as paths relative to dir. Null when dir can't be listed.
	 */
	public static String[] listNames(Context ctx, File dir, FileNameFilter filter) {
		if (!dir.isDirectory())
			return null;
		List<String> names = new ArrayList<String>();
		collect(dir, "", filter, names);
		return names.toArray(new String[names.size()]);
	}

	private static void collect(File dir, String prefix, FileNameFilter filter, List<String> names) {
		String[] list = dir.list();
		if (list == null)
			return;
		for (String n : list) {
			// Testing a name and recursing into it are independent, so a directory the filter
			// rejects still contributes its accepted contents.
			if (filter.accept(dir, n))
				names.add(prefix + n);
			File sub = new File(dir, n);
			if (filter.recurse() && sub.isDirectory())
				collect(sub, prefix + n + File.separator, filter, names);
		}
	}

	/**
	 * The names (relative to dir) in the order: the SortOrder's constants are taken in pairs,
	 * ascending then descending, of name, name ignoring case, modification time and size.
	 */
	public static String[] sortNames(Context ctx, final File dir, String[] names, SortOrder order) {
		// Ordinals 0 and 1 sort by name, 2 and 3 ignoring case, 4 and 5 by time, 6 and 7 by size.
		// Odd ordinals reverse the order: 5 gives by = 2 with reverse, newest first.
		final int by = order.ordinal() / 2;
		final boolean reverse = order.ordinal() % 2 == 1;
		String[] sorted = names.clone();
		Arrays.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				// Names resolve against dir, so the relative paths from listNames work for time
				// and size; a missing file reads as 0 for both.
				File fa = new File(dir, a), fb = new File(dir, b);
				int c;
				switch (by) {
				case 1:
					c = a.compareToIgnoreCase(b);
					break;
				case 2:
					c = Long.compare(fa.lastModified(), fb.lastModified());
					break;
				case 3:
					c = Long.compare(fa.length(), fb.length());
					break;
				default:
					c = a.compareTo(b);
				}
				return reverse ? -c : c;
			}
		});
		return sorted;
	}

	/** Zips the files, directories with their contents down to maxNesting levels below them. */
	public static boolean zip(Context ctx, File[] files, File archive, int maxNesting) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)));
			for (File f : files)
				addToZip(out, f, f.getName(), maxNesting);
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "zip " + archive + ": " + e.getMessage());
			return false;
		} finally {
			close(out);
		}
	}

	private static void addToZip(ZipOutputStream out, File f, String name, int levels) throws IOException {
		if (f.isDirectory()) {
			// Directories get their own entry ending in a slash, so empty ones are kept in the
			// archive.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = f.listFiles();
			// levels counts down per directory. With maxNesting 0 a directory is stored empty;
			// with 1, its files are stored and its subdirectories are stored empty.
			if (children != null && levels > 0)
				for (File c : children)
					addToZip(out, c, name + "/" + c.getName(), levels - 1);
		} else {
			out.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(f);
			try {
				pipe(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	/** Unzips the archive into its own directory. Entries leading outside it are refused. */
	public static boolean extract(Context ctx, File archive) {
		File dest = archive.getAbsoluteFile().getParentFile();
		ZipInputStream in = null;
		try {
			// A canonical path with a trailing separator makes the prefix test exact: an entry
			// ../x resolves outside, and so does a sibling whose name merely starts the same.
			String destPath = dest.getCanonicalPath() + File.separator;
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				File f = new File(dest, e.getName());
				// One bad entry aborts the whole extraction; entries already written stay in
				// place.
				if (!f.getCanonicalPath().startsWith(destPath))
					throw new IOException("entry outside the target: " + e.getName());
				if (e.isDirectory())
					f.mkdirs();
				else {
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						// Reading a ZipInputStream stops at the end of the current entry, so pipe
						// copies exactly one entry.
						pipe(in, out);
					} finally {
						out.close();
					}
				}
			}
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "extract " + archive + ": " + e.getMessage());
			return false;
		} finally {
			close(in);
		}
	}

	public static boolean gzip(Context ctx, File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			// The gzip trailer is written on close, so the output is complete only after the
			// finally block.
			out = new GZIPOutputStream(new FileOutputStream(to));
			pipe(in, out);
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "gzip " + from + ": " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	public static boolean decompress(Context ctx, File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new GZIPInputStream(new FileInputStream(from));
			out = new FileOutputStream(to);
			pipe(in, out);
			return true;
		} catch (IOException e) {
			Log.warn(TAG, "gunzip " + from + ": " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** After decompressing: the compressed file goes. */
	public static boolean postProcess(Context ctx, File compressed) {
		return compressed.delete();
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	/**
	 * Accepts null, so finally blocks can pass streams that were never opened.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
	}
}
