/*
 * Static helpers used across the app: SDK checks, preference and system-setting reads,
 * media-button grabbing, file naming and scanning, collection joins, number parsing and hashing.
 * Most keep no state; the one shared value is grabSession, which is created and released only
 * under the class lock in setGrab. The number parsers return null instead of throwing on bad text.
 * scanDir recurses with a shrinking limit, so the whole tree never yields more than max files.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Text, number, file-name, settings and platform helpers (Util and AppUtil extend it). */
public class StringUtil {
	// the media session that holds the media buttons while grabbed with the new API
	static MediaSession grabSession = null;
	// subdirectory levels scanDir goes down (a guard against link loops)
	private static final int MAX_DEPTH = 16;

	/* -------- platform */

	static int getSdkVersion() {
		// Every SDK check below reads this one value, so the aliases always agree.
		return Build.VERSION.SDK_INT;
	}

	static int sdkVersion() {
		return getSdkVersion();
	}

	static int sdkInt() {
		return getSdkVersion();
	}

	static boolean isLollipopOrLater() {
		return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** Platforms with a background handler thread for the media player and the new grab API. */
	static boolean isNewPlatform() {
		// Gives the same answer as isLollipopOrLater, so both split platforms at API 21.
		return isLollipopOrLater();
	}

	static boolean isMarshmallowOrLater() {
		return getSdkVersion() >= Build.VERSION_CODES.M;
	}

	static boolean isMarshmallowPlus() {
		return isMarshmallowOrLater();
	}

	/** From 5.1 the system lists only the app's own processes, so the shell's list is the one to use. */
	static boolean supportsProcessList() {
		// LOLLIPOP_MR1 is API 22; earlier platforms return false here.
		return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	static Thread.State getThreadState(Thread t) {
		// A null thread gives null rather than a state, so callers must test for it.
		return t == null ? null : t.getState();
	}

	/** Code that makes handlers (the clipboard, for one) needs a Looper on the calling thread. */
	static void prepare() {
		// Looper.prepare throws if the thread already has a Looper, hence the check; calling this
		// twice does nothing the second time.
		if(Looper.myLooper() == null)
			Looper.prepare();
	}

	static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/** Prefs the monitor reads have changed: it refreshes (now, if force). */
	static void onPrefsChanged(Context ctx, boolean force) {
		MonitorService.refreshState(ctx, force);
	}

	/** Notes the stream's level before the service changes it. */
	static void noteStreamVolume(Context ctx, int stream) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// The level is only written to the debug log; this method stores nothing.
		Log.debug("E", "stream " + stream + " volume was " + am.getStreamVolume(stream));
	}

	/** The permissions of names the app does not hold, or null when it holds them all. */
	static Set<String> getMissingPermissions(Context ctx, Collection<String> names) {
		// Duplicate names in the input collapse in the set.
		Set<String> missing = new HashSet<String>();
		for(String name : names)
			if(ctx.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED)
				missing.add(name);
		// An empty result becomes null, so callers test for null, not isEmpty, to learn that
		// everything is granted.
		return missing.isEmpty() ? null : missing;
	}

	/** Whether something provides content under the authority (e.g. "sms"). */
	static boolean haveAppFor(PackageManager pm, String authority) {
		// Flags 0 asks for no extra info; any resolved provider counts, whichever package owns it.
		return pm.resolveContentProvider(authority, 0) != null;
	}

	static void vibrate(Context ctx, long ms) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		// VibrationEffect exists from API 26; older platforms take the plain duration call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
		else
			v.vibrate(ms);
	}

