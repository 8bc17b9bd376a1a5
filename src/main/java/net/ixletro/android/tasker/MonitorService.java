/*
 * A sticky background service whose static fields hold state that other classes read: whether it
 * runs, the home activity, a wifi timestamp and the base priority of each group. Static helpers
 * store the enabled flag in preferences and send intents to the service. onStartCommand passes
 * each intent to handleIntent, which either switches a profile in the active ConfigStore or just
 * logs a refresh.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;

/** The monitor: a service that keeps profile state and answers the engine's questions about it. */
public class MonitorService extends Service {
	static final String ACTION_PROFILE = "net.ixletro.android.tasker.ANDPROFTUM";
	static final String ACTION_REFRESH = "net.ixletro.android.tasker.MONITOR_REFRESH";
	static final String PREF_ENABLED = "monitorEnabled";
	static final String PREF_ICON = "monitorIcon";

	/**
	 * Set in onCreate and cleared in onDestroy, so it follows the service's life in this process
	 * only.
	 */
	private static volatile boolean running = false;
	// when the monitor last turned wifi off; 0 once wifi is on again
	private static volatile long wifiDisabledAt = 0;
	private static volatile ComponentName home = null;
	/**
	 * Both accessors guard it with its own lock, because tasks on different threads may set and
	 * read it.
	 */
	private static final Map<Integer, Integer> basePriorities = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		// Resolves whichever activity currently handles the home intent; home keeps its old value
		// when nothing resolves.
		ResolveInfo info = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
		if(info != null && info.activityInfo != null)
			home = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system can restart the service after a kill and pass a null
		// intent, hence this check.
		if(intent != null)
			handleIntent(this, intent);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static boolean isRunning(Context ctx) {
		// The context is not used; the answer comes from the static flag.
		return running;
	}

	static void start(Context ctx, boolean refresh) {
		// commit writes synchronously, so the flag is stored before the service starts and reads
		// it.
		StringUtil.getPrefs(ctx).edit().putBoolean(PREF_ENABLED, true).commit();
		Intent intent = new Intent(ctx, MonitorService.class);
		if(refresh)
			intent.setAction(ACTION_REFRESH);
		ctx.startService(intent);
	}

	static void disable(Context ctx, boolean stop) {
		StringUtil.getPrefs(ctx).edit().putBoolean(PREF_ENABLED, false).commit();
		if(stop)
			ctx.stopService(new Intent(ctx, MonitorService.class));
	}

	static void refreshState(Context ctx, boolean force) {
		// Without force nothing is sent while the service is down, so a preference change does not
		// start it.
		if(running || force)
			ctx.startService(new Intent(ctx, MonitorService.class).setAction(ACTION_REFRESH));
	}

	static void prefChanged(Context ctx, String key) {
		Log.debug("M", "pref changed: " + key);
		refreshState(ctx, false);
	}

	static void notifyIcon(Context ctx, String iconName) {
		StringUtil.getPrefs(ctx).edit().putString(PREF_ICON, iconName).commit();
		refreshState(ctx, false);
	}

	/**
	 * Profile requests (pfname, pfttp: 0 on, 1 off, else toggle) change the profile in the active
	 * store; other intents just refresh.
	 */
	static void handleIntent(Context ctx, Intent intent) {
		if(ACTION_PROFILE.equals(intent.getAction())) {
			String name = intent.getStringExtra("pfname");
			int op = intent.getIntExtra("pfttp", 2);
			ConfigStore store = ConfigStore.getActive(ctx);
			// Example: op 0 turns the profile on, op 1 turns it off, and the default 2 turns off a
			// profile that is active.
			boolean on = op == 0 || (op != 1 && !store.isProfileActive(name));
			store.setProfileActive(name, on);
			Log.debug("M", "profile " + name + " -> " + on);
		} else
			Log.debug("M", "refresh " + intent.getAction());
	}

	static void markWifiOn(String tag) {
		Log.debug("M", "wifi on: " + tag);
		wifiDisabledAt = 0;
	}

	static int msSinceWifiDisabled() {
		// Example: disabled 5000 ms ago gives 5000. After about 25 days the difference passes the
		// int range and is clamped to Integer.MAX_VALUE, the same value as never disabled.
		return wifiDisabledAt == 0 ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - wifiDisabledAt);
	}

	static void onBluetoothOn() {
		Log.debug("M", "bluetooth on");
	}

	/** The priority of the running task of each group, which tasks it starts build on. */
	static void setBasePriority(int group, int priority) {
		synchronized(basePriorities) {
			basePriorities.put(group, priority);
		}
	}

	static int getBasePriority(int group) {
		synchronized(basePriorities) {
			Integer priority = basePriorities.get(group);
			// A group that was never set reads as priority 0.
			return priority == null ? 0 : priority;
		}
	}

	/** The home screen the monitor found, or null. */
	static ComponentName getHomeComponent() {
		return home;
	}
}
