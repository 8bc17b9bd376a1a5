package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService
		implements android.media.MediaRecorder.OnErrorListener {
	private final static String WAIT_NAME_FIX = "Fix Group";
	private static List queuedTasks;
	private static Object lock = new Object();
	private volatile int state;
	PendingIntent alarmIntent = null;
	long startTime;
	private BroadcastReceiver receiver = null;
	private TextToSpeech tts = null;
	private long lastSpeechTime = -1;
	private File configFile = null;
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;
	/**
	 * Guards alarmIntent and startTime.
	 */
	static Object stateLock = new Object();
	SharedPreferences prefs;
	/**
	 * speechLock guards tts and configFile; asyncLock guards the fix flags and location listeners.
	 */
	private static Object speechLock = new Object(), asyncLock = new Object();
	private final static String WAIT_NAME_SPEECH = "Speech Group";
	/**
	 * Static, so at most one network and one GPS listener exist across all instances.
	 */
	private static LocationListener netListener = null, gpsListener = null;
	private static volatile Set lockedIds = new HashSet();
	private static Set activeTaskNames = new HashSet();
	private boolean active, busy;
	private static int activeCount;
	private static boolean paused;
	boolean aborted;
	Location lastLocation;
	int fixAttempts;

	List taskQueue = new ArrayList();
	int queueIndex;
	Boolean cancelled = false;
	volatile Set waitingKeys = new HashSet();
	Map jobsByName = new HashMap();

	private Map groupDeadlines = new HashMap();

	/**
	 * Copies the ids under the queue lock so callers can use them after releasing it.
	 */
	private int[] getTaskIds() {
		int[] ids;

		synchronized (taskQueue) {
			ids = new int[taskQueue.size()];
			for (int i = 0; i < taskQueue.size(); i++)
				ids[i] = ((Task) taskQueue.get(i)).getId();
		}

		return ids;
	}

	/**
	 * A null taskIds shifts every non-stopped task; tasks with no current action are skipped.
	 */
	private void notifyTaskWaits(long millis, int[] taskIds) {
		synchronized (taskQueue) {
			Iterator i = taskQueue.iterator();
			while (i.hasNext()) {
				Task job = (Task) i.next();
				if ((job.isStopped()) || ((taskIds != null) &&
								(StringUtil.indexOf(job.getId(), taskIds) == -1))) // only the listed tasks
					continue;
				Action action = job.getCurrentAction();
				if (action == null) continue;
				action.shiftTime(millis);
			}
		}
	}

	/**
	 * Sums the five wait fields in long arithmetic, so large values don't wrap: 30 days is
	 * 2,592,000,000 ms, which is above Integer.MAX_VALUE. Example: 500 ms + 2 s + 1 min = 62,500;
	 * with 10,000 already elapsed it returns 52,500. The result goes negative once elapsed passes
	 * the total.
	 */
	private long computeWaitMillis(final Action action, final Bundle varsMap) {
		/* check for wait params */
		int millis = 0, seconds = 0, minutes = 0, hours = 0, days = 0;
		millis = resolveIntArg(action, 0, true, false, varsMap);
		seconds = resolveIntArg(action, 1, true, false, varsMap);
		minutes = resolveIntArg(action, 2, true, false, varsMap);
		hours = resolveIntArg(action, 3, true, false, varsMap);
		days = resolveIntArg(action, 4, true, false, varsMap);
		/* compute wait time */
		long waitMillis;
		// Integer.MAX_VALUE in any field makes the whole result Long.MIN_VALUE, returned without
		// subtracting elapsed time. Callers must test for it before doing arithmetic.
		if ((millis == Integer.MAX_VALUE) || (seconds == Integer.MAX_VALUE) || (minutes == Integer.MAX_VALUE) || (hours == Integer.MAX_VALUE) || (days == Integer.MAX_VALUE))
			waitMillis = Long.MIN_VALUE;
		else {
			waitMillis = millis + 1000L * seconds + 1000L * 60 * minutes +
			             1000L * 60 * 60 * hours + 1000L * 60 * 60 * 24 * days;
		}

		if (waitMillis == Long.MIN_VALUE)
			return Long.MIN_VALUE;
		else {
			return waitMillis - action.getElapsed();
		}
	}

	/* -------- wifi tether actions */

	private int applyWifiState(final String logname, final int op) {
		int result;

		if (NetworkHelper.hasWifiTether(this)) {
			WifiManager wm = (WifiManager) ServiceLocator.getService(this, Context.WIFI_SERVICE,
																				 "E", "dtw");
			if (wm == null) {
				Log.error("E", ResourceStrings.get(this, 1840, new Object[0]));
				result = -3;
			}
			else {
				int curstate = WifiTetherHelper.getWifiApState(wm);
				Log.debug("E", "current state: " + curstate);

				if (curstate == WifiManager.WIFI_STATE_UNKNOWN) {
					Log.warn("E", logname + ": skip, current AP state failed");
					result = -3;
				}
				else { // continue w toggle
					boolean working =
							(curstate == WifiManager.WIFI_STATE_ENABLED || curstate == WifiManager.WIFI_STATE_ENABLING);
					boolean toWork = toggleSetting(working, op);
					Log.debug("E", logname + ": cur: " + working + " new: " + toWork);
					if (working != toWork) {
						if (toWork) {
							result = applyWifiStatus(ActionUtil.getActionName(425), 0, false);
							waitMillis(200);
							if (cancelled) {
								Log.debug("E", logname + "skipping, time to leave");
								return result;
							}
							if (result == -1) {
								// An AP that is already enabling is only waited on; no enable
								// command is sent.
								if (curstate == WifiManager.WIFI_STATE_ENABLING) {
									waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, true);
									return result;
								}
								// A disable still in progress must finish before enable is issued.
								if (curstate == WifiManager.WIFI_STATE_DISABLING)
									waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, true);
								if (cancelled) {
									Log.debug("E", logname + ": skipping, time to leave");
									return result;
								}
								Log.debug("E", logname + ": setWifiEnabled()");
								boolean tmpResult = WifiTetherHelper.setWifiApEnabled(wm, true);
								if (tmpResult) { // issued command okay
									waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, true);
									return result;
								}
								Log.warn("E", logname + ": enable failed");
								return -3;
							}
							Log.warn("E", logname + ": wifi disable failed");
							return result;
						}
						else { // tether off
							// A disable already in progress is waited out rather than issued
							// again.
							if (curstate == WifiManager.WIFI_STATE_DISABLING) {
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, true);
								return -1;
							}
							if (curstate == WifiManager.WIFI_STATE_ENABLING)
								waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, true);
							if (cancelled) {
								Log.debug("E", logname + ": skipping, time to leave");
								return -1;
							}

							boolean tmpResult = WifiTetherHelper.setWifiApEnabled(wm, false);
							if (tmpResult) { // issued command okay
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, true);
								return -1;
							}
							Log.warn("E", "wifi disable failed");
						}
					}
					result = -1;
				}
			}
		}
		else {
			Log.debug("E", logname + ": not supported");
			Log.debug("E", logname + ": haveApi: " + WifiTetherHelper.hasApi());
			Log.debug("E", logname + " supported: " + NetworkHelper.isWifiTetherSupported(this));
			Log.debug("E", logname + " regex: " + StringUtil.join(NetworkHelper.getWifiTetherRegexes(this), ","));
			result = -3;
		}

		return result;
	}

	/* -------- tethering actions */

	private int applyTetherState(final String logname, final int op) {
		int result;

		if (NetworkHelper.hasTethering(this)) {
			final String regex = NetworkHelper.getTetherRegex(this);
			if (regex == null) {
				Log.warn("E", logname + ": no regexs");
				result = -3;
			}
			else {
				// Already tethered if any tethered interface matches the regex. Enabling also
				// needs a matching tetherable interface.
				boolean tethered = StringUtil.matchIndex(regex, NetworkHelper.getTetheredInterfaces(this)) != -1;
				String[] tethered2 = NetworkHelper.getTetherableInterfaces(this);
				for (String s : tethered2) {
					Log.debug("E", "tetherable: " + s);
				}

				final boolean canTether = StringUtil.matchIndex(regex, tethered2) != -1;
				final boolean wantedtofc = toggleSetting(tethered, op);

				Log.debug("E", logname + ": " + tethered + " -> " + wantedtofc);

				if (wantedtofc && !canTether) {
					Log.warn("E", logname + ":  regex: " + regex + " not tetherable ATM");
					result = -3;
				}
				else {
					// When no change is needed the result is -1.
					if (tethered != wantedtofc) {
						boolean res = false;
						if (wantedtofc) {
							Log.debug("E", "try tether " + regex);
							res = NetworkHelper.tether(this, regex);
						}
						else {
							Log.debug("E", "try untether " + regex);
							res = NetworkHelper.untether(this, regex);
						}

						if (res)
							result = -1;
						else
							result = -3;
					}
					else result = -1;
				}
			}
		}
		else {
			Log.debug("E", logname + ": not supported");
			result = -3;
		}

		return result;
	}

	/* -------- wifi status actions */

	private int applyWifiStatus(final String logname, final int op, final boolean checkTether) {
		int result = -1;

		WifiManager wm = (WifiManager) ServiceLocator.getService(this, Context.WIFI_SERVICE,
																			 "E", "doWifiStatus");
		if (wm == null) {
			Log.error("E", ResourceStrings.get(this, 1840, new Object[0]));
			result = -3;
		}
		else {
			// Called both before and after reading the AP state, so neither read falls within 1 s
			// of the monitor turning wifi off.
			waitForMonitorWifi(logname + ": preAP");
			Log.debug("E", "check AP state");
			int tethState;
			if (checkTether && NetworkHelper.hasWifiTether(this))
				tethState = WifiTetherHelper.getWifiApState(wm);
			else
				tethState = 1; // treat the AP as disabled
			Log.debug("E", "AP state: " + tethState);
			if ((tethState == 3) || (tethState == 2))
				Log.debug("E", "skipping wifi enable, wifi tether enabl(ed|ing)");
			else {
				waitForMonitorWifi(logname + ": postAP");

				int curstate = wm.getWifiState();
				Log.debug("E", "current state: " + curstate);

				if (curstate == WifiManager.WIFI_STATE_UNKNOWN) {
					Log.debug("E", logname + ": current wifi state unknown, continue anyway");
				}
				else if (curstate == WifiManager.WIFI_STATE_ENABLED) { // check functionality
					if (!wm.pingSupplicant()) {
						Log.debug("E", "action wifi: wifi supplicant not responding, continuing anyway");
					}
				}

				// WIFI_STATE_UNKNOWN counts as not working, so a requested on-state leads to an
				// enable attempt.
				boolean working =
						(curstate == WifiManager.WIFI_STATE_ENABLED || curstate == WifiManager.WIFI_STATE_ENABLING);
				Log.debug("E", "curval: " + curstate);

				final boolean toWork = toggleSetting(working, op);
				Log.debug("E", logname + ": cur: " + working + " new: " + toWork);

				if (working != toWork) {
					if (toWork) {
						if (curstate == WifiManager.WIFI_STATE_ENABLING) {
							waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
							result = -1;
						}
						else {
							if (curstate == WifiManager.WIFI_STATE_DISABLING)
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
							if (cancelled) {
								Log.debug("E", logname + ": skipping, time to leave");
								result = -1;
							}
							else {
								Log.debug("E", logname + ": setWifiEnabled()");
								boolean tmpResult = wm.setWifiEnabled(true);
								if (tmpResult) { // issued command okay
									waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
									result = -1;
								}
								else {
									result = -3;
									Log.warn("E", logname + ": enable failed");
								}
							}
						}
						// Reached on every path that asked for wifi on, whether the enable
						// succeeded, failed or was cancelled.
						MonitorService.markWifiOn("E/doWifiStatus1");
					}
					else { // wifi off
						if (curstate == WifiManager.WIFI_STATE_DISABLING)
							waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
						else {
							if (curstate == WifiManager.WIFI_STATE_ENABLING)
								waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
							if (cancelled) {
								Log.debug("E", logname + ": skipping, time to leave");
							}
							else {
								boolean tmpResult = wm.setWifiEnabled(false);
								if (tmpResult) { // issued command okay
									waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
								}
								else {
									Log.warn("E", "wifi disable failed");
								}
							}
						}
					}
				}
				else {
					if (toWork)
						MonitorService.markWifiOn("E/doWifiStatus2");
				}
			}
		}

		return result;
	}

	/**
	 * Polls every 100 ms until at least 1000 ms have passed since the monitor disabled wifi.
	 */
	private void waitForMonitorWifi(final String logname) {
		while (MonitorService.msSinceWifiDisabled() < 1000) {
			Log.debug("E", logname + ": monitor just disabled wifi, give wifi manager time to effect");
			waitMillis(100);
		}
	}

	/* -------- wait action */

	private int runWaitAction(final Action action, final int taskId,
														final Bundle varsMap) {
		// Proxy type 1 with a 20 s limit; any failure to start maps to -3.
		boolean result = startProxy(1, taskId, 20, action, varsMap);
		return result ? -1 : -3;
	}

	/* --------- timed execution */

	// for proxy processes with no return value
	private int runTimedAction(final Action action, final int taskId,
														 final Bundle varsMap) {
		// Example: with the bool arg on and "csnipD" at its default of 2, the limit is 15 + 2 = 17
		// s. Root uses proxy type 3, otherwise 0.
		int seconds;
		if (action.getBoolArg(3).isOn()) seconds = 15;
		else seconds = 10;

		seconds += prefs.getInt("csnipD", 2);

		final boolean root = action.getBoolArg(4).isOn() || DeviceUtils.prefersRoot(this);

		boolean result = startProxy(root ? 3 : 0, taskId, seconds, action, varsMap);
		return result ? -1 : -3;
	}

	/* -------- wait alarm stuff */

	private void setWaitAlarm(final long millis) {
		AlarmManager alarmManager = (AlarmManager)
				ServiceLocator.getService(this, Context.ALARM_SERVICE, "E", "setWA");

		Log.debug("E", "set wait alarm for " + millis + "ms");
		if (alarmManager != null) {
			synchronized (stateLock) {
				if (millis == 0)
					cancelWaitAlarm(alarmManager, "setWaitAlarm");
				else if (millis < 0)
					Log.debug("E", "not setting wait alarm for negative time " + millis + "ms");
				else if (millis < 2000)
					Log.debug("E", "don't bother setting wait alarm for < 2s");
				else {
					alarmIntent = PendingIntent.getBroadcast(this, 0,
																									 createAlarmIntent(this), PendingIntent.FLAG_CANCEL_CURRENT);

					startTime = System.currentTimeMillis() + millis;
					scheduleAlarm(alarmManager, AlarmUtils.shouldWake(this, isScreenOn2()), "set");
				}
			}
		}
	}

	final boolean isScreenOn2() {
		PowerManager pm = (PowerManager)
				ServiceLocator.getService(this, Context.POWER_SERVICE, "E", "screenOn");
		return pm.isScreenOn();
	}

	/**
	 * Uses startTime and alarmIntent as last set under stateLock, so these must be assigned before
	 * this call.
	 */
	private void scheduleAlarm(final AlarmManager alarmManager,
														 final boolean isAwake,
														 final String logname) {
		AlarmUtils.set(alarmManager, AlarmManager.RTC_WAKEUP,
						startTime,
						alarmIntent, isAwake, "E/" + logname);
	}

	/**
	 * Public so the same component and action can be rebuilt elsewhere; PendingIntent matching
	 * compares these.
	 */
	public static Intent createAlarmIntent(final Context ctx) {
		final Intent i = new Intent(ctx, ReceiverStaticAlwaysOn.class);
		i.setAction("net.ixletro.android.tasker.WILLYUM");
		return i;
	}

	/* -------- fix and tts status */

	final boolean isFixFinished() {
		synchronized (asyncLock) {
			if ((active || busy) && (!groupDeadlines.containsKey(WAIT_NAME_FIX) ||
						System.currentTimeMillis() > (Long) groupDeadlines.get(WAIT_NAME_FIX))) {
				Log.debug("E", "fix timed out, force stop");
				stopLocationListeners(true, true, true, true);
			}
			if (!active && !busy) {
				Log.debug("E", "fix finished, remove wait flag");
				removeWaitLocked(WAIT_NAME_FIX);
				return true;
			}
			else return false;
		}
	}

	public final void onUtteranceCompleted(final String ttsId, final String error, final boolean finished) {
		File saveconfig = null;

		Log.debug("E", "onUtteranceCompleted: " + ttsId + " id: " + null + " err: " + finished);

		// The third argument, not error, decides whether the waiting speech task gets flagged; the
		// error flag is set only when that task's current action is marked error-fatal.
		boolean failed = finished;

		// tts is nulled whether or not the engine is shut down, so later isTtsFinished calls
		// return true at once. The speech wait is removed after speechLock is released.
		synchronized (speechLock) {
			if (tts != null) {
				Log.debug("E", "TTS shutdown");

				RingerUtil.cancel(this, 76);

				// keep the config file aside while the engine shuts down
				if (configFile != null) {
					String confFile = configFile.toString();
					String savedFilename = confFile + ".save";
					saveconfig = new File(savedFilename);
					configFile.renameTo(saveconfig);
				}

				if (Settings.ttsShutdownEnabled(this)) {
					tts.shutdown();
				}

				tts = null;

				// put the config file back
				if (saveconfig != null)
					saveconfig.renameTo(configFile);
			}
			configFile = null;

			resetTtsState();
		}

		if (failed) {
			final Task job = (Task) jobsByName.get(WAIT_NAME_SPEECH);
			if (job != null && job.getCurrentAction().isErrorFatal()) {
				job.setErrorFlag(true);
			}
		}

		removeWaitLocked(WAIT_NAME_SPEECH);
	}

	/**
	 * Returns false for 500 ms after speech starts and while init is unreported; once the engine
	 * stops speaking it calls onUtteranceCompleted, which clears tts. That nested lock on
	 * speechLock is safe because Java monitors are reentrant.
	 */
	final boolean isTtsFinished() {
		synchronized (speechLock) {
			if (tts != null) {
				if (System.currentTimeMillis() - lastSpeechTime < 500) {
					Log.debug("E", "TTS just started speech, let it get moving");
					return false;
				}
				else if (state == -34234) { // init not yet reported
					Log.debug("E", "TTS still initializing");
					return false;
				}
				else {
					if (tts.isSpeaking()) {
						Log.debug("E", "TTS still speaking");
						return false;
					}
					else {
						onUtteranceCompleted("stopTTSIfFinished", null, false);
					}
				}
			}
			return true;
		}
	}

	/* -------- if finder */

	private static void setElseFlagAt(final Task t, final int pos, final boolean val) {
		final List tmpList = t.findActions(pos, false, false, true);
		if (tmpList.isEmpty())
			Log.error("E", "task position " + pos + ": else without header if");
		else
			((Action) tmpList.get(0)).setElseFlag(val);
	}

	/* -------- block skipping */

	private static void skipToEndOfBlock(final Task task,
																			 final int sI, final int jI, final int eI,
																			 boolean zeroRamToFirst) {
		int lastActionCode;
		int eblocksleft = 1;
		while (true) {
			if (task.getActionIndex() < task.actions.size() - 1)
				lastActionCode = task.getAction(task.getActionIndex() + 1).getCode();
			else lastActionCode = -1;

			if (lastActionCode == sI) {
				eblocksleft++;
				task.nextAction();
			}
			else if (lastActionCode == eI) {
				eblocksleft--;
				task.nextAction();
				if (eblocksleft == 0)
					break;
			}
			else if (lastActionCode == jI && eblocksleft == 1) {
				break;
			}
			else if (lastActionCode == -1) {
				break;
			}
			else
				task.nextAction();

			// Clears state on every action stepped onto, including the closing eI.
			if (zeroRamToFirst) {
				Log.debug("E", "in-between action: " + lastActionCode + ": clear state");
				task.getCurrentAction().clearState();
			}
		}
		Log.debug("E", "skipToEndOfBlock, " + sI + ", new action " + task.getActionIndex());
	}


	/* -------- go back to the start of the block, clearing state on the way */

	private static void skipToStartOfBlock(final Task task,
																				 final int eI, final int bI, boolean zeroRamToLast) {
		int lastActionCode;
		int eblocksleft = 1;
		Log.debug("E", "skipToStartOfBlock, 39");
		while (true) {
			if (task.getActionIndex() > 0)
				lastActionCode = task.getAction(task.getActionIndex() - 1).getCode();
			else lastActionCode = -1;

			if (lastActionCode == 40) {
				eblocksleft++;
			}
			else if (lastActionCode == 39) {
				eblocksleft--;
				if (eblocksleft == 0) {
					task.previousAction();
					break;
				}
			}
			else if (lastActionCode == -1) {
				break;
			}

			task.previousAction();
			task.getCurrentAction().clearState();
		}
	}

	/* -------- task queue */

	private int getLatestTaskTime() {
		int latestTime = Integer.MIN_VALUE;
		Iterator i = waitingKeys.iterator();
		while (i.hasNext()) {
			String s2 = (String) i.next();
			Task t = (Task) jobsByName.get(s2);
			if ((t != null) && !t.isFinished()) {
				final int tmpTime = t.getTime();
				if (tmpTime > latestTime)
					latestTime = tmpTime;
			}
		}

		return latestTime;
	}

	/* -------- location actions */

	private void stopLocationListeners(final boolean stopGPS, final boolean stopNet,
																		 final boolean removeListeners,
																		 final boolean clearFlags) {
		synchronized (asyncLock) {
			LocationManager lm = (LocationManager) ServiceLocator.getService(this,
																															Context.LOCATION_SERVICE, "E", "sgf");
			if (stopNet) {
				if (removeListeners && netListener != null) {
					Log.debug("E", "remove Net listener");
					lm.removeUpdates(netListener);
					netListener = null;
				}
				if (clearFlags)
					busy = false;
			}

			if (stopGPS) {
				if (removeListeners && gpsListener != null) {
					Log.debug("E", "remove GPS listener");
					lm.removeUpdates(gpsListener);
					gpsListener = null;
				}
				if (clearFlags)
					active = false;
			}
		}
	}

	/**
	 * Uses the same mode mapping as requestLocationFix: 0 GPS, 1 network, 2 both.
	 */
	private void stopLocationFix(final Action action) {
		int prefs = action.getIntArg(0).getValue();

		stopLocationListeners(prefs == 0 || prefs == 2,
						(prefs == 1 || prefs == 2),
								true, true);
	}

	/**
	 * Mode 0 is GPS, 1 is network and 2 is both. maxSeconds of Integer.MAX_VALUE returns -3. A
	 * listener that already exists is kept and logged, not replaced, yet still counts as
	 * registered.
	 */
	private int requestLocationFix(final Action action, final Bundle varsMap) {
		int prefs = action.getIntArg(0).getValue();

		int maxSeconds = resolveIntArg(action, 1, true, false, varsMap);
		final boolean waitFor = getBoolParam(action, 2);
		aborted = getBoolParam(action, 3);

		final boolean doGps = prefs == 0 || prefs == 2;
		final boolean doNet = prefs == 1 || prefs == 2;

		// Reset before registering so stale results from an earlier fix are not reported.
		lastLocation = null;
		fixAttempts = 0;

		final LocationManager lm = (LocationManager) ServiceLocator.getService(this,
																																	Context.LOCATION_SERVICE, "E", "dgf");
		if ((maxSeconds != Integer.MAX_VALUE)) {
			if (lm == null) {
				Log.error("E", "no location manager");
				return -3;
			}
			else {
				if (doNet) {
					if (netListener == null) {
						Log.debug("E", "register net listener");
						netListener = new NetLocationListener(this);
						// Callbacks are delivered on the main looper, whichever thread requested
						// them.
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, netListener,
																			Looper.getMainLooper());
						busy = true;
					}
					else Log.error("E", "couldn't start net fixes, already have location listener");
				}

				if (doGps) {
					if (gpsListener == null) {
						Log.debug("E", "register GPS listener");
						gpsListener = new GpsLocationListener(this);
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener,
																			Looper.getMainLooper());
						active = true;
					}
					else Log.error("E", "couldn't start GPS fixes, already have location listener");
				}

				final boolean registered = gpsListener != null || netListener != null;

				// With waitFor, only a deadline is stored and -5 is returned. Otherwise a timed
				// wait is added and -1 is returned.
				if (registered) {
					if (waitFor) {
						groupDeadlines.put(WAIT_NAME_FIX, timeAfterSeconds(maxSeconds));
						return -5;
					}
					else {
						addWait(WAIT_NAME_FIX, maxSeconds);
						return -1;
					}
				}
			}
		}

		return -3;
	}

	/* ----- flashlight */

	private int setFlashlight(final String logName, final Action action, final Bundle varsMap) {
		int result;
		final Intent torch =
				AppInfo.resolve(this.getPackageManager(),
								ComponentType.Service,
								new Intent("com.teslacoilsw.intent.FLASHLIGHT"));
		if (torch == null) {
			Log.warn("E", logName + ": failed to resolve service intent com.teslacoilsw.intent.FLASHLIGHT");
			result = -3;
		}
		else {
			final String[] opNames = new String[]{"off", "on", "toggle"};
			final int opCode = action.getIntArg(0).getValue();
			final int strobeInterval = opCode == 1 ? getIntParam(action, 1, varsMap) : 0;

			// Integer.MAX_VALUE from the parameter fails the action with -3 before any intent is
			// sent.
			if (strobeInterval == Integer.MAX_VALUE)
				result = -3;
			else {
				final String opName = opNames[opCode];
				if (strobeInterval > 0)
					torch.putExtra("strobe", strobeInterval);
				else
					torch.putExtra(opName, true);
				if (startService(torch) == null) {
					Log.debug("E", action.getName() + ": failed to start service");
					result = -3;
				}
				else result = -1;
			}
		}

		return result;
	}

	/* ---- SleepBot intent */

	private int sendSleepbotIntent(boolean sleep, String awakeNote) {
		int result;

		Intent sleepIntent = new Intent("android.intent.action.RUN");
		sleepIntent.setClassName("com.lslk.sleepbot", "com.lslk.sleepbot.IntentAPI");
		sleepIntent.putExtra("key", "app@mail.example");
		sleepIntent.putExtra("api", 1);
		sleepIntent.putExtra("debug", "alarm1");
		if (sleep)
			sleepIntent.putExtra("Sleep", true);
		else {
			sleepIntent.putExtra("Wake up", true);
			// awakeNote must be non-null; an empty note adds no extra.
			if (awakeNote.length() > 0)
				sleepIntent.putExtra("Note", awakeNote);
		}

		sleepIntent.putExtra("DialogFree", true);

		boolean ok = startIntentWithFlags(sleepIntent, true);
		result = ok ? -1 : -3;

		return result;
	}


	/* -----*/

	public static void sendTaskCompleteBroadcast(final Context context,
																							 final String taskName,
																							 final String retString,
																							 final boolean success) {
		Intent bcastIntent = new Intent("net.ixletro.android.tasker.ACTION_TASK_COMPLETE");
		bcastIntent.setData(Uri.fromParts("task", taskName, null));
		bcastIntent.putExtra("success", success);
		if (retString != null) {
			String s = retString;
			s = Encoding.escape(s);
			bcastIntent.putExtra("output", s);
		}

		context.sendBroadcast(bcastIntent);
	}

	public static List getActiveTaskNames() {
		synchronized (activeTaskNames) {
			return StringUtil.toList(activeTaskNames);
		}
	}

	/**
	 * Wraps every name in commas, so {a, b} gives ",a,b," (in HashSet order) and ",name," can be
	 * searched as a substring. An empty set gives "".
	 */
	public static String getActiveTaskNamesCsv() {
		StringBuilder s = new StringBuilder();

		synchronized (activeTaskNames) {
			boolean docomma = activeTaskNames.size() > 0;
			if (docomma) s.append(",");
			Iterator i = activeTaskNames.iterator();
			while (i.hasNext())
				s.append((String) i.next()).append(",");
		}

		return s.toString();
	}

	/**
	 * Unnamed tasks are left out of the set.
	 */
	final void updateActiveTasks() {
		synchronized (activeTaskNames) {
			activeTaskNames.clear();
			Iterator i = taskQueue.iterator();
			while (i.hasNext()) {
				Task job = (Task) i.next();
				if (job.hasName())
					activeTaskNames.add(job.getName());
			}
		}

		RingerUtil.update(this, 77);
	}

	private static Intent makeWidgetIntent(final String wid) {
		return new Intent("net.ixletro.android.zoom.ACTION_MAKE_CHANGES").setData(Uri.parse("widget://" + wid));
	}

	/* ---- mobile data actions */

	private int applyMobileData(final String logname, final int op) {
		int result = -3;

		final ConnectivityManager cm = (ConnectivityManager)
				ServiceLocator.getService(this, Context.CONNECTIVITY_SERVICE,
																 "E", "dmdd");

		if (cm != null) {
			final boolean mobileDataOn = NetworkHelper.isMobileDataEnabled(cm);
			final boolean wanted = toggleSetting(mobileDataOn, op);

			Log.debug("E", logname + ": cur: " + mobileDataOn + " want: " + wanted);

			if (wanted!=mobileDataOn) {
				if (StringUtil.isMarshmallowOrLater()) { // android 6.0+
					boolean root = RootChecker.isRooted(this);
					if (root) {
						result = ShellRunner.run(true, 5000, "svc data " + (wanted ? "enable" : "disable"))==0 ? -1 : -3;
					}
					else { // android 6.0 or later, no root
						Log.warn("E", logname + ": unrooted device on 6.0+, no toggle options");
						result = -3;
					}
				}
				else if (NetworkHelper.hasMobileDataApi()) {
					NetworkHelper.setMobileDataEnabled(cm, wanted);
					result = -1;
				}
				else {
					Log.warn("E", logname + " no mobile data API and no root, failed");
					result = -3;
				}

				// Runs after any toggle attempt, whether it succeeded or failed.
				waitMillis(300);
				reportCode("99");
			}
		}

		return result;
	}

}