	/**
	 * Takes the media buttons (grab) or gives them back. The new API holds a media session whose
	 * button events go to ReceiverStaticInternal; the old one registers that receiver with the audio
	 * manager.
	 */
	static void setGrab(final Context ctx, boolean grab, boolean newAPI) {
		// The component is built on both paths but only the old-API branch uses it.
		ComponentName receiver = new ComponentName(ctx, ReceiverStaticInternal.class);
		if(newAPI) {
			// The class lock keeps two threads from creating two sessions or releasing one twice;
			// grabbing while already grabbed, or releasing when not grabbed, does nothing.
			synchronized(StringUtil.class) {
				if(grab && grabSession == null) {
					grabSession = new MediaSession(ctx, "grab");
					grabSession.setCallback(new MediaSession.Callback() {
						@Override
						public boolean onMediaButtonEvent(Intent button) {
							// The button intent is copied and redirected to
							// ReceiverStaticInternal, so both APIs deliver presses to the same
							// receiver; returning true consumes the event.
							ctx.sendBroadcast(new Intent(button).setClass(ctx, ReceiverStaticInternal.class));
							return true;
						}
					});
					// A playing state at position 0 and speed 1 makes this active session the one
					// the system routes media buttons to.
					grabSession.setPlaybackState(new PlaybackState.Builder()
							.setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
					grabSession.setActive(true);
				} else if(!grab && grabSession != null) {
					grabSession.release();
					grabSession = null;
				}
			}
		} else {
			// The old API keeps no state here; the audio manager holds the registration.
			AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			if(grab)
				am.registerMediaButtonEventReceiver(receiver);
			else
				am.unregisterMediaButtonEventReceiver(receiver);
		}
	}

	/* -------- settings and networks */

	/** An int setting, system or global, or -1 when unset. */
	static int getSettingInt(ContentResolver cr, String name) {
		// The System value wins and the Global value, or -1, is only its default, though Global is
		// read on every call; a name present in neither table gives -1.
		return Settings.System.getInt(cr, name, Settings.Global.getInt(cr, name, -1));
	}

	/** The setting an action code writes (ActionUtil.settingNameForId), or -1. */
	static int getSetting(ContentResolver cr, int code) {
		return getSettingInt(cr, ActionUtil.settingNameForId(code));
	}

	static int getSystemInt(ContentResolver cr, String name) {
		// Unlike getSettingInt this reads only the System table and defaults to 0, so 0 can also
		// mean unset.
		return Settings.System.getInt(cr, name, 0);
	}

	/** Whether a network of the ConnectivityManager type is connected. */
	static boolean isNetworkConnected(Context ctx, int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(type);
		// getNetworkInfo returns null for a type the device lacks, which counts as not connected.
		return info != null && info.isConnected();
	}

	/** Whether data is on for the type: the mobile data switch for TYPE_MOBILE, else a connection. */
	static boolean isDataEnabled(Context ctx, int type) {
		// Non-mobile types report only a live connection, so enabled means connected there.
		if(type != ConnectivityManager.TYPE_MOBILE)
			return isNetworkConnected(ctx, type);
		return TelephonyHelper.isDataEnabled((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Asks the settings app's power widget to toggle its button number (the intent's data). */
	static Intent newUriIntent() {
		// No data is set here; the caller adds the button number as data, and the fixed class name
		// ties the intent to the settings app's widget provider.
		return new Intent().setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider")
				.addCategory(Intent.CATEGORY_ALTERNATIVE);
	}

	/** The media-mounted broadcast that makes older platforms rescan the storage root. */
	static Intent mediaMountIntent() {
		// The data is a file URI of the external storage root from getSdRoot.
		return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(getSdRoot()));
	}

	/** The value of column col in the first row of uri whose selCol equals value, or null. */
	static String queryColumn(ContentResolver cr, Uri uri, String selCol, String value, String col) {
		// value is passed as a selection argument rather than pasted into the text, so quotes in
		// it need no escaping; selCol and col go in as written.
		Cursor c = cr.query(uri, new String[] {col}, selCol + "=?", new String[] {value}, null);
		if(c == null)
			return null;
		try {
			// Only the first matching row is read; an empty cursor gives null, and the finally
			// closes the cursor on every path.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/* -------- files */

	static File getSdRoot() {
		return Environment.getExternalStorageDirectory();
	}

	static File getTempDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		// Null when java.io.tmpdir names no existing directory.
		return dir.isDirectory() ? dir : null;
	}

	/** The extension of the last name in path ("mp3", or ".mp3" with dot), or "". */
	static String getExtension(String path, boolean withDot) {
		// Only the last path part is examined, so a dot in a directory name is ignored:
		// "/music.d/track" gives "", "/a/b.tar.gz" gives "gz" and ".nomedia" gives "nomedia".
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(withDot ? dot : dot + 1);
	}

	static File appendExtension(File f, String ext) {
		// ext is appended as given, so it must carry its own dot.
		return new File(f.getPath() + ext);
	}

	/** f with ext added unless its name already ends with it. */
	static File withExtension(File f, String ext) {
		// The test is case-sensitive: "song.MP3" with ".mp3" becomes "song.MP3.mp3".
		return f.getName().endsWith(ext) ? f : appendExtension(f, ext);
	}

	/** f without ext at its end. */
	static File stripExtension(File f, String ext) {
		String path = f.getPath();
		// Works on the whole path and removes one copy only: "a.txt.txt" minus ".txt" gives
		// "a.txt".
		return path.endsWith(ext) ? new File(path.substring(0, path.length() - ext.length())) : f;
	}

	/** The MIME type by the file's extension, or "". */
	static String getMimeType(File f) {
		// MimeTypeMap takes a lower-case extension without the dot; when it has no entry,
		// URLConnection's table is tried on the file name.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(f.getName(), false).toLowerCase());
		if(type == null)
			type = URLConnection.guessContentTypeFromName(f.getName());
		// No type from either source gives "", never null.
		return type == null ? "" : type;
	}

	/**
	 * The files in dir, sorted by name, at most max of them: with recurse those of its
	 * subdirectories too, down to MAX_DEPTH levels below depth (dir's own level); with audioOnly
	 * only audio files.
	 */
	static List<File> scanDir(File dir, boolean recurse, boolean audioOnly, int max, int depth) {
		List<File> found = new ArrayList<File>();
		// listFiles is null when dir is not a directory or cannot be read, which gives an empty
		// list.
		File[] files = dir.listFiles();
		if(files == null)
			return found;
		// Files compare by path string, so files and subdirectories interleave by name, and on
		// case-sensitive systems upper case sorts first.
		Arrays.sort(files);
		for(File f : files) {
			// Checked before each entry, so a subdirectory that filled the list ends the scan.
			if(found.size() >= max)
				break;
			if(f.isDirectory()) {
				// Each recursive call gets only the room left: with max 10 and 4 found, the
				// subdirectory adds at most 6; at depth MAX_DEPTH subdirectories are skipped.
				if(recurse && depth < MAX_DEPTH)
					found.addAll(scanDir(f, true, audioOnly, max - found.size(), depth + 1));
			} else if(!audioOnly || getMimeType(f).startsWith("audio/"))
				found.add(f);
		}
		return found;
	}

	/** Overwrites the file's content with random bytes, passes times. */
	static boolean shred(File f, int passes) {
		SecureRandom random = new SecureRandom();
		byte[] buf = new byte[8192];
		try {
			// Mode rws writes content and metadata through to the device on every write, so each
			// pass reaches storage before the next begins.
			RandomAccessFile raf = new RandomAccessFile(f, "rws");
			try {
				// The length is read once and the file is neither truncated nor extended; an empty
				// file or passes of 0 or less writes nothing and still returns true.
				long length = raf.length();
				for(int p = 0; p < passes; p++) {
					raf.seek(0);
					for(long done = 0; done < length; done += buf.length) {
						random.nextBytes(buf);
						// The last chunk is cut to what is left: a 10000-byte file takes 8192
						// bytes, then 1808.
						raf.write(buf, 0, (int) Math.min(buf.length, length - done));
					}
				}
			} finally {
				raf.close();
			}
			// Any IOException, including a failure to open, is logged and gives false.
			return true;
		} catch(IOException e) {
			Log.warn("E", "shred " + f + ": " + e.getMessage());
			return false;
		}
	}

	static String shellQuote(String s) {
		// Each ' becomes '\'' (close quote, escaped quote, reopen), so it's becomes 'it'\''s' and
		// the shell sees one word.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/* -------- collections */

	static boolean isEmpty(Object[] items) {
		// Null and empty both count as empty.
		return items == null || items.length == 0;
	}

	static boolean isEmpty(Collection items) {
		return items == null || items.isEmpty();
	}

	static boolean isEmptyArray(File[] files) {
		return isEmpty(files);
	}

	static String[] toArray(Collection items) {
		// Each item goes through String.valueOf, so a null item becomes the text "null".
		String[] out = new String[items.size()];
		int i = 0;
		for(Object o : items)
			out[i++] = String.valueOf(o);
		return out;
	}

	static List toList(Collection items) {
		// Returns a new list, so changes to it do not reach items.
		return new ArrayList<Object>(items);
	}

	/** The items separated by sep (a String or a char). */
	static String join(Object[] items, Object sep) {
		StringBuilder sb = new StringBuilder();
		// sep is appended through its toString, so a String or a Character both work; an empty
		// array gives "" and a single item gets no separator.
		for(int i = 0; i < items.length; i++) {
			if(i > 0)
				sb.append(sep);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	static String join(Collection items, Object sep) {
		return join(items.toArray(), sep);
	}

	static String join(Object[] items) {
		// No space after the comma: items 1 and 2 give "1,2".
		return join(items, ",");
	}

	static String join(Collection items) {
		return join(items, ",");
	}

	static int indexOf(int value, int[] values) {
		// Linear scan; with duplicates the first position wins.
		for(int i = 0; i < values.length; i++)
			if(values[i] == value)
				return i;
		return -1;
	}

	static int indexOf(Object value, List values) {
		return values.indexOf(value);
	}

	static int indexOfPackage(String pkg, String[] pkgs) {
		// A null array gives -1; Arrays.asList wraps without copying, and names compare by equals,
		// exactly.
		return pkgs == null ? -1 : indexOf(pkg, Arrays.asList(pkgs));
	}

	/** The index of the first name the regex matches, or -1. */
	static int matchIndex(String regex, String[] names) {
		// String.matches needs the whole name to match, so "mp" does not match "mp3"; null names
		// give -1.
		for(int i = 0; names != null && i < names.length; i++)
			if(names[i].matches(regex))
				return i;
		return -1;
	}

	/** The local variables (lower-case %names) of vars; tag names the caller in the log. */
	static Bundle filterBundle(Bundle vars, String tag) {
		Bundle out = new Bundle();
		// Keys without a leading % are dropped before RingerUtil.isLocal is asked.
		for(String key : vars.keySet())
			if(key.startsWith("%") && RingerUtil.isLocal(key))
				out.putString(key, vars.getString(key));
		Log.debug("E", tag + ": pass " + out.size() + " of " + vars.size() + " variables");
		return out;
	}

	/** The variables of vars named in keys. */
	static Bundle filterVars(Bundle vars, Set<String> keys) {
		Bundle out = new Bundle();
		// Only keys present in vars are copied, so a missing name leaves no entry rather than a
		// null value.
		for(String key : keys)
			if(vars.containsKey(key))
				out.putString(key, vars.getString(key));
		return out;
	}

	/* -------- text and numbers */

	/**
	 * String.format; a format with no % (a numbered string, see ResourceStrings) gets the
	 * arguments appended instead, so none is lost.
	 */
	static String format(String fmt, Object[] args) {
		// "Saved" with args "a" and "b" gives "Saved: a, b"; with no args the text is returned as
		// is; any % hands the work to String.format.
		if(fmt.indexOf('%') == -1)
			return args.length == 0 ? fmt : fmt + ": " + join(args, ", ");
		return String.format(fmt, args);
	}

	/** Whole numbers without ".0". */
	static String formatDouble(double d) {
		// 3.0 gives "3" and 2.5 gives "2.5"; the 1e15 bound keeps the long cast exact, so larger
		// values and Infinity go through Double.toString, as does NaN, which never equals itself.
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
	}

	/** The number, with the locale's decimal separator or '.', or null. */
	static Double parseDouble(String s) {
		try {
			// Where the locale separator is ',', "3,5" reads as 3.5; s must not be null, since
			// only NumberFormatException is caught.
			return Double.valueOf(s.trim().replace(DecimalSeparator.get(), '.'));
		} catch(NumberFormatException e) {
			return null;
		}
	}

	static Long parseLong(String s) {
		try {
			// No separator handling here: "1,000" and "1.5" both give null.
			return Long.valueOf(s.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	static Integer toInteger(String s) {
		try {
			// Values beyond the int range also give null, as valueOf throws NumberFormatException
			// for them.
			return Integer.valueOf(s.trim());
		} catch(NumberFormatException e) {
			return null;
		}
	}

	static Integer parseInteger(String s) {
		return toInteger(s);
	}

	static Integer parseInt(String s) {
		return toInteger(s);
	}

	static String capitalize(String s) {
		// Only the first char changes; "" is returned unchanged.
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** MD5 of the UTF-8 text, in hex. */
	static String md5(String s) {
		return digest("MD5", s);
	}

	/** SHA-1 of the UTF-8 text, in hex. */
	static String sha1(String s) {
		return digest("SHA-1", s);
	}

	private static String digest(String algorithm, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each byte is masked to 0..255 and printed as two hex digits, so MD5 gives 32
			// characters and SHA-1 gives 40.
			for(byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch(NoSuchAlgorithmException | IOException e) {
			Log.warn("E", algorithm + ": " + e);
			return null;
		}
	}

	/** Form encoding (UTF-8) of a name or value. */
	static String urlEncode(String s) {
		return TextCodec.encode(s);
	}
}
