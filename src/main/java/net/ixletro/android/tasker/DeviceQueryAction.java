/*
 * Reads one current device value as a string. The first switch fetches the system service the code
 * needs, or answers the boot time at once. The second switch casts that service and reads the
 * value. Unknown codes and missing services return the result with its value unset.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Current device state (action 348). what: 0 battery level (%), 1 charging (true/false),
 * 2 screen on (true/false), 3 ringer mode (0 silent, 1 vibrate, 2 normal), 4 music volume,
 * 5 free memory (MB), 6 time since boot (seconds).
 */
public class DeviceQueryAction {
	public static ActionResult run(Context ctx, int what) {
		ActionResult r = new ActionResult(-1);
		Object service = null;
		switch (what) {
		case 0: case 1: service = ctx.getSystemService(Context.BATTERY_SERVICE); break;
		case 2: service = ctx.getSystemService(Context.POWER_SERVICE); break;
		case 3: case 4: service = ctx.getSystemService(Context.AUDIO_SERVICE); break;
		case 5: service = ctx.getSystemService(Context.ACTIVITY_SERVICE); break;
		// elapsedRealtime counts milliseconds including deep sleep; dividing by 1000 truncates, so
		// 90500 ms reads as 90.
		case 6: r.value = String.valueOf(SystemClock.elapsedRealtime() / 1000); return r;
		default: Log.error("E", "device query: unknown value " + what); return r;
		}
		// getSystemService can return null, and the casts below would then fail, so the value is
		// left unset instead.
		if (service == null) {
			Log.warn("E", "device query " + what + ": no system service");
			return r;
		}
		switch (what) {
		case 0: r.value = String.valueOf(((BatteryManager) service).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)); break;
		case 1: r.value = String.valueOf(((BatteryManager) service).isCharging()); break;
		case 2: r.value = String.valueOf(((PowerManager) service).isInteractive()); break;
		case 3: r.value = String.valueOf(((AudioManager) service).getRingerMode()); break;
		case 4: r.value = String.valueOf(((AudioManager) service).getStreamVolume(AudioManager.STREAM_MUSIC)); break;
		case 5:
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			((ActivityManager) service).getMemoryInfo(mi);
			// availMem is in bytes; integer division by 1048576 truncates, so 1572864000 bytes
			// gives 1500.
			r.value = String.valueOf(mi.availMem / (1024 * 1024));
			break;
		}
		return r;
	}
}
