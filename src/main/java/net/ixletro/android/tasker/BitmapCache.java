/*
 * Holds bitmaps in a static map keyed by CacheKey slot and guarded by the map's own lock. put
 * writes both the memory entry and a PNG copy, named by CacheKey.fileName, in the files dir. clear
 * drops only the memory entry, and restoreStored reads the PNG back into the map. isReserved
 * refuses slots below 0 and logs an error.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by slot, each with a stored PNG copy in the app's files so it can be
 * restored after the memory copy is cleared. Slots below 0 are the app's own and can't be set
 * by a task.
 */
public class BitmapCache {
	private static final String TAG = "BC";
	/**
	 * Shared by all threads; every access to it goes through synchronized(bitmaps).
	 */
	private static final Map<CacheKey, Bitmap> bitmaps = new HashMap<CacheKey, Bitmap>();

	public static CacheKey keyFor(int slot) {
		// Making a new key on each call works because CacheKey equality is by slot number.
		return new CacheKey(slot);
	}

	public static boolean isReserved(CacheKey key, String label) {
		if (key.slot < 0) {
			Log.error(TAG, label + ": bitmap slot " + key.slot + " is reserved");
			return true;
		}
		return false;
	}

	/** Screen size: bitmaps are fitted to it. */
	public static int getWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/** Keeps the bitmap in memory and stores its copy; false when the copy can't be written. */
	public static boolean put(Context ctx, Bitmap bitmap, CacheKey key) {
		synchronized (bitmaps) {
			// The memory entry is set even when the file write below fails. A false result
			// therefore still leaves the bitmap in memory until clear.
			bitmaps.put(key, bitmap);
		}
		// Quality 100 is ignored for PNG, which is lossless.
		return BitmapUtil.saveToFile(bitmap, storedFile(ctx, key), Bitmap.CompressFormat.PNG, 100);
	}

	/** Loads the stored copy back into memory; false when there is none. */
	public static boolean restoreStored(Context ctx, CacheKey key) {
		File f = storedFile(ctx, key);
		// decodeFile returns null for an unreadable file, which is reported the same way as a
		// missing one.
		Bitmap b = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
		if (b == null) {
			Log.warn(TAG, "no stored bitmap for slot " + key.slot);
			return false;
		}
		synchronized (bitmaps) {
			bitmaps.put(key, b);
		}
		return true;
	}

	/** Frees the memory copy; the stored copy stays. */
	public static void clear(Context ctx, CacheKey key) {
		synchronized (bitmaps) {
			bitmaps.remove(key);
		}
	}

	private static File storedFile(Context ctx, CacheKey key) {
		return new File(ctx.getFilesDir(), key.fileName());
	}
}
