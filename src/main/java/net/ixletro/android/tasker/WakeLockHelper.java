/*
 * Keeps one partial wake lock per tag in a static map; each lock is created on the first acquire
 * and kept for reuse. All methods synchronize on the class, so the map and the held state change
 * together.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;
import java.util.HashMap;
import java.util.Map;

/** Partial wake locks by tag. */
public class WakeLockHelper {
	private static final Map<String, PowerManager.WakeLock> locks = new HashMap<>();

	/** Takes the tag's lock unless it is held; wanted and releasable are logged only. */
	static synchronized void acquire(Context ctx, String tag, boolean wanted, boolean releasable) {
		PowerManager.WakeLock lock = locks.get(tag);
		if(lock == null) {
			PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ctx.getPackageName() + ":" + tag);
			// Not reference counted, so one release ends any number of acquires; acquire also
			// skips a lock that is already held.
			lock.setReferenceCounted(false);
			locks.put(tag, lock);
		}
		if(!lock.isHeld()) {
			Log.debug("WL", "acquire " + tag + " wanted " + wanted + " releasable " + releasable);
			// No timeout is given, so the lock stays held until release or setReleasable(true).
			lock.acquire();
		}
	}

	static synchronized boolean isHeld(String tag) {
		PowerManager.WakeLock lock = locks.get(tag);
		return lock != null && lock.isHeld();
	}

	static synchronized void release(Context ctx, String tag) {
		PowerManager.WakeLock lock = locks.get(tag);
		if(lock != null && lock.isHeld()) {
			Log.debug("WL", "release " + tag);
			lock.release();
		}
	}

	/** With nothing left to keep awake for (canRelease), the held lock is let go. */
	static synchronized void setReleasable(Context ctx, String tag, boolean canRelease) {
		// False leaves the lock as it is.
		if(canRelease)
			release(ctx, tag);
	}
}
