package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.KeyCharacterMap;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.android.internal.telephony.ITelephony;
import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Runs task actions. Static fields are shared by every instance; speech runs
 * under ttsLock, control actions under controlLock and cleanup under cleanupLock.
 *
 * Runs the actions of a task. Action helpers return -1 when the action went through and -3 on
 * failure. An int param that comes back as Integer.MAX_VALUE could not be resolved.
 *
 * Carries out task actions. It is also the error listener for the shared MediaRecorder.
 *
 * Image actions share one static bitmap, so every read or replacement of cachedBitmap is done
 * while holding lock.
 *
 * Action methods return -1 for success and -3 for failure.
 *
 * Action handlers return -1 when the action was initiated and -3 when it failed.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
	private static List trackList;
	/**
	 * Guards cachedBitmap and iconLoaded, which change together.
	 */
	private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean busyFlag = false;
	static Object syncLock = new Object();
	private static Pattern primaryPattern = null;
	private static Pattern secondaryPattern = null;
	private static Map globalMap = new HashMap<>();
	/**
	 * Guards alarmIntent and startTime.
	 */
	private static Object stateLock = new Object();
	private static Object locationLock = new Object();
	private static LocationListener primaryLocationListener = null;
	private static LocationListener secondaryLocationListener = null;

	// true while a service start is pending, keeps the wakelock held
	private static Boolean startPending = new Boolean(false);
	// guards startPending: startPending itself is replaced on each write, so it can't serve as the lock
	private static final Object startPendingLock = new Object();

	private static volatile Set pendingSet = new HashSet<>();
	private static Set registeredSet = new HashSet<>();
	private static int lastIndex = -1;

	SharedPreferences prefs;

	private void logRunEvent(Task macro, TaskRunStatus type) {
		RunLog.logTask(this, prefs, type, macro);
	}

	/**
	 * A null text becomes empty, for example id 7 and "abc" give "abc\n7".
	 */
	static String formatWithId(int id, String text) {
		return new StringBuilder().append(text == null ? "" : text).append("\n").append(id).toString();
	}

	static Task handleNewTaskFor(ExecuteService service, Bundle bundle, boolean start) {
		return service.handleNewTask(bundle, false);
	}

	static ActionResult runActionStep(ExecuteService service, Task task, Action action, int position, int startId) {
		ActionResult result = new ActionResult(-1);

		if(action == null) {
			Log.error("E", "null action, end macro");
			task.setActive(false);
		} else {
			int code = action.getCode();
			String prefix = "exe: " + task.getName();

			if(Log.isEnabled()) {
				Resources resources = service.getResources();
				StringBuilder builder = new StringBuilder();
				builder.append(prefix).append(" / ").append(action.describe(resources, true));
				if(action.hasCondition()) {
					// Code 37 is joined to its condition by a space, all other actions by " If ".
					if(action.getCode() != 37)
						builder.append(" If ");
					else
						builder.append(' ');
					builder.append(action.getCondition().describe(resources));
				}
				Log.debug("E", builder.toString());
			}

			// Code 30 with time already waited skips the condition test entirely and goes straight to
			// the action.
			boolean skipCondition = action.getCode() == 30 && action.getElapsed() != 0L;

			if(!action.isEnabled()) {
				result.code = -5;
			} else {
				// an else only runs when its header if did not match
				if(code == 43) {
					// With no enclosing header the else counts as matched, so its block is skipped
					// rather than run.
					List headers = task.findEnclosing(position, false, false, true);
					boolean headerMatched;
					if(headers.isEmpty()) {
						Log.error("E", "task position " + position + ": else without header if");
						headerMatched = true;
					} else {
						headerMatched = ((Action) headers.get(0)).isMatched();
					}
					if(headerMatched) {
						skipBlock(task, 37, -1, 38, false);
						result.code = -1;
						return result;
					}
				}

				if(!skipCondition) {
					ConditionSetup.prepare(service);
					if(!action.testConditions(service, true, task.getLocalVariables(), task.getParentVariables(),
							"doRunAction[" + action.getLabel() + "]")) {
						if(code == 37) {
							action.setMatched(false);
							skipBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if(code == 43) {
							markElse(task, position, false);
							skipBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if(code == 39) {
							skipBlock(task, 39, -1, 40, true);
							result.code = -1;
							return result;
						}
						if(code == 35) {
							action.restartWait();
							// Code 35 with a failed condition starts its wait over and runs it; the
							// wait gives -2, so the condition is tested again after it.
							return service.executeAction(action, task, position, startId);
						}
						Log.debug("E", "condition failed");
						// -7 marks a failed condition on an ordinary action; -5 marks a disabled
						// one; -1 is the default result, also returned for a null action after the
						// task is deactivated.
						result.code = -7;
						return result;
					}
				}

				if(code == 40) {
					// -2 tells the caller that the position was moved back to the start of the
					// code 39 block, not advanced.
					skipToStartOfBlock(task, 39, 40, true);
					result.code = -2;
				} else if(code == 35) {
					result.code = -1;
				} else if(code == 37) {
					// Records the match so a following code 43 action, through findEnclosing, can
					// tell whether its header already ran.
					action.setMatched(true);
					result.code = -1;
				} else if(code == 43) {
					markElse(task, position, true);
					result.code = -1;
				} else {
					result = service.executeAction(action, task, position, startId);
				}
			}
		}
		return result;
	}

	static void notifyListeners(ExecuteService service, int taskId, int actionIndex, int total, int state) {
		synchronized(service.listeners) {
			for(Object listener : service.listeners.toArray())
				((ExecuteListener) listener).onProgress(taskId, actionIndex, total, state);
		}
	}

	static void notifyActionFinished(ExecuteService service, int taskId, int actionIndex, int code, ActionStatus status,
			SpannableStringBuilder builder, int start, int end, Bundle vars) {
		// For error statuses vars must be non-null; %err is always appended, %errmsg only when
		// present.
		if(status == ActionStatus.Err || status == ActionStatus.Exception) {
			String err = vars.getString("%err");
			String errMsg = vars.getString("%errmsg");
			Log.appendToBuilder(service, builder, 2, "E", StringRes.get(service, 1561, new Object[0]) + ": " + err);
			if(errMsg != null)
				Log.appendToBuilder(service, builder, 2, "E", errMsg);
		}
		// Listeners are walked while holding the list's lock, so adding or removing a listener
		// must lock the same list; a snapshot lets a listener remove itself from its callback.
		synchronized(service.listeners) {
			for(Object listener : service.listeners.toArray())
				((ExecuteListener) listener).onActionDone(taskId, actionIndex, code, status, builder, start, end);
		}
	}

	static void handleTaskResultFor(ExecuteService service, int id, Bundle vars, Task task) {
		service.handlePluginFinish(id, vars, task);
	}

	static void reportErrorFor(ExecuteService service, int id, String message) {
		service.logResource(id, message);
	}

	static void reportExceptionFor(ExecuteService service, int id, String message, Exception ex) {
		service.logPrefsException(id, message, ex);
	}

	static void stopJsiFor(ExecuteService service, int id, boolean keep) {
		service.stopJsi(id, keep);
	}

	static void updateWaitAlarmFor(ExecuteService service, AlarmManager manager, boolean set, String reason) {
		service.scheduleAlarm(manager, set, reason);
	}

	static void notifyTextFor(ExecuteService service, String text) {
		service.notifyMessage(text);
	}

	static void setTtsStatusFor(ExecuteService service, int status, String by) {
		service.setTtsStatus(status, by);
	}

	static void skipForLoop(ExecuteService service, Task task, int start, int middle, int end, boolean forward) {
		skipBlock(task, 39, -1, 40, true);
	}

	static void stopLocationListenersFor(ExecuteService service, boolean stopGps, boolean stopNet, boolean removeListeners, boolean clearFlags) {
		service.stopLocationListeners(stopGps, stopNet, removeListeners, true);
	}

	static boolean stopServiceResultFor(ExecuteService service, int startId) {
		return service.stopServiceResult(startId);
	}

	static boolean matchesFileNameFor(ExecuteService service, String name, boolean recurse, boolean matchNames, String match) {
		return matchesFileName(name, recurse, matchNames, match);
	}

	static int resetFixAttempts(ExecuteService service, int value) {
		service.fixAttempts = 0;
		return 0;
	}

	static Intent buildMacroIntentFor(Context ctx, Task macro, int intFlags, int groupID, int ppi, String caller,
			List jtpkPaths, String var, Bundle lvars) {
		return buildMacroIntent(ctx, macro, intFlags, groupID, ppi, caller, jtpkPaths, var, lvars);
	}

	static boolean isStillWaitingFor(ExecuteService service, String key) {
		return service.isStillWaiting(key);
	}

	/** Ends a wait from another thread; waitingKeys first, as isStillWaiting holds it while it polls. */
	static void endWaitFor(ExecuteService service, String key) {
		synchronized(service.waitingKeys) {
			service.removeWaitLocked(key);
		}
	}

	static void killLongPausedTasks(ExecuteService service) {
		// Run IDs are collected first and stopped after the loop, so stopTask is never called
		// while the queue is being iterated.
		synchronized(service.taskQueue) {
			List ids = null;
			for(Task task : (List<Task>) service.taskQueue) {
				if(task.isPaused() && task.getPausedTime() > 600000L) {
					if(ids == null)
						ids = new LinkedList<>();
					Log.debug("E", "task" + task.getTaskId() + ", paused > 600000");
					ids.add(Integer.valueOf(task.getRunId()));
				}
			}
			if(!StringUtil.isEmpty(ids)) {
				for(Integer id : (List<Integer>) ids)
					service.finishTaskGroup(id.intValue(), true, false);
			}
		}
	}

	static void removeFinishedTasks(ExecuteService service) {
		// jsiEngines before taskQueue, the lock order stopJsi (called below) keeps.
		synchronized(service.jsiEngines) {
		synchronized(service.taskQueue) {
			boolean removed = false;
			// Walks backwards so remove(index) does not shift entries that have not been visited
			// yet.
			for(int index = service.taskQueue.size() - 1; index >= 0; index--) {
				Task task = (Task) service.taskQueue.get(index);
				if(task.isFinished()) {
					Log.debug("E", "remove finished task from q: " + task.getName());
					service.taskQueue.remove(index);
					// Flag 2 on the task selects ExitErr in the run log and a failure result in
					// notifyTaskDone.
					RunLog.logTask(service, service.prefs, task.hasFlag(Task.FLAG_ERROR) ? TaskRunStatus.ExitErr : TaskRunStatus.ExitOK, task);
					service.applyTaskToOthers(task);
					service.updateActiveTasks();
					sendTaskCompleteBroadcast(service, task.getName(), task.getCaller(), !task.hasFlag(Task.FLAG_ERROR));
					service.stopJsi(task.getId(), task.isJsiShared());
					removed = true;
				}
			}
			// The queue status is refreshed once after all removals, not once per task.
			if(removed)
				service.updateQueueStatus();
		}
		}
	}

	static void clearQueue(ExecuteService service) {
		synchronized(service.taskQueue) {
			service.taskQueue.clear();
			service.updateQueueStatus();
		}
	}

	static void scheduleCheckFromPrefs(ExecuteService service) {
		// The default of 1000 is used when "lmp" is not stored.
		service.waitMillis((long) service.prefs.getInt("lmp", 1000));
	}

	static void exeThreadTidyUp(ExecuteService service) {
		Log.debug("E", "exe thread tidy up");
		service.stopLocationListeners(true, true, true, true);
		service.onUtteranceCompleted("exeThreadTidy", null, false);

		if(service.cancelled) {
			for(String key : (Set<String>) service.waitingKeys) {
				if(key.startsWith("Scene Group ")) {
					// The prefix "Scene Group " is 12 characters long, so "Scene Group Foo" yields
					// "Foo". Waiting scene groups are destroyed only when the service is leaving.
					String sceneName = key.substring(12);
					Log.debug("E", "exeThreadTidyUp: timetoleave, destroy waiting: " + sceneName);
					service.destroyScene(sceneName);
				}
			}
		}

		synchronized(service.taskQueue) {
			for(Task task : (List<Task>) service.taskQueue)
				RunLog.logTask(service, service.prefs, TaskRunStatus.ExitKill, task);
		}

		// Ends the message loop of the calling thread, if it has one, after every queued task is
		// logged as killed.
		Looper looper = Looper.myLooper();
		if(looper != null)
			looper.quit();
	}

	/**
	 * Sets the pending-start flag and takes the wakelock before startService, so onDestroy of a
	 * stopping instance keeps the wakelock until handleStartIntent clears the flag. If
	 * startService throws, the flag is reset so a later onDestroy may release the wakelock.
	 */
	public static void startServiceSafely(Context ctx, Intent intent) {
		synchronized (startPendingLock) {
			startPending = true;
			WakeLockHelper.acquire(ctx, "E", true, false);
			try {
				ctx.startService(intent);
			} catch (Exception ex) {
				Log.exception("E", "startService", ex);
				startPending = false;
			}

		}
	}
	public static void startMacroService(Context ctx,
			Task macro,
			int intFlags,
			int groupID,
			int ppi,
			String caller,
			List jtpkPaths,
			String var,
			Bundle lvars) {
		final Intent intent = buildMacroIntent(ctx,
											   macro,
											   intFlags,
											   groupID,
											   ppi,
											   caller,
											   jtpkPaths,
											   var,
											   lvars);
		startServiceSafely(ctx, intent);
	}

	static Intent buildMacroIntent(Context ctx,
								   Task macro,
								   int intFlags,
								   int groupID,
								   int ppi,
								   String caller,
								   List jtpkPaths,
								   String var,
								   Bundle lvars) {
		final Intent intent = new Intent(ctx, ExecuteService.class);

		// A local variable bundle is created only when there is a variable or paths to add;
		// otherwise lvars stays as passed, possibly null.
		if(var != null || jtpkPaths != null) {
			if(lvars == null)
				lvars = new Bundle();

            RingerUtil.addVariables(var, jtpkPaths, lvars);
		}

		intent.putExtra("mcro", macro.pack(0).toBundle());

		intent.putExtra("flags", intFlags);
		// The extras gid and ppi are omitted for -1, and lvars and sc are omitted for null, so a
		// receiver must treat a missing key as the default.
		if(groupID != -1)
			intent.putExtra("gid", groupID);

		if(ppi != -1)
			intent.putExtra("ppi", ppi);

		if(lvars != null)
			intent.putExtra("lvars", lvars);

		if(caller != null)
			intent.putExtra("sc", caller);

		return intent;
	}

	public static void startMacroTask(Context ctx,
									  Task macro,
									  List jtpkPaths,
									  String var,
									  boolean isIntelligent) {
		startMacroService(ctx,
						  macro,
						  isIntelligent ? 1 : 0,
						  -1,
						  -1,
						  null,
						  jtpkPaths,
						  var,
						  null);
	}

	public static void runActions(Context ctx,
								  Action actions[],
								  int priority,
								  boolean isIntelligent) {
		runActionsWithVars(ctx, actions, priority, isIntelligent, null, null, null, null);
	}

	public static void runActionsDefault(Context ctx,
										 Action actions[],
										 boolean isIntelligent) {
		runActionsWithVars(ctx,
						   actions,
						   5,
						   isIntelligent,
						   null,
						   null,
						   null,
						   null);
	}

	public static void runActionsWithVars(Context ctx,
										  Action actions[],
										  int priority,
										  boolean isIntelligent,
										  List jtpkPaths,
										  String var,
										  Bundle lvars,
										  String caller) {
		final Task macro = ConfigStore.newTask();

		macro.setPriority(priority);

		// Null entries are skipped with a warning; if none remain, no service start is made.
		for(int i = 0; i < actions.length; i++) {
			Action a = actions[i];

			if(a == null)
				Log.warn("E", "lass: skipping null action index " + i);
			else
				macro.addAction(a);
		}

		if(macro.getActionCount() > 0) {
			startMacroService(ctx,
							  macro,
							  isIntelligent ? 1 : 0,
							  -1,
							  -1,
							  caller,
							  jtpkPaths,
							  var,
							  lvars);
		} else {
			Log.warn("E", "lass: no actions to execute");
		}
	}

	PendingIntent alarmIntent = null;

	private BroadcastReceiver receiver = null;

	private static int trackIndex;
	private static boolean shuffleTracks, showTitles;
    // the service's current TTS state
	private volatile int ttsStatus;

     // next execution ID, continually incremented
	int nextExecutionId = 1;

	private Handler uiHandler;
	private Handler actionHandler;
	private Handler messageHandler;
	private Handler idleHandler;
	private Handler timerHandler;

	private TextToSpeech tts = null;
    /**
     * Stays -1 until the first speech. The elapsed time then exceeds 5000 ms, so stillWaiting
     * treats the speech as finished unless the engine is speaking.
     */
	private long lastSpeechTime = -1;

	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private File configFile = null;

	private boolean stopping = false,
	                bound   = false;

	private static int playedCount;

    boolean aborted = false;

    Location lastLocation = null;
    int fixAttempts = 0;

    // queue of tasks
	List taskQueue = new ArrayList();
	int lastStartId = 0;

    // timeToLeave
	// when set, an interrupted wait reports failure
	/**
	 * Checked in the row loop of queryDatabase so a cancel stops reading rows.
	 */
	Boolean cancelled = false;

	List listeners = new ArrayList();
	WorkerThread workThread = null;

    // the set of things we are waiting on
	volatile Set waitingKeys = new HashSet();

    // task waiting on each key
	Map jobsByName = new HashMap();

    // type and deadline
	private Map groupDeadlines = new HashMap();

	private long lastCheckTime = 0L;

	long startTime;

	HashMap jsiEngines = new HashMap();

	private Handler handler = null;

	private Runnable workRunnable = new WorkRunnable(this);

	@Override
	public void onCreate() {
        super.onCreate();

		Log.debug("E", "oncreate");
		prefs = StringUtil.getPrefs(this);
		HttpAuth.restore(prefs);

		RunLog.logService(this, prefs, ServiceRunStatus.Start);

		RootChecker.check(this, "E.onCreate");

		if(DebugMonitor.isEnabled())
			DebugMonitor.start();

		TagTracker.register("E");

		DecimalSeparator.init(getBaseContext());

		timerHandler = new ExeTimerHandler(this);

		// handler exists only on new platforms and stays null otherwise.
		if(StringUtil.isNewPlatform()) {
			handler = new ExeBackgroundHandler(this);
		}

		actionHandler = new ExeActionHandler(this);
		uiHandler = new ExeUiHandler(this);
		messageHandler = new ExeMessageHandler(this);
		progressHandler = new ExeProgressHandler(this);

		idleHandler = new ExeIdleHandler();

		if(PlatformCheck.isSupported()) {
			if(net.ixletro.android.tasker.Settings.isScreenReceiverOn(this))
				setScreenReceiver(true);
		}
	}

	@Override
	public void onDestroy() {
		Log.debug("E", "ondestroy");

		setScreenReceiver(false);

		RunLog.logService(this, StringUtil.getPrefs(this), ServiceRunStatus.Stop);

		ShellRunner.shutdown();

		if(DebugMonitor.isEnabled())
			DebugMonitor.stop();

		joinWorkThread();

		synchronized(jsiEngines) {
			// The keys are copied to an array first, so stopJsi is not called while iterating the
			// live key set.
			Object[] keys = jsiEngines.keySet().toArray();
			for(Object key : keys)
				stopJsi((Integer) key, false);
		}

		synchronized(listeners) {
			listeners.clear();
		}

        super.onDestroy();

        cancelWaitAlarm(null, "onDestroy");

		// The monitor is disabled only for the kid app, and only when there are no active entries,
		// no scenes and a RingerUtil count of zero.
		if(Kid.isKidApp(this)
					&& ConfigStore.get(this).getActiveCount() == 0
					&& SceneLookup.getCount() == 0
					&& RingerUtil.getCount() == 0) {
			Log.debug("E", "onDestroy: disable monitor, not needed");
			MonitorService.disable(this, true);
		}

		// While a start is pending, the wakelock taken in startServiceSafely is left held for the
		// new start to inherit.
		synchronized(startPendingLock) {
			if(startPending)
				Log.debug("E", "not releasing wakelock, service start pending");
			else
				WakeLockHelper.release(this, "E");
		}

		Log.debug("E", "destroyed");
	}

	public final void kickWorkThread() {
		// Interrupts the worker only when it is in a timed wait or its state is unknown, so a
		// thread that is running or blocked on a lock is not disturbed. Ignored once cancelled is
		// set.
		synchronized(cancelled) {
			if(cancelled)
				Log.debug("E", "kick workthread: ignoring, time to leave");
			else if(workThread == null)
				Log.debug("E", "kick workthread: ignoring, null");
			else
				synchronized(this) {
					final Thread.State threadState = StringUtil.getThreadState(workThread);
					if(threadState == null || threadState.equals(Thread.State.TIMED_WAITING))
						workThread.interrupt();
					else
						Log.debug("E", "kick workthread: ignoring, thread state not null or timed wait");
				}
		}
	}

	final void joinWorkThread() {
		synchronized(cancelled) {
			Log.debug("E", "join: set timeToLeave");
			// Set before touching the thread so kickWorkThread stops interrupting it from here on.
			cancelled = true;
			if(workThread == null)
				Log.debug("E", "joinWorkThread: null, maybe it was never created");
			else {
				workThread.interrupt();
				final Thread.State threadState = StringUtil.getThreadState(workThread);
				if(threadState != null &&
				   (threadState.equals(Thread.State.BLOCKED) ||
						   threadState.equals(Thread.State.WAITING) ||
						   threadState.equals(Thread.State.TIMED_WAITING))) {
					// A thread that is blocked or waiting is not joined here, to avoid blocking
					// the caller; the join is retried after 500 ms on a Handler of the calling
					// thread's Looper.
					Log.debug("E", "workthread blocked, try again in 500ms");
					new Handler().postDelayed(new JoinRetryRunnable(this), 500);
				} else {
					// Repeats the join until it completes, because an InterruptedException leaves
					// workThread set.
					while(workThread != null) {
						try {
							Log.debug("E", "join");
							workThread.join();
							Log.debug("E", "joined");
							workThread = null;
						} catch(InterruptedException e) {
							Log.debug("E", "interrupted during thread join");
						}
					}
				}
			}
		}
	}

	private int resultCode = -1;

	@Override
	public void onStart(Intent intent, int startId) {
		handleStartIntent(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStartIntent(intent, startId);
		// Asks the system to redeliver the last intent if the process is killed before this start
		// ID is stopped.
		return START_REDELIVER_INTENT;
	}

	private void handleStartIntent(Intent intent, int startId) {
		synchronized(taskQueue) {
			// Marks the pending start from startServiceSafely as delivered, which lets onDestroy
			// release the wakelock again.
			synchronized(startPendingLock) {
				startPending = false;
			}
			Log.debug("E", "++++ on start, ID: " + startId);

			String action = null;

			if(intent == null)
				Log.debug("E", "onStart: null intent");
			else if((action = intent.getAction()) != null && action.equals("net.ixletro.android.tasker.WILLYUM")) {
				Log.debug("E", "got wait alarm ");
				kickWorkThread();
			} else if(action != null && action.equals("net.ixletro.android.tasker.RECCY")) {
				handleVoiceResults(intent);
			} else if(action != null && action.equals("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED")) {
				handlePluginFinishFromIntent(intent);
			} else {
				final Bundle extras = intent.getExtras();
				if(extras == null)
					Log.debug("E", "onStart: null extras");
				else
					handleNewTask(extras, true);
			}

			// The service stops itself only when the queue is empty and no client is bound. If
			// stopServiceResult refuses because a newer start ID exists, cancelled stays false and
			// the worker keeps running.
			if(taskQueue.size() == 0) {
				if(hasBoundClients())
					Log.debug("E", "queue empty but not stopping, have bound client(s)");
				else {
					Log.debug("E", "onStart: queue empty, stop self " + startId);
					if(stopServiceResult(startId)) {
						Log.debug("E", "nothing waiting set timeToLeave");
						cancelled = true;
					} else
						Log.debug("E", "onStart: queue empty but not stopping, new intent waiting");
				}
			}

			lastStartId = startId;

			Log.debug("E", "onstart done: " + startId);
		}
    }

	static volatile ProxyResult    proxyResult;
	static volatile MediaPlayer    mediaPlayer = null;
	static File                    playingDir;
	static Object                  actionLock  = new Object();
	static Object pendingLock = new Object();

	// media key codes, each followed by a further key code
	// indexed by button control code
	private static final int[] mediaKeyCodes = {
			KeyEvent.KEYCODE_MEDIA_NEXT,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
			KeyEvent.KEYCODE_MEDIA_PREVIOUS,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
			KeyEvent.KEYCODE_MEDIA_STOP,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
	};

	private static MediaRecorder mediaRecorder = null;
	/**
	 * Guards creation and configuration of mediaRecorder.
	 */
	private static Object recorderLock = new Object();

	volatile static HashMap mediaPlayers = new HashMap();

	final static Object stopLock = new Object();

	static volatile Bundle proxyResultBundle;
	static Object          proxyLock         = new Object();
	private static volatile boolean   proxyRunning   = false;



    private static volatile boolean iconLoaded = false;

    static Object staticLock = new Object();

    private static Pattern matchPattern = null;
    private static Pattern splitPattern = null;

    private static Map cache = new HashMap();

    /**
     * speechLock guards tts and configFile; asyncLock guards the fix flags and location listeners.
     */
    private static Object speechLock = new Object();

    private static Object asyncLock = new Object();

    /**
     * Static, so at most one network and one GPS listener exist across all instances.
     */
    private static LocationListener gpsListener = null;
    private static LocationListener netListener = null;







    private boolean active = false;
    private boolean busy = false;


    private int lastTaskId = -1;



    private Task handleNewTask(Bundle extras, boolean fromUI)
    {
        Task tj = null;

        Set<String> localVarNames = null;
        Bundle taskBundle = extras.getBundle("mcro");
        if (taskBundle == null)
        {
            Log.debug("E", "handleNewTask: null task bundle");
        }
        else
        {
            tj = new Task(new BundleData(taskBundle));

            int flags = extras == null ? 0 : extras.getInt("flags", 0);
            int groupID = extras == null ? -1 : extras.getInt("gid", -1);

            Log.debug("E", "handleNewTask: fromUI: " + fromUI);

            // Bit 1 of flags skips the monitor check. Without that bit, a task arriving while
            // MonitorService is not running is rejected with RejOff.
            if ((flags & 1) == 0)   // if not in program mode ...
            {
                // check if MonitorService running
                if (!MonitorService.isRunning(ExecuteService.this))
                {
                    notifyResource(276);
                    logRunEvent(tj, RunLogEvent.RejOff);
                    tj = null;
                }
            }

            // Collision mode 0 keeps the queued copy and rejects the newcomer. The false argument
            // leaves the queue untouched.
            if (tj != null && tj.getCollisionMode() == 0 && dropDuplicate(tj, false)) // only test for dup if new task is abort type
            {
                Log.debug("E", "onStart: ignoring new abort-type task " + tj.getLogName() + ", already in queue");
                Log.debug("E", tj.toDebugString(getResources()));

                logRunEvent(tj, RunLogEvent.RejCopy);
                tj = null;
            }

            if (tj != null && tj.getActionCount() == 0)
            {
                Log.error("E", "onStart: ignoring no-actions task " + tj.getLogName());
                Log.debug("E", tj.toDebugString(getResources()));

                RunLog.log(this, prefs, RunLogEvent.RejBad, tj);
                logRunEvent(tj, RunLogEvent.RejBad);
                tj = null;
            }

            if (tj != null && !tj.hasMatchedElses())
            {
                Log.error("E", "onStart: ignoring task with mismatched elses" + tj.getLogName());

                logRunEvent(tj, RunLogEvent.RejBad);
                tj = null;
            }

            if (tj != null && !tj.checkBlocks(true))
            {
                Log.error("E", "onStart: ignoring overlapping-blocks task " + tj.getLogName());

                logRunEvent(tj, RunLogEvent.RejBad);
                tj = null;
            }

            if (tj != null)    // happy with tj at this time
            {
                tj.setReceivedTime(System.currentTimeMillis()); // arrived

                // Collision mode 1 removes the first matching queued copy before the size check,
                // so the freed slot counts. For example, with mqt 10 and 10 queued tasks including
                // a copy, the new task is still accepted.
                if (tj.getCollisionMode() == 1 && dropDuplicate(tj, true))
                    Log.debug("E", "onStart: replaced existing task " + tj.getLogName());

                // check for queue maxed out
                if (taskQueue.size() >= prefs.getInt("mqt", 10))
                {
                    notifyResource(1458, taskQueue.size());
                    logQueue();
                    logRunEvent(tj, RunLogEvent.RejMaxQ);
                    tj = null;
                }
                else
                {
                    // nextExecutionId starts at 1 and only grows, so each task accepted by this service
                    // instance gets a new execution ID.
                    int executionID = nextExecutionId;
                    nextExecutionId++;
                    tj.setExecutionId(executionID);
                    // Without a gid extra the task forms its own group, e.g. execution ID 7 gives
                    // group ID 7.
                    tj.setGroupId(groupID == -1 ? executionID : groupID);
                    // Incoming flag bits map to task flags: 2 to 4, 4 to 8, 8 to 16. Bit 16 marks
                    // the local variable root.
                    if ((flags & 2) > 0) tj.addFlag(4);
                    if ((flags & 4) > 0) tj.addFlag(8);
                    if ((flags & 16) > 0) tj.setLocalVarRoot(true); // is local var context root
                    if ((flags & 8) > 0) tj.addFlag(16);

                    if (extras.containsKey("ppi"))
                        tj.setProfileId(extras.getInt("ppi"));

                    if (Log.isVerbose())
                        Log.debug("E", "got task " + tj.getLogName() + " pID: " + tj.getProfileId() + "  exeID " + executionID + " Pri: " + tj.getPriority() + " " + tj.toDebugString(getResources(), false));

                    tj.setState(0);
                    tj.setOption(2, false);

                    if (extras.containsKey("sc"))
                    {
                        String sourceBase64 = extras.getString("sc");
                        Bundle sourceData = SceneLookup.decodeBundle(sourceBase64);
                        if (sourceData != null)
                            tj.setSourceData(sourceData);
                    }

                    // add local vars in the new task bundle to the vars set on the new job
                    if (extras.containsKey("lvars"))
                    {
                        Bundle localVars = extras.getBundle("lvars");
                        if (localVars == null)
                        {
                            Log.warn("E", "ignoring LOCAL_VARS extra with null bundle");
                        }
                        else
                        {
                            // If reading the keys throws, localVarNames stays null and none of the
                            // passed variables are applied.
                            try
                            {
                                localVarNames = localVars.keySet();
                            }
                            catch (IllegalArgumentException e)
                            {
                                Log.error("E", "handleNewTask/localVars", e);
                            }

                            if (localVarNames != null)
                            {
                                for (String name : localVarNames)
                                {
                                    // The key "return" names the variable that receives a return
                                    // value instead of being set. For any other key, a null value
                                    // clears that variable.
                                    if (name.equals("return"))
                                        tj.setReturnVar(localVars.getString(name));
                                    else
                                    {
                                        String val = localVars.getString(name);
                                        if (val == null) // if null, clear variable by that name
                                            tj.clearVar(name);
                                        else
                                            tj.setVar(name, val);
                                    }
                                }
                            }
                        }
                    }

                    // This is set after the passed local variables, so a %priority supplied in
                    // lvars is overwritten.
                    tj.setVar("%priority", String.valueOf(tj.getPriority()));

                    // The task is queued before the work thread is checked, so a thread that is
                    // woken or started finds it.
                    taskQueue.add(tj);

                    updateActiveTasks();
                    updateQueueStatus();
                    logQueue();

                    RunLog.log(this, prefs, RunLogEvent.Running, tj);

                    // check on thread
                    Log.debug("E", "check work thread, timeToLeave: " + cancelled);
                    // Only UI-originated calls wake or start the work thread; other callers just
                    // queue the task.
                    if (fromUI)
                    {
                        synchronized (cancelled)
                        {
                            if (!cancelled)
                            {
                                boolean startThread = false;

                                if (workThread == null)
                                {
                                    Log.debug("E", "workthread null");
                                    startThread = true;
                                }
                                else
                                {
                                    Log.debug("E", "ui sync stoplock");
                                    // synchronize with thread for test and maybe join
                                    synchronized (stopLock)
                                    {
                                        Log.debug("E", "ui insync stoplock");
                                        Thread.State tstate = StringUtil.getThreadState(workThread);
                                        Log.debug("E", "tstate: " + tstate);
                                        // When the state is unknown, the old thread gets at most
                                        // 200 ms to finish, then a new one starts regardless.
                                        if (tstate == null)
                                        {
                                            Log.warn("E", "receive task " + tj.getLogName() + ": t unknown, try join, start new ");
                                            try { workThread.join(200); }
                                            catch (Exception e)
                                            { Log.debug("E", "join exception", e); }
                                            startThread = true;
                                        }
                                        else if (tstate.equals(Thread.State.TERMINATED))
                                            startThread = true;
                                        else if (tstate.equals(Thread.State.TIMED_WAITING))
                                            workThread.interrupt();
                                        else if (tstate.equals(Thread.State.WAITING))
                                            workThread.interrupt();
                                        else if (workThread.exiting)
                                        {
                                            // A thread flagged as exiting is joined without a time
                                            // limit before a replacement starts. A waiting thread
                                            // is only interrupted, and a running thread that is
                                            // not exiting is left alone, so both are expected to
                                            // pick up the queued task themselves.
                                            Log.debug("E", "workthread exiting, join");
                                            try { workThread.join(); }
                                            catch (InterruptedException ie)
                                            { Log.debug("E", "join exception", ie); }
                                            startThread = true;
                                        }
                                    }
                                    Log.debug("E", "ui postsync stoplock");
                                }

                                if (startThread)
                                {
                                    workThread = new WorkThread(ExecuteService.this, null, workRunnable, ExecuteService.class.getSimpleName());
                                    // The work thread runs at the lowest thread priority.
                                    workThread.setPriority(Thread.MIN_PRIORITY);
                                    workThread.start();
                                    Log.debug("E", "started new thread");
                                }
                            }
                        }
                    }

                    // notify that the job is created
                    notifyListenersStatus(tj.getTaskId(), executionID, tj.getCallbackId());
                }
            }
        }

        // Null whenever the task was rejected, for whatever reason.
        return tj;
    }

    private void logPrefsException(int code, String method, Exception e)
    {
        logMessage(true, "code " + code + ": " + e.toString());
        Log.error("E", "prefsException/" + method, e);
    }

    private void logResource(int resID, Object ... args)
    {
        logMessage(true, ResourceStrings.get(this, resID), args);
    }

    private void logFormatted(String fmt, Object ... args)
    {
        logMessage(true, fmt, args);
    }

    private void logResourceIf(boolean test, int resID, Object ... args)
    {
        logMessage(test, ResourceStrings.get(this, resID), args);
    }

    private void logMessage(boolean fToast, String base, Object ... args)
    {
        // A full stop is appended to the format before the arguments are filled in.
        String msg = StringUtil.format(base + ".", args);
        // A toast is shown only when requested and the tEnable pref (default true) allows it. The
        // message is logged as an error either way.
        if(fToast && prefs.getBoolean("tEnable", true))
            sendUiMessage(ResourceStrings.get(ExecuteService.this, 1561), msg, 1);

        Log.error("E", fToast, msg);
    }

    private boolean stopServiceResult(int startId)
    {
        // Holds stopLock, the lock the UI thread takes while testing and restarting the work
        // thread.
        synchronized(stopLock)
        { return stopSelfResult(startId);  }
    }

    // notification only
    private void notifyResource(int resID, Object ... args)
    {
        notifyMessage(ResourceStrings.get(this, resID), args);
    }

    private void notifyMessage(String base, Object ... args)
    {
        String msg = StringUtil.format(base + ".", args);
        // Same pref gate as logMessage, but sent at level 0 and always logged as a warning.
        if(prefs.getBoolean("tEnable", true))
            sendUiMessage(ResourceStrings.get(this, 901), msg, 0);
        Log.warn("E", msg);
    }

    private int runJavaScript(Action action, int priority, String actionFullName, int pid, Bundle localVars)
    {
        String script = JsEngine.getScriptFromAction(this, action, localVars);
        String actionLabel = expandParam(action, 1, localVars);
        boolean autoExit = action.getArg(2).isTrue();

        int timeMS = getIntParamChecked(action, 3, true, false, localVars);
        // An Integer.MAX_VALUE timeout, or no script, leads to -3 without running anything.
        if (timeMS != Integer.MAX_VALUE && script != null)
        {
            if (!JsEngine.scriptHasDialogs(script))
            {
                synchronized (jsiEngines)
                {
                    Message message = actionHandler.obtainMessage();
                    message.what = 0;

                    Bundle data = new Bundle();
                    data.putString("s", script); // JS code
                    data.putBundle("b", localVars); // local vars Bundle
                    data.putInt("p", priority);
                    data.putString("src", actionFullName);
                    data.putBoolean("ae", autoExit);
                    data.putString("l", actionLabel);
                    data.putInt("id", pid);
                    message.setData(data);

                    // The wait key is registered before the message is sent, so it already exists
                    // whenever the handler processes the message. -1 means the action was handed
                    // off and its outcome is tracked through that key.
                    addWait(ActionUtil.jsiWaitKey(pid), timeMS);

                    actionHandler.sendMessage(message);
                    return -1;
                }
            }

            // Scripts with dialogs run through runDirect instead. If it returns false, the result
            // is -3.
            if (startProxy(1, priority, timeMS, action, localVars))
                return -1;
        }

        return -3;
    }

    private void sendUiMessage(String title, String text, int level)
    {
        Message msg = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ti", title);
        // Text is cut to at most 4095 characters, e.g. a 5000-character message sends only its
        // first 4095.
        bundle.putString("tx", text.substring(0, Math.min(text.length(), 4095)));
        bundle.putInt("l", level);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    private void addWaitNoTimeout(String key)
    {
        // Integer.MAX_VALUE is passed as the timeout.
        addWait(key, Integer.MAX_VALUE); // never times out
    }

    /**
     * Takes the taskQueue lock. Calls from isStillWaiting already hold waitingKeys, so the lock
     * order there is waitingKeys, then taskQueue.
     */
    private void removeWaitLocked(String key)
    {
        synchronized (taskQueue)
        { removeWait(key); }
    }

    /**
     * Only keys with a recorded deadline are removed. For Fix Group the waiting key goes, but its
     * deadline stays in groupDeadlines.
     */
    private void removeWait(String key)
    {
        if (groupDeadlines.containsKey(key))
        {
            Log.debug("E", "removeWait: " + key);

            waitingKeys.remove(key);
            // the "Fix Group" deadline is kept
            if (!key.equals("Fix Group"))
                groupDeadlines.remove(key);
        }
    }

    // for periodic polled wait
    private void addWait(String key, int timeoutS)
    {
        Log.debug("E", "add wait type " + key + " time " + timeoutS);
        // A second add for a key already waited on is ignored and keeps the original deadline.
        if (waitingKeys.contains(key))
            Log.warn("E", "already waiting for " + key);
        else
        {
            waitingKeys.add(key);
            groupDeadlines.put(key, timeAfterSeconds(timeoutS));
        }

        Log.debug("E", "add wait type " + key + " done");
    }

    /**
     * Checks one wait key. If its deadline has passed, the key is removed and the group's pending
     * work is ended. The group's own completion condition is then polled. Returns false when the
     * key was not waited on.
     */
    private boolean isStillWaiting(String groupKey)
    {
        boolean stillWaiting = false;

        Log.debug("E", "stillWaiting: test " + groupKey);

        synchronized (waitingKeys)
        {
            if(waitingKeys.contains(groupKey))
            {
                // Every key added through addWait also has a deadline, which this unboxing relies
                // on.
                if(System.currentTimeMillis() > (Long)groupDeadlines.get(groupKey)) // deadline: remove key and update group
                {
                    Log.debug("E", "wait timeout type " + groupKey);
                    removeWaitLocked(groupKey);

                    if (groupKey.equals("Proxy Group"))
                        setProxyRunning(false, "stillWaiting");
                    else if (groupKey.equals("Voice Group"))
                        RingerUtil.onTimeout(this, 92);

                    // plugin timeout: mark the action with an error
                    else if (ActionUtil.isPluginKey(groupKey))
                    {
                        Log.debug("E", "plugin timeout, key " + groupKey);
                        // A timed-out plugin action inside a parent aborts the task with Err. A
                        // top-level one sets result code 2 and %errmsg to "timeout" and marks the
                        // action ErrIgnore.
                        Task runningac = (Task)jobsByName.get(groupKey);
                        if (runningac != null)
                        {
                            Action trueAction = runningac.getCurrentAction();

                            if(trueAction.hasParent())
                            {
                                runningac.setAbort(true);
                                trueAction.setResult(ActionResult2.Err);
                            }
                            else
                            {
                                runningac.setResultCode(2);
                                runningac.setVar("%errmsg", "timeout");

                                trueAction.setResult(ActionResult2.ErrIgnore);
                            }
                        }
                    }

                    else if (groupKey.startsWith("JSI"))
                    {
                        // The key must be "JSI" followed by a decimal id, e.g. JSI12 gives 12. Any
                        // other suffix throws NumberFormatException.
                        int pid = Integer.parseInt(groupKey.substring(3));

                        Log.debug("E", "jsi timeout, id " + pid);
                        ((Task)jobsByName.get(groupKey)).setAbort(true);
                        // clear the js action timeout
                        JsEngine.sendMessageWithID(actionHandler, 1, pid);
                    }

                    else if (groupKey.equals(ActionUtil.popupGroup()))
                        destroyScene(SceneFactory.popupSceneName());
                    else if (groupKey.equals(ActionUtil.menuGroup()))
                        destroyScene(SceneFactory.menuSceneName());

                    else if (groupKey.equals(ActionUtil.textDialogGroup()))
                        destroyScene(SceneFactory.textDialogSceneName());
                    else if (groupKey.equals(ActionUtil.listDialogGroup()))
                        destroyScene(SceneFactory.listDialogSceneName());

                    else if (groupKey.equals(ActionUtil.imageDialogGroup()))
                        destroyScene(SceneFactory.imageDialogSceneName());
                    else if (groupKey.equals(ActionUtil.inputDialogGroup()))
                    {
                        Scene scene;
                        String val;

                        // Text typed into TextEdit1 is copied into the scene's %value before the
                        // dialog is destroyed. Empty text leaves %value as it was.
                        scene = SceneLookup.getScene(SceneFactory.inputDialogSceneName());
                        if (scene != null)
                        {
                            SceneElement editElement = scene.getElement("TextEdit1");

                            switch (editElement.getType())
                            {
                                case TEXTEDIT:
                                    val = ((EditText) ((EditTextElement) editElement).getView()).getText().toString();
                                    break;
                                default:
                                    Log.error("Scene", "SEDVAV: TextEdit1: bad element type " + editElement.getType().toString());
                                    val = null;
                                    break;
                            }

                            if (!TextUtils.isEmpty(val))
                                scene.setVar("%value", val);
                        }

                        destroyScene(SceneFactory.inputDialogSceneName());
                    }
                }

                // A timed-out key still falls through to the completion polling below. The result
                // is read only after both steps.
                if (groupKey.equals("Proxy Group"))
                {
                    if (!isProxyRunning())
                        removeWaitLocked(groupKey);
                }

                else if (groupKey.equals("Speech Group"))
                {
                    synchronized (speechLock)
                    {
                        // Completion is forced when there is no engine, or when more than 5000 ms
                        // have passed since lastSpeechTime and nothing is speaking. Holding
                        // speechLock keeps this from overlapping the real completion callback.
                        if (tts == null || (System.currentTimeMillis() - lastSpeechTime > 5000 && !tts.isSpeaking()))
                        {
                            // serialize call with processing of completion callback
                            onUtteranceCompleted("stillWaiting", null, false);
                        }
                    }
                }
                else if (groupKey.equals("Fix Group"))
                    isFixFinished();
                else if (groupKey.equals(ActionUtil.popupGroup())) {
                    if (!SceneLookup.exists(SceneFactory.popupSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.equals(ActionUtil.textDialogGroup())) {
                    if (!SceneLookup.exists(SceneFactory.textDialogSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.equals(ActionUtil.listDialogGroup()))
                {
                    if (!SceneLookup.exists(SceneFactory.listDialogSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.equals(ActionUtil.inputDialogGroup()))
                {
                    if (!SceneLookup.exists(SceneFactory.inputDialogSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.equals(ActionUtil.imageDialogGroup()))
                {
                    if (!SceneLookup.exists(SceneFactory.imageDialogSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.equals(ActionUtil.menuGroup()))
                {
                    if (!SceneLookup.exists(SceneFactory.menuSceneName()))
                        removeWaitLocked(groupKey);
                }
                else if (groupKey.startsWith("Shell"))
                {
                    // The key is "Shell" followed by a decimal id, e.g. Shell7 gives 7. The shell
                    // result is handled before the key is removed.
                    int shellID = Integer.parseInt(groupKey.substring(5));
                    if (ShellRunner.isFinished(shellID))
                    {
                        handleRunShell((Task)jobsByName.get(groupKey));

                        removeWaitLocked(groupKey);
                    }
                }
                else if (groupKey.startsWith("Scene Group "))
                {
                    // substring(12) strips "Scene Group ", e.g. "Scene Group Main" gives "Main".
                    String name = groupKey.substring(12);
                    // scene gone, or never displayed within 2s
                    if (!SceneLookup.exists(name) || !SceneLookup.wasDisplayed(name) && SceneLookup.getAge(name) > 2000L)
                        removeWaitLocked(groupKey);
                }

                stillWaiting = waitingKeys.contains(groupKey);
            }

            return stillWaiting;
        }
    }

    final int getQueueSize()
    {
        // Reads the size under the same lock that guards queue changes elsewhere.
        synchronized (taskQueue) {
            return taskQueue.size();
        }
    }

    private void logQueue()
    {
        for(int j = 0; j < taskQueue.size(); j++)
        {
            Task job = (Task)taskQueue.get(j);
            Log.debug("E", "q" + Integer.toString(j) + ": id: " + job.getTaskId() +
                (job.hasName() ? " n: " + job.getName() : "") +
                " eid: " + job.getExecutionId() + " gid: " + job.getGroupId() + " p: " + job.getPriority() + (job.isParent() ? "P" : "") + " a: " + job.getActionIndex() +  " qt: " + job.getQueueTime() +
                job.toDebugString(getResources(), 3, true));
        }
    }

    // find a queued copy of the task, removing it if requested
    private boolean dropDuplicate(Task newTask, boolean hasReplace)
    {
        boolean dropFound = false;

        int id = newTask.getTaskId();
        boolean hasName = newTask.hasName();
        String taskName = hasName ? newTask.getName() : null;
        int i = 0;
        for (; i < taskQueue.size(); i++)
        {
            Task oldTask = (Task)taskQueue.get(i);
            // Exit tasks never match. The same task ID matches unless ConfigStore.allowsMultiple
            // allows it, and the same name matches regardless of ID.
            if (!oldTask.isExitTask() &&
                    ((id == oldTask.getTaskId() && !ConfigStore.allowsMultiple(id))
                || (hasName && oldTask.hasName() && oldTask.getName().equals(taskName)))
                )
            {
                dropFound = true;
                if (hasReplace)
                {
                    // Only the first match is removed. The loop breaks right after, so the shifted
                    // indices are never used.
                    taskQueue.remove(i);

                    RunLog.log(this, prefs, RunLogEvent.ExitRep, oldTask);
                    updateActiveTasks();
                    updateQueueStatus();

                    notifyProgress(oldTask.getExecutionId(), oldTask.getCallbackId());
                }

                break;
            }
        }
        return dropFound;
    }

    private boolean hasRunningTask()
    {
        for (Task job : (List<Task>) taskQueue)
        {
            if (job.isActive())
                return true;
        }
        return false;
    }

    final void updateQueueStatus()
    {
        // Adjusts only a held wake lock, which becomes releasable exactly when no queued task is
        // active.
        if (WakeLockHelper.isHeld("E"))
            WakeLockHelper.setReleasable(this, "E", !hasRunningTask());
    }

    private void haltAllTasks(boolean skipExitTasks)
    {
        synchronized (taskQueue)
        {
            // Every queued task gets the abort flag, but for exit tasks when skipExitTasks is set.
            // Nothing is removed from the queue here.
            for (Task job : (List<Task>) taskQueue)
            {
                // abort the task at its next action
                if (!skipExitTasks || !job.isExitTask())
                    job.setAbort(true);
            }
        }
    }

    /**
     * Picks the task to run next. Returns null when the queue is empty or no task qualifies in
     * either phase.
     */
    final Task chooseNextTask()
    {
        Task taskToRun = null;

        if (taskQueue.size() > 0)
        {
            // earliest received time of the queued tasks of each profile
            Map profileRecvTimes = new HashMap();

            int correctPriLastTask = getLatestTaskTime();

            long minQueueWait = Long.MAX_VALUE;
            long thisTaskWait = 0;

            Map taskChildPri = new HashMap();

            for (Task t : (List<Task>)taskQueue)
            {
                if (!t.isParent())   // don't include parents
                {
                    taskChildPri.put(t.getExecutionId(), maxChildPriority(t));

                    int profileID = t.getProfileId();
                    if (profileID != -1)
                    {
                        long maxRecvTime = profileRecvTimes.containsKey(profileID) ?
                            (Long)profileRecvTimes.get(profileID) : Long.MAX_VALUE;

                        long thisRecvTime = t.getReceivedTime();

                        if (thisRecvTime < maxRecvTime)
                            profileRecvTimes.put(profileID, thisRecvTime);
                    }
                }
            }

            int maxPriority = -1;
            int maxIndex = -1;

            // phase 0: highest priority; phase 1: waiting actions with the lowest wait
            for (int phase = 0; phase < 2; phase++)
            {
                // this loop runs BACKWARDS so that ties go to task received first
                for (int i = taskQueue.size() - 1; i >= 0; i--)
                {
                    Task t = (Task)taskQueue.get(i);
                    if (!t.isParent())   // skip parents
                    {
                        int profileID = t.getProfileId();
                        Action ac = t.getCurrentAction();

                        // Only a current action with code 30 or 35 and its wait flag set competes
                        // in phase 1. Every other action competes in phase 0, and phase 1 is tried
                        // only when phase 0 picks nothing.
                        int runType = (ac.getCode() == 30 ||
                                   ac.getCode() == 35) && ac.isWaitFlagSet() ? 1 : 0;

                        int pri = t.getPriority();

                        // profileRecvTimes has an entry for every non-parent task with a profile,
                        // so this lookup finds one. A task is passed over while an
                        // earlier-received task from the same profile is still queued.
                        if (profileID != -1 && t.getReceivedTime() > (Long)profileRecvTimes.get(profileID))
                            Log.debug("E", "qc: reject: earlier received from same profile id (" + profileID + ") in queue " + t.getLogName());
                        else if (t.hasChildren() &&
                                ((Integer)(taskChildPri.get(t.getExecutionId()))).intValue() >= pri)
                            Log.debug("E", "qc: REJ: have higher pri child " + t.getLogName());
                        else if (phase == runType)
                        {
                            if (phase == 0)
                            {
                                if (pri >= maxPriority)
                                {
                                    // Phase 0 accepts only priorities at least the value from
                                    // getLatestTaskTime(), which is read once per call.
                                    if (pri >= correctPriLastTask)
                                    {
                                        // skip actions whose group is busy
                                        boolean block = false;
                                        String group = ActionUtil.getWaitGroup(this, ac, t.getVars(), t.getExecutionId());
                                        if (group != null)
                                        {
                                            if (group.equals("Speech Group"))
                                            {
                                                // A speech action is blocked only while a TTS engine
                                                // exists and a speech wait is outstanding.
                                                if (tts != null)
                                                {
                                                    if (waitingKeys.contains("Speech Group"))
                                                        block=true;
                                                }
                                            }
                                            else if (group.equals("Fix Group"))
                                            {
                                                // A fix action is blocked while either active or
                                                // busy is set.
                                                if (active || busy)
                                                    block=true;
                                            }

                                            // A group that already has a task registered in
                                            // jobsByName blocks any further action of that group,
                                            // on top of the speech and fix checks.
                                            if (jobsByName.containsKey(group))
                                                block=true;
                                        }

                                        if (!block)
                                        {
                                            maxPriority = pri;
                                            maxIndex = i;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                thisTaskWait = computeWaitMillis(t.getCurrentAction(), t.getVars());
                                if (thisTaskWait >= minQueueWait)
                                    Log.debug("E", "qc: REJ: wait: not lowest " + t.getLogName());
                                else
                                {
                                    Log.debug("E", "qc: ACC: wait: " + thisTaskWait + "ms " + t.getLogName());
                                    minQueueWait = thisTaskWait;
                                    maxIndex = i;
                                }
                            }
                        }
                    }
                }

                if (maxIndex != -1)
                    break;
            }

            if (maxIndex != -1)
            {
                // move chosen task to top of queue
                if (maxPriority <= 1051)
                {
                    try
                    {
                        // Removing and re-inserting at 0 keeps the other tasks in their relative
                        // order.
                        taskToRun = (Task)taskQueue.remove(maxIndex);
                        taskQueue.add(0, taskToRun);
                        maxIndex = 0;
                    }
                    catch (Exception e)
                    {
                        Log.error("E", "choosingQueueTaskA", e);
                    }
                }

                try
                {
                    taskToRun = (Task)taskQueue.get(maxIndex);
                }
                catch (Exception e)
                {
                    Log.error("E", "choosingQueueTaskB", e);
                }
            }
        }

        return taskToRun;
    }

    private int maxChildPriority(Task job)
    {
        int maxPri = -1;

        if (job.hasChildren())
        {
            Set childIDs = job.getChildIds();

            for (Task ot : (List<Task>) taskQueue)
            {
                if (childIDs.contains(ot.getExecutionId()))
                    if (ot.getPriority() > maxPri)
                        maxPri = ot.getPriority();
            }
        }

        return maxPri;
    }

    // returns -1 on success, -3 on error
    private int setStreamVolume(int vol, int strId, Action action)
    {
        int resultCode = -1;

        AudioManager am = (AudioManager) ServiceLocator.getService(this, "audio", "E", "doSetVol");
        // A volume of Integer.MAX_VALUE counts as an error and changes nothing.
        if (vol == Integer.MAX_VALUE)
        { resultCode = -3; }
        else if (am == null)
        { logResource(1981); resultCode = -3; }
        else
        {
            // The volume is set only when it differs, so an unchanged level shows no volume UI and
            // plays no tone.
            if (am.getStreamVolume(strId) != vol)
            {
                boolean showVolUi = action.getArg(1).isTrue();
                boolean playTone = action.getArg(2).isTrue();

                int flags = 0;
                if (showVolUi)
                    flags |= AudioManager.FLAG_SHOW_UI;
                if (playTone)
                    flags |= AudioManager.FLAG_PLAY_SOUND;

                StringUtil.noteStreamVolume(ExecuteService.this, strId);
                am.setStreamVolume(strId, vol, flags);
            }
        }

        return resultCode;
    }


	private void addExtraFromSpec(String logPrefix, Intent i, String spec, VariableContext varContext, Bundle localBundle)
	{
		// extra format is key:value
		String[] extraParts = spec.split(":", 2);

		if (extraParts.length == 2)
		{
			String extraKey = extraParts[0].trim();
			String extraVal = extraParts[1].trim();
			if (!extraKey.isEmpty() && !extraVal.isEmpty())
			{
				// expand value
				Reflect.init(this);
				ExpandResult exResult = Reflect.expand(null, extraVal, ExpandFlags.DEFAULT, varContext,
					localBundle, null, null, logPrefix);

				String type = null;

				// expand for java object
				if (exResult.object == null || exResult.simpleValue)
					;
				else
				{
					String javaClass = exResult.object.getClass().getName();

					Log.debug("E", "attempt to put java object as parcelable (class " + javaClass + ")");

					try
					{
						// A non-Parcelable object throws on this cast, leaving type null so the
						// extra falls back to a string.
						i.putExtra(extraKey, (Parcelable) exResult.object);
						type = "parcelable(" + javaClass + ")";
					}
					catch (Exception e)
					{
						Log.warn("E", logPrefix + ": Java object extra: class " + javaClass + " not parcelable");
					}
				}

				// Later puts and the log use the expanded text rather than the raw spec value.
				if (exResult.text != null)
					extraVal = exResult.text;

				// typed value: Uri or boxed primitive
				if (exResult.className == null)
					;
				else
				{
					if (Uri.class.getName().equals(exResult.className))
					{
						extraVal = exResult.text;
						i.putExtra(extraKey, Uri.parse(extraVal));
						type = "parcelable(uri)";
					}
					else if (exResult.object != null)
					{
						Class c = exResult.object.getClass();
						if (c == Integer.class)
						{
							i.putExtra(extraKey, (Integer) exResult.object);
							type = "int";
						}
						else if (c == Long.class)
						{
							i.putExtra(extraKey, (Long) exResult.object);
							type = "long";
						}
						else if (c == Float.class)
						{
							i.putExtra(extraKey, (Float) exResult.object);
							type = "float";
						}
						else if (c == Double.class)
						{
							i.putExtra(extraKey, (Double) exResult.object);
							type = "double";
						}
						else if (c == Boolean.class)
						{
							i.putExtra(extraKey, (Boolean) exResult.object);
							type = "bool";
						}
					}
				}

				// Anything not put as a typed value (no class name, an unlisted boxed type, or a
				// failed Parcelable) goes in as a string.
				if (type == null) // not recognised as a typed value, just put as string
				{
					i.putExtra(extraKey, extraVal);
					type = "string";
				}
				Log.debug("E", "added " + type + " extra: " + extraKey + "/" + extraVal);
			}
			else
				Log.error("E", "action/component intent: empty extra key/val");
		}
		else
			Log.warn("E", "ignoring bad extra format: " + spec);
	}

	// check that we have all permissions required
	private boolean checkPermissions(String tag, Action action, Task task, ActionResult result)
	{
		Set<String> requiredPermissions = StringUtil.getMissingPermissions(this, action.getPermissions(this, null).keySet());
		if (requiredPermissions != null)
		{
			// write settings needs a user grant, obtained via a proxy
			if (!requiredPermissions.contains("android.permission.WRITE_SETTINGS") || !SystemPermissions.writeSettingsNeedsGrant())
				;
			else
			{
				// If the grant already exists, drop it from the missing set so it can't fail the
				// final check.
				if (SystemPermissions.canWriteSettings(this))
					requiredPermissions.remove("android.permission.WRITE_SETTINGS");
				else
				{
					Log.debug("E", tag + ": missing 'modify system settings' permission, start proxy");
					if (!startProxy(
						4,
						task.getPriority(),
						20,
						action,
						task.getVariables()))
					{
						result.code = -3;
					}
					else
						result.code = -1;
					// Only one proxy is started per call; the remaining permissions are not
					// checked.
					return true;
				}
			}

			// draw over other apps also needs a user grant, obtained via a proxy
			if (!requiredPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") ||
				!SystemPermissions.overlayNeedsGrant())
				;
			else
			{
				if (SystemPermissions.canDrawOverlays(this))
					requiredPermissions.remove("android.permission.SYSTEM_ALERT_WINDOW");
				else
				{
					Log.debug("E", tag + ": missing 'draw over other apps' permission, start proxy");
					if (startProxy(4,
						task.getPriority(),
						20,
						action,
						task.getVariables()))
					{
						action.setFlag(2);

						result.code = -1;
					}
					else
						result.code = -3;
					return true;
				}
			}

			// Any other missing permission fails the action outright.
			if (requiredPermissions.size() > 0)
			{
				Log.warn("E", tag + ": don't have permission(s): " + StringUtil.join(StringUtil.toArray(requiredPermissions)));
				result.code = -3;
				return true;
			}
		}
		return false;
	}

    private static int runCount;
    private static int pendingCount;
    private static Pattern digitPattern = null;
    private static Pattern altPattern = null;
    private static Object ttsLock = new Object();
    private static LocationListener locationListener = null;
    static Object controlLock = new Object();
    private static Object cleanupLock = new Object();
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    private boolean focusGranted = false;
    private boolean focusPending = false;
    Map valueMap = new HashMap<>();
    private Map stateMap = new HashMap<>();
    /**
     * -1 until the first action reaches the end of executeAction, then the code of that action.
     */
    private int lastCode = -1;
    /**
     * Milliseconds from System.currentTimeMillis, set together with lastCode.
     */
    private long lastActionTime = 0L;

    // Runs one action of a task; the result code is -1 on success and -3 on failure.
    private ActionResult executeAction(Action action, Task task, int actionIndex, int startId)
    {
        // Starts as success (-1), so any case that only calls a void method or just breaks reports
        // -1 unless it sets a code or throws.
        int result = -1;
        // The code 0 given here survives only on early returns that leave it unset; the normal
        // path overwrites it at the end.
        ActionResult actionResult = new ActionResult(0, null, null);
        int code = action.getCode();
        String actionName = action.getName();

        try
        {
            // A disallowed action fails with -3 and returns before the switch, so lastCode and
            // lastActionTime are not updated.
            if (!checkFeatureSupported(code, actionName))
            {
                actionResult.code = -3;
                return actionResult;
            }
            // When the control handler claims the action, its result is returned as the handler
            // filled it. The code is 0 unless the handler set one.
            if (checkPermissions(actionName, action, task, actionResult))
            {
                return actionResult;
            }
            // Category-30 actions other than 219 are run by target name and return that call's
            // code directly. 219 is excluded because it falls through to the media case in the
            // switch below.
            if (ActionSpecs.getCategory(code) == 30 && code != 219)
            {
                actionResult.code = showSettingsScreen(ActionSpecs.getTargetNames().get(Integer.valueOf(code)));
                return actionResult;
            }

            // arg0 and arg1 are expanded for every action, even ones that never read them. An
            // exception during expansion is reported as -3 by the catch below.
            Bundle localVars = task.getLocalVars();
            int priority = task.getPriority();
            String arg0 = expandArg(this, 0, action, localVars);
            String arg1 = expandArg(this, 1, action, localVars);

            switch (code)
            {
                case 15:
                    result = showOverlayBlock(actionName, action, priority, localVars);
                    break;
                case 16:
                    result = checkDeviceAdmin();
                    break;
                case 18:
                    result = killApp(action.getAppParam(0), action.getBooleanParam(1).getValue());
                    break;
                case 20:
                case 22:
                    result = launchApp(actionName, action, localVars);
                    break;
                case 25:
                    openHomeScreen(action, localVars);
                    break;
                case 30:
                case 35:
                    result = doWaitAction(action, code, startId, localVars);
                    break;
                case 38:
                case 300:
                case 806:
                    break;
                case 39:
                    result = runForLoop(actionName, action, task.getVariableContext(), localVars);
                    // The action is marked as run only when the case succeeded (-1), so a failed
                    // run leaves its mark unchanged.
                    if (result == -1)
                    {
                        action.markRun();
                    }
                    break;
                case 41:
                    sendSms(actionName, action, localVars);
                    break;
                case 42:
                    result = sendBinarySms(actionName, action, localVars);
                    break;
                case 46:
                    result = updateScene(actionName, expandTaskArg(action, 0, task), localVars);
                    break;
                case 47:
                {
                    // True only for the last action index of the task; for a 5-action task that
                    // means index 4 or more.
                    boolean isLast = actionIndex >= task.getActionCount() - 1;
                    // Only three Java String methods are used on the caller here; a task without a
                    // caller passes null.
                    String caller = task.hasCaller() ? task.getCaller() : null;
                    // fromJavaScript needs a caller whose text starts with "JSI:"; with no caller
                    // it is false and caller is null.
                    boolean fromJavaScript = task.hasCaller() && task.getCaller().startsWith("JSI:");
                    result = showScene(action, isLast, caller, priority, fromJavaScript, task.hasSourceData(), localVars);
                    break;
                }
                case 48:
                    result = hideScene(lookupName(expandTaskArg(action, 0, task)),
                            ExitStyle.all()[action.getIntParam(1).getIntValue()]);
                    break;
                case 49:
                    result = destroyScene(lookupName(expandTaskArg(action, 0, task)));
                    break;
                case 50:
                {
                    // getIntArg returns Integer.MAX_VALUE for an argument it could not turn into a
                    // number, so that value is treated as failure before the element call.
                    int value = getIntParam(action, 2, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.setTextSize(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value))
                    {
                        result = -3;
                    }
                    break;
                }
                case 51:
                    if (!ElementActions.setBackground(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 3, task), expandTaskArg(action, 4, task),
                            ElementStyle.all()[getIntArg(action, 2)]))
                    {
                        result = -3;
                    }
                    break;
                case 53:
                    result = runSceneJavaScript(action, localVars);
                    break;
                case 54:
                    if (!ElementActions.setTextColour(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task)))
                    {
                        result = -3;
                    }
                    break;
                case 55:
                    if (!ElementActions.setFont(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task), expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                case 56:
                {
                    int value = getIntParam(action, 2, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.setBorder(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value, expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                }
                case 57:
                case 58:
                {
                    int duration = getIntParam(action, 5, localVars);
                    // The element call is skipped when the duration argument failed to parse
                    // (MAX_VALUE). The pause happens only after a successful call with a positive
                    // duration.
                    if (duration != Integer.MAX_VALUE && checkSceneAction(code,
                            expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            action.getIntParam(2).getIntValue(), getIntParam(action, 3, localVars),
                            getIntParam(action, 4, localVars), duration))
                    {
                        if (duration > 0)
                        {
                            waitMillis((long) duration);
                        }
                    }
                    else
                    {
                        result = -3;
                    }
                    break;
                }
                case 59:
                    result = reboot(action.getIntParam(0).getIntValue());
                    break;
                case 60:
                {
                    // The icon is resolved before the numeric checks. An empty icon passes null
                    // instead of a 72 by 72 bitmap.
                    IconSource icon = action.getImageParam(8).resolve(this, localVars);
                    int firstValue = getIntParam(action, 5, localVars);
                    int secondValue = getIntParam(action, 6, localVars);
                    if (secondValue != Integer.MAX_VALUE && firstValue != Integer.MAX_VALUE)
                    {
                        if (!ElementActions.addButton(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                                expandTaskArg(action, 2, task), expandTaskArg(action, 3, task), firstValue,
                                expandTaskArg(action, 4, task), secondValue, expandTaskArg(action, 7, task),
                                icon.isEmpty() ? null : icon.getBitmap(this, 72, 72),
                                true))
                        {
                            result = -3;
                        }
                    }
                    break;
                }
                case 61:
                    vibrate(action, localVars);
                    break;
                case 62:
                {
                    Vibrator vibrator = (Vibrator) SystemServices.get(this, "vibrator", "E", "exevibp");
                    if (vibrator == null)
                    {
                        logResource(1331, new Object[0]);
                        result = -3;
                        break;
                    }
                    // Cancelling first makes a new pattern replace any vibration still running.
                    // Repeat index -1 plays the pattern once.
                    vibrator.cancel();
                    vibrator.vibrate(ActionSpecs.parseVibratePattern(arg0), -1);
                    break;
                }
                case 63:
                    if (!ElementActions.setHint(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task), expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                case 64:
                {
                    int index = getIntParam(action, 2, localVars);
                    if (!ElementActions.setText(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            PositionMode.all()[index], expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                }
                case 65:
                {
                    int duration = getIntParam(action, 3, localVars);
                    boolean noWait = getBoolArg(action, 4);
                    if (duration != Integer.MAX_VALUE && ElementActions.setVisible(this,
                            expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            action.getBooleanParam(2).getIntValue(), duration))
                    {
                        // noWait keeps the call but skips the pause; a zero duration never pauses.
                        if (duration > 0 && !noWait)
                        {
                            waitMillis((long) duration);
                        }
                    }
                    else
                    {
                        result = -3;
                    }
                    break;
                }
                case 66:
                {
                    IconSource icon = action.getImageParam(2).resolve(this, localVars);
                    if (!ElementActions.setImage(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            icon))
                    {
                        result = -3;
                    }
                    break;
                }
                case 67:
                    if (!ElementActions.setAlpha(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            getIntParamChecked(action, 2, true, false, localVars)))
                    {
                        result = -3;
                    }
                    break;
                case 68:
                    result = controlWebElement(action, localVars);
                    break;
                case 69:
                    result = setElementValue(action, localVars);
                    break;
                case 71:
                {
                    int value = getIntParamChecked(action, 2, true, true, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.setDepth(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value))
                    {
                        result = -3;
                    }
                    break;
                }
                case 73:
                    result = focusSceneElement(action, localVars);
                    break;
                case 90:
                    result = requestLocationFix(action, localVars);
                    break;
                case 95:
                case 97:
                case 99:
                    result = setCallFilter(action, arg0, arg1);
                    break;
                case 100:
                    runWebSearch(action, localVars);
                    break;
                case 101:
                    result = runWaitAction(action, priority, localVars);
                    break;
                case 102:
                {
                    File file = findSdFile(arg0, actionName, true, true, false);
                    if (file == null)
                    {
                        result = -3;
                        break;
                    }
                    // A launched intent reports -5. A failed launch only logs a warning naming the
                    // file.
                    if (startIntent(FileIntents.openIntent(this, file, arg1)))
                    {
                        result = -5;
                        break;
                    }
                    notifyResource(2117, new Object[]{file.getName()});
                    break;
                }
                case 104:
                {
                    // The URI is normalised before the VIEW intent is built. The launch result is
                    // not checked, so this case reports -1 unless it throws.
                    Uri uri = UriUtil.normalise(Uri.parse(arg0));
                    startIntent(new Intent("android.intent.action.VIEW", uri));
                    break;
                }
                case 105:
                    result = setClipboard(arg0, action.getBooleanParam(1).getValue());
                    break;
                case 109:
                    result = listPackageItems(actionName, action, localVars);
                    break;
                case 111:
                case 250:
                    sendMessageIntent(actionName, action, localVars);
                    break;
                case 112:
                    doLaunchScript(expandTaskArg(action, 0, task), action.getBooleanParam(1).getValue(),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 113:
                    result = applyWifiState(actionName, action.getBooleanParam(0).getIntValue());
                    // Any result other than -1 logs warning 1641 with the action name. The result
                    // is still returned unchanged.
                    if (result != -1)
                    {
                        notifyResource(1641, new Object[]{actionName});
                    }
                    break;
                case 114:
                    result = applyTetherState(actionName, action.getBooleanParam(0).getIntValue());
                    if (result != -1)
                    {
                        notifyResource(1641, new Object[]{actionName});
                    }
                    break;
                case 116:
                case 117:
                case 118:
                    result = performHttpRequest(action, task);
                    break;
                case 119:
                    result = doOpenMap(action, arg1, expandText(action.getStringParam(4).getValue(), task), localVars);
                    break;
                case 123:
                    result = doRunShell(expandTaskArg(action, 0, task),
                            getIntParamChecked(action, 1, true, false, localVars), getBoolArg(action, 2),
                            getArgString(action, 3, localVars), getArgString(action, 4, localVars),
                            getArgString(action, 5, localVars), task.getId(), task.hasParent(),
                            localVars);
                    break;
                case 124:
                    result = validate("/system", getBoolArg(action, 1));
                    break;
                case 125:
                {
                    Intent intent = new Intent("android.intent.action.SEND");
                    // Recipients are split on commas, so "a,b" gives two addresses. An empty arg0
                    // or arg1 leaves out that extra, while the body text is always set.
                    if (arg0.length() > 0)
                    {
                        intent.putExtra("android.intent.extra.EMAIL", arg0.split(","));
                    }
                    if (arg1.length() > 0)
                    {
                        intent.putExtra("android.intent.extra.SUBJECT", arg1);
                    }
                    intent.putExtra("android.intent.extra.TEXT", expandText(action.getStringParam(2).getValue(), task));
                    // The message/rfc822 type limits the chooser to apps that accept email.
                    intent.setType("message/rfc822");
                    startIntentWithFlags(intent, false);
                    break;
                }
                case 126:
                    result = handleReturnValue(action, task);
                    break;
                case 129:
                case 131:
                    // The same handler serves 129 and 131 and gets the looked-up "task" value
                    // together with the task id.
                    result = runJavaScript(action, priority, Task.sourceName(task, "task"), task.getId(), localVars);
                    break;
                case 130:
                    result = performTask(actionName, action, task, localVars, actionResult);
                    break;
                case 133:
                    result = loadConfig(actionName, action, localVars);
                    break;
                case 134:
                    result = doQueryAction(action.getStringParam(0).getValue());
                    break;
                case 135:
                    result = resolveNextPosition(actionName, action, task, actionIndex, localVars);
                    break;
                case 136:
                case 177:
                case 808:
                case 822:
                {
                    // The new value comes from combining the current setting with the boolean
                    // param, so the same action can set or flip it.
                    int newValue = toggleValue(Util.getSettingValue(getContentResolver(), code),
                            action.getBooleanParam(0).getIntValue());
                    if (putIntSettingForId(actionName, code, newValue))
                    {
                        // Below SDK 19, code 808 needs extra steps after the setting is written,
                        // each separated by a 100 ms pause.
                        if (code == 808 && Util.getSdkVersion() < 19)
                        {
                            waitMillis(100L);
                            // When 808 ends at 0 and setting 810 reads a non-negative level, a
                            // follow-up 810 action restores that level with params 1 to 3 set
                            // true. A negative reading queues nothing.
                            if (newValue == 0)
                            {
                                int level = Util.getSettingValue(getContentResolver(), 810);
                                if (level >= 0)
                                {
                                    actionResult.followUp = new Action(810);
                                    actionResult.followUp.setParam(0, level);
                                    actionResult.followUp.setParam(1, true);
                                    actionResult.followUp.setParam(2, true);
                                    actionResult.followUp.setParam(3, true);
                                }
                            }
                            else
                            {
                                waitMillis(100L);
                                broadcastUri("99");
                            }
                        }
                        // -5 is reported only when applySetting succeeds; a refused write gives
                        // -3.
                        result = -5;
                    }
                    else
                    {
                        result = -3;
                    }
                    break;
                }
                case 137:
                {
                    int taskId = task.getId();
                    if (task.hasCaller())
                    {
                        task.getCaller();
                    }
                    result = endWait(action, localVars, taskId);
                    break;
                }
                case 138:
                    notifyMonitor(action, localVars);
                    break;
                case 139:
                    MonitorService.refreshState(this, false);
                    break;
                case 140:
                    TaskerAppWidgetConfigure.configureWidget(this, arg0, arg1);
                    break;
                case 142:
                    result = addQuickSetting(actionName, action, localVars);
                    break;
                case 143:
                    result = removeQuickSetting(actionName, action, localVars);
                    break;
                case 147:
                    openSettings(action);
                    break;
                case 148:
                    clearRunLog();
                    break;
                case 150:
                    if (!AdminControl.isAvailable(this))
                    {
                        logResource(221, new Object[0]);
                        break;
                    }
                    // The current admin state is fed to resolveToggle as 1 or 0, and only a
                    // resolved value of 1 enables it.
                    AdminControl.setEnabled(this,
                            toggleValue(AdminControl.isEnabled() ? 1 : 0, action.getBooleanParam(0).getIntValue()) == 1);
                    break;
                case 152:
                    if (!TaskerAppWidgetConfigure.updateWidget(this, arg0, null, action.getImageParam(1)))
                    {
                        Logger.warn("E", "Couldn't set widget " + arg0 + " icon");
                    }
                    break;
                case 153:
                    result = doCacheBitmap(actionName, action, localVars);
                    break;
                case 155:
                    if (!TaskerAppWidgetConfigure.updateWidget(this, arg0, arg1, null))
                    {
                        Logger.warn("E", "couldn't set widget " + arg0 + " label");
                    }
                    break;
                case 156:
                    result = playTone(actionName, action, localVars);
                    break;
                case 157:
                    result = playMorseCode(actionName, action, localVars);
                    break;
                case 158:
                    result = playMidi(actionName, action, localVars);
                    break;
                case 159:
                    result = sendProfileRequest(actionName, arg0, action.getIntParam(1).getIntValue());
                    break;
                case 161:
                    configureTasks(actionName, action, localVars);
                    break;
                case 162:
                    setSlotSettings(action, localVars);
                    break;
                case 165:
                    result = disableAlarm(actionName, action, localVars);
                    break;
                case 166:
                    result = showAlarms();
                    break;
                case 171:
                    result = runTask(actionName, action, localVars);
                    break;
                case 172:
                    result = runScene(actionName, action, localVars);
                    break;
                case 173:
                    result = toggleVpn(priority, action, localVars);
                    break;
                case 175:
                    result = setCameraSetting(actionName, action);
                    break;
                case 176:
                    result = runTimedAction(action, priority, localVars);
                    break;
                case 185:
                    result = loadImage(actionName, action, localVars);
                    break;
                case 187:
                    result = transformImage(actionName, action, localVars);
                    break;
                case 188:
                    result = saveImage(actionName, action, localVars);
                    break;
                case 189:
                case 190:
                case 191:
                case 193:
                    result = editImage(actionName, action, localVars);
                    break;
                case 192:
                    result = sendUriMessage(actionName, action.getIntParam(0).getIntValue(), arg1,
                            action.getIntParam(2).getIntValue(), task.getId(),
                            task.hasCaller() ? task.getCaller() : null);
                    break;
                case 194:
                    result = storeSceneProperty(lookupName(expandTaskArg(action, 0, task)), getIntArg(action, 1),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 195:
                    if (!ElementActions.readValue(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            ValueMode.all()[action.getIntParam(2).getIntValue()], getArgString(action, 3, localVars),
                            localVars))
                    {
                        result = -3;
                    }
                    break;
                case 219:
                case 244:
                case 245:
                case 246:
                case 247:
                    // The five codes share one handler, with the action code first mapped to a global action by
                    // toGlobalAction.
                    result = tryAccessibilityAction(ActionSpecs.toGlobalAction(code));
                    break;
                case 252:
                    result = setDefaultSmsApp(actionName, action);
                    break;
                case 254:
                case 256:
                case 258:
                case 296:
                case 301:
                    result = toggleAudioSetting(actionName, code, action.getBooleanParam(0).getIntValue());
                    break;
                case 259:
                    // -5 on success and -3 on failure, the same pair used by applySetting below.
                    result = !ensureSettingValue(actionName, action.getBooleanParam(0).getIntValue(),
                            "notification_light_pulse") ? -3 : -5;
                    break;
                case 294:
                    result = setBluetoothState(actionName, action);
                    break;
                case 295:
                {
                    BluetoothAdapter adapter = getBluetoothAdapter();
                    if (adapter == null)
                    {
                        logResource(771, new Object[0]);
                        break;
                    }
                    if (!adapter.setName(arg0))
                    {
                        logResource(1641, new Object[]{actionName});
                    }
                    break;
                }
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 311:
                    // These codes share one handler, which gets the numeric arg 0 together with
                    // the audio stream mapped from the action code.
                    result = setStreamVolume(getIntParam(action, 0, localVars), ActionSpecs.streamOf(code), action);
                    break;
                case 310:
                    result = setRingerMode(actionName, action);
                    break;
                case 312:
                    result = setSystemMode(actionName, action);
                    break;
                case 323:
                    result = setLowPowerMode(actionName, action);
                    break;
                case 331:
                    stopLocationFix(action);
                    break;
                case 332:
                {
                    LocationManager manager = (LocationManager) SystemServices.get(this, "location", "E", "exegps");
                    if (manager == null)
                    {
                        Logger.error("E", Res.getString(this, 696, new Object[0]));
                        result = -3;
                        break;
                    }
                    int enabled = manager.isProviderEnabled("gps") ? 1 : 0;
                    // Power command "3" is sent only when the resolved state differs from the
                    // current provider state, so asking for the current state does nothing.
                    if (enabled != toggleValue(enabled, action.getBooleanParam(0).getIntValue()))
                    {
                        broadcastUri("3");
                    }
                    break;
                }
                case 333:
                    result = setAirplaneMode(actionName, action);
                    break;
                case 341:
                case 342:
                case 343:
                case 344:
                case 345:
                case 346:
                case 347:
                case 348:
                case 349:
                    result = runActionByType(actionName, action, priority, localVars);
                    break;
                case 354:
                    result = runTextAction(actionName, action, localVars);
                    break;
                case 355:
                    result = insertArrayElement(actionName, getArgString(action, 0, localVars), getIntParam(action, 1, localVars),
                            expandTaskArg(action, 2, task), getBoolArg(action, 3), localVars);
                    break;
                case 356:
                    result = putArrayElement(actionName, getArgString(action, 0, localVars), getIntParam(action, 1, localVars),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 357:
                    result = sortArrayVariable(action, localVars);
                    break;
                case 369:
                    result = clearArrayVariable(action, localVars);
                    break;
                case 371:
                    startService(new Intent(ServiceIntents.ACTIONS[action.getIntParam(0).getIntValue()]));
                    break;
                case 376:
                    result = shareFile(actionName, action, priority, localVars);
                    break;
                case 395:
                    sendBroadcast(new Intent("com.latedroid.juicedefender.action.TOGGLE_ENABLED")
                            .putExtra("enabled", action.getBooleanParam(0).getValue())
                            .putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name)));
                    break;
                case 400:
                    result = moveFile(actionName, action, priority, localVars);
                    break;
                case 404:
                    result = deleteFile(actionName, action, priority, localVars);
                    break;
                case 405:
                    result = copyFile(actionName, action, priority, localVars);
                    break;
                case 406:
                    result = copyDirectory(actionName, action, priority, localVars);
                    break;
                case 408:
                    result = deleteDirectory(actionName, action, priority, localVars);
                    break;
                case 409:
                    result = makeDirectory(actionName, action, priority, localVars);
                    break;
                case 410:
                    result = runFileAction(actionName, priority, action, localVars);
                    break;
                case 412:
                    // Passes the parent task, or null for a task without a parent; 417 and 596
                    // follow the same rule.
                    result = collectFileList(actionName, action, task.hasParent() ? task.getOutputBuilder() : null, priority,
                            localVars);
                    break;
                case 415:
                case 416:
                    result = readLineOrParagraph(actionName, action, priority, localVars);
                    break;
                case 417:
                    result = readFileAction(actionName, action, task.hasParent() ? task.getOutputBuilder() : null, priority,
                            localVars);
                    break;
                case 420:
                    result = zipFiles(actionName, action, priority, localVars);
                    break;
                case 422:
                    result = extractArchive(actionName, action, priority, localVars);
                    break;
                case 423:
                    result = saveCredentials(action.getStringParam(0).getValue(), action.getStringParam(1).getValue());
                    break;
                case 425:
                    result = applyWifiStatus(actionName, action.getBooleanParam(0).getIntValue(), true);
                    break;
                case 426:
                    result = setWifiState(actionName, action);
                    break;
                case 427:
                case 820:
                    // The int param is written directly as the setting value: -5 if applied, -3 if
                    // refused.
                    result = putIntSettingForId(actionName, code, action.getIntParam(0).getIntValue()) ? -5 : -3;
                    break;
                case 428:
                case 429:
                case 434:
                case 435:
                {
                    // 434 and 435 work on a directory, 428 and 429 on a single file; 434 and 428
                    // encrypt, 429 and 435 decrypt. encryptOption only applies when encrypting and
                    // is always false for decryption.
                    boolean isDir = code == 434 || code == 435;
                    boolean encrypt = code == 434 || code == 428;
                    boolean encryptOption = encrypt && action.getBooleanParam(3).getValue();
                    // Only 435 passes false as the third flag. The last two flags are opposites,
                    // so a directory request and a file request never share the same combination.
                    File file = findSdFile(arg0, actionName, code != 435, !isDir, isDir);
                    if (file == null)
                    {
                        result = -3;
                        break;
                    }
                    // dropKey is true when boolean param 2 differs from the direction; for
                    // example, encrypting (true) with param 2 false drops the key after the run.
                    // Decryption also drops the key when it fails.
                    boolean dropKey = encrypt != action.getBooleanParam(2).getValue();
                    File[] files;
                    if (file.isDirectory())
                    {
                        // Only files in the opposite state are picked: unencrypted ones when
                        // encrypting, encrypted ones when decrypting. Files already in the target
                        // state are skipped.
                        files = file.listFiles(encrypt ? new UnencryptedFileFilter(this)
                                : new EncryptedFileFilter(this));
                    }
                    else
                    {
                        files = new File[1];
                        if (encrypt)
                        {
                            files[0] = file;
                        }
                        else if (Crypto.isEncryptedFile(file))
                        {
                            files[0] = file;
                        }
                        else
                        {
                            files[0] = Util.appendExtension(file, ".tec");
                        }
                    }
                    // First pass with the check flag set; a positive answer without a stored key queues action 436.
                    boolean needKey = false;
                    // If any file answers true to the check, the stored-key test below decides
                    // whether to queue the 436 follow-up instead of doing any real work.
                    for (int i = 0; i < files.length; i++)
                    {
                        if (Util.cryptFile(files[i], arg1, encrypt, encryptOption, true))
                        {
                            needKey = true;
                            break;
                        }
                    }
                    // The follow-up carries the key name (arg1), the direction, layout and 120 in
                    // param 5. Result -2 returns with this follow-up and leaves every file
                    // untouched.
                    if (needKey && !Crypto.hasKey(arg1))
                    {
                        actionResult.followUp = new Action(436);
                        actionResult.followUp.setParam(0, Res.getString(this, 1870, new Object[0]));
                        actionResult.followUp.setParam(1, arg1);
                        actionResult.followUp.setParam(2, encrypt);
                        actionResult.followUp.setParam(5, 120);
                        actionResult.followUp.setParam(4, DialogDefaults.getLayout());
                        result = -2;
                        break;
                    }
                    boolean failed = false;
                    // Second pass does the real work with the check flag false. The first failing
                    // file stops the loop, so files after it stay untouched while earlier ones are
                    // already converted.
                    for (int i = 0; i < files.length; i++)
                    {
                        if (!Util.cryptFile(files[i], arg1, encrypt, encryptOption, false))
                        {
                            failed = true;
                            break;
                        }
                    }
                    if (failed)
                    {
                        logResource(encrypt ? 746 : 716, new Object[0]);
                        result = -3;
                    }
                    else
                    {
                        result = -1;
                    }
                    // Runs whether the pass succeeded or not, so a drop requested by param 2
                    // happens even after a failure.
                    if (dropKey || (failed && !encrypt))
                    {
                        Crypto.clearKey(arg1);
                    }
                    break;
                }
                case 433:
                    applyMobileData(actionName, action.getBooleanParam(0).getIntValue());
                    break;
                case 436:
                    // The three numbers give the param positions doDialogAction reads. Each dialog
                    // case below passes its own triple.
                    result = doDialogAction(action, 5, 4, 6, priority, localVars);
                    break;
                case 437:
                    Crypto.clearKey(arg0);
                    break;
                case 439:
                    result = setWimaxState(actionName, action.getBooleanParam(0).getIntValue());
                    break;
                case 440:
                {
                    AlarmManager manager = (AlarmManager) SystemServices.get(this, "alarm", "E", "exetz");
                    // When the alarm service is unavailable, the time zone is left unchanged and
                    // the case still reports -1.
                    if (manager != null)
                    {
                        manager.setTimeZone(arg0);
                    }
                    break;
                }
                case 442:
                    result = sendSleepbotIntent(action.getIntParam(0).getIntValue() == 0, arg1);
                    break;
                case 443:
                {
                    // A true param 1 applies the mode with the app param; false resets the same
                    // index.
                    int index = action.getIntParam(0).getIntValue();
                    if (action.getBooleanParam(1).getValue())
                    {
                        doButtonControl(index, action.getAppParam(2));
                        break;
                    }
                    doWidgetControl(index);
                    break;
                }
                case 444:
                    result = playMusic(actionName, action, localVars);
                    break;
                case 445:
                    result = recordAudio(actionName, action, localVars);
                    break;
                case 447:
                    doPlayMusicDir(actionName, arg0, action, localVars);
                    break;
                case 449:
                    // The 449 call and its optional finish run under controlLock as one step, so
                    // another thread holding the lock never sees the first without the second.
                    synchronized (controlLock)
                    {
                        stopMediaPlayer(this, true, actionName);
                        if (action.getBooleanParam(0).getValue())
                        {
                            clearMusicState();
                        }
                        result = -1;
                    }
                    break;
                case 450:
                    setMobileData(action.getBooleanParam(0).getValue(), action.getBooleanParam(1).getValue(),
                            action.getBooleanParam(2).getValue());
                    break;
                case 451:
                case 453:
                    // 451 and 453 share seekMediaPlayer, with the boolean telling them apart. An
                    // unparsable value fails with -3 and skips the call.
                    synchronized (controlLock)
                    {
                        int value = getIntParam(action, 0, localVars);
                        if (value == Integer.MAX_VALUE)
                        {
                            result = -3;
                        }
                        else
                        {
                            seekMediaPlayer(code == 451, value);
                            result = -1;
                        }
                    }
                    break;
                case 455:
                    setFlashlight(actionName, action, localVars);
                    break;
                case 456:
                {
                    String[] intentActions = Res.getStringArray(this, 64);
                    sendBroadcast(new Intent(intentActions[action.getIntParam(0).getIntValue()])
                            .putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name))
                            .putExtra("reply", false));
                    break;
                }
                case 457:
                {
                    int type = Ringtones.getType(action.getIntParam(0).getIntValue());
                    Ringtones.setDefault(this, type, Ringtones.findRingtone(this, type, arg1));
                    break;
                }
                case 458:
                    startServiceOrActivity(actionName, action);
                    break;
                case 459:
                    result = scanMedia(actionName, arg0);
                    break;
                case 475:
                    result = gzipFile(actionName, action, priority, localVars);
                    break;
                case 476:
                    result = gunzipFile(actionName, action, priority, localVars);
                    break;
                case 490:
                    updateCallLog(actionName, action);
                    break;
                case 511:
                    setGrab(actionName, action);
                    break;
                case 512:
                    result = expandStatusBar(actionName, action);
                    break;
                case 513:
                    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    break;
                case 523:
                case 525:
                case 536:
                case 538:
                    result = setupNotification(action, arg0, arg1, localVars);
                    break;
                case 543:
                    result = addWidget(action, localVars);
                    break;
                case 544:
                    result = setWidgetBounds(action, localVars);
                    break;
                case 545:
                    result = randomToVariable(actionName, action, task, localVars);
                    break;
                case 546:
                    result = evaluateCondition(action, localVars);
                    break;
                case 547:
                    result = doSetVariable(this, actionName, action, true, localVars);
                    // A non-success result also logs that param 0 may not be numeric. The result
                    // passes through unchanged.
                    if (result != -1)
                    {
                        Logger.warn("E", actionName + ": " + action.getStringParam(0).getValue()
                                + ": failed, not numeric ?");
                    }
                    break;
                case 548:
                    // The first argument is always null here, and the boolean param becomes 1 or
                    // 0.
                    sendUiMessage(null, arg0, action.getBooleanParam(1).getValue() ? 1 : 0);
                    break;
                case 549:
                    result = playRingtone(action, localVars);
                    break;
                case 550:
                    result = doDialogAction(action, 4, 3, 5, priority, localVars);
                    break;
                case 551:
                    result = doDialogAction(action, 3, 2, 4, priority, localVars);
                    break;
                case 552:
                    result = doDialogAction(action, 7, 6, 8, priority, localVars);
                    break;
                case 553:
                    sendBroadcast(new Intent("com.zegoggles.smssync.BACKUP"));
                    break;
                case 555:
                    sendCommand(action.getIntParam(0).getIntValue(), 6);
                    break;
                case 556:
                    sendBroadcast(new Intent(BroadcastIntents.ACTIONS[action.getIntParam(0).getIntValue()]));
                    break;
                case 558:
                    sendBroadcast(new Intent("org.damazio.notifier.service.UserReceiver.USER_MESSAGE")
                            .putExtra("title", arg0)
                            .putExtra("description", arg1));
                    break;
                case 559:
                case 699:
                {
                    int pitchValue = getIntParam(action, 3, localVars);
                    int rateValue = getIntParam(action, 4, localVars);
                    // Nothing is spoken when either value failed to parse (MAX_VALUE).
                    if (pitchValue != Integer.MAX_VALUE && rateValue != Integer.MAX_VALUE)
                    {
                        // 5 (or 0) is the neutral value 1.0; each step away from it changes the scale by 0.2
                        float pitch = 1.0F + ((pitchValue == 0 ? 5.0F : pitchValue) - 5.0F) * 0.2F;
                        // Same scale as pitch: rate value 3 gives 1.0 + (3 - 5) * 0.2 = 0.6 and 7
                        // gives 1.4; 0 counts as 5, giving 1.0.
                        float rate = 1.0F + ((rateValue == 0 ? 5.0F : rateValue) - 5.0F) * 0.2F;
                        // Speech runs under ttsLock so it cannot overlap with the stop in case 697
                        // on the shared engine.
                        synchronized (ttsLock)
                        {
                            result = speak(actionName, action, arg0, arg1, pitch, rate, localVars);
                        }
                    }
                    break;
                }
                case 566:
                    result = scheduleAlarm(actionName, action, localVars);
                    break;
                case 567:
                    result = setTimer(action, localVars);
                    break;
                case 568:
                    sendAction(action.getIntParam(0).getIntValue(), ModeValues.DEFAULTS, true);
                    break;
                case 590:
                    result = assignVariable(actionName, action, task, localVars);
                    break;
                case 592:
                    result = joinVariable(actionName, action, task, localVars);
                    break;
                case 595:
                    result = doDialogAction(action, 6, 5, 7, priority, localVars);
                    break;
                case 596:
                    result = applyConversion(actionName, getArgString(action, 0, localVars), action.getIntParam(1).getIntValue(),
                            getArgString(action, 2, localVars),
                            task.hasParent() ? task.getOutputBuilder() : null, localVars);
                    break;
                case 597:
                    result = storeSubstring(actionName, getArgString(action, 0, localVars),
                            getIntParamChecked(action, 1, true, false, localVars),
                            getIntParamChecked(action, 2, true, false, localVars),
                            action.getBooleanParam(3).getValue(), getArgString(action, 4, localVars), localVars);
                    break;
                case 598:
                    result = searchReplaceVariable(actionName, action, localVars);
                    break;
                case 599:
                    sendCommand(action.getIntParam(0).getIntValue(), 70);
                    break;
                case 612:
                    result = insertCalendarEvent(action, localVars);
                    break;
                case 643:
                {
                    int index = action.getIntParam(0).getIntValue();
                    String intentAction = AvailabilityIntents.ACTIONS[index];
                    Intent intent = new Intent(intentAction);
                    // Only index 0 carries the availability extra, taken from STATES by the second
                    // int param.
                    if (index == 0)
                    {
                        intent.putExtra("EXTRA_AVAILABILITY", AvailabilityIntents.STATES[action.getIntParam(1).getIntValue()]);
                    }
                    sendBroadcast(intent);
                    break;
                }
                case 657:
                    // The 657 call runs while holding cleanupLock.
                    synchronized (cleanupLock)
                    {
                        resetRecorder(true);
                        result = -1;
                    }
                    break;
                case 664:
                    result = callFunction(actionName, action, task.getVariableContext(), localVars);
                    break;
                case 665:
                    releaseReflectObjects(action, task.getVariableContext(), localVars);
                    break;
                case 667:
                    result = queryDatabase(actionName, action, priority, localVars);
                    break;
                case 697:
                    synchronized (ttsLock)
                    {
                        // Stopping and the "shutUp" event only happen while speech is in progress.
                        // Either way the case reports success.
                        if (tts != null && tts.isSpeaking())
                        {
                            tts.stop();
                            onUtteranceCompleted("shutUp", null, false);
                        }
                        result = -1;
                    }
                    break;
                case 701:
                    result = sendKeyEvent(action.getIntParam(0).getIntValue(), getIntParam(action, 1, localVars));
                    break;
                case 702:
                    result = typeText(expandText(action.getStringParam(0).getValue(), task), getIntParam(action, 1, localVars));
                    break;
                case 703:
                {
                    int index = action.getIntParam(0).getIntValue();
                    // The param indexes the fixed key table, and the command runs with a 3000 ms
                    // limit. Any non-zero exit code gives -3.
                    int exitCode = Shell.run(true, 3000L,
                            "input keyevent " + (new int[]{4, 5, 27, 6, 82, 25, 24, 84})[index]);
                    if (exitCode != 0)
                    {
                        result = -3;
                    }
                    break;
                }
                case 721:
                case 740:
                case 741:
                case 742:
                case 760:
                case 761:
                case 762:
                case 793:
                    result = sendZoomAction(code, action, localVars);
                    break;
                case 731:
                    sendMediaButton();
                    break;
                case 732:
                case 733:
                case 734:
                    result = doHandlePhone(code, actionName, action);
                    break;
                case 735:
                    setNetworkMode(action.getIntParam(0).getIntValue());
                    break;
                case 775:
                    result = encodeFileToBase64(actionName, action, priority, localVars);
                    break;
                case 776:
                    result = decodeBase64ToFile(actionName, action, priority, localVars);
                    break;
                case 779:
                    result = cancelNotification(action, arg0);
                    break;
                case 794:
                case 795:
                    result = sendWindowAction(code, action, localVars);
                    break;
                case 804:
                {
                    InputMethodManager manager = (InputMethodManager) SystemServices.get(this, "input_method", "E", "exeimm");
                    if (manager == null)
                    {
                        logFormatted(Res.getString(this, 1252, new Object[0]), new Object[0]);
                        break;
                    }
                    manager.showInputMethodPicker();
                    break;
                }
                case 810:
                    result = setScreenOffDelay(actionName, action, task.getPriority(), localVars);
                    break;
                case 812:
                    result = setTimeoutSeconds(actionName, action, localVars);
                    break;
                case 815:
                    result = setPref(actionName, action, localVars);
                    break;
                case 877:
                    result = launchIntent(actionName, action, task.getVariableContext(), localVars);
                    break;
                case 888:
                case 890:
                    result = doIncrementVariable(this, action, true, localVars);
                    if (result != -1)
                    {
                        Logger.warn("E", actionName + ": " + action.getStringParam(0).getValue()
                                + ": failed, not numeric ?");
                    }
                    break;
                case 900:
                    result = openFiler(action, arg0, arg1);
                    break;
                case 901:
                    openContacts(action);
                    break;
                case 902:
                    result = makeCall(action, localVars);
                    break;
                case 903:
                    result = startVoiceRecognition(action, localVars);
                    break;
                case 904:
                    if (!startIntentWithFlags(new Intent("android.intent.action.VOICE_COMMAND"), true))
                    {
                        result = -3;
                    }
                    break;
                case 909:
                    setMasterSync(action);
                    break;
                case 910:
                    setAirplaneRadios(actionName, action);
                    break;
                case 911:
                    sendAlarmToggle(arg0, action.getBooleanParam(1).getValue());
                    break;
                case 915:
                    result = checkSettings(action.getIntParam(0).getIntValue(), expandTaskArg(action, 1, task),
                            getIntParam(action, 2, localVars), getIntParam(action, 3, localVars));
                    break;
                case 941:
                    result = doDialogAction(action, 2, 1, 3, priority, localVars);
                    break;
                case 987:
                    if (!Util.toggleSoftKeyboard(this))
                    {
                        logResource(1252, new Object[0]);
                        result = -3;
                    }
                    break;
                case 988:
                    setCarMode(action.getBooleanParam(0).getIntValue(), action.getBooleanParam(1).getValue());
                    break;
                case 989:
                    setNightMode(action.getIntParam(0).getIntValue());
                    break;
                case 999:
                    result = setLight(arg0, getIntParam(action, 1, localVars));
                    break;
                default:
                    if (ActionSpecs.isPlugin(code))
                    {
                        // Plugin codes have no fixed case and are found through ActionSpecs. Any
                        // other unmatched code is logged as unknown.
                        result = newFirePlugin(action, task, localVars);
                        break;
                    }
                    Logger.error("E", "unknown  action code: " + code);
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception from argument expansion or an action is logged with the action's
            // description and reported as -3. Code after the switch still runs.
            logPrefsException(3, actionName, e);
            Logger.debug("E", action.describe(getResources()));
            result = -3;
        }

        // Recorded for every path that reaches here, including caught exceptions, but not for the
        // three early returns above.
        lastCode = code;
        lastActionTime = System.currentTimeMillis();
        actionResult.code = result;
        return actionResult;
    }

    private static final String TAG = "E";

    private static final int ACTION_OK = -1;
    private static final int ACTION_ERROR = -3;











    // next notification ID to hand out, initialized on first use
    private static int nextNotificationId = -1;






    private int pendingCode = -1;

	private File findSdFile(String filename,
		   			   String taskName,
		   			   boolean mustExist,
		   			   boolean mustBeFile,
		   			   boolean mustBeDirectory)
    {
		return getSdFile(filename, taskName, true, false, mustExist, mustBeFile, mustBeDirectory);
    }

    public final File getSdFile(String filename,
    					   String taskName,
    					   boolean logErrors,
    					   boolean useRoot,
    					   boolean mustExist,
    					   boolean mustBeFile,
    					   boolean mustBeDirectory)
    {
		// Returns null when the file cannot be built or the path fails checkSdPath.
		File f = makeSdFile(taskName, filename, logErrors);

		if (f != null)
			if (!checkSdPath(f, taskName, logErrors, useRoot, mustExist, mustBeFile, mustBeDirectory))
				f = null;

		return f;
    }

	private File makeSdFile(String taskName, String filename, boolean logErrors)
	{
    	File f = null;

		File sdRoot = AppUtil.getExtStorageRoot();

		if (sdRoot == null)
			logResourceIf(logErrors, 1400, taskName);
		else
		{
			// An empty name gives null. For example, "Music/a.mp3" resolves under the storage
			// root.
			if (filename.length() != 0)
			{
				// absolute paths are used as they are, others are relative to the storage root
				if (filename.startsWith(File.separator))
					f = new File(filename);
				else
					f = new File(sdRoot, filename);
			}
			else
				logResourceIf(logErrors, 1028, taskName);
		}

		return f;
	}

	private boolean checkSdPath(File f,
						  	   	String taskName,
						   		boolean useRoot,
								boolean mustExist,
								boolean mustBeFile,
					  			boolean mustBeDirectory)
	{
		return checkSdPath(f, taskName, true, useRoot, mustExist, mustBeFile, mustBeDirectory);
	}

	public final boolean checkSdPath(File f,
						  	   	String taskName,
						  	   	boolean logErrors,
						   		boolean useRoot,
								boolean mustExist,
								boolean mustBeFile,
					  			boolean mustBeDirectory)
	{
		boolean ok;

		if (f == null)
			ok = false;
		else
		{
			LogUtil.debug(TAG, "checkSDPath: " + f + " useRoot: " + useRoot + " there: " + mustExist + " file: " + mustBeFile + " dir: " + mustBeDirectory);

			boolean useDocFile;

			if (!useRoot && DocFileAccess.useDocFile(ExecuteService.this, f, false, taskName + "/checkSDPath"))
				useDocFile = true;
			else
				useDocFile = false;

			LogUtil.debug(TAG, taskName + ": checkSDPath: " + f + " useDocFile: " + useDocFile);

			DocFile df = null;

			if (useDocFile)
			{
				// Without read access through the document layer, the path is accepted without any
				// check.
				if (!DocFileAccess.hasAccess(ExecuteService.this, f, true, false))
				{
					LogUtil.debug(TAG, "checkSDPath: no df read access for " + f);
					return true;
				}

				df = DocFileAccess.getDocFile(ExecuteService.this, f, "checkSDPath");
			}

			// with root, the checks go through the shell
			boolean exists =
				useRoot ?
					ShellRunner.run(true, 3000L, "test -e " + AppUtil.shellQuote(f.toString())) == 0
						:
					useDocFile ?
						df != null
							:
						f.exists();

			// An existing path passes only if its kind is allowed: a file needs mustBeFile and a
			// directory needs mustBeDirectory. A missing path fails only when mustExist is set.
			if (exists)
			{
				if ((useRoot ?
						ShellRunner.run(true, 3000L, "test -f " + AppUtil.shellQuote(f.toString())) == 0
							:
						useDocFile ?
							df.isFile()
								:
							f.isFile())
					&& !mustBeFile)
				{
					logResourceIf(logErrors, 1851, taskName, f);
					ok = false;
				}
				else if ((useRoot ?
								ShellRunner.run(true, 3000L, "test -d " + AppUtil.shellQuote(f.toString())) == 0
							:
						useDocFile ?
							df.isDirectory()
								:
							f.isDirectory())
					&& !mustBeDirectory)
				{
					logResourceIf(logErrors, 766, taskName, f);
					ok = false;
				}
				else
					ok = true;
			}
			else if (mustExist)
			{
				logResourceIf(logErrors, 1280, taskName, f);
				ok = false;
			}
			else
				ok = true;
		}

		LogUtil.debug(TAG, taskName + ": checkSDPath: " + f + " ok " + ok);

		return ok;
	}

	private boolean toggleSetting(boolean turnOn, int newValue)
	{
		// turnOn stands in for the current state, so toggleSetting(true, 2) gives 0 and returns
		// false.
		return toggleValue(turnOn ? 1 : 0, newValue) == 1;
	}

	private static int toggleValue(int curValue, int newValue)
	{
		int val = newValue;

		// 2 means toggle
		if (val == 2)
		{
			if (curValue == -1)
			{
				Log.d(TAG, "ignoring toggle of unknown value");
				val = -1; // we don't know what's on, don't fake it
			}
			else
				val = 1 - curValue; // swap
		}

		return val;
	}

	private boolean startIntent(Intent intent)
	{
		return startIntentWithFlags(intent, true);
	}

	private boolean startIntentWithFlags(Intent intent, boolean excludeFromRecents)
	{
		// NEW_TASK is required because the activity is started from a service rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (excludeFromRecents)
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		return AppUtil.startActivity(this, intent);
	}

	private boolean startProxy(int proxyType, int priority, int waitSeconds, Action action, Bundle locals)
	{
		boolean started = true;
		boolean result = false;

		ActionArg arg = action.getActionArg(0);

		// Only one proxy runs at a time, and a second request fails without starting anything.
		if (isProxyRunning())
			LogUtil.error(TAG, "startProxy: already running.. ");
		else
		{
			boolean altMode;
			Class<?> proxyClass;

			switch (proxyType)
			{
				case 0:
					altMode = false;
					proxyClass = CameraProxy.class;
					break;
				case 1:
					altMode = false;
					proxyClass = ProxyTransparent.class;
					break;
				case 3:
					altMode = false;
					proxyClass = CameraProxyDiscrete.class;
					break;
				case 4:
					altMode = true;
					proxyClass = ProxyTransparent.class;
					break;
				default:
					LogUtil.error(TAG, "startProxy: bad proxy type: " + proxyType);
					altMode = false;
					proxyClass = null;
					break;
			}

			String proxyName;

			if (proxyClass == null)
				proxyName = "unknown";
			else
				proxyName = proxyClass.getSimpleName();

			if (proxyClass != null)
			{
				Intent intent = new Intent(this, proxyClass);
				intent.putExtra("aci", arg.getValue());
				intent.putExtra("flags", 0);
				intent.putExtra("pri", priority);

				if (locals != null)
					intent.putExtra("lvars", locals);

				AppUtil.prepareIntent(intent, altMode);

				if (waitSeconds == Integer.MAX_VALUE)
				{
					LogUtil.debug(TAG, "start proxy " + proxyName + ", wait, no time limit");
					addWaitNoTimeout("Proxy Group");
					// The running flag is set before the activity starts, so an exit signalled by
					// a fast proxy cannot be overwritten afterwards. Integer.MAX_VALUE waits
					// without a limit, a positive value waits that many seconds, and zero or less
					// neither waits nor marks the proxy as running.
					setProxyRunning(true, "startProxy");
				}
				else if (waitSeconds > 0)
				{
					LogUtil.debug(TAG, "start proxy " + proxyName + ", wait, time limit " + waitSeconds + "s");
					addWait("Proxy Group", waitSeconds);
					setProxyRunning(true, "startProxy");
				}
				else
					LogUtil.debug(TAG, "start proxy " + proxyName + ", no wait");

				if (!AppUtil.startActivity(this, intent))
					started = false;
			}
			else
				started = false;

			// On failure, the flag and the wait added above are undone, so the next proxy is not
			// refused as already running.
			if (!started)
			{
				LogUtil.warn(TAG, "proxy " + proxyName + ": failed to start");
				setProxyRunning(false, "startProxy (failed)");
				removeWaitLocked("Proxy Group");
			}

			result = started;
		}

		return result;
	}

	public static boolean isProxyRunning()
	{
		synchronized (proxyLock)
		{
			return proxyRunning;
		}
	}

	private static void setProxyRunning(boolean running, String reason)
	{
		synchronized (proxyLock)
		{
			proxyRunning = running;
		}

		LogUtil.debug(TAG, "set proxy: " + running + " (" + reason + ")");
	}

	public static void signalProxyExit(Context context)
	{
		signalProxyExit(ProxyResult.None, null);
	}

	public static void signalProxyExit(ProxyResult result, Bundle resultBundle)
	{
		synchronized (proxyLock)
		{
			LogUtil.debug(TAG, "signalProxyExit, result: " + result.toString());
			// Result and bundle are stored before the running flag is cleared, all under
			// proxyLock, so anyone who sees the proxy stopped also sees its result. The nested
			// lock in setProxyRunning is reentrant.
			proxyResult = result;
			proxyResultBundle = resultBundle;
			setProxyRunning(false, "signalProxyExit");
		}
	}

    private int showAlarms()
    {
		return startIntentWithFlags(new Intent(AlarmClock.ACTION_SHOW_ALARMS), true) ? ACTION_OK : ACTION_ERROR;
    }

    private int disableAlarm(String actionName, Action action, Bundle locals)
    {
		int code = getIntArg(action, 0);

		int alarmCode = AlarmType.codes()[code];
		Intent intent = null;

		// snooze separate from alarm type
		if (alarmCode == AlarmType.SNOOZE)
		{
			int param = getIntParam(action, 2, locals);
			// A snooze duration of Integer.MAX_VALUE sends nothing, and the action fails.
			if (param != Integer.MAX_VALUE)
			{
				intent = new Intent(AlarmClock.ACTION_SNOOZE_ALARM);
				intent.putExtra(AlarmClock.EXTRA_ALARM_SNOOZE_DURATION, param);
			}
		}
		else switch (AlarmTypeSwitch.map[--alarmCode])
		{
			case 1:
				{
					intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
					intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_NEXT);
				}
				break;
			case 2:
				{
					String labelStr = expandParam(action, 3, locals);

					if (!TextUtils.isEmpty(labelStr))
					{
						intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
						intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL);

						intent.putExtra(AlarmClock.EXTRA_MESSAGE, labelStr);
					}
					else
						LogUtil.warn(TAG, actionName + ": disableByTime: no time specified");
				}
				break;
			case 3:
				{
					int hours = getIntParam(action, 1, locals);
					int minutes = getIntParam(action, 2, locals);
					boolean isPM;

					if (hours < 0 || hours > 23)
						LogUtil.warn(TAG, actionName + ": bad hour: " + hours);
					else if (minutes < 0 || minutes > 59)
						LogUtil.warn(TAG, actionName + ": bad minute: " + minutes);
					else
					{
						// Only hours 13 to 23 are converted. For example, 15 becomes 3 with isPM
						// true, while 12 and below are sent unchanged with isPM false.
						if (hours > 12)
						{
							hours -= 12;
							isPM = true;
						}
						else
							isPM = false;

						String msg = actionName + ": " + hours + "." + minutes + " " +
								 (isPM ? "pm" : "am");

						LogUtil.debug(TAG, msg);

						intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
						intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME);

						intent.putExtra(AlarmClock.EXTRA_IS_PM, isPM);
						intent.putExtra(AlarmClock.EXTRA_HOUR, hours);
						intent.putExtra(AlarmClock.EXTRA_MINUTES, minutes);
					}
				}
				break;
			default:
				{
					intent = new Intent(AlarmClock.ACTION_DISMISS_ALARM);
					intent.putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_ALL);
				}
				break;
		}

		return ((intent != null) && startIntentWithFlags(intent, true)) ? ACTION_OK : ACTION_ERROR;
    }

    private int showSettingsScreen(String screenAction)
    {
		Intent intent;

    	if (screenAction.equals("com.android.settings.BatteryInfo"))
    		intent = ActionUtil.settingsComponentIntent("com.android.settings.BatteryInfo");
    	else if (screenAction.equals("com.android.settings.fuelgauge.PowerUsageSummary"))
    		intent = ActionUtil.settingsComponentIntent("com.android.settings.fuelgauge.PowerUsageSummary");
    	else
    		intent = new Intent(screenAction);

		// NO_HISTORY keeps the settings screen off the back stack after it is left.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

      	return startIntentWithFlags(intent, true) ? ACTION_OK : ACTION_ERROR;
    }

    // reset and maybe release
    private static void resetRecorder(boolean release)
    {
		if (mediaRecorder != null)
		{
			mediaRecorder.reset();

			if (release)
			{
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}

	private static void stopMediaPlayer(Context context, boolean destroy, String caller)
	{
		if (mediaPlayer != null)
		{
			LogUtil.debug(TAG, "stopMediaPlayer: " + caller);

			// may not be playing, e.g. if in prepared state
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			// Releasing ends the player for good. Resetting keeps it for reuse. Audio is restored
			// in both cases.
			if (destroy)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			else
				mediaPlayer.reset();

			RingerUtil.restoreAudio(context, true);
		}
	}

	private static void seekMediaPlayer(boolean fwd, int seconds)
	{
		if ((mediaPlayer != null) && mediaPlayer.isPlaying())
		{
			// seconds must stay below about 2,147,483 so that the millisecond value fits in an
			// int.
			int off = seconds * 1000; // ms
			int pos = mediaPlayer.getCurrentPosition();

			// A forward seek that reaches the duration is dropped. A backward seek is clamped at
			// 0, so 10000 ms minus 15 s gives 0.
			if (fwd)
			{
				pos += off;
				if (pos >= mediaPlayer.getDuration())
					return;
			}
			else
			{
				pos -= off;
				if (pos < 0)
					pos = 0;
			}

			mediaPlayer.seekTo(pos);
		}
	}

	private boolean putIntSettingForId(String actName, int id, int value)
	{
		String nameStr = ActionUtil.settingNameForId(id);

		// special case
		if (id == 808)
		{
			if (!AppUtil.settingExists(getContentResolver(), nameStr))
			{
				LogUtil.debug(TAG, "putIntSetting: no auto-brightness found, try hero version");
				nameStr = "screen_auto";
			}
		}

		return putIntSetting(actName, nameStr, value);
	}

	private boolean putIntSetting(String actionName, String name, int tentVal)
	{
    	boolean ok = false;
    	try
    	{
			ContentResolver settingsProvider = getContentResolver();

			int curVal;

			// may be unset, so read it with a default
			if (name.equals(Settings.System.WIFI_SLEEP_POLICY))
				curVal = Settings.System.getInt(settingsProvider, name, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			else
				curVal = Settings.System.getInt(settingsProvider, name);

			LogUtil.debug(TAG, actionName + ": curval: " + curVal + " new: " + tentVal);

			// The setting is written only when it differs. After any write attempt, the call
			// pauses 100 ms.
			if (curVal != tentVal)
			{
				if (Settings.System.putInt(settingsProvider, name, tentVal))
				{
					ok = true;
				}
				else
				{
					LogUtil.warn(TAG, actionName + ": putInt " + name + "/" + tentVal + " failed");
					ok = false;
				}
				waitMillis(100L);
			}
			else
				ok = true;
		}
		catch (Settings.SettingNotFoundException e)
		{
			notifyResource(2066, name);
		}
		catch (SecurityException e)
		{
			logResource(523, actionName);
		}
		catch (Exception e)
		{
			LogUtil.error(TAG, "putIntSetting", e);
		}

		// ok stays false after any exception.
		return ok;
	}

	public final boolean waitMillis(long delayMS)
	{
		boolean ok = true;
		try
		{
			// The wait uses this object's monitor, so a notify on the service ends it early and
			// still returns true. Interruption gives false only when cancelled is set. A delay of
			// zero or less returns at once.
			synchronized (this)
			{
				if (delayMS > 0)
				{
					if (delayMS >= 100)
						LogUtil.debug(TAG, "wait for " + delayMS + "ms");
					wait(delayMS);
					if (delayMS >= 100)
						LogUtil.debug(TAG, "wait finished");
				}
			}
		}
		catch (java.lang.InterruptedException e) {
			LogUtil.debug(TAG, "wait int");
			if (cancelled)
				ok = false;
		}
		catch (Exception e)
		{
			LogUtil.debug(TAG, "wait e");
			if (cancelled)
				ok = false;
		}

		return ok;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra)
	{
		notifyResource(1902);
		synchronized(recorderLock)
		{
			if (mediaRecorder != null)
			{
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}

	private void cancelNotification(NotificationManager nm, int id)
    {
		// IDs listed in the ID prefs were posted through NotificationUtil with a stored package,
		// so they are cancelled the same way and their entry is dropped.
		if (hasPrefId(id))
		{
			NotificationUtil.cancel(this,
					   getIdPrefs().getString(String.valueOf(id), null),
					   id);

			getIdPrefs().edit().remove(String.valueOf(id)).commit();
		}
		else
			nm.cancel(id);
	}

	private int setupNotification(Action action
						   , String title
						   , String text
		                   , Bundle locals)
	{
    	int result = ACTION_ERROR;

    	int notCode = action.getCode();

		boolean showBadges = SystemFilter.supportsBadges();

    	int badgeVal = showBadges ? getIntParamChecked(action, 3, true, false, locals) : 0;

		NotificationManager nm = (NotificationManager) ServiceLocator.getSystemService(this, Context.NOTIFICATION_SERVICE, TAG, "setupn");
		if (nm == null)
			logResource(1825);
		else if (badgeVal == Integer.MAX_VALUE)
			;
		else
		{
			Notification.Builder builder;
			builder = new Notification.Builder(this);

			// 523: static notification
		  	boolean showing = (notCode == 523) && action.getBooleanArg(4).isTrue();

			int resID = -1;

			ImageSource icon = action.getImageArg(2);

			boolean canSetNonIDs = (ThemeUtil.hasIconSupport() && NotifHelper.canUseIconObjects());
			boolean usingIDs = false;

			if (icon.isEmpty())
				; // no icon specified
			else
			{
				if (icon.isManual())
				{
					// try to convert a manual icon into resource or package
					icon = icon.resolve(this, locals);
					Uri u = icon.getUri(this);

					LogUtil.debug(TAG, "notify: manual uri: " + u);

					if (AppUtil.hasScheme(u, ContentResolver.SCHEME_ANDROID_RESOURCE))
					{
						String pkg = u.getAuthority();
						String nameFromURI = u.getLastPathSegment();

						LogUtil.debug(TAG, "pkg: " + pkg + " name: " + nameFromURI);

						if (!TextUtils.isEmpty(nameFromURI))
						{
							// An android.resource URI from another package becomes an icon-pack
							// icon. A URI from this package or with no authority becomes a local
							// resource name.
							if ((pkg != null) && !pkg.equals(getPackageName())) {
								// a package, and not Tasker
								LogUtil.debug(TAG, "convert to ipack");
								icon = new ImageSource();
								icon.setIconPack(pkg, nameFromURI);
							}
							else
							{
								LogUtil.debug(TAG, "convert local resource");
								icon = new ImageSource(nameFromURI);
							}
						}
					}
				}

				if (icon.isResource())
				{
					String rname = icon.getName();
					String noteName = ResourceUtil.getNotificationIconName(this, rname);

					LogUtil.debug(TAG, "name: " + rname + " noteName " + noteName );

					if (rname.equals(noteName))
					{
						if (Kid.isKid(this))
						{
							resID = icon.getResourceId(this,
												ListType.getKidPackage());
							LogUtil.debug(TAG, " id " + resID);
						}
						else
						{
							LogUtil.debug(TAG, "get id from name");
							resID = icon.getResourceIdByName(this);
						}
					}
					else
					{
						resID = getResources().getIdentifier(noteName, "drawable", Kid.isKid(this) ? ListType.getKidPackage() : getPackageName());
					}
				}
				else if (icon.isIconPack())
				{
					String rname = icon.getName();

					if (canSetNonIDs)
						rname += "_";

					usingIDs = true;
					resID = NotificationUtil.getIconPackResourceId(this.getPackageManager(),
														 icon.getPackage(),
														 rname);
 				}
				else
				{
					LogUtil.warn(TAG, "setupNot: bad icon type for notification");
				}
			}

			LogUtil.debug(TAG, "iconID1: " + resID);

			// a resource lookup that finds nothing gives 0
			if (resID == -1 || resID == 0)
			{
				// none specified, use the kid app icon or the default
				if (Kid.isKid(this))
					resID = ListType.getKidIconId(this);
				else
					resID = ResourceUtil.resolveAttrResource(this, R.attr.iconTaskerHome);

				// Fallback icons are local resources, so icon-pack posting no longer applies.
				usingIDs = false;
			}

			if (resID == -1)
			{
				LogUtil.debug(TAG, "still no icon, use warning");
				resID = R.drawable.cust_warning;
			}

			LogUtil.debug(TAG, "iconID2: " + resID);

			// When an icon object can be built, it replaces the icon-pack ID and usingIDs is
			// cleared, so posting goes through the manager.
			if (usingIDs && canSetNonIDs)
			{
				LogUtil.debug(TAG, "canSetNonIDs");

				NotifHelper.setSmallIcon(builder, ThemeUtil.createIcon(icon.getPackage(), resID));
				usingIDs = false;
			}
			else
			{
				LogUtil.debug(TAG, "set normal");
				builder.setSmallIcon(resID);
			}

			long when = System.currentTimeMillis();

			builder.setWhen(when);
			builder.setContentTitle(title);
			builder.setTicker(title);

			// reuse the ID stored for this title, else hand out a new one
			int noteID;

			// An ID is kept per title in the task prefs and reused, so the same title replaces its
			// notification. An empty title is never looked up, so it always gets a new ID.
			boolean existing = (title.length() > 0) && getTaskPrefs().contains(title);

			if (existing)
			{
				noteID = getPrefInt(title);

				// If the stored ID was posted by the other route (NotificationUtil or the
				// manager), it is cancelled first so the old one does not stay behind.
				if (usingIDs != hasPrefId(noteID))
				{
					cancelNotification(nm, noteID);
				}
			}
			else
			{
				if (nextNotificationId < 0)
				{
					// New IDs start 20 above the largest stored value, once per process. For
					// example, a largest value of 57 makes the first new ID 77.
					nextNotificationId = maxPrefValue() + 20;
					LogUtil.debug(TAG, "initialized notify IDs to " + nextNotificationId);
				}

				noteID = nextNotificationId;
				nextNotificationId ++;
				getTaskPrefs().edit().putInt(title, noteID).commit();
			}

			if (showing)
				builder.setOngoing(true);
			else
				builder.setAutoCancel(true);

			if (showBadges)
				builder.setNumber(badgeVal);

			int flashPr = -1;
			int beepPr = -1;

			// 525: flash, 536: vibrate, 538: beep
			if (notCode == 525)
				flashPr = 7;
			else if (notCode == 538)
				beepPr = 6;
			else if (notCode == 536)
				beepPr = 6;

			// Codes with no repeat-alert argument alert only once. Otherwise the boolean argument
			// decides: 525 reads argument 7, and 536 and 538 read argument 6.
			builder.setOnlyAlertOnce((flashPr == -1) && (beepPr == -1) ? true : !getBoolArg(action, flashPr > -1 ? flashPr : beepPr));

			Intent noteIntent = new Intent(this, ReceiverStaticNotification.class);
			noteIntent.setAction("net.ixletro.android.tasker.NOTORUM");
			// The data URI carries the notification ID, so PendingIntents for different
			// notifications do not compare equal and replace each other.
			noteIntent.setData(Uri.fromParts(ExecuteService.class.getName(), Integer.toString(noteID), null));
			noteIntent.putExtra("title", (CharSequence) title);
			noteIntent.putExtra("pkg", getPackageName());

			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, noteID, noteIntent, 0);

			builder.setContentText(text);
			builder.setContentIntent(pendingIntent);

			int defaults;

			if (notCode == 536)
			{
				String pattern = RingerUtil.expandVariables(this, action.getStringArg(4).value, locals);

				if (pattern.length() > 0)
				{
                    builder.setVibrate(ActionUtil.parseVibratePattern(pattern));
					// A custom pattern, light or sound goes with zero defaults, because a
					// DEFAULT_* flag would override it.
					defaults = 0;
				}
				else
				{
					defaults = Notification.DEFAULT_VIBRATE;
				}
			}
			else if (notCode == 525)
			{
				int period = getIntParam(action, 5, locals);

				if ((period != Integer.MAX_VALUE) && (period > 0))
				{
                    // The period is used as both the on time and the off time. For example, 500
                    // gives 500 ms on and 500 ms off.
                    builder.setLights(ActionUtil.colorFromIndex(action.getNumberArg(4).getIntValue()), period, period);
					defaults = 0;
				}
				else
					defaults = Notification.DEFAULT_LIGHTS;
			}
			else if (notCode == 538)
			{
				String ringTone = RingerUtil.expandVariables(this, action.getStringArg(4).value, locals);

				if (ringTone.length() == 0)
					defaults = Notification.DEFAULT_SOUND;
				else
				{
					// If the sound path fails the checks, defaults are still zero, so the
					// notification is silent.
					File file = findSdFile(ringTone, action.getName(), true, true, false);
					if (file != null)
					{
						builder.setSound(Uri.parse(file.toString()));
					}
					defaults = 0;
				}
			}
			else
				defaults = 0;

			builder.setDefaults(defaults);

			addNotifButtons(action, builder, noteID, usingIDs, locals);

			if (NotifHelper.supportsPriority())
			{
				int priorityIndex;

				switch (notCode)
				{
					case 523:
						priorityIndex = 5;
						break;

					case 525:
						priorityIndex = 6;
						break;

					case 536:
						priorityIndex = 5;
						break;

					case 538:
						priorityIndex = 5;
						break;

					default:
						LogUtil.error(TAG, "unhandled not code: " + notCode);
						priorityIndex = -1;
						break;
				}

				if (priorityIndex >= 0)
				{
					int priorityValue = getIntParam(action, priorityIndex, locals);
					// A value of zero takes the argument's default. Then the value is shifted so
					// the argument minimum maps to priority -2. For example, with a minimum of 0,
					// a value of 3 gives priority 1.
					if (priorityValue == 0)
						priorityValue = ActionUtil.defaultIntArg(notCode, priorityIndex);

					priorityValue -= ActionUtil.minIntArg(notCode, priorityIndex);
					priorityValue -= 2;

					NotifHelper.setPriority(builder, priorityValue);
				}
			}

			Notification notification = NotifHelper.build(builder);

			if (usingIDs)
			{
				NotificationUtil.notify(this, icon.getPackage(), noteID, notification, title.toString(), text.toString(), pendingIntent);

				// The package is recorded under the ID so that cancelNotification later takes the
				// same route.
				getIdPrefs().edit().putString(String.valueOf(noteID), icon.getPackage()).commit();
			}
			else
				nm.notify(noteID, notification);

			result = ACTION_OK;
		}

		return result;
	}

    private static Object miscLock = new Object();
    private static volatile boolean cachedFlag = false;


    private static Pattern pattern = null;
    private static LocationListener secondLocationListener = null;
    static Object mediaPlayerLock = new Object();

    private Handler progressHandler = null;

    long timestamp;

    private boolean firstFlag = false;
    private boolean secondFlag = false;
    private int savedValue = -1;

    
    /**
     * Adds one action per configured button when the item has buttons and the platform supports
     * notification actions. A button with no task still gets an action, with a null intent.
     */
    private void addNotifButtons(Action a, Notification.Builder b, int noteId, boolean bigView, Bundle taskVars)
    {
        if (a.hasButtons() && NotifHelper.supportsActions())
        {
            List<NotifButton> buttons = a.getButtons();

            for (int i=0; i<buttons.size(); i++)
            {
                NotifButton button = buttons.get(i);
                
                PendingIntent pi = null;
                if (button.hasTask())
                {
                    // Taps are sent as a broadcast to the internal static receiver. The intent
                    // carries the button's single action and, when present, the task's variables.
                    String cls = ListType.getBasePackage() + ".ReceiverStaticInternal";
                    Intent activityIntent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    activityIntent.setClassName(this.getPackageName(), cls);
                    if (taskVars != null)
                    {
                        // Only variables in the action's scope are passed on. The button label is
                        // added as the local variable nbutton, so the task can tell which button
                        // was pressed.
                        Bundle taskValues = StringUtil.filterBundle(taskVars, a.getLabel());
                        RingerUtil.putLocalVar(RingerUtil.makeLocalVar("nbutton", button.getLabel()), null, taskValues);
                        activityIntent.putExtra("lvars", taskValues);
                    }
                    Task task = ConfigStore.newTask();
                    task.addAction(button.getTaskAction());
                    // The task wraps a single action, so only action 0 is bundled.
                    activityIntent.putExtra("mcro", task.getAction(0).toBundle());
                    // Gives each button its own request code, and the same code goes into the data
                    // URI. Matching PendingIntents would otherwise share one intent and overwrite
                    // each other's extras under FLAG_UPDATE_CURRENT. Example: noteId 5, button 2
                    // gives 90000 + 15 + 2 = 90017. With up to three buttons, each button of a
                    // given notification gets a distinct code.
                    int reqCode = 90000 + (noteId*3)+i; 
                    activityIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(reqCode), null));
                    pi = android.app.PendingIntent.getBroadcast(this, reqCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                ImageSource icImage = button.getIcon(); 
                int actionIcon = 0;
                if (icImage != null && !icImage.isEmpty())
                {
                    // The no-icon name means the action is added with icon 0.
                    if (!SceneFactory.getNoIconName().equals(icImage.getName()))
                    {
                        if (Kid.isActive(this))
                        {

                            actionIcon = icImage.getResourceId(this, ListType.getBasePackage());
                        }
                        else
                        {
                            actionIcon = icImage.getIconId(this);
                        }
                    }
                }

                // The label has its variables expanded against the task's variables. Without a
                // label the action has a null title.
                String name = (button.hasLabel()) ? RingerUtil.expandVars(this, button.getLabel(),
                                    false, false, true, false, null, taskVars) : null; 
                NotifHelper.addAction(b, actionIcon, name, pi);

                if (bigView)
                    b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.hd_zzz_note_navigation_expand));
            }
        }
    }

    
    // start playing the file, creating the media player if need be;
    // returns whether playback started
    private boolean playMusicFile(File f, int startSecs, boolean loop, int streamType)
    {
        boolean started = false;

        synchronized (actionLock)
        {
            RingerUtil.setMusicState(this, true);

            if (!f.exists())
            {
                Log.warn("E", "musicplay: file doesn't exist: " + f.getName());
                stopMediaPlayer(this, true, "pmf1");
            }
            else
            {
                // The player is created by the handler, not here. This polls every 200 ms for up
                // to 10 s, and stops early if cancelled. If it still doesn't exist, "no media
                // player" is logged below.
                if (mediaPlayer == null)
                {
                    Log.debug("E", "init mediaplayer creation");
                    handler.sendEmptyMessage(0);
                    Log.debug("E", "wait for mediaplayer creation");

                    // actionLock is already held, so this reentrant block adds no further
                    // exclusion.
                    synchronized (ExecuteService.actionLock)
                    {
                        long start = System.currentTimeMillis();
                        while (!cancelled && System.currentTimeMillis() - start < 10000)
                        {
                            synchronized (mediaPlayerLock)
                            {
                                if (mediaPlayer != null)
                                    break;
                            }
                            waitMillis(200L);
                        }
                        
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.setOnCompletionListener(new CompletionListener(this));
                            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
                        }
                    }
                }
                else
                    stopMediaPlayer(this, false, "pmf2");


                // Cancellation aborts only when no directory is playing.
                if (cancelled && playingDir == null)
                {
                    Log.debug("E", "playMusicFile: time to leave, not playing dir, abort");
                    stopMediaPlayer(this, true, "pmf3");
                }
                else
                {

                    if (mediaPlayer == null)
                    {
                        Log.warn("E", "no media player");
                    }
                    else
                    {
                        mediaPlayer.setLooping(loop);
                        mediaPlayer.setAudioStreamType(streamType);

                        // finally, play the file
                        try {
                            mediaPlayer.setDataSource(f.toString());
                            mediaPlayer.prepare();
                            if (startSecs > 0)
                            {
                                // Example: startSecs 90 becomes 90000 ms. A start beyond the
                                // track's duration only raises a notice, and playback starts from
                                // the beginning.
                                int msec = startSecs*1000;
                                if (msec > mediaPlayer.getDuration())
                                {
                                    notifyResource(1308, new Object[] {});
                                }
                                else
                                    mediaPlayer.seekTo(msec);
                            }

                            mediaPlayer.start();
                        } 
                        catch (IllegalStateException ise)
                        {
                            Log.warn("E", "playmusic: illegal state: " + ise.toString());
                            // Dropping the player on any prepare or start failure means the next
                            // call has the handler create a fresh one.
                            mediaPlayer = null;
                        }
                        catch (IOException ioe)
                        {
                            Log.warn("E", "playmusic: IO exception: " + ioe.toString());
                            mediaPlayer = null;
                        }
                        catch (IllegalArgumentException iae)
                        {
                            Log.warn("E", "playmusic: bad argument: " + iae.toString());
                            mediaPlayer = null;
                        }

                        if (mediaPlayer == null)
                        {
                            Log.warn("E", "playmusic: failed to init music player for " + f.toString());
                        }
                        else		
                        {
                            RingerUtil.showTrackTitle(this,
                                         getTrackTitle(f),
                                         true);

                            // With showTitles set, the UI is told the title of the current list entry.
                            if (showTitles)
                                sendUiMessage(null, getTrackTitle((File)trackList.get(trackIndex)), 1);

                            Log.debug("E", "playmusic: started track: " + f.getName());
                            started = true;
                        }
                    }
                }
            }
        }	    

        return started;
    }


    // pick and play tracks until one starts or none are left
    final void playNextTrack()
    {
        // Each pick raises the track count, so this loop ends after at most one attempt per list
        // entry, even if every file fails.
        if (pickNextTrack())
        {
            while (!playMusicFile((File)trackList.get(trackIndex), 0, false, AudioManager.STREAM_MUSIC))
            {
                if (pickNextTrack() == false)
                    break;
            }
        }
    }


    // advance to the next track index (a random different one if shuffleTracks is set);
    // returns false once the track count reaches the list size
    private static boolean pickNextTrack()
    {
        boolean ok = false;

        if (playedCount < trackList.size())
        {
            // shuffleTracks selects shuffle. The new index always differs from the current one
            // when there is more than one track. A single track always plays index 0.
            if (shuffleTracks)
            {
                Random r = new Random();
                if (trackList.size() > 1)
                {
                    int newIndex = trackIndex;
                    while (newIndex == trackIndex)
                        newIndex = r.nextInt(trackList.size());
                    trackIndex = newIndex;
                }
                else
                    trackIndex = 0;
            }
            else
                trackIndex = (trackIndex + 1) % trackList.size();


            playedCount++;
            ok = true;

            Log.debug("E", "picktrack: track no " + playedCount + 
                  " index: " + trackIndex + " name " +
                  ((File)trackList.get(trackIndex)).getName() +
                  " count now: " + playedCount);
        }

        return ok;
    }


    // return a field from media store for this file, or the alt resource string if empty
    public final String queryMediaColumn(File f, final String col, final int alt)
    {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selcol = MediaStore.Audio.Media.DATA;
        String artist = StringUtil.queryColumn(
            getContentResolver(),
            uri,
            selcol, 
            f.toString(), 
            col);

        String ret = null;

        if (alt == -1 || !TextUtils.isEmpty(artist))
            ret = artist;
        else
            ret = ResourceStrings.get(this, alt, new Object[0]);

        return ret;
    }

    
    // title from the media store,
    // if not there get filename and remove extension 
    private String getTrackTitle(File f)
    {
        String title = queryMediaColumn(f, "title", -1);
            
        // Fallback title is the file name minus its extension, including the dot, so "song.mp3"
        // gives "song".
        if (TextUtils.isEmpty(title))
        {
            String name = f.getName();
            String extension = StringUtil.getExtension(name, true); // get dot
            title = name.substring(0, name.length() - extension.length());
        }
        return title;
    }


    /**
     * Returns true when no AudioManager is available, so speech goes ahead without focus. On a
     * denied request the new listener is abandoned and cleared.
     */
    private boolean requestAudioFocus(int streamType)
    {
        // ask for transient focus, others may duck
        AudioManager am = (AudioManager) ServiceLocator.getService(
            this,
            AUDIO_SERVICE, 
            "E", "saf");
        if (am != null)
        {
            focusListener = new FocusChangeListener(this);

            int res = am.requestAudioFocus(focusListener,
                                           streamType, 
                                           AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            {
                Log.debug("E", "audio focus denied, stop");
                abandonSpeechFocus();
                return false;
            }
        }
        return true;
    }


    private void setTtsStatus(int to, String by)
    {
        Log.debug("E", "set TTSStatus to " + to + " by " + by); 
        ttsStatus = to;
    }


    private int speak(String tag, Action a, String utteranceId, String speechSpec,
                      float pitch, float speechRate, Bundle taskVars)
    {
        String s = tag + ": ";

        // Action 559 keeps its flags one index higher: append is read from argument 7 and on-call
        // from 6, against 6 and 5 for other codes.
        boolean doAppend = a.getCode() == 559;
        Locale loc = null;

        final boolean appendTts = a.getBoolArgument(doAppend ? 7 : 6).getValue();

        // Reported as started before any engine work is done.
        onUtteranceCompleted(s + ".speechStart", null, false);

        final int streamType = a.getIntArgument(2).getIntValue();

        final boolean requestAudioFocus = getBoolArg(a, 5);

        final boolean onCallAudio = 
            (doAppend && getBoolArg(a, 6)) ||
            (!doAppend && getBoolArg(a, 5));

        // engine speech max is platform specific
        if (TtsFeatures.hasMaxInputLength())
        {
            int max = TtsFeatures.getMaxInputLength();
            if (max > 0)
            {
                // The spoken text is cut to the engine's limit when one is reported and positive.
                if (utteranceId.length() > max)
                {
                    Log.warn("E", s + "speech exceeds engine max chars (" + max + ") truncated");
                    utteranceId = utteranceId.substring(0, max);
                }
            }
        }


        String engine;
        String voice;
        // Spec format is "engine:voice". Example: "myengine:en-GB" gives engine "myengine" and
        // voice "en-GB". Any other number of colons uses the default engine with the whole spec as
        // voice.
        if (speechSpec.contains(":"))
        {
            Log.debug("E", s + "spec: " + speechSpec + " contains :");
            String[] portions = speechSpec.split(":");
            if (portions != null && portions.length == 2)
            {
                engine = portions[0];
                voice = portions[1];
            }
            else
            {
                Log.warn("E", s + "bad split engine:voice format");
                engine = "default";
                voice = speechSpec;
            }
        }
        else
        {
            engine = "default";
            voice = speechSpec;
        }


        TtsInitListener ttsInitListener = new TtsInitListener(this, s);

        boolean engineDefault = engine == null || engine.equals("default");
        Log.debug("E", s + " engine: " + engine + " locale data: " + voice + " default engine: " + engineDefault);

        // -34234 marks initialisation as pending. The loop below waits for the init listener to
        // change it, polling every 50 ms for at most 20 s unless cancelled.
        setTtsStatus(-34234, "doSpeech: init");
        if (engineDefault)
            tts = new TextToSpeech(getApplicationContext(), ttsInitListener);
        else
            tts = new TextToSpeech(getApplicationContext(), ttsInitListener, engine);

        final long start = System.currentTimeMillis();

        Log.debug("E", s + "start init loop");
        while (ttsStatus == -34234 && 
               System.currentTimeMillis()-start < 20000 && 
               !cancelled)
        {
            waitMillis(50L);
        }

        long elapsed = System.currentTimeMillis()-start;
        Log.debug("E", s + "oof: status; " + ttsStatus + " elapsed: " + elapsed);

        boolean started = false;

        if (cancelled)
        {
            Log.debug("E", s + "skipping speech, time to leave");
        }
        else
        {
            if (ttsStatus == -34234)
            {
                // Still pending after the wait means a timeout. It is marked -34235, so a late
                // init callback is no longer waited for.
                setTtsStatus(-34235, "doSpeech: post init");
                logResource(738, new Object[] {});
            }
            else
                if (ttsStatus != TextToSpeech.SUCCESS)
                {
                    logResource(1449, new Object[] {});
                }
                else
                {
                    // now get the locale definition
                    if (voice.equals("default"))
                    {
                        Log.debug("E", s + "acquire engine lang loop");
                        loc = tts.getLanguage();

                        if (loc == null)
                        {
                            Log.debug("E", s + "null locale from tts, use system config");
                            loc = LocaleUtils.fromConfiguration(getResources().getConfiguration());
                            
                            if (loc == null)
                            {
                                Log.debug("E", "tts: still no locale, use eng-usa");
                                loc = new Locale("eng-usa");
                            }
                        }
                    }
                    else
                    {
                        // language and country separated by a dash
                        if (voice.contains("-"))
                        {
                            // Only the first two dash-separated parts are used, as language and
                            // country.
                            String[] parts = voice.split("-");
                            loc = new Locale(parts[0], parts[1]);
                        }
                        else
                            loc = new Locale(voice);
                    }

                    Log.debug("E", s + "tts engine: " + engine + " voice data: " + voice + " loclang: " + loc.getLanguage());

                    HashMap <String,String> params = new HashMap<String,String>();

                    int status = tts.isLanguageAvailable(loc);

                    Log.debug("E", "tts: loc " + loc.toString() +" available: " + status);
                    if (status == TextToSpeech.LANG_AVAILABLE ||
                        status == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                        status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    {
                        tts.setPitch(pitch);
                        tts.setSpeechRate(speechRate);

                        if (onCallAudio)
                            params.put("networkTts", "true");

                        // Without a completion or progress listener no speech is attempted.
                        if (!registerSpeechListener(tts))
                        {
                            Log.error("E", s + "failed to register completion/progress listener");
                        }
                        else
                        {
                            int set = tts.setLanguage(loc);
                            Log.debug("E", s + "set locale to " + loc.toString() + ", support status: " + set); 

                            params.put("utteranceId", utteranceId);
                            if (doAppend)
                            {
                                params.put("streamType", String.valueOf(streamType));

                                // On a focus failure nothing is spoken, and the not-started
                                // cleanup below gives -3.
                                if (requestAudioFocus && !requestAudioFocus(streamType))
                                    ;
                                else if (tts.speak(utteranceId, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.SUCCESS)
                                {
                                    Log.debug("E", s + "made succesful call to speak()");
                                    lastSpeechTime = System.currentTimeMillis();
                                    started = true;
                                }
                                else
                                    logResource(1189, new Object[] {});
                            }
                            else
                            {
                                // The non-append branch writes the speech to the file named by
                                // string argument 2 after variable replacement. If no file is
                                // found, nothing starts.
                                String value = RingerUtil.replaceVars(this, a.getStringArgument(2).value, taskVars);
                                File f = findSdFile(value, a.getLabel(), false, true, false);
                                if (f != null)
                                {
                                    int result = tts.synthesizeToFile(utteranceId, params, f.toString());
                                    if (result == TextToSpeech.SUCCESS)
                                    {
                                        lastSpeechTime = System.currentTimeMillis();
                                        started = true;
                                    }
                                    else
                                        logResource(1189, new Object[] {});
                                }
                            }
                        }
                    }
                    else
                        logResource(1716, 
                                    new Object[] { speechSpec + " = " +
                                                   engine + ":" +
                                                   loc.toString() });
                }
        }

        int ret;

        if (started)
        {
            // Records the utterance id in built-in variable 76 once speech has started.
            RingerUtil.setBuiltinVar(this, 76, utteranceId);

            if (appendTts)
                ret = -5;
            else
            {
                ret = -1;
                addWaitNoTimeout("Speech Group");
            }
        }
        else
        {
            Log.debug("E", s + "not started, shutdown");
            // The engine is shut down only when the setting asks for it, but the reference is
            // always dropped and focus released.
            if (net.ixletro.android.tasker.Settings.getShutdownTts(this))
                tts.shutdown();
            tts = null;
            configFile = null;
            abandonSpeechFocus();
            ret = -3;
        }

        return ret;
    }


    // register a progress listener if available, else a completed listener,
    // each given the progress handler
    private boolean registerSpeechListener(TextToSpeech tts)
    {
        boolean ok = false;
        if (TtsFeatures.hasProgressListener())
        {
            Class cls = Reflect2.findClass(ListType.getBasePackage() + ".MyUtteranceProgressListener");
            try {
                Object listener = cls.newInstance();

                Reflect2.invoke(Reflect2.findMethod(cls, "setHandler", new Class[] { Handler.class }), listener, -1, progressHandler);

                TtsFeatures.setProgressListener(tts, listener);
                ok = true;
            } catch (Exception e) {
                Log.exception("E", "setProgressListener", e);
            }
        }

        if (!ok && TtsFeatures.hasCompletedListener())
        {
            Class cls = Reflect2.findClass(ListType.getBasePackage() + ".MyUtteranceCompletedListener");
            try {
                Object listener = cls.newInstance();

                Reflect2.invoke(Reflect2.findMethod(cls, "setHandler", new Class[] { Handler.class }), listener, -1, progressHandler);

                int setListenerResult = TtsFeatures.setCompletedListener(tts, listener);
                if (setListenerResult != TextToSpeech.SUCCESS)
                {
                    Log.error("E", "failed to register for utterance completed");
                }
                else
                    ok = true;
            } catch (Exception e) {
                Log.exception("E", "setCompletedListener", e);
            }
        }

        return ok;
    }
        

    /**
     * Guarded by speechLock. Any exception, including a missing AudioManager, is only logged, and
     * the listener is still cleared, so repeated calls do nothing.
     */
    private void abandonSpeechFocus()
    {
        synchronized(speechLock)
        {
            if (focusListener != null)
            {
                Log.debug("E", "abandon speech audio focus");
                try {
                    AudioManager am = (AudioManager)ServiceLocator.getService(
                        this,
                        AUDIO_SERVICE,
                        "E", "asaf");

                    am.abandonAudioFocus(focusListener);
                }
                catch (Exception e)
                {
                    Log.debug("E", "exception: " + e.getMessage());
                }

                focusListener = null;
            }
        }
    }
        

    private int readFileAction(final String funcName, Action a, StringBuilder assembleData, int op, Bundle taskVars)
    {
        int resultCode = -3;

        File f = getTaskFile(funcName, a, 0, taskVars);

        // Document files go through the timed action instead, giving -1 on success.
        if (DocFileAccess.isDocumentFile(this, f, false, true, false))
        {
            boolean transmit = runInProxy(a, op, taskVars);
            if (transmit)
            {
                resultCode = -1;
            }
        }
        else if (checkSdPath(f, funcName, false, true, true, false))
        {
            String data = DocFileAccess.readToString(this, f);
            if (data != null)
            {
                // A successful read gives -5. The text goes to the variable named by argument 1
                // when it is non-empty, else it is appended to assembleData if one is given. A
                // null read leaves -3.
                resultCode = -5;
                if (a.getStringArgument(1).value.length() > 0)
                {
                    String varname = getActionValue(this, a, 1, taskVars);
                    if (!TextUtils.isEmpty(varname))
                        RingerUtil.setVariable(this, varname, data, true, taskVars, funcName);
                }
                else
                {
                    if (assembleData != null)
                        assembleData.append(data);
                }
            }
        }

        return resultCode;
    }


    // return ok
    private boolean readFileLines(final String funcName, int startlineCode,
                                  File f, int pos,
                                  String destVarName,
                                  Bundle taskVars)
    {
        boolean ok = false;

        String line = null;
        StringBuilder sb = null;
        BufferedReader bfr = null;
        try {
            InputStreamReader isr = DocFileAccess.openReader(this, f);
            bfr = new BufferedReader(isr);

            int start = 1;
            int line_index = 0;

            boolean done = false;
            boolean ignoreRest = false;


            // continue after the last position read from this file unless one is given
            if (pos == 0)
            {
                if (cache.containsKey(f))
                    start = ((Integer)cache.get(f)).intValue()+1;
            }
            else
                start = pos;

            do
            {
                line = bfr.readLine();
                if (line == null)
                    done = true;
                else
                {
                    if (line.length() > 0)
                    {
                        // only count a line when not inside a paragraph
                        if (!ignoreRest && ++line_index == start)
                            sb = new StringBuilder(1024);

                        if (sb != null)
                        {
                            sb.append(line.trim());
                            sb.append("\n");
                        }

                        // paragraph mode: following non-empty lines belong to this one
                        if (startlineCode == 416)
                            ignoreRest = true;
                    }
                    else
                        ignoreRest = false;

                    // Line mode stops right after the wanted line. Paragraph mode stops at the
                    // empty line that ends it, or at end of file.
                    if (!ignoreRest && sb != null)
                        done = true;
                }
            }
            while (!done);

            bfr.close();

            if (sb == null)
                setVariable(destVarName, "EOF", taskVars, funcName);
            else 
            {
                // Since reading stops at the wanted entry, line_index is the entry just returned.
                cache.put(f, line_index);
                setVariable(destVarName, sb.toString().trim(), taskVars, funcName);
            }
            ok = true;
        }
        catch (Exception e)
        {
            notifyResource(1895,
                           new Object[] { funcName, f.toString() });
            ok = false;
        }
        finally
        {
            Misc.closeQuietly(bfr);
        }

        // reached the end without finding the requested line
        if (line == null && sb == null)
            cache.remove(f);

        return ok;
    }

    
    private int sendProfileRequest(final String funcName, String pfname, int op)
    {
        // Returns -1 when the profile exists and the request was passed on, -3 otherwise.
        int resultCode = -3;

        Intent intent = new Intent(this, MonitorService.class);
        intent.setAction("net.ixletro.android.tasker.ANDPROFTUM");

        if (ConfigStore.get(this).hasProfile(pfname))
        {
            intent.putExtra("pfname", pfname);
            intent.putExtra("pfttp", op);
            intent.putExtra("eventType", 9986);
            // The intent is handled directly, not sent as a service start.
            MonitorService.handleIntent(this, intent);
            resultCode = -1;
        }
        else
        {
            Log.warn("E", funcName + ": unknown profile '" + pfname + "'");
        }

        return resultCode;
    }
       

    private void broadcastUri(String uri)
    {
        // Does nothing unless action 332 is available. Send failures are swallowed.
        if (ActionUtil.isAvailable(332))
        {
            Intent i = StringUtil.newUriIntent();
            i.setData(Uri.parse(uri));
            try {
                sendBroadcast(i);
            } catch (Exception e) {} // no stack trace
        }
    }
        


    // returns the previous default factory, or null on failure
    private SSLSocketFactory installTrustAll()
    {
        SSLSocketFactory ret = null;
        ret = HttpsURLConnection.getDefaultSSLSocketFactory();

        // Certificates are checked by the platform's default trust managers
        TrustManager[] trustManagers = null;

        try
        { 
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) 
        {
            Log.exception("E", "trustAllHosts", e);
            ret = null;
        }

        return ret;
    }

	

	

	

	// returns -1 when the request went through, -3 on a network or URL error
	private int performHttpRequest(String method, String urlString, String userPass, String body, boolean bodyIsFile,
			int timeoutMs, String contentType, String cookie, String userAgent, File outFile, Bundle bundle,
			boolean useCustomSsl, boolean trustAnyHost, boolean reportErrors)
	{
		Variables.setBuiltin(this, 42, "");
		Variables.setBuiltin(this, 41, "-1");
		Variables.clear(this, "%header", bundle);

		HttpURLConnection connection = null;
		SSLSocketFactory savedFactory = null;

		try
		{
			boolean https = urlString.startsWith("https://");
			URL url = new URL(urlString);

			if(https && useCustomSsl)
				savedFactory = installTrustAll();

			connection = (HttpURLConnection)url.openConnection();

			if(https && trustAnyHost)
				((HttpsURLConnection)connection).setHostnameVerifier(new TrustingHostnameVerifier(this));

			boolean textContent = true;
			boolean haveContentType;

			if(!TextUtils.isEmpty(contentType))
			{
				textContent = contentType.startsWith("text/");
				if(method.equals("POST"))
					connection.setRequestProperty("Content-Type", contentType);
				haveContentType = true;
			}
			else
				haveContentType = false;

			if(!TextUtils.isEmpty(cookie))
				connection.setRequestProperty("Cookie", cookie);

			connection.setRequestProperty("User-Agent", userAgent.length() == 0 ? Misc.getUserAgent(true) : userAgent);
			connection.setRequestMethod(method);

			if(body != null)
				connection.setRequestProperty("Connection", "close");

			if(!TextUtils.isEmpty(userPass))
				connection.setRequestProperty("Authorization", "Basic " + Base64Util.encode(userPass));

			File bodyFile = null;
			Logger.debug("E", "body isfile: " + bodyIsFile + " cont: " + body);

			if(body != null)
			{
				long length;
				if(bodyIsFile)
				{
					bodyFile = new File(body);
					length = bodyFile.length();
				}
				else
					length = body.getBytes().length;

				Logger.debug("E", "set content-length: " + length);
				connection.setRequestProperty("Content-Length", String.valueOf(length));
				connection.setFixedLengthStreamingMode((int)length);
			}

			connection.setDoOutput(body != null);
			connection.setDoInput(true);
			connection.setReadTimeout(timeoutMs);
			connection.setConnectTimeout(timeoutMs);

			if(body != null)
			{
				if(bodyIsFile)
				{
					Logger.debug("E", "write postBody file");

					BufferedInputStream in = null;
					try
					{
						OutputStream out = connection.getOutputStream();
						in = new BufferedInputStream(new FileInputStream(bodyFile));

						byte[] buffer = new byte[8192];
						while(true)
						{
							int read = in.read(buffer);
							if(read <= 0)
								break;
							out.write(buffer, 0, read);
						}
						out.flush();
						out.close();
					}
					finally
					{
						if(in != null)
							Misc.closeQuietly(in);
					}
				}
				else
				{
					Logger.debug("E", "write postBody string");
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
					writer.write(body);
					writer.flush();
					writer.close();
				}
				Logger.debug("E", "done post body");
			}

			int responseCode = connection.getResponseCode();
			Variables.setBuiltin(this, 41, String.valueOf(responseCode));

			int bytesRead = -1;
			StringBuilder builder = new StringBuilder();

			boolean success = responseCode >= 200 && responseCode <= 299;
			boolean clientError = responseCode >= 400 && responseCode <= 499;
			boolean serverError = responseCode >= 500 && responseCode <= 599;

			if(!method.equals("HEAD") && (success || clientError || serverError))
			{
				String serverContentType = connection.getContentType();
				boolean isText;

				if(!haveContentType)
				{
					Logger.debug("E", "user didn't specify content type, server said " + serverContentType);
					if(serverContentType != null && serverContentType.startsWith("text/"))
						isText = true;
					else
						isText = textContent;
				}
				else
					isText = textContent;

				if(!isText && !clientError && !serverError)
				{
					if(outFile != null)
					{
						DataInputStream in = null;
						FileOutputStream out = null;
						try
						{
							in = new DataInputStream(connection.getInputStream());
							out = new FileOutputStream(outFile);

							byte[] buffer = new byte[8192];
							while(!cancelled)
							{
								int read = in.read(buffer);
								if(read <= 0)
									break;
								out.write(buffer, 0, read);
								bytesRead += read;
							}

							if(bytesRead != -1)
								bytesRead++;
						}
						finally
						{
							Misc.closeQuietly(in);
							if(out != null)
							{
								out.flush();
								out.close();
							}
						}
					}
				}
				else
				{
					int maxChars = prefs.getInt("hfSz", 256000);
					BufferedReader reader = null;
					BufferedWriter writer = null;

					try
					{
						reader = new BufferedReader(new InputStreamReader(
								!clientError && !serverError ? connection.getInputStream() : connection.getErrorStream(),
								Misc.getCharset(serverContentType)));

						if(outFile != null)
							writer = new BufferedWriter(new FileWriter(outFile, false), 8192);

						while(!cancelled)
						{
							String line = reader.readLine();
							if(line == null)
								break;

							if(writer != null)
							{
								writer.write(line);
								writer.write("\n");
							}

							if(builder.length() < maxChars)
								builder.append(line).append('\n');
						}
						Logger.debug("E", "got: " + builder.toString());
					}
					catch(OutOfMemoryError e)
					{
						Logger.error("E", reportErrors, "sendHTTPReq:" + e.getMessage());
					}
					finally
					{
						Misc.closeQuietly(reader);
						Misc.closeQuietly(writer);
					}

					bytesRead = builder.length();
				}
			}

			if(!cancelled)
			{
				if(builder.length() > 0)
				{
					String data = builder.toString();
					Variables.setBuiltin(this, 42, data.endsWith("\n") ? data.substring(0, data.length() - 1) : data);
				}
				else
					Variables.clearBuiltin(this, 42);

				int contentLength = connection.getContentLength();
				Variables.setBuiltin(this, 43, String.valueOf(contentLength != -1 ? contentLength : bytesRead));
			}

			Map<String, List<String>> headerFields = connection.getHeaderFields();
			if(headerFields != null)
			{
				for(Map.Entry<String, List<String>> entry : headerFields.entrySet())
				{
					String key = entry.getKey();
					String headerName = key == null ? "Status" : key;
					List<String> values = entry.getValue();

					if(values != null)
					{
						for(String value : values)
							Variables.pushArrayElement(this, "%header", Integer.MAX_VALUE, headerName + ": " + value, true, bundle);
					}
				}
			}

			return -1;
		}
		catch(NumberFormatException e)
		{
			Logger.debug("E", reportErrors, "nfe, using a proxy ? " + e.toString());
			return -3;
		}
		catch(UnknownHostException e)
		{
			logResourceIf(reportErrors, 1544, new Object[]{urlString});
			return -3;
		}
		catch(MalformedURLException e)
		{
			logResourceIf(reportErrors, 1207, new Object[]{urlString});
			return -3;
		}
		catch(SocketException e)
		{
			logResourceIf(reportErrors, 1394, new Object[]{urlString, e.getMessage()});
			return -3;
		}
		catch(ProtocolException e)
		{
			logResourceIf(reportErrors, 1442, new Object[]{urlString, e.toString()});
			return -3;
		}
		catch(IOException e)
		{
			logResourceIf(reportErrors, 148, new Object[]{urlString, e.toString()});
			return -3;
		}
		finally
		{
			if(connection != null)
				connection.disconnect();

			if(savedFactory != null)
				HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
		}
	}

	private void setMobileData(boolean enable, boolean enableMms, boolean showNotification)
	{
    	Intent myIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
    	    	    	
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", enableMms ? 1 : 0);
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", enable ? 1 : 0);
    	myIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showNotification);
    	boolean ok = startIntentWithFlags(myIntent, true);
    	
    	if(!ok)
    		Logger.warn("E", "Mobile Data: APNDroid not installed");
	}

	private int newFirePlugin(Action action, Task task, Bundle bundle)
	{
		int taskId = task.getId();

		if(Variables.canFirePlugins(this))
		{
			int code = action.getCode();
			String label = action.getLabel();
			BundleArg arg = action.getBundleArg(0);
			int timeout = getIntParamChecked(action, 3, true, true, bundle);

			Intent intent = Plugin.getFireIntent(this, PluginType.Action, code, arg.bundle);

			if(intent == null || timeout == Integer.MAX_VALUE)
				return -3;

			if(arg.hasExtras())
			{
				arg.bundle.remove("net.ixletro.android.tasker.RELEVANT_VARIABLES");
				Bundle extras = arg.getSubstituted(this, label, bundle);
				intent.putExtras(extras);
				Logger.debug("E", "FIRE PLUGIN: " + label + " / " + intent.getAction() + ": " + extras.size() + " bundle keys");
			}
			else
				Logger.debug("E", "FIRE PLUGIN: " + label + " / " + intent.getAction() + ": no extras");

			ComponentName component = intent.getComponent();
			if(component == null)
				Logger.error("E", label + ": null component name");
			else
				Logger.debug("E", label + ": plugin comp: " + component.getPackageName() + "/" + component.getClassName());

			IntentTimeouts.setTimeout(intent, timeout * 1000);

			// a positive timeout means the plugin reports back through the completion intent
			if(timeout > 0)
			{
				String waitKey = ActionUtil.makeWaitKey(this, action, bundle, taskId);

				try
				{
					if(timeout == Plugin.getNoTimeoutValue())
						addWaitNoTimeout(waitKey);
					else
						addWait(waitKey, timeout);

					intent.putExtra("net.ixletro.android.tasker.extras.COMPLETION_INTENT",
							Plugin.getCompletionIntent(this, taskId).toUri(Intent.URI_INTENT_SCHEME));
					sendOrderedBroadcast(intent, null, new OrderedResultReceiver(this, task), null, -1, null, null);
					return -1;
				}
				catch(Exception e)
				{
					logResource(480, new Object[]{label, e.toString()});
					removeWaitLocked(waitKey);
					return -3;
				}
			}

			sendBroadcast(intent, null);
		}

		return -5;
	}

	private int getIntParam(Action action, int index, Bundle bundle)
	{
		return resolveIntParam(this, action, index, true, true, bundle);
	}

	private int getIntParamChecked(Action action, int index, boolean checkMin, boolean checkMax, Bundle bundle)
	{
		return resolveIntParam(this, action, index, checkMin, checkMax, bundle);
	}

	// Integer.MAX_VALUE signals a bad or out of range value
	private static int resolveIntParam(Context context, Action action, int index, boolean checkMin, boolean checkMax, Bundle bundle)
	{
		int result = Integer.MAX_VALUE;
		IntArg arg = action.getIntArg(index);

		if(arg.isVariable())
		{
			int value = arg.getIntValue(context, bundle);

			if(value == Integer.MAX_VALUE)
			{
				Logger.warn("E", "var " + arg.varName + ": non-numeric or extreme value");
				result = value;
			}
			else
			{
				if(checkMin)
				{
					int min = ActionUtil.getMinValue(action.getCode(), index);
					if(value < min)
					{
						Logger.warn("E", "action " + action.getName() + ": param " + index + "var: " + arg.varName + ": value " + value
								+ " too small, min is " + min);
						value = Integer.MAX_VALUE;
					}
				}

				if(checkMax)
				{
					int max = ActionUtil.getMaxValue(action.getCode(), index);
					if(value > max)
					{
						Logger.warn("E", "action " + action.getName() + ": param " + index + "var: " + arg.varName + ": value " + value
								+ " too large, max is " + max);
						return result;
					}
				}

				result = value;
			}
		}
		else
			result = arg.getValue();

		return result;
	}

    public static void stopAllActions(Context context)
    {
        synchronized(actionLock)
        {
            stopMediaPlayer(context, true, "stopRunningActions");
        }

        synchronized(recorderLock)
        {
            resetRecorder(true);
        }

        synchronized(mediaPlayers)
        {
            for(MediaPlayer player : (Collection<MediaPlayer>)mediaPlayers.values())
                releasePlayer(player);
            mediaPlayers.clear();
        }

        MyVpnService.stopAll();
    }

    private static void releasePlayer(MediaPlayer p)
    {
        if(p != null)
        {
            if(p.isPlaying())
                p.stop();
            p.release();
        }
    }


	private static final String TA = "E";









	private static volatile Set lockedIds = new HashSet<>();




	private boolean ensureSettingValue(String tag, int v, String setting)
	{
		final int curValue = StringUtil.getSettingInt(getContentResolver(), setting);
		// The setting is written only when the toggle changes its value; an unchanged value counts
		// as success.
		final int targetValue = toggleValue(curValue, v);
		return (targetValue == curValue) ? true :
			   putIntSetting(tag, setting, targetValue);
	}

	private void waitForBluetoothState(BluetoothAdapter ba, int state)
	{
		final long startTime = System.currentTimeMillis();
		log(TA, "wait for BT state " + state);
		boolean gotState = false;
		while(!gotState && !cancelled) 
		{ 
			final int s = 
				(ba.isEnabled() ? 
				 BluetoothAdapter.STATE_ON : 
				 BluetoothAdapter.STATE_OFF);
			// Reaching 10s counts as done, so the loop always ends even if the state never
			// arrives.
			gotState = (s == state) || 
				(System.currentTimeMillis() - startTime) > 10000;
			if (!gotState)
				waitMillis(100);
		}
		log(TA, "done");
	}

	private int waitForWimaxState()
	{
		// Waits at most 12s for state 1 or 3. The last state read is returned, or -1 if cancelled
		// before the first read.
		final long maxWait = 12000;
		int wap = -1;
		final long startTime = System.currentTimeMillis();
		log(TA, "wait for stable wimax state...");
		while(!cancelled && 
			  ((System.currentTimeMillis() - startTime) < maxWait))
		{
			wap = WimaxHelper.getState(this);
			// 1 and 3 are the stable states
			if (wap == 1 || 
				wap == 3)
				break;
			else
			{
				log(TA, "wimax state: " + wap);
				waitMillis(500);
			}
		}
		log(TA, "done wimax wait, state: " + wap);
		return wap;
	}

	private void waitForWifiState(WifiManager wm, int state, boolean tethering)
	{
		final long startTime = System.currentTimeMillis();
		final long maxWaitMS = 10000;
		if (tethering)
			log(TA, "wait for wifi tether state " + state);
		else
			log(TA, "wait for wifi state " + state);
		boolean gotState = false;
		// The loop ends on the wanted state, on cancellation or after 10s. Tethering reads the AP
		// state, otherwise the plain wifi state.
		while(!gotState && !cancelled && 
						((System.currentTimeMillis() - startTime) < maxWaitMS))
		{ 
			gotState = 
				(!tethering && wm.getWifiState() == state) ||
				( tethering && WifiTetherHelper.getApState(wm) == 
				 state);
			if (!gotState)
				waitMillis(200);
		}
		if (gotState)
		{
			log(TA, "ap: " + tethering + ", got wanted state " + state);
		}
		else
			log(TA, "timout/timetoleave");


	}

	private static void log(String tag, String msg)
	{
		AppLog.debug(tag, msg);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

		AppLog.warn(TA, "low memory reported");

		// Music state is cleared under actionLock so it cannot race with doPlayMusicDir.
		synchronized(actionLock)
		{
			if (playingDir != null)
			{
				clearMusicState();
				System.gc();
				AppLog.warn(TA, "low mem, cleared music dir records");
			}
		}
	}

	private int doOpenMap(Action action, String location, String label, Bundle vars)
	{
		int status = -1;

		// 0: point, 1: street view, 2: navigate
		final int mapMode = action.spinnerArg(0).getInt();

		boolean gotAddress = !TextUtils.isEmpty(location);

		String url;
		
		// Each mode has its own URI scheme; mode 2 and any other value use navigation.
		if (mapMode == 0)	
			url = "geo:";
		else if (mapMode == 1)	
			url = "google.streetview:cbll=";
		else			
			url = "google.navigation:q=";

		if (gotAddress)	
		{
			// address
			if (mapMode == 1)
			{
				// no address for street view
				AppLog.error(TA,"Open Map: addresses not supported for streetview");
				status = -3;				
			}
			else if (mapMode == 2)
				url += location;
			else 
			{
				// A point address is queried around 0,0, with the label appended in parentheses.
				url += "0,0?q=" + location;
				if (label.length() > 0)
					url += " (" + label + ")";
			}
		}
		else	
		{
			// co-ordinates
			final String parV = 
			RingerUtil.replaceVars(
					this,
					action.textArg(2).text, vars);

			// check validity (to weed out empty/remaining % values)
			if (parV.split(Pattern.quote(",")).length == 2)
			{
				if (mapMode == 0 && label.length() > 0)
					url += "0,0?q=" + parV + " (" + label + ")";
				else
					url += parV;
			}
			else
			{
				notifyResource(1874, action.getName(), parV);
				status = -3;
			}
		}

		// -1 here means no error so far; -3 means an error has already been reported.
		if (status == -1)
		{
			int zoom = getIntParam(action, 3, vars);
			// Integer.MAX_VALUE (unset) and 1 add no zoom. Street view uses &mz=, point uses ?z=,
			// and only with coordinates.
			if (zoom != Integer.MAX_VALUE && zoom != 1)
			{
				if (mapMode == 2)
					AppLog.warn(TA, "Open Map: zoom not valid for Navigate mode ");
				else if (mapMode == 1)
				{
					if (gotAddress)
						AppLog.warn(TA, "Open Map: zoom not valid for StreetView / Address");
					else
						url += "&mz=" + String.valueOf(zoom);
				}
				else 
				{
					if (gotAddress)
						AppLog.warn(TA,
						      "Open Map: zoom not valid for Point / Address");
					else if (label.length() > 0)
						AppLog.warn(TA, "OpenMap: zoom not valid with label");
					else
						url += "?z=" + String.valueOf(zoom);
				}
			}
		}

		if (status == -1)
		{
			try
			{
				startIntentWithFlags(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), true);
			}
			catch(Exception e)
			{
				AppLog.warn(TA, "Open Map: " + e.toString());
				status = -3;
			}			
		}

		return status;
	}

	private int doQueryAction(String label)
	{
		int status = -1;
		Intent i = new Intent(this, ActionEdit.class);
		boolean useLabel = label.length() > 0;

		if (useLabel)
		{
			final int index = ActionUtil.indexForLabel(label);
			// An unknown label is only logged; the editor still opens, without an action index.
			if (index == -1)
			{
				logResource(1265, label);
			}
			else
				i.putExtra("actionindex", index);
		}
		i.putExtra("raf", ActionType.Exe.toString());
						
		i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// The wait group and proxy flag are set before the activity starts. If the start fails,
		// both are undone and -4 is returned.
		addWaitNoTimeout("Proxy Group");
		setProxyRunning(true, "doQueryAction");
		if (!startIntentWithFlags(i, true))
		{
			setProxyRunning(false, "doQueryAction (failed)");
			removeWaitLocked("Proxy Group");
			status = -4;
		}
		return status;

	}

	private int doCacheBitmap(String label, Action action, Bundle vars)
	{
		final String fileSpec = expandParam(action, 1, vars);
		final CacheKey key = BitmapCache.keyFor(getIntArg(action, 0));

		// A reserved slot cannot be replaced by this action.
		if (BitmapCache.isReserved(key, label))
			// bitmap can't be replaced
			return -3;

		// "STORED" restores the saved copy; if that fails it falls through to -3.
		if (fileSpec.equals("STORED"))
		{
			System.gc();
			if (BitmapCache.restoreStored(this, key))
			   return -1;
			// else fall through for error
		}
		else
		{
			// An empty spec only frees memory; the stored file is kept.
			if (TextUtils.isEmpty(fileSpec))
			{
				// just clear memory (file remains untouched)
				BitmapCache.clear(this, key);
				return -1;
			}

			final int desiredWidth = BitmapCache.getWidth(this);
			final int desiredHeight = BitmapCache.getHeight(this);

			Bitmap bitmap = null;

			if (fileSpec.startsWith("android.resource://"))
			{
				final Uri uri = Uri.parse(fileSpec);
				final String userString = uri.getLastPathSegment();
				try
				{
					ImageSource source = new ImageSource();
					source.setSource(userString, true);
					bitmap = source.load(this, desiredWidth, desiredHeight, label);
				}
				catch (Exception e)
				{
					AppLog.warn(TA, label + ": " + e.getMessage());
				}
			}
			else
			{
				final File f = findSdFile(fileSpec, label, true, true, false);
				if (f != null)
				{
					bitmap = BitmapUtil.decodeFile(f.toString(), desiredWidth, desiredHeight);					
				}
			}

			System.gc();

			if (bitmap == null)
			{
				notifyResource(339, label);
				return -3;
				
			}
			else
			{
				final boolean shouldEnlarge = getBoolArg(action, 2);
				final boolean shouldShrink = getBoolArg(action, 3);

				// Enlarge only when either side is below target; shrink only when either side is
				// above it.
				if (shouldEnlarge)
				{
					final int iconW = bitmap.getWidth();
					final int iconH = bitmap.getHeight();
					if (iconW < desiredWidth || iconH < desiredHeight)
						bitmap = BitmapUtil.enlarge(bitmap, desiredWidth, desiredHeight);
				}

				if (shouldShrink)
				{
					final int iconW = bitmap.getWidth();
					final int iconH = bitmap.getHeight();
					if (iconW > desiredWidth || iconH > desiredHeight)
						bitmap = BitmapUtil.shrink(bitmap, desiredWidth, desiredHeight);
				}
				System.gc();

				if (BitmapCache.put(this, bitmap, key))
					// success!
					return -1;
					
			}
		}

		return -3;
	}

	private int doHandlePhone(int actionCode, String nameForErrors, Action action)
	{
		int status;
		TelephonyHelper telephony = TelephonyHelper.getTelephony(this);
		if (telephony == null)
		{
			// With no telephony service the call still returns -1, logging only a warning.
			AppLog.warn(TA, nameForErrors + ": no telephony service");
			status = -1;
		}
		else
		{
			boolean doEnable;
			// Code 732 toggles against the current radio state and code 433 against the data
			// state. For other codes doEnable is unused.
			if (actionCode == 732)
			{
				try
				{
					doEnable = toggleSetting(telephony.isRadioOn(), action.toggleArg(0).getInt());
					status = -1;
				}
				catch(NoSuchMethodError ex)
				{
					log(TA, nameForErrors + ": couldn't get current value: no method");
					doEnable = false;
					status = -3;
				}
				catch(Exception e)
				{
					log(TA, nameForErrors + ": couldn't get current value");
					doEnable = false;
					status = -3;
				}
			}
			else if (actionCode == 433)
			{
				doEnable = toggleSetting(StringUtil.isDataEnabled(this, 0), action.toggleArg(0).getInt());
				log(TA, "cur data status: " + doEnable);
				status = -1;
			}
			else
			{
				doEnable = false;
				status = -1;
			}

			// The action is attempted only if the current state could be read.
			if (status == -1)
			try
			{
				final int callState = ((TelephonyManager)
						ServiceLocator.getService(this, Context.TELEPHONY_SERVICE, TA, "dhp")).getCallState();

				switch(actionCode)
				{
				case 433:
				{
					boolean success = 
						doEnable ?
						telephony.enableDataConnectivity() :
						telephony.disableDataConnectivity();
					if (!success)
					{
						AppLog.warn(TA, nameForErrors + ": " + doEnable + ": failed");
						status = -3;
					}
				}
				break;

				// Both codes silence the ringer, but only 731 answers. Nothing happens unless the
				// phone is ringing.
				case 731:
				case 734:
					if (callState == TelephonyManager.CALL_STATE_RINGING)
					{
						telephony.silenceRinger();
						if (actionCode == 731)
							telephony.answerRingingCall();		
					}
					else 
						log(TA, nameForErrors + ": not in call");
					break;

				case 732:

					try 
					{
						if (telephony.setRadio(doEnable))
							status = -1;
						else
						{
							AppLog.warn(TA, nameForErrors + ": failed");
							status = -3;
						}
					}
					catch(NoSuchMethodError ex)
					{
						AppLog.warn(TA, "doHandlePhone: no such method setRadio");
						status = -3;
					}
					catch (SecurityException e)
					{
						AppLog.warn(TA, "doHandlePhone: security exception from telephony service: " + e.toString());
						status = -3;
					}
					catch(Exception e)
					{
						AppLog.warn(TA, nameForErrors + "exception setting radio to " + doEnable + ": " + e.getMessage());
						status = -3;
					}

					// fall back to the connectivity manager
					if (status == -3 && NetworkHelper.canSetMobileData())
					{
						if (NetworkHelper.setEnabled((ConnectivityManager)
							ServiceLocator.getService(this, Context.CONNECTIVITY_SERVICE, TA, "dhp"),
							ConnectivityManager.TYPE_MOBILE, doEnable))
							status = -1;
						else
							AppLog.warn(TA, nameForErrors + ": setRadio failed");						
					}
					break;

				case 733:
					// End call is skipped only when idle, so both ringing and off-hook calls are
					// ended.
					if (callState == TelephonyManager.CALL_STATE_IDLE)
						log(TA, nameForErrors + ": not in call");
					else 
						telephony.endCall();					
					break;

				default:
					break;
				}

			}
			catch(Exception e)
			{
				AppLog.error(TA, nameForErrors + ": " + e.toString());
				status = -3;
			}

		}
		return status;
	}

	private boolean checkFeatureSupported(int code, final String TAG)
	{
		boolean okToProceed = false;

		if (!ActionUtil.isSupported(code))
		{
			// see if the SDK level of this device is the reason
			int sdkNeeded = StringUtil.indexOf(code, ActionUtil.getOsLimitedCodes());
			// Codes that need a newer SDK get the "4.2+" message; others get a generic
			// not-supported notice.
			if (sdkNeeded != -1)
				notifyMessage(ResourceStrings.format(this,
						                                296,
						                                ActionUtil.getName(code), "4.2+"));
			else
				notifyResource(2077, TAG);
		}
		else
			okToProceed = true;

		return okToProceed;
	}

	private int doRunShell(final String cmds,
			final int timeoutSec,
			boolean asRoot,
			final String outputVarName, final String errorCodeVarName,
			final String exitCodeVarName,
			int code,
			boolean captureStdOut,
			final Bundle vars)
	{
		int status = -3;
		
		if (outputVarName == null || exitCodeVarName == null || errorCodeVarName == null)
			AppLog.warn(TA, "runShell: variable name error");
		else
		{
			// Naming an output variable forces stdout capture even if it was not requested.
			captureStdOut = captureStdOut || (outputVarName.length() > 0);
			final boolean captureExitCode = exitCodeVarName.length() > 0;

			// clear variables as necessary
			if (outputVarName.length() > 0)
				RingerUtil.clearVar(this, outputVarName, vars);			
			if (captureExitCode)
				RingerUtil.clearVar(this, exitCodeVarName, vars);			
			
			// Integer.MAX_VALUE as timeout means nothing is run and -3 is returned.
			if (timeoutSec != Integer.MAX_VALUE)
			{
				if (asRoot && !RootChecker.hasRoot(this))
				{
					AppLog.warn(TA, "shell: no root");
				}
				else
				{
					// A timeout of 0 is passed on as -1. Other values become milliseconds,
					// multiplied as long, for example 5s becomes 5000.
					final int timeout =
							(timeoutSec == 0 ? 
							 -1 : 
							 (int)(timeoutSec * 1000L));
					ShellRunner.run(this,	code,
						                  asRoot, timeout, captureStdOut,
						                  captureExitCode,
						                  new String[] 
						                  {
							                  cmds
							}
					);
					// The wait group is added only after the command has been handed to
					// ShellRunner.
					addWaitNoTimeout(ActionUtil.shellWaitKey(code));

					status = -1;
				}
			}
		}
		return status;
	}

	private void doLaunchScript(final String scriptName,
	                            final boolean runInForeground,
	                            String scriptVars,
	                            Bundle vars)
	{
		final File scriptsDir =
			new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
		final File scriptFile = new File(scriptsDir, scriptName);
		
		if (scriptFile.exists())
		{
			// launch
			Intent i = new Intent(runInForeground ?
				"com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT" :
				"com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
			i.setComponent(new ComponentName("com.googlecode.android_scripting",
				"com.googlecode.android_scripting.activity.ScriptingLayerServiceLauncher"));
			i.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", scriptFile.toString());
			
			log(TA, "ACTION: " + i.getAction());
			log(TA, "COMPONENT: " + i.getComponent().toString());
			log(TA, "EXTRA SCRIPT KEY/PATH: com.googlecode.android_scripting.extra.SCRIPT_PATH / " +
			           scriptFile);
			
			// add variables
			if (!TextUtils.isEmpty(scriptVars))
			{
				// Names are comma separated and trimmed; names with no value are left out of the
				// intent.
				final String varNames[] = scriptVars.split(",");
				if (StringUtil.isEmpty(varNames))
					AppLog.warn(TA, "couldn't get any variable definitions from spec");
				else
				{
					for(String t : varNames)
					{
						final String name = t.trim();
						final String value = RingerUtil.lookupValue(this, name, vars);
						if (value != null)
						{
							log(TA, "EXTRA: VAR: " + name + " value: |" + value + "|");
							i.putExtra(name, value);
						}						
					}
				}
			}
			
			startIntentWithFlags(i, true);
		}
		else
			logResource(926, scriptName);		
	}

	private void doPlayMusicDir(final String TAG, String dirName,
	                            final Action action,
	                            final Bundle vars)
	{
		final File musicDir = findSdFile(dirName, TAG, true, false, true);

		if (musicDir == null)
			notifyResource(1041, TAG, dirName);
		else
		{

			synchronized(actionLock)
			{
				// A repeat request for the directory already loaded stops playback only once
				// playedCount has reached the list size. Otherwise the current state is kept.
				if (playingDir != null && playingDir.equals(musicDir))
				// same as that playing
				{
					// if the whole list has been played
					if (playedCount == trackList.size()) 
					{
						clearMusicState();
						// actionLock is already held here; Java monitors are reentrant, so this
						// does not block.
						synchronized(actionLock)
						{
							stopMediaPlayer(this, true, "doMusicPlayDir");
						}
					}
				}
				else
				// new music playing request
				{
					List previous = trackList;
					try
					{
						Integer topItems = getIntParam(action, 5, vars);
						if (topItems != null)
						{
							boolean shuffle = action.toggleArg(3).getBool();
							trackList = StringUtil.scanDir(musicDir,
									action.toggleArg(1).getBool(),
									action.toggleArg(2).getBool(),
									((topItems.intValue() != 0) && !shuffle) ?
										topItems.intValue() :
										Integer.MAX_VALUE,
									0);
		
							if (shuffle && topItems.intValue() > 0)
							{
								Random r = new Random();
								// Random entries are removed until exactly topItems remain, which
								// gives a random subset.
								while(trackList.size() > topItems.intValue())
								{
									trackList.remove(r.nextInt(trackList.size()));
								}
							}
						}
					}
					catch(OutOfMemoryError e)
					{
						notifyResource(307,
								TAG
						);
					}

					if (trackList != null)
					{
						if (trackList.size() == 0)
						{
							logResource(1800,
							            musicDir
							);
							// the list playing, if any, plays on
							trackList = previous;
							return;
						}
						else
						{
							// The state is replaced only when the new list is non-empty. playedCount
							// and trackIndex restart for the new list.
							playingDir = musicDir;
							shuffleTracks = action.toggleArg(3).getBool();
							trackIndex = -1;
							showTitles = action.toggleArg(4).getBool();
							playedCount = 0;
						}

					}
				}
				if (playingDir != null) playNextTrack();
			}
		}
	}

	private void doWidgetControl(int code)
	{
		log(TA, "WIDGET CONTROL index " + code);

		final String cmdNames[] =
			ResourceStrings.getArray(this, 48);

		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", cmdNames[code]);
		// Only receivers registered at runtime get this broadcast. The code must be a valid index
		// into the command array.
		i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(i);
	}

	private static void clearMusicState()
	{
		playingDir = null;
		trackList = null;
	}

	private void doButtonControl(final int code, AppTarget target)
	{
		if (code == 1)
		{
			AudioManager manager = 
				(AudioManager)ServiceLocator.getService(
					this, Context.AUDIO_SERVICE, TA, "dmcvb");
			// Pause is not sent when no music is playing. If the audio service is unavailable, the
			// key is sent anyway.
			if (manager != null && !manager.isMusicActive())
			{
				log(TA, "buttonMediaControl: music not active, don't toggle pause");					
				return;
			}
		}

		// Code 1 always sends PAUSE and code 5 always sends PLAY. Only the other codes use
		// mediaKeyCodes.
		final int keyCode = 
			code == 1 ? 
				KeyEvent.KEYCODE_MEDIA_PAUSE :
				code == 5 ? KeyEvent.KEYCODE_MEDIA_PLAY :
				mediaKeyCodes[code];

		String packageName = 
			(target != null && target.hasPackage()) ? 
			target.getPackage() : null;

		log(TA, "BUTTON CONTROL index " + code + " code " + keyCode);

		long now = SystemClock.uptimeMillis();
		// The down event is stamped 1ms before now and the up event at now, forming one press.
		long downTime = now - 1;
		ServiceLocator.sendMediaKey(this, packageName, downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0);
		ServiceLocator.sendMediaKey(this, packageName, downTime, now, KeyEvent.ACTION_UP, keyCode, 0);					
	}

	public static synchronized int doIncrementVariable(Context context, 
	                                       final Action action,
	                                       boolean notify,
	                                       final Bundle vars)
	{
		int status;
		final int code = action.getCode();

		String varName = getActionValue(context, action, 0, vars);
		if (varName == null)
		{
			status = -3;
		}
		else
		{
			// test var is numeric
			Long curNum = 0L;
			if (RingerUtil.isSet(context, varName, vars))
			{
				String curValueStr = 
					RingerUtil.getValue(context, varName, vars);

				if (curValueStr.length() > 0)
				{
					// incdec operation ignoring decimals: round
					if (curValueStr.indexOf(DecimalSeparator.get()) != -1)
					{
						final Double temp = StringUtil.parseDouble(curValueStr);
						if (temp != null)
							curValueStr = String.valueOf(Math.round(temp.doubleValue()));
					}
	
					curNum = StringUtil.parseLong(curValueStr);
				}
			}

			// A non-numeric current value fails with -3 and leaves the variable unchanged.
			if (curNum == null)
				status = -3;
			else
			{
				final int addend =
					resolveIntParam(context, action, 1, false, false, vars);

				// Integer.MAX_VALUE marks an addend that could not be resolved.
				if (addend == Integer.MAX_VALUE)
					status = -3;
				else
				{
					final long theModulus =
						resolveIntParam(context, action,
								                2, false, false,
								                vars);

					Long newValue;
					if (code == 890)
					{
						// decrement
						newValue = curNum - addend;
						// Decrement wraps negative results into the modulus range. Example: cur 2,
						// addend 5, modulus 10 gives -3, then 10 - (3 % 10) = 7.
						if (theModulus > 0 && newValue < 0)
							newValue = (theModulus - (0L - newValue) % theModulus) % theModulus;

					}
					else
					{
						long useModulus = 
							(theModulus == 0) ? 
									Long.MAX_VALUE :
									theModulus;
						// A modulus of 0 means no wrap. Example: 8 + 5 with modulus 10 gives 3.
						// Java's % keeps the dividend's sign, so a negative sum stays negative
						// here.
						newValue = (curNum + addend) % useModulus;
					}

					RingerUtil.setValue(context, varName, Long.toString(newValue.longValue()),
							notify, vars, "incdec");
					status = -1;
				}
			}
		}
		return status;
	}

	public final String getArgString(final Action action, final int index, final Bundle vars)
	{
		return getActionValue(this, action, index, vars);
	}

	public static String getActionValue(Context c,
	                                    final Action action,
	                                    final int index,
	                                    final Bundle vars)
	{
		final String value =
			action.textArg(index).text;
		final String aName = action.getName();
		String 
			testValue = 
					RingerUtil.validateName(c, value, vars, true, aName);
		
		// The name is expanded only after it passes validation; a null result is passed back to
		// the caller.
		if (testValue != null)
			testValue = RingerUtil.expandName(c, testValue, vars, "exe/gvna");
        
		AppLog.log(TA, testValue == null,
				aName + ": " + value + " -> " + testValue);

		return testValue;
	}

	public static synchronized int doSetVariable(Context c,
	                                 String TAG, 
	                                 final Action action,
	                                 boolean notify,
	                                 final Bundle vars)
	{
		int status;

		final String		varName = getActionValue(c, action, 0, vars);
		String value;
		if (varName != null)
		{
			final boolean recurse = action.toggleArg(2).getBool();
			final boolean isNumericCalc = action.toggleArg(3).getBool();
			final String rawValue = action.textArg(1).text;

			value = RingerUtil.expandValue(
				c,
				rawValue,
				isNumericCalc,
				false,
				true,
				recurse, 
				null,
				vars);
	
			if (isNumericCalc)
			{
				Double result = 
					Matcher2.evaluate(value, true, 
					"dsv/" + TAG + "/" + rawValue);
				// A calculation that fails to evaluate leaves value null, so the action returns
				// -3.
				value = 
					result != null ? StringUtil.formatDouble(result.doubleValue()) : null;
			}
		}
		else
			value = null;

		if (value != null)
		{
			// append to any existing value if requested
			RingerUtil.setValue(c, varName,
				action.toggleArg(4).getBool() && RingerUtil.isSet(c, varName, vars) ?
					RingerUtil.getValue(c, varName, vars) + value :
					value,
				notify, vars, TAG);
			status = -1;
		}
		else
			status = -3;
		
		return status;	
	}

	private int doWaitAction(final Action action, int code, int startId, Bundle vars)
	{
		int wait;

		if (code == 30)
			wait = -1;
		else
			wait = -2;

		long needWait = computeWaitMillis(action, vars);
		final long startTime = System.currentTimeMillis();

		log(TA, "need wait for " + needWait + "ms");

		// Long.MIN_VALUE means the wait could not be computed. The error was already reported, so
		// only -3 is returned.
		if (needWait == Long.MIN_VALUE)
		{	
			// appropriate message already generated
			wait = -3;
		}
		else
		{
			// get the closest flag expiry time also
			// so we don't wait past it
			if (!waitingKeys.isEmpty())
			{
				// Only deadlines still in the future can shorten the wait, so the sleep never runs
				// past the nearest flag expiry. Example: needWait 5000, deadline 1200ms from
				// start, so the wait becomes 1200.
				for (Long deadlineValue : (Collection<Long>) groupDeadlines.values())
				{
					final long deadline = deadlineValue;
					if (startTime < deadline)
					{
						long thisWait = deadline - startTime;
						if (thisWait < needWait)
						{
							log(TA, "doWaitAction: have nearer wait flag expiry, use that ("
							           + thisWait + "ms)");
							needWait = thisWait;
						}
					}
				}				
			}

			if (needWait > 10)
			{
				// The alarm is set 10ms beyond the wait so it cannot fire before the sleep ends.
				// It is cleared with setWaitAlarm(0) once the wait is over.
				setWaitAlarm(10 + needWait);

				boolean holdingLock;
				synchronized(taskQueue)
				{
					holdingLock = hasRunningTask();
				}

				// The wake lock is dropped for the sleep only when no task is running. It is
				// reacquired after the sleep whether or not the sleep happened.
				if (!holdingLock && WakeLockHelper.isHeld(TA))
				{
					log(TA, "wait: release wakelock " + TA);
					WakeLockHelper.release(this, TA);
				}

				boolean fall = false;

				synchronized(taskQueue)
				{
					// If lastStartId moved since startId was taken, a task arrived after this
					// queue was chosen. The sleep is skipped and -2 is returned so the choice is
					// made again.
					if (startId != lastStartId)
					{
						// a new task was added since the queue choice
						log(TA, "doWaitAction: new task since queue choice, go back and choose again");
						fall = true;
					}
				}

				int[] ids = null;

				if (!fall)
				{
					log(TA, "do wait");
					ids = getTaskIds();
					fall = waitMillis(needWait);
					log(TA, "finished wait, ok: " + fall);
				}
				
				WakeLockHelper.acquire(this, TA, !holdingLock, false);

				// A true result from waitMillis sends the action back as -2. It is then run again
				// rather than marked done.
				if (fall)
				{
					log(TA, "set do again");
					wait = -2;
				}

				notifyTaskWaits(System.currentTimeMillis() - startTime, ids);
				
				setWaitAlarm(0);
			}
		}
		// Only a code 30 action that was not sent back is marked done. Code 30 starts at -1; every
		// other code starts at -2.
		if (wait == -1) action.markDone();
		return wait;
	}


	private final static String WAIT_NAME_FIX = "Fix Group";
	private static List queuedTasks;
	private final static String WAIT_NAME_SPEECH = "Speech Group";
	private static Set activeTaskNames = new HashSet();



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
		millis = getIntParamChecked(action, 0, true, false, varsMap);
		seconds = getIntParamChecked(action, 1, true, false, varsMap);
		minutes = getIntParamChecked(action, 2, true, false, varsMap);
		hours = getIntParamChecked(action, 3, true, false, varsMap);
		days = getIntParamChecked(action, 4, true, false, varsMap);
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
								if (WifiTetherHelper.setWifiApEnabled(wm, true)) { // issued command okay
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

							if (WifiTetherHelper.setWifiApEnabled(wm, false)) { // issued command okay
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, true);
								return -1;
							}
							Log.warn("E", "wifi disable failed");
							return -3;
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
				String[] tetherable = NetworkHelper.getTetherableInterfaces(this);
				for (String s : tetherable) {
					Log.debug("E", "tetherable: " + s);
				}

				final boolean canTether = StringUtil.matchIndex(regex, tetherable) != -1;
				final boolean wantTethered = toggleSetting(tethered, op);

				Log.debug("E", logname + ": " + tethered + " -> " + wantTethered);

				if (wantTethered && !canTether) {
					Log.warn("E", logname + ":  regex: " + regex + " not tetherable ATM");
					result = -3;
				}
				else {
					// When no change is needed the result is -1.
					if (tethered != wantTethered) {
						boolean res = false;
						if (wantTethered) {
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
								if (wm.setWifiEnabled(true)) { // issued command okay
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
								if (wm.setWifiEnabled(false)) { // issued command okay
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
					scheduleAlarm(alarmManager, AlarmUtils.shouldWake(this, isScreenOn()), "set");
				}
			}
		}
	}

	final boolean isScreenOn() {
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

				if (net.ixletro.android.tasker.Settings.ttsShutdownEnabled(this)) {
					tts.shutdown();
				}

				tts = null;

				// put the config file back
				if (saveconfig != null)
					saveconfig.renameTo(configFile);
			}
			configFile = null;

			abandonSpeechFocus();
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
				else if (ttsStatus == -34234) { // init not yet reported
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

	private static void markElse(final Task t, final int pos, final boolean val) {
		final List tmpList = t.findActions(pos, false, false, true);
		if (tmpList.isEmpty())
			Log.error("E", "task position " + pos + ": else without header if");
		else
			((Action) tmpList.get(0)).setElseFlag(val);
	}

	/* -------- block skipping */

	private static void skipBlock(final Task task,
																			 final int startCode, final int elseCode, final int endCode,
																			 boolean clearState) {
		int nextActionCode;
		int eblocksleft = 1;
		while (true) {
			if (task.getActionIndex() < task.actions.size() - 1)
				nextActionCode = task.getAction(task.getActionIndex() + 1).getCode();
			else nextActionCode = -1;

			if (nextActionCode == startCode) {
				eblocksleft++;
				task.nextAction();
			}
			else if (nextActionCode == endCode) {
				eblocksleft--;
				task.nextAction();
				if (eblocksleft == 0)
					break;
			}
			else if (nextActionCode == elseCode && eblocksleft == 1) {
				break;
			}
			else if (nextActionCode == -1) {
				break;
			}
			else
				task.nextAction();

			// Clears state on every action stepped onto, including the closing endCode.
			if (clearState) {
				Log.debug("E", "in-between action: " + nextActionCode + ": clear state");
				task.getCurrentAction().clearState();
			}
		}
		Log.debug("E", "skipToEndOfBlock, " + startCode + ", new action " + task.getActionIndex());
	}


	/* -------- go back to the start of the block, clearing state on the way */

	private static void skipToStartOfBlock(final Task task,
																				 final int startCode, final int endCode, boolean clearState) {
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
			String key = (String) i.next();
			Task t = (Task) jobsByName.get(key);
			if ((t != null) && !t.isFinished()) {
				final int tmpTime = t.getPriority();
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
		int mode = action.getIntArg(0).getValue();

		stopLocationListeners(mode == 0 || mode == 2,
						(mode == 1 || mode == 2),
								true, true);
	}

	/**
	 * Mode 0 is GPS, 1 is network and 2 is both. maxSeconds of Integer.MAX_VALUE returns -3. A
	 * listener that already exists is kept and logged, not replaced, yet still counts as
	 * registered.
	 */
	private int requestLocationFix(final Action action, final Bundle varsMap) {
		int mode = action.getIntArg(0).getValue();

		int maxSeconds = getIntParamChecked(action, 1, true, false, varsMap);
		final boolean waitFor = getBoolArg(action, 2);
		aborted = getBoolArg(action, 3);

		final boolean doGps = mode == 0 || mode == 2;
		final boolean doNet = mode == 1 || mode == 2;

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
				broadcastUri("99");
			}
		}

		return result;
	}


	private void setNetworkMode(int mode)
	{
		final String TAG = "E";

		TelephonyManager tm = (TelephonyManager)ServiceLocator.getService(this, Context.TELEPHONY_SERVICE, TAG, "doNM");
		int phoneType = (tm != null) ? tm.getPhoneType() : 0;

		int currentMode = StringUtil.getSettingInt(getContentResolver(), "preferred_network_mode");

		// values from 256 up carry a raw network mode
		int newMode = (mode >= 256) ? (mode-256) : ActionUtil.resolveMode(mode);
	
		Log.info(TAG, "current mode: " + currentMode + " wanted: " + newMode + " phone type: " + phoneType);

		// The broadcast goes out only when the wanted mode differs from the stored setting. For
		// example, a mode of 258 asks for raw mode 2.
		if (newMode != currentMode) 
		{
			Log.info(TAG, "send network modification broadcast");
			Intent intent = new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE");
			intent.putExtra("networkMode", newMode);
			sendBroadcast(intent);
		}
	}

	private boolean checkSceneAction(int code, String name, String element, int visible, int layer, int offset, long duration)
	{
		// visible 0 sets both flags, 1 only the first, and 2 only the second.
		return SceneLookup.moveOrResize(this, code, name, element, visible < 2, (visible == 0) || (visible == 2), layer, offset, duration);
	}

	private int sendWindowAction(int code, Action a, Bundle assocVars)
	{
		// param 1: 0 = both orientations, 1 = portrait only, 2 = landscape only
		int pvt = a.getIntParam(1).getType();
		boolean portrait = (pvt < 2);
		boolean landscape = (pvt == 0) || (pvt == 2);

		List namesL = new ArrayList();
		List valsL = new ArrayList();

		// Code 794 sets position and 795 sets size. The same params 2 and 3 fill both
		// orientations.
		if (code == 794)
		{
			if (portrait)
			{
 				namesL.add("xPort");
				valsL.add(getIntParam(a, 2, assocVars));

 				namesL.add("yPort");
				valsL.add(getIntParam(a, 3, assocVars));
			}
 
			if (landscape)
			{
 				namesL.add("xLand");
				valsL.add(getIntParam(a, 2, assocVars));
 
 				namesL.add("yLand");
				valsL.add(getIntParam(a, 3, assocVars));
			}
		}
		else if (code == 795)
		{
			if (portrait)
			{
 				namesL.add("widthPort");
				valsL.add(getIntParam(a, 2, assocVars));
 
 				namesL.add("heightPort");
				valsL.add(getIntParam(a, 3, assocVars));
			}
 
 			if (landscape)
 			{
				namesL.add("widthLand");
				valsL.add(getIntParam(a, 2, assocVars));

				namesL.add("heightLand");
				valsL.add(getIntParam(a, 3, assocVars));
			}
		}
		else
		{
			Log.warn("E", "unknown action code " + code);
		}

		// " / " in the stored name is closed up to "/" to form the component name.
		Intent intent = makeWidgetIntent(a.getStringParam(0).value.replaceFirst(" / ", "/"));

		int result = -1;
		// Stops at the first unresolved value; then nothing is broadcast and -3 is returned.
		for (int i=0; (result == -1) && (i < namesL.size()); i++)
		{
			int v = (Integer)valsL.get(i);
			if (v == Integer.MAX_VALUE) result = -3;
			else intent.putExtra((String)namesL.get(i), v);
		}

		if (result == -1)
			sendBroadcast(intent);

		return result;
	}

	private int sendZoomAction(int code, Action a, Bundle assocVars)
	{
		String n1 = null, n2 = null, n3 = null, nb = null;

		// n1 takes an int from param 1, n2 a string from param 1, and nb a boolean from param 1.
		// n3 adds a second string from param 2 and is only set together with n2.
		switch(code)
		{
		case 760:	
			n1 = "alpha"; 
			break;
		case 721:
			nb = "visible"; 
			break;
		case 740:
			n2 = "text"; 
			break;
		case 741:
			n1 = "textSize"; 
			break;
		case 761:
			n2 = "uri"; 
			break;
		case 793:
			n1 = "activeState"; 
			break;
		case 742:
			n2 = "textColour";
			break;
		case 762:
			n2 = "startColour";
			n3 = "endColour";
			break;
		default:
			Log.warn("E", "unhandled zoom element action: " + code);
			break;
		}
		
		Intent intent = makeWidgetIntent(RingerUtil.expand(this, a.getStringParam(0).value, assocVars).replaceFirst(" / ", "/"));
		int result = -1;

		if (n1 != null)
		{
			int value = getIntParam(a, 1, assocVars);
			if (value == Integer.MAX_VALUE)
				result = -3;
			else
				intent.putExtra(n1, value);
		}
		else if (n2 != null)
		{
 			String value = RingerUtil.expand(this, a.getStringParam(1).value, assocVars);
 			intent.putExtra(n2, value);
		}
		else if (nb != null)
		{
			intent.putExtra(nb, a.getBoolParam(1).getBool());
		}
		else
		{
			// An unknown code adds no extra and nothing is sent.
			result = -3;
		}

		if (n3 != null)
		{
			String value = RingerUtil.expand(this, a.getStringParam(2).value, assocVars);
			intent.putExtra(n3, value);
		}

		if (result == -1)
			sendBroadcast(intent);

		return result;
	}

	private static int typeText(String text, int n)
	{
		int result = -1;

		if (text.length() == 0)
		{
			Log.error("E", "doType: empty string");
			return -3;
		}

		if (n == Integer.MAX_VALUE) return -3;
		else if (n == 0) n = 1;

		KeyCharacterMap kcMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

		// whole words are sent as text, everything else as single key events
		List<String> cmdList = new ArrayList<String>();
		// All repeats are built into cmdList before anything runs, so a character with no key
		// mapping means nothing is typed at all. A count of 0 types the text once.
		for(int repeat=0; repeat < n; repeat++)
		{
			String[] wordArray = text.split("\\s+");
			boolean gotWords = !StringUtil.isEmpty(wordArray);
			int charIndex = 0, wordIndex=0;
			for(; charIndex < text.length(); )
			{
				String nextWord = null;
				int nextWordLength = -1;
				if (gotWords && (wordIndex < wordArray.length))
				{
					nextWord = wordArray[wordIndex];
					nextWordLength = nextWord.length();
				}

				String subStr = (nextWord != null) ? text.substring(charIndex, charIndex + nextWordLength) : null;

				if ((nextWord != null) && subStr.equals(nextWord) )
				{
					// Each word goes through the shell inside single quotes, so an embedded quote
					// becomes '\''. For example, it's is sent as 'it'\''s'.
					cmdList.add("input text '" + nextWord.replace("'", "'\\''") + "'");
					charIndex += nextWord.length();
					wordIndex++;
				}
				else
				{
					char c = text.charAt(charIndex++);

					KeyEvent[] keyEvents = kcMap.getEvents(new char[] {c});
					if (StringUtil.isEmpty(keyEvents))
					{
						Log.error("E", "no key events for character " + c);
						result = -3; 
						// This break only ends the current repeat; the -3 result is what keeps the
						// command list from running.
						break;
					}
					else
					{
						// Only the key code of the first event is sent.
						cmdList.add("input keyevent " + (keyEvents[0]).getKeyCode());
					}
				}
			}
		}

		if (result == -1)
		{
			// Each command gets 8000 ms. The first non-zero exit status stops the remaining
			// commands and fails the action.
			for(String cmd : cmdList)
				if (ShellRunner.run(true, 8000, cmd) != 0)
				{
					result = -3;
					break;
				}
		}

		return result;
	}	

	private SharedPreferences getIdPrefs()
	{
		return getSharedPreferences(PrefKeys.ID_PREFS_NAME, 0);
	}

	private boolean hasPrefId(int id)
	{
		return getIdPrefs().contains(String.valueOf(id));
	}	

	private SharedPreferences getTaskPrefs()
	{
		return getSharedPreferences(PrefKeys.TASK_PREFS_NAME, 0); 
	}

	private int maxPrefValue() 
	{
		// Every value in the task prefs must be an Integer for this cast. Empty prefs, or only
		// non-positive values, give 0.
		int maxVal = 0;
		for(Map.Entry<String, ?> entry : getTaskPrefs().getAll().entrySet()) 
		{    
		    Integer intVal = (Integer)entry.getValue();
			if (intVal > maxVal) maxVal = intVal;
		}
		return maxVal;
	}

	private int getPrefInt(String name) 
	{
		// Returns -1 when the name is not stored.
		return getTaskPrefs().getInt(name, -1);
	}

	private void sendAlarmToggle(String name, boolean on)
	{
		Intent i;
		// An empty name switches the whole app's power; otherwise only the named alarm is enabled
		// or disabled.
		if (TextUtils.isEmpty(name))
		{
			i = new Intent("com.mobitobi.android.gentlealarm.POWER");
			i.putExtra("power", on);
		}
		else
		{
			i = new Intent("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
			i.putExtra("enable", on);
			i.putExtra("name", name);
		}

		Log.info(i.getAction(), i);

		sendBroadcast(i);
	}

	private static int sendKeyEvent(int what, int times)
	{
		int result = -3;
		if (times != Integer.MAX_VALUE)
		{
			if (times == 0) times = 1;
			String kn[] = new String[times];
			// what indexes this table, so it must be 0 to 4. A times of 0 sends one press, and all
			// presses go in a single shell call.
			int keyCodes[] =
			{
				KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_LEFT,
				KeyEvent.KEYCODE_DPAD_RIGHT,
				KeyEvent.KEYCODE_DPAD_CENTER
			};

			for(int i = 0; i < times;i++)
				kn[i] = "input keyevent " + keyCodes[what];

			if (ShellRunner.run(true, 8000, kn, null, null) == 0)
				result = -1;
		}
		return result;
	}

	private static int checkSettings(int ext, String eType, int eId, int sId)
	{
		int result = (
			( eId == Integer.MAX_VALUE) ||
			( sId == Integer.MAX_VALUE) || 
			!ValueChecks.checkIndex(ext, eType, true) || 
			!ValueChecks.checkIndex(ext, eId) || 
			!ValueChecks.checkIndex(ext, sId) ||
			!ValueChecks.checkIndexes(ext, eType, eId, sId) ) ? -3 : -1;
		
		return result;
	}

	private static int reboot(int type)
	{ 
		String rCmd = "reboot";

		// Any other type, including 0, is a plain reboot; 3 powers off with -p.
		switch(type)
		{
			case 1: 
				rCmd += " recovery";
				break;

			case 2:
				rCmd += " bootloader";
				break;

			case 3:
				rCmd += " -p";
				break;
		}

		Log.info("E", rCmd);

		final long timeoutMs = 10000;

		return (ShellRunner.run(true, timeoutMs, rCmd) == 0) ? -1 : -3;
	}


	private int checkDeviceAdmin()
	{
		int result = -1;
		// The action needs both an active admin and owner status.
		if (!MyDeviceAdminReceiver.isAdminActive(this))
		{	
			Log.error("E", "device admin disabled");
			result = -3;
		}
		else if (!MyDeviceAdminReceiver.isAdminOwner(this))
		{
			result = -3;
		}

		return result;
	}

	private int killApp(AppTarget app, boolean root)
	{
		final String TAG = "E";
		int resultCode = -1;
		ActivityManager am = (ActivityManager)ServiceLocator.getService(this, Context.ACTIVITY_SERVICE, TAG, "dka");	
		String pkgName = app.getPackageName();
		

		boolean canRoot = root && RootChecker.canRoot(this);
		Log.info(TAG, "kill app: " + pkgName + " root: " + root + " canRoot: " + canRoot);

		if (am == null)
		{
			logResource(1230, new Object[0]);
			resultCode = -3;
		}
		else if (pkgName.contains("acore"))
		{
			Log.error(TAG, "killApp: ignoring package resembling Android core: " + pkgName);
			resultCode = -3;
		}
		else
		{
			if (root)
			{
				if (canRoot)
				{
					List<ActivityManager.RunningAppProcessInfo> apis = StringUtil.supportsProcessList() ? ShellRunner.getProcessList(pkgName) : am.getRunningAppProcesses();
					resultCode = -1;
					// Only the first process whose name or package list matches is handled. With
					// no match the result stays -1.
					for(ActivityManager.RunningAppProcessInfo api : apis)
					{
						Log.info(TAG, "try: " + api.processName + " / " + api.pid + " / " + StringUtil.join(api.pkgList));
						if (
								(api.processName.equals(pkgName)) || 
								(StringUtil.indexOfPackage(pkgName, api.pkgList) != -1) )
						{
							// Without a readable uid field the process is taken as uid 10000,
							// which falls in the app range.
							int nUID = Reflect2.hasField(ActivityManager.RunningAppProcessInfo.class, "uid", false) ? 
								Reflect2.getField(api, "uid", 10000) : 10000;
							int pid = api.pid;
							Log.info(TAG, "found process " + pkgName + " pid " + pid + " uid " + nUID);
							
							// Refusals still return -1, so the action reports done although
							// nothing was killed.
							if (nUID == 1001) // phone
							{
								Log.error(TAG, "killApp: refusing to kill the phone UID: " + nUID);
								resultCode = -1;
								break;
							}
							else if (nUID == 1000) // system
							{
								Log.error(TAG, "killApp: refusing to kill the system UID: " + nUID);
								resultCode = -1;
								break;
							}

							// only ordinary app UIDs may be killed
							if ( (nUID < 10000) || (nUID > 19999) )
							{
								Log.error(TAG, "killApp: refusing to kill non-app UID " + nUID);
								resultCode = -1;
								break;
							}

							if (ShellRunner.run(true, 7000, "kill -9 " + pid) == 0)
							{
								resultCode = -1;
								break; 
							}
							else
							{
								Log.error(TAG, "killApp: shell failure");
								resultCode = -3;
								break;
							}
						}
					}
				}
				else
				{
					Log.error(TAG, "killApp: can't root");
					resultCode = -3;
				}
			}
			else
			{
				// Without root only background processes are killed, and the result is always -1.
				am.killBackgroundProcesses(pkgName);
				resultCode = -1;
			}
		}
		
		return resultCode;
	}

	private void sendCommand(int index, int id)
	{
		sendAction(index, ResourceStrings.getArray(this, id), false);
	}

	private void sendAction(int index, String[] actions, boolean activity)
	{
		Intent intent = new Intent(actions[index]);
		if (activity)
		{
			Log.info("E", "send: (activity) " + actions[index]);
			startIntentWithFlags(intent, true);
		}
		else
		{
			Log.info("E", "send (receiver): " + actions[index]);
			sendBroadcast(intent);
		}
	}

	private void setCarMode(int mode, boolean goHome)
	{
		UiModeManager umm = (UiModeManager)ServiceLocator.getService(this, Context.UI_MODE_SERVICE, "E", "dcm");	

		int cmtCur = umm.getCurrentModeType();

		boolean carNow = cmtCur == Configuration.UI_MODE_TYPE_CAR;
		boolean carNew = toggleSetting(carNow, mode);

		Log.info("E", "car: cur: " + cmtCur + " curBool: " + carNow + " set: " + mode + " newbool: " + carNew);

		// goHome picks the flags that also switch to the car or normal home screen.
		if (carNew)
			umm.enableCarMode(goHome ? UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
		else
			umm.disableCarMode(goHome ? UiModeManager.DISABLE_CAR_MODE_GO_HOME : 0);		
	}

	private void setNightMode(int mode)
	{
		UiModeManager umm = (UiModeManager)ServiceLocator.getService(this, Context.UI_MODE_SERVICE, "E", "dnm");	
		int nmtCur = umm.getNightMode();
		// 0 is off, 1 is on, and anything else is auto. The mode is only set when it differs from
		// the current one.
		int nmtWanted = 
			(mode == 0) ? UiModeManager.MODE_NIGHT_NO : 
				(mode == 1) ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_AUTO;
		Log.info("E", "night: cur: " + nmtCur + " wanted: " + nmtWanted);
		if (nmtCur != nmtWanted)
			umm.setNightMode(nmtWanted);
	}

	private static int setLight(String name, int brightness)
	{
		int result;

		if (!LightController.isValid(name))
		{
			result = -3;
			Log.error("E", "unknown light or bad configuration: " + name);
		}
		else
		{
			LightController.setLight(name, brightness);

			result = -1;
		}

		return result;		
	}

	private int startVoiceRecognition(Action a, Bundle assocVars)
	{
		int result = -1;

		List l = getPackageManager().queryIntentActivities(VoiceProxy.getRecognizerIntent(), 0);

		// Fails early when no activity can handle recognition.
		if (StringUtil.isEmpty(l))
		{
			Log.error("E", "no recognizer activity");
			result = -3;
		}
		else
		{
			int max = getIntParam(a, 3, assocVars);
			int timeout = getIntParam(a, 4, assocVars);

			if ( (max == Integer.MAX_VALUE) || (timeout == Integer.MAX_VALUE) )
				result = -3;
			else
			{
				String prompt = expandParam(a, 0, assocVars);
				// Arg 1 of 0 selects free-form; any other value selects web search.
				String model = (getIntArg(a, 1) == 0) ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM : RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH;
				String language = expandParam(a, 2, assocVars);

				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(), VoiceProxy.class.getName()));
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, max);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, model);
				if (!TextUtils.isEmpty(language))
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

				// On success a wait under "Voice Group" is registered with the given timeout, and
				// handleVoiceResults completes it.
				if (!startIntentWithFlags(intent, true))
				{
					result = -3;
					Log.warn("E", "couldn't start voice proxy");
				}
				else
					addWait("Voice Group", timeout);			
			}
		}

		return result;
	}

	private void handleVoiceResults(Intent intentIn)
	{
		String waitKey = "Voice Group";

		// Results that arrive with no pending "Voice Group" wait are dropped.
		if (!waitingKeys.contains(waitKey))
		{
			Log.info("E", "ignoring voice results, not waiting for them");
			return;
		}

		boolean foundResults = false;

		StringBuilder results = new StringBuilder();

		if (intentIn.hasExtra(RecognizerIntent.EXTRA_RESULTS))
		{
		    ArrayList<String> match = intentIn.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    
			if (match == null)
			{	
				Log.info("E", "handleVoiceResults: null extra");
			}
			else
			{
				Log.info("E", "handleVoiceResults: " + match.size() + " results");
			
			    // Matches are joined with commas: ["call home", "call hom"] gives "call home,call
			    // hom".
			    for(String result: match)
			    {
			    	if (results.length() > 0) results.append(",");
			    	results.append(result);
			    }

			    // set the output
				Task wt = (Task)jobsByName.get(waitKey);
				if (wt == null)
					Log.info("E", "no wait task for voice");
				else
					wt.setOutput(results.toString());
			
			    RingerUtil.notifyValue(this, 92, results.toString());			
				foundResults = true;
			}
		}
		else
		{
			Log.info("E", "no voice recognition results");
		}

		// Without results the wait job is finished with no output, and notifyValue is called
		// without a value.
		if (!foundResults)
		{
			((Task)jobsByName.get(waitKey)).setDone(true);

			RingerUtil.notifyValue(this, 92);
		}

		// The wait is removed whatever the outcome.
		removeWaitLocked(waitKey);
	}

	private void handlePluginFinish(int result, Bundle extras, Task kicker)
	{
		boolean doKick = false;
		synchronized(waitingKeys)
		{
			final int taskExeID = kicker.getExeId();

			Log.info("E", "handlePluginFinish: taskExeID: " + taskExeID + " result " + result);

			// Code 3 means the plugin is still working, so the wait stays registered and the
			// worker is not kicked.
			if (result == 3)
			{
				Log.info("E", "pending result code");
			}
			else
			{
				// Any final code removes the task's wait before the result is applied.
				removeWait(ActionUtil.pluginWaitKey(taskExeID));

				PluginResult.put(extras, kicker.getVars());

				Action a = kicker.getCurrentAction();

				ActionResult2 ar;
				// Codes 0 and 2, and anything from 10 up, count as failure. Every other code
				// finishes the action as OK. Codes other than -1, 1 and 4 are logged as unknown
				// first.
				if ((result != 0) && (result != 2) && (result < 10))
				{
					if ( (result != 3) && (result != -1) && (result != 1) && (result != 4) )
						Log.error("E", "unknown result code: " + result);

					kicker.setResultCode(0);	
					ar = ActionResult2.OK;
				}
				else
				{
					String s = kicker.hasError() ? kicker.getVars().getString("%errmsg") : null;
					if (s == null) s = "<none>";
					Log.info("E", "failure result code: " + result + " errmsg: " + s);

					kicker.setResultCode(result);	
					ar = ActionResult2.Err;

					// On failure the worker is marked done when the action is blocking or missing,
					// so it stops waiting on this plugin.
					if (a == null)
					{
						Log.error("E", "handlePluginFinish: no current action, exeID " + taskExeID);
						kicker.setDone(true);
					}
					else if (a.isBlocking())
					{
						kicker.setDone(true);
					}
				}

				if (a == null)
				{
					Log.error("E", "handlePluginFinish: no current action, index " + kicker.getExecutionId());
				}
				else				
				{
					a.setResult(ar);					
				}
			
				doKick = true;
			}
		}

		// The worker is kicked only after the waitingKeys lock is released.
		if (doKick)
			kickWorkThread();
	}

	private void handlePluginFinishFromIntent(Intent intent)
	{
		int taskExeID = PluginResult.getResultId(intent);

		Log.info("E", "handlePluginFinishFromIntent: id " + taskExeID);

		if (taskExeID != Integer.MAX_VALUE)
		{
			Task helperTask = null;

			String taskKey = ActionUtil.pluginWaitKey(taskExeID);

			synchronized(waitingKeys)
			{
				helperTask = (Task)jobsByName.get(taskKey);
			}

			// Polls every 50 ms for up to 1000 ms, about 20 lookups, before giving up on the task.
			final long before = System.currentTimeMillis();
			final long timeout = 1000;
			// the result may arrive before the task is registered, so wait a little
			while ( (helperTask == null) && ((System.currentTimeMillis() - before) < timeout) )
			{
				Log.info("E", "plugin result before initialisation ? loop-a-little");
				waitMillis(50);
				synchronized(jobsByName)
				{
					helperTask = (Task)jobsByName.get(taskKey);
				}
			}

			if (helperTask == null)
			{
				Log.info("E", "no wait task for plugin exe ID " + taskExeID);
			}
			else
			{	
				Integer resultCode = (Integer)IntentExtras.getExtra(
					intent, "net.ixletro.android.tasker.extras.RESULT_CODE", Integer.class, "getSettingResultCode");

				// Without a result code extra the finish is handled as code 4, which counts as OK.
				handlePluginFinish(
					(resultCode != null) ? resultCode.intValue() : 4,
					intent.getExtras(), 
					helperTask);
			}
		}
	}

	private int storeSubstring(String desc, String src, int fromIndex, int length, boolean clipToEnd, String target, Bundle assocVars)
	{
		int result = -3;

		String value = RingerUtil.expandVariables(this, src, null, true, assocVars);

		if (src == null) 
		{
			// nothing to take a part of
		}
		else if (target == null)
		{
			Log.error("E", desc + ": store result var error");
		}
		else if (value == null)
		{
			Log.error("E", desc + ": " + src + ": no value");
		}
		else if (fromIndex == Integer.MAX_VALUE || fromIndex < 1)
		{
			Log.error("E", desc + ": " + src + ": bad from index");
		}
		else if (length == Integer.MAX_VALUE)
		{
			Log.error("E", desc + ": " + src + ": bad part length");			
		}
		else if (fromIndex > value.length())
		{
			Log.error("E", desc + ": " + src + ": only " + value.length() + " chars, from index " + fromIndex);
		}
		else
		{
			result = -1;
			Log.info("E", "FROM: " + fromIndex + " LENGTH " + length);

			// fromIndex is 1-based and toIndex is exclusive. From 2 with length 3 on "abcdef"
			// gives substring(1, 4), which is "bcd". With clipToEnd, a length running past the end is
			// cut at the end; without it the action fails.
			int toIndex = (fromIndex - 1) + length;
			if (toIndex > value.length())
			{
				if (clipToEnd)
				{
					toIndex = value.length();
				}
				else
				{
					Log.error("E", desc + ": " + src + ": only " + value.length() + " chars, last request " + toIndex);
					result = -3;
				}
			}

			if (result == -1)
			{
				// An empty target name writes the part back into the source variable.
				String var = (target.length() == 0) ? src : target;
				setVariable(var, value.substring(fromIndex - 1, toIndex), assocVars, desc);
			}
		}

		return result;
	}




    boolean finishing = false;





    private static volatile Bitmap bitmap = null;

    private static volatile boolean signalled = false;



    /**
     * Returns -1 on success and -3 on any failure. A null param1 fails without logging, while a
     * null value is logged as "no value".
     */
    private int applyConversion(String label,
                                String param1, int convKind,
                                String targetParam,
                                StringBuilder resultAccum, Bundle args) {

        String rawInput = RingerUtil.getVariableValue(this, param1, null, true, args);
        int rc;
        if(param1 == null) {
            rc = -3;
        } else if(rawInput == null) {
            logMessage(true, label + ": " + param1 + ": no value");
            rc = -3;
        } else {
            String output;

            switch(convKind) {

            case 0: // bytes to KB
                Long ll = StringUtil.parseLong(rawInput);
                // Integer division truncates, so 1536 bytes gives "1".
                output = ll != null ? String.valueOf(ll / 1024) : null;
                break;

            // one decimal place below 10 MB, none above or when it is zero
            case 1: // bytes to MB
                Double d = StringUtil.parseDouble(rawInput);
                if(d != null) {
                    d /= (1024 * 1024);
                    // "%f" follows the locale, so the separator may be ',' rather than '.'; it is
                    // looked up here and replaced with '.' on the kept branch.
                    output = StringUtil.format("%f", new Object[]{d});
                    char decSep = DecimalSeparator.get();
                    int dsIndex = output.indexOf(decSep);
                    if(dsIndex != -1) {
                        // Keeps one decimal only below 10 MB and only when that digit is non-zero,
                        // and cuts rather than rounds: 1572864 bytes gives "1.500000", then "1.5";
                        // 1992294 bytes (about 1.9 MB) gives "1.9"; 20971520 bytes gives "20".
                        if((d > 10.0) || output.charAt(dsIndex + 1) == '0')
                            output = output.substring(0, dsIndex);
                        else {
                            output = output.substring(0, dsIndex + 2);
                            if(decSep != '.')
                                output = output.replace(decSep, '.');
                        }
                    }
                } else
                    output = null;
                break;

            case 2: // bytes to GB - one decimal place unless it is zero
                d = StringUtil.parseDouble(rawInput);
                if(d != null) {
                    d /= (1024 * 1024 * 1024);
                    output = StringUtil.format("%f", new Object[]{d});
                    char decSep = DecimalSeparator.get();
                    int dsIndex = output.indexOf(decSep);
                    if(dsIndex != -1) {
                        // Unlike MB there is no size threshold. 1610612736 bytes gives "1.5", and
                        // 2147483648 bytes gives "2".
                        if(output.charAt(dsIndex + 1) == '0')
                            output = output.substring(0, dsIndex);
                        else {
                            output = output.substring(0, dsIndex + 2);
                            if(decSep != '.')
                                output = output.replace(decSep, '.');
                        }
                    }
                } else
                    output = null;
                break;

            case 3: { // date/time to unix time
                Calendar cal = CalendarUtil.parse(this, rawInput);
                output = cal != null ? String.valueOf(cal.getTimeInMillis() / 1000) : null;
                break;
            }

            case 4: // unix time to date/time
                ll = StringUtil.parseLong(rawInput);
                if(ll != null) {
                    Calendar cal = CalendarUtil.fromMillis(ll * 1000);

                    output = CalendarUtil.formatDate(this, cal) + " " +
                        CalendarUtil.formatTime(cal);
                } else
                    output = null;

                break;

            case 5: // unix time to short readable date/time
            case 6: // unix time to long readable date/time

                ll = StringUtil.parseLong(rawInput);
                if(ll != null) {

                    output = DateFormat.format(convKind == 6 ? "EEEE, MMMM dd, yyyy hh:mmaa" :
                                        "MMM dd, yyyy kk:mm", ll * 1000).toString();
                } else
                    output = null;
                break;

            case 7: // html to text
                output = Html.fromHtml(rawInput).toString();
                break;

            case 8: // celsius to fahrenheit
                d = StringUtil.parseDouble(rawInput);
                // Because d is a Double, this evaluates as (d*9)/5 in floating point. 100 gives
                // "212.0". Grouping 9/5 first would make it integer 1.
                output = d != null ? String.valueOf((d * 9/5) + 32) : null;
                break;

            case 9: // fahrenheit to celsius
                d = StringUtil.parseDouble(rawInput);
                // Floating point throughout because d is a Double. 212 gives "100.0". A bare 5/9
                // would be integer 0.
                output = d != null ? String.valueOf((d - 32) * 5/9) : null;
                break;

            case 10: // centimeters to inches
                // 10 gives "4.0". The same call with factor 2.5 turns 4 into "10.0".
                output = scaleValue(rawInput, 0.4);
                break;

            case 11: // inches to centimeters
                output = scaleValue(rawInput, 2.5);
                break;

            case 12: // meters to feet
                output = scaleValue(rawInput, 3.28083);
                break;

            case 13: // feet to meters
                output = scaleValue(rawInput, 0.3048);
                break;

            case 14: // kilograms to pounds
                output = scaleValue(rawInput, 2.2046226218);
                break;

            case 15: // pounds to kilograms
                output = scaleValue(rawInput, 0.45359237);
                break;

            case 16: // kilometers to miles
                output = scaleValue(rawInput, 0.621371192);
                break;

            case 17: // miles to kilometers
                output = scaleValue(rawInput, 1.60934);
                break;

            case 18:
                output = StringUtil.md5(rawInput);
                break;

            case 19:
                output = StringUtil.sha1(rawInput);
                break;

            case 30:
                output = StringUtil.capitalize(rawInput);
                break;

            // 20: binary to decimal, 21: decimal to binary, 22: hex to decimal, 23: decimal to hex
            case 20:
            case 21:
            case 22:
            case 23:
                try {
                    if(convKind == 21) {
                        long dec = Long.parseLong(rawInput, 10);
                        // Negative input gives the 64-bit two's complement, so -1 becomes
                        // sixty-four '1' characters. toHexString below behaves the same way.
                        output = Long.toBinaryString(dec);
                    } else if(convKind == 23) {
                        long dec = Long.parseLong(rawInput, 10);
                        output = Long.toHexString(dec);
                    } else {
                        if(convKind == 22)
                            output = String.valueOf(Long.parseLong(rawInput, 16));
                        else
                            output = String.valueOf(Long.parseLong(rawInput, 2));
                    }
                } catch(Exception e) {
                    Log.exception("E", label, e);
                    output = null;
                }
                break;

            case 24:
                // Uses the platform default charset. Base64.DEFAULT wraps lines and ends the
                // output with a newline.
                output = Base64.encodeToString(rawInput.getBytes(), Base64.DEFAULT);
                break;

            case 25:
                try {
                    byte[] b = Base64.decode(rawInput, Base64.DEFAULT);
                    output = b != null ? new String(b) : null;
                } catch(IllegalArgumentException e) {
                    output = null;
                }
                break;

            case 26:
                output = TextCodec.encode(rawInput);
                break;

            case 27:
                output = TextCodec.decode(rawInput);
                break;

            case 28: output = rawInput.toLowerCase(); break;
            case 29: output = rawInput.toUpperCase(); break;

            default:
                Log.error("E", "bad conversion: " + convKind);
                output = null;
                break;

            }


            if(output == null) {
                logMessage(true, label + ": " + param1 + ": failed");
                rc = -3;
            } else {

                if(resultAccum != null)
                    resultAccum.append(output);

                // The result goes to targetParam when it is given; otherwise it overwrites the
                // source variable param1.
                if(TextUtils.isEmpty(targetParam)) {
                    setVariable(param1, output, args, label);
                } else
                    setVariable(targetParam, output, args, label);

                rc = -1;
            }
        }

        return rc;
    }


    private static String scaleValue(String input, double factor) {
        String output;
        Double d = StringUtil.parseDouble(input);
        if(d == null)
            output = null;
        else
            output = String.valueOf(d * factor);
        return output;
    }

    private int toggleAudioSetting(String logLabel, int settingID, int mode) {
        int new_state;
        boolean useOldAPI = StringUtil.sdkVersion() < 16;
        String settingName;
        int vibrateType;
        int value;
        // Ids 258 and 256 report -5 on success and the others -1; -3 replaces either on failure.
        int rc = (settingID == 258 || settingID == 256) ? -5 : -1;

        AudioManager am = (AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE, "E", "dbaa");
        if(am == null) {
            logResource(1981);
            rc = -3;
        } else {
            switch(settingID) {
            case 296:
                value = am.isBluetoothScoOn() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            case 254:
                value = am.isSpeakerphoneOn() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            case 301:
                value = am.isMicrophoneMute() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            default:
                if(settingID == 258) {
                    vibrateType = AudioManager.VIBRATE_TYPE_NOTIFICATION;
                    settingName = "vibrate_when_notifying";
                } else {
                    vibrateType = AudioManager.VIBRATE_TYPE_RINGER;
                    settingName = "vibrate_when_ringing";
                }

                // Before SDK 16 the vibrate state comes from getVibrateSetting; from 16 on it is
                // read from the system setting.
                if(useOldAPI) {
                    if(VibrateSettings.canGetVibrateSetting()) {
                        value = VibrateSettings.getVibrateSetting(am, vibrateType) == 1 ? 1 : 0;
                    } else {
                        Log.warning("E", "no getVibrateSetting");
                        value = 0;
                    }
                } else
                    value = StringUtil.getSystemInt(getContentResolver(), settingName) == 1 ? 1 : 0;
                break;
            }

            new_state = toggleValue(value, mode);

            // Nothing is written when the requested state already holds.
            if(value != new_state) {
                if(settingID == 296) {
                    boolean v = new_state == 1;
                    am.setBluetoothScoOn(v);
                } else if(settingID == 254) {
                    boolean v = new_state == 1;
                    am.setSpeakerphoneOn(v);
                } else if(settingID == 301) {
                    boolean v = new_state == 1;
                    am.setMicrophoneMute(v);
                } else if(!useOldAPI) {
                    // The system setting is written first. The vibrate setting is applied only
                    // when that write succeeded and the call is supported.
                    if(!putIntSetting(logLabel, settingName, new_state == 1 ? 1 : 0))
                        rc = -3;
                    else if(VibrateSettings.canSetVibrateSetting())
                        VibrateSettings.setVibrateSetting(am, vibrateType, new_state == 1 ? 1 : 0);
                } else if(VibrateSettings.canSetVibrateSetting()) {
                    // Before SDK 16 only the vibrate setting holds the state.
                    VibrateSettings.setVibrateSetting(am, vibrateType, new_state == 1 ? 1 : 0);
                } else
                    rc = -3;
            }
        }

        return rc;
    }

    private int runActionByType(String logLabel, Action action, int stackLevel, Bundle taskArgs) {

        int rc = -1;

        int actionID = action.getCode();
        boolean priv = action.isPrivate();

        int intValue = getIntArg(action, 0);

        String msg = expandParam(action, 1, taskArgs);

        String varName = getActionValue(this, action, 2, taskArgs);

        ActionResult result = null;

        switch(actionID) {
        case 344: result = HttpAction.run(this, logLabel, intValue, msg, taskArgs, varName); break;
        case 343: result = MediaPlayerAction.run(this, logLabel, intValue, msg, actionLock, mediaPlayer, priv); break;
        case 341: result = TextAction.run(this, logLabel, intValue, msg); break;
        case 346: result = FileReadAction.run(this, logLabel, intValue, msg); break;
        case 348: result = DeviceQueryAction.run(this, intValue); break;
        case 349: result = DeviceInfoAction.run(this, intValue); break;
        case 347: result = ExecAction.run(this, intValue, msg, taskArgs); break;
        case 345: result = CommandAction.run(intValue, msg); break;

        case 342:
            {
                boolean append = getBoolArg(action, 3);

                File f = getTaskFile(logLabel, action, 1, taskArgs);

                // A document path is handed to runInProxy. When that returns true the action
                // ends here with -1; else it has no value, like a failed query.
                if(!DocFileAccess.isDocumentPath(this, f, append, true, false)) {
                    result = FileWriteAction.run(this, logLabel, intValue, f, priv, append);
                    break;
                } else {
                    if(runInProxy(action, stackLevel, taskArgs))
                        return -1;
                    result = new ActionResult(-3);
                }
            }
            break;
        }
        // A handled result returns -5 without touching any variable.
        if(result.handled)
            rc = -5;
        else {
            // Any previous array elements are removed before the new ones are written as varName1,
            // varName2 and onward.
            if(result.values != null)
                RingerUtil.clearArray(this, varName, taskArgs);

            if(result.values != null) {
                int i = 1;
                for(String s: (List<String>) result.values) {
                    String vn = varName + String.valueOf(i);
                    setVariable(vn, s, taskArgs, logLabel);
                    i++;
                }
                rc = -5;
            } else if(result.value != null) {
                setVariable(varName, result.value, taskArgs, logLabel);
                rc = -5;
            } else {
                // No result at all clears the variable and reports failure.
                RingerUtil.clearVariable(this, varName, taskArgs);
                rc = -3;
            }
        }

        return rc;
    }


    private int setWimaxState(String logLabel, int newState) {
        int rc = -3;
        if(!WimaxHelper.isAvailable(this)) {
            Log.warning("E", logLabel + ": no wimax available");
            rc = -1;
        } else {
            // State 3 means enabled and 1 disabled. Any other state counts as unstable, so rc
            // stays -3 and nothing is changed.
            int state = waitForWimaxState();
            boolean curState;

            if(state == 3) {
                curState = true;
                rc = -1;
            } else if(state == 1) {
                curState = false;
                rc = -1;
            } else {
                Log.warning("E", logLabel + ": failed: wimax state unstable");
                curState = false;
            }

            // Cancellation is checked before toggling and again after the wait, because waiting
            // can take time.
            if(cancelled) {
                Log.debug("E", logLabel + ": skipping, time to leave");
            } else if(rc == -1) {
                int value = curState ? 1 : 0;
                newState = toggleValue(value, newState);
                Log.debug("E", logLabel + ": state: " + state + " cur: " + value + " new: " + newState);
                if(value != newState) {
                    WimaxHelper.setEnabled(this, newState == 1);
                    int newWimaxState = waitForWimaxState();
                    if(cancelled) {
                        Log.debug("E", logLabel + ": skipping, time to leave");
                    } else {
                        // A wrong state after the change is only logged; rc stays -1.
                        if((newState == 1 && newWimaxState != 3) ||
                           (newState != 1 && newWimaxState != 1))
                            Log.debug("E", logLabel + ": set " + (newState == 1) +
                                  ": state still not correct: " + newWimaxState);
                    }
                }
            }
        }

        return rc;
    }

    private int collectFileList(String logLabel, Action action,
                                StringBuilder errSB,
                                int stackLevel, Bundle taskArgs) {

        String match = expandParam(action, 1, taskArgs);

        boolean recurse = getBoolArg(action, 2);
        boolean useLs = getBoolArg(action, 3);
        int sortParam = getIntArg(action, 4);
        String varPrefix = getActionValue(this, action, 5, taskArgs);

        // Listing through ls excludes hidden entries from the path check; the direct listing
        // includes them.
        boolean includeHidden = !useLs;

        File root = getTaskFile(logLabel, action, 0, taskArgs);

        SortOrder sortOrder = SortOrder.values()[sortParam];

        if(DocFileAccess.isDocumentPath(this, root, useLs, true, false)) {
            if(runInProxy(action, stackLevel, taskArgs))
                return -1;
        } else if(varPrefix != null && checkSdPath(root, logLabel, useLs, includeHidden, false, true)) {

            // The old array is cleared before listing, so a failed listing still leaves it empty.
            RingerUtil.clearArray(this, varPrefix, taskArgs);

            boolean matchNames = !TextUtils.isEmpty(match);

            String[] entries = null;
            FileNameFilter fnf = null;

            if(useLs) {
                List out = new ArrayList();
                List err = new ArrayList();

                String cmd[] = {"ls " + shellQuote(root.toString())};
                // Ten-second limit on the listing. Any non-zero exit code leaves entries null, so
                // the method returns -3.
                int code = ShellRunner.run(true, 10 * 1000L, cmd, out, err);
                if(code == 0) {
                    List<String> results = new ArrayList();
                    for(String s: (List<String>)out)
                        if(s.length() > 0 && matchesFileName(s, recurse, matchNames, match))
                            results.add(s);
                    // No matches still gives an empty array rather than null, so the method
                    // reports success with no elements.
                    entries = results.size() > 0 ? StringUtil.toArray(results) : new String[0];
                } else {
                    String errs = StringUtil.join(err, '\n');
                    Log.warning("E", logLabel + ": " + root + ": code " + code + " " + errs);
                }
            } else {
                Log.debug("E", logLabel + ": run listWrapper");
                fnf = new FileNameFilter(this, recurse, matchNames, match);
                entries = DocFileAccess.listNames(this, root, fnf);

                if(entries == null)
                    entries = new String[0];

                Log.debug("E", logLabel + " found " + entries.length + " matching files");
            }

            if(entries != null) {
                String[] sorted = DocFileAccess.sortNames(this, root, entries, sortOrder);

                String rootPath = root.toString() + File.separator;

                int num = 1;
                for(String name: sorted) {
                    // With an empty prefix, full paths go to errSB one per line instead of into
                    // variables. Variables are numbered from 1.
                    if(varPrefix.length() > 0) {
                        String varName = varPrefix + String.valueOf(num);
                        String val = rootPath + name;
                        RingerUtil.setValue(this, varName, val, false, taskArgs, logLabel);
                        num++;
                    } else if(errSB != null) {
                        StringBuilder sb = errSB;
                        if(sb.length() > 0)
                            sb.append('\n');
                        sb.append(rootPath).append(name);
                    }
                }

                // Called after all elements are set, including when there were none.
                RingerUtil.commitArray(this, varPrefix, taskArgs);

                return -5;
            }
        }

        return -3;
    }


    private static String shellQuote(String s) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }


    private static boolean matchesFileName(String n, boolean recurse, boolean matchNames, String match) {
        Log.debug("E", "fa: " + n + " haveMatch: " + matchNames + " match " + match);
        // In this path the recurse flag is what admits names starting with '.'.
        return ((recurse || !n.startsWith(".")) &&
                (!matchNames || Matcher2.matches(match, n)));
    }


    private int resolveNextPosition(String label, Action action, Task t, int pos, Bundle taskBundle) {

        int newPos, mode = getIntArg(action, 0);

        switch(mode) {
        case 1: { // label
            String labelName = expandTaskArg(action, 2, t);
            if(TextUtils.isEmpty(labelName)) {
                Log.warning("E", label + ": empty label");
                newPos = -1;
            } else
                newPos = t.findLabel(this, labelName, taskBundle);
            break;
        }

        case 2:
            newPos = t.findBackward(pos - 1, 39);
            break;

        case 3:
            // Resolves to the action after the one found.
            newPos = t.findForward(pos + 1, 40);
            if(newPos != -1)
                newPos++;
            break;

        case 4:
            newPos = t.findForward(pos + 1, 38);
            break;

        case 0:
        default:
            // The user gives a 1-based action number, converted here to a 0-based position.
            // Integer.MAX_VALUE marks an unusable parameter.
            newPos = getIntParamChecked(action, 1, true, false, taskBundle);
            if(newPos != Integer.MAX_VALUE)
                newPos--;
            else
                newPos = -1;
            break;
        }
        // Not-found is reported as the -3 failure code, not as a position.
        if(newPos == -1)
            newPos = -3;

        return newPos;
    }

    private int insertArrayElement(String logLabel,
                                   String arrayName,
                                   int index,
                                   String value,
                                   boolean notify,
                                   Bundle taskBundle) {
        int rc;
        // Integer.MAX_VALUE marks an unusable index. That case and a null name fail without a log,
        // while index 0 or below is logged. Indexes are 1-based.
        if(index == Integer.MAX_VALUE || arrayName == null)
            rc = -3;
        else if(index <= 0) {
            Log.warning("E", logLabel + ": bad position: " + index);
            rc = -3;
        } else {
            RingerUtil.setArrayElement(this, arrayName, index, value, notify, taskBundle);
            rc = -1;
        }
        return rc;
    }


    private int putArrayElement(String logLabel, String arrayName, int index, String value, Bundle taskBundle) {
        int rc;
        if(index == Integer.MAX_VALUE || arrayName == null)
            rc = -3;
        else if(index <= 0) {
            Log.warning("E", logLabel + ": bad position: " + index);
            rc = -3;
        } else {
            RingerUtil.putArrayElement(this, arrayName, index, value, taskBundle);
            rc = -1;
        }
        return rc;
    }


    private int runForLoop(String logLabel, Action action,
                           VariableContext varContext,
                           Bundle taskBundle) {

        String name = action.getStringArg(0).value;

        String values = action.getStringArg(1).value;

        long index = action.getLoopIndex();

        Log.debug("E", "dofor " + name + " loop, current index " + index);

        int rc;
        String value = null;
        // Items are separated by commas, and spaces around each comma are dropped: "1:3 , %arr()"
        // gives "1:3" and "%arr()".
        String[] loopValues = values.split("\\s*,\\s*");
        if(StringUtil.isEmpty(loopValues)) {
            Log.warning("E", logLabel + "no loop values");
            rc = -3;
            RingerUtil.clearVariable(this, name, taskBundle);
            action.stopLoop();
        } else {

            // range spec start:end[:step], each part a number or a variable
            if(digitPattern == null) {
                altPattern = Pattern.compile("-?\\d+");
                digitPattern = Pattern.compile("^(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?):(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)(:(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?))?$");
            }

            // every entry is evaluated; only the one at the current index supplies the value
            int x = 0;
            for(String loopValue: loopValues) {
                if(digitPattern.matcher(loopValue).matches()) {
                    String[] p = loopValue.split(Pattern.quote(":"));
                    int a, b, inc;
                    boolean plus;
                    try {
                        // A literal integer is used as is. Anything else in a range part is expanded
                        // as a variable and must come out as an integer.
                        a = altPattern.matcher(p[0]).matches() ?
                            Integer.parseInt(p[0]) :
                            Integer.parseInt(RingerUtil.expand(this, p[0], true, taskBundle));
                        b = altPattern.matcher(p[1]).matches() ?
                            Integer.parseInt(p[1]) :
                            Integer.parseInt(RingerUtil.expand(this, p[1], true, taskBundle));
                        if(p.length > 2) {
                            if(altPattern.matcher(p[2]).matches())
                                inc = Integer.parseInt(p[2]);
                            else {
                                String incStr = RingerUtil.expand(this, p[2], true, taskBundle);
                                inc = Integer.parseInt(incStr);
                            }
                            // With a step, its sign alone sets direction. "1:10:3" yields 1,4,7,10,
                            // while "10:1:2" yields nothing.
                            plus = inc >= 0;
                        } else {
                            // Without a step, direction follows the bounds: "5:1" yields 5,4,3,2,1.
                            plus = a <= b;
                            inc = plus ? 1 : -1;
                        }
                    } catch(NumberFormatException e) {
                        // A range part that is not an integer fails the action like an empty value list.
                        Log.warning("E", logLabel + ": bad range " + loopValue);
                        RingerUtil.clearVariable(this, name, taskBundle);
                        action.stopLoop();
                        return -3;
                    }
                    Log.debug("E", "range: " + a + " -> " + b + " jump " + inc + " positive= " + plus);

                    if(inc != 0) {
                        for(int i = a;plus ? (i <= b) : (i >= b);i += inc) {
                            if(x++ == index) {
                                value = String.valueOf(i);
                                break;
                            }
                        }
                    } else {
                        // A zero step adds no items, so later items keep their positions.
                        Log.warning("E", logLabel + ": 0 increment specifier in " + loopValue);
                    }
                } else {
                    if(RingerUtil.isVariableName(loopValue)
                       && loopValue.endsWith(")")) {

                        // A variable name ending in ")" counts as an array reference and adds one
                        // item per element.
                        List<String> ev = RingerUtil.expandArray(this, loopValue, taskBundle);
                        Log.debug("E", "expand variable value: " + loopValue + " elements: " +
                              String.valueOf(ev.size()));
                        for(String v: ev) {
                            if(x++ == index) {
                                value = v;
                                break;
                            }
                        }
                    } else {
                        Reflect.init(this);
                        ExpandResult ex = Reflect.evaluate(null, loopValue, ExpandFlags.DEFAULT, varContext, taskBundle, null, null, logLabel);
                        if(ex.value != null) {
                            String[] s = Reflect.toStringArray(ex.value);
                            if(s != null) {
                                for(String val: s) {
                                    if(x++ == index) {
                                        // A null element still counts as an item, with the value
                                        // "".
                                        value = val != null ? val : "";
                                        break;
                                    }
                                }
                            } else if(x++ == index) {
                                value = ex.value.toString();
                            }
                        } else if(x++ == index) {
                            // If evaluation gives no value, the text with variables replaced
                            // counts as one item.
                            value = RingerUtil.replaceVariables(this, loopValue, taskBundle);
                        }
                    }
                }
            }
            // An index past the last item ends the loop. The variable is cleared and -6 is
            // returned.
            if(value == null) {
                rc = -6;
                Log.debug("E", "no value found, clear var and stop loop");
                RingerUtil.clearVariable(this, name, taskBundle);
                action.stopLoop();
            } else {
                rc = -1;
                Log.debug("E", "new value: " + value);
                setVariable(name, value, taskBundle, logLabel);
            }
        }

        Log.debug("E", "dofor END, current index now " + index + " return status " + rc);
        return rc;
    }









    private static Pattern cachedPattern = null;





    private int runState = 1;



    private long lastTimestamp = 0L;

    public static String expandArg(Context c, int i, Action act, Bundle data)
    {
        String result = null;

        // Returns null unless the action has an argument at index i and that argument is of type
        // 1; only then is its text expanded against data.
        if(act.getArgCount() > i && act.getArgType(i) == Action.ARG_STRING)
            result = RingerUtil.expand(c, act.getStringArg(i).value, data);

        return result;
    }

    private String expandParam(Action act, int i, Bundle vars)
    {
        return RingerUtil.expand(this, act.getStringArg(i).value, vars);
    }

    private String expandTaskArg(Action act, int i, Task t)
    {
        return expandParam(act, i, t.getVars());
    }

    private static boolean getBoolArg(Action act, int i)
    {
        return act.getBoolArg(i).isChecked();
    }

    private static int getIntArg(Action act, int i)
    {
        return act.getIntArg(i).getValue();
    }

    private String expandText(String text, Task t)
    {
        return RingerUtil.expand(this, text, t.getVars());
    }

    private void setVariable(String varName, String value, Bundle vars, String caller)
    {
        RingerUtil.setVariable(this, varName, value, true, vars, caller);
    }

    private void setVariableFromTask(String varName, String value, Task t, String caller)
    {
        RingerUtil.setVariable(this, varName, value, true, t.getVars(), caller);
    }

    // clears the matching wait on the first other queued task waiting on this one
    private void applyTaskToOthers(Task taskToApply)
    {
        // Only the first other queued task waiting on this task's index is released, because of
        // the break. Any further waiters stay blocked until another call.
        int index = taskToApply.getExecutionId();
        for(Task t : (List<Task>) taskQueue)
            if(t != taskToApply && t.isWaitingFor(index))
            {
                t.clearWait(index);
                // The result is handed over only when this task has one; the waiter's wait is
                // cleared either way.
                if(taskToApply.hasResult())
                    t.takeResultFrom(taskToApply);
                break;
            }
    }

    private static int validate(String s, boolean flag)
    {
        // Maps validity to the result convention used here: -1 for valid, -3 for invalid.
        return !Validator.isValid(s, flag) ? -3 : -1;
    }

    private int performHttpRequest(Action act, Task t)
    {
        int r = -1;

        int method = act.getCode();

        // HTTP post / head / get action codes
        boolean
          methodIsPost = method == 116,
          methodIsHead = method == 117,
          methodIsGet = method == 118;

        String usedMethod = null;

        if(methodIsPost)
            usedMethod = "POST";
        else if(methodIsHead)
            usedMethod = "HEAD";
        else if(methodIsGet)
            usedMethod = "GET";

        StringBuilder sb = new StringBuilder();

        // [0]: server-port, [1]: the part before '@'
        String[] netParamspecs = new String[2];

        String netParamspec = expandArg(this, 0, act, t.getVars());
        String page = expandArg(this, 1, act, t.getVars());

        // The expect-result flag sits at argument 6 for HEAD and at 8 otherwise, so argument
        // indexes must stay in step with the action's layout.
        boolean expectResult = getBoolArg(act, (methodIsHead ? 6 : 8));

        boolean logEnabled = act.isLogEnabled();

        String protTag = null;

        // The scheme prefix is stripped before looking for '@', so an '@' can never be confused
        // with part of the scheme. The substring lengths, 8 and 7, equal the prefix lengths.
        if(netParamspec.startsWith("https://"))
        {
            protTag = "https://";
            netParamspec = netParamspec.substring(8);
        }
        else
        {
            if(netParamspec.startsWith("http://"))
            {
                protTag = "http://";
                netParamspec = netParamspec.substring(7);
            }
        }

        // lastIndexOf means everything before the final '@' is the user part, even if it holds '@'
        // itself. For example "user:pw@host:80" gives [0]="host:80" and [1]="user:pw".
        int iPos = netParamspec.lastIndexOf('@');
        if(iPos != -1)
        {
            // An '@' as the first or last character leaves netParamspecs[0] null. The request is
            // then skipped, because r is -3 at the check before sending.
            if(iPos >= netParamspec.length() - 1 || iPos == 0)
            {
                Log.warnIf("E", logEnabled, "@ at start/end of server-port spec " + netParamspec);
                r = -3;
            }
            else
            {
                netParamspecs[0] = netParamspec.substring(iPos + 1);
                netParamspecs[1] = netParamspec.substring(0, iPos);
            }
        }
        else
        {
            netParamspecs[0] = netParamspec;
        }

        // A spec with no scheme defaults to plain http.
        if(protTag == null)
            protTag = "http://";

        sb.append(protTag);
        sb.append(netParamspecs[0]);

        // process page
        if(page.length() > 0)
        {
            if(!page.startsWith("/"))
                sb.append("/");

            // Only spaces are escaped in the page path; every other character is appended as
            // given.
            sb.append(page.replace(" ", "%20"));
        }

        String contentType = null;

        boolean dataIsFile = false;

        if(!methodIsHead)
        {
            String text = act.getStringArg(6).value;
            contentType = expandText(text, t);

            // A POST with no content type is sent as a form, so the name=value encoding below
            // applies to it.
            if(methodIsPost && TextUtils.isEmpty(contentType))
                contentType = "application/x-www-form-urlencoded";
        }

        String tosend = act.getStringArg(2).value;
        tosend = expandText(tosend, t);

        Log.debug("E", "prot: " + protTag + " serverport: " + netParamspecs[0] + " contenttype: " + contentType);

        if(tosend.length() > 0)
        {
            // POST data is read as a file path only when it starts with the separator, is a single
            // line and has no '='. "/sdcard/x.txt" is a path; "/a=b" is form data.
            if(methodIsPost && tosend.startsWith(File.separator) && !tosend.contains("\n") && !tosend.contains("="))
            {
                File f = findSdFile(tosend, act.getName(), true, true, false);

                Log.debug("E", "handle post from file " + tosend);

                // A path that cannot be resolved fails the action with -3.
                if(f == null)
                {
                    r = -3;
                    tosend = null;
                }
                else
                {
                    tosend = f.toString();
                    dataIsFile = true;
                }
            }
            else
            {
                if(methodIsGet || methodIsHead || contentType.equals("application/x-www-form-urlencoded"))
                {
                    Log.debug("E", "get/head or null");
                    StringBuilder sbTemp = new StringBuilder();
                    // attributes are name=value lines
                    if(tosend.length() > 0)
                    {
                        String[] sa = tosend.split("\n");
                        for(int i = 0; i < sa.length; i++)
                        {
                            // The limit of 2 keeps any further '=' in the value, so "a=b=c"
                            // encodes as name "a" and value "b=c". Lines with no '=' are logged
                            // and dropped.
                            String[] saAttr = sa[i].split(Pattern.quote("="), 2);
                            if(saAttr.length == 2)
                            {
                                if(sbTemp.length() > 0)
                                    sbTemp.append("&");
                                sbTemp.append(StringUtil.urlEncode(saAttr[0]));
                                sbTemp.append("=");
                                sbTemp.append(StringUtil.urlEncode(saAttr[1]));
                            }
                            else
                            {
                                Log.debugIf("E", logEnabled, "bad attribute: no = :" + sa[i]);
                            }
                        }
                    }

                    // get: at end of url
                    if(methodIsGet || methodIsHead)
                    {
                        // append all input to url
                        if(sbTemp.length() > 0)
                        {
                            // For GET and HEAD the encoded pairs become the query string, and no
                            // body is sent.
                            sb.append("?");
                            sb.append(sbTemp.toString());
                        }
                        tosend = null;
                    }
                    else
                    {
                        // For a form POST the encoded pairs are the body. The body is null when no
                        // line held a valid pair.
                        tosend = sbTemp.length() > 0 ? sbTemp.toString() : null;
                    }
                }
                else
                {
                    // With any other content type, raw text is kept as the body only for POST.
                    if(!methodIsPost)
                        tosend = null;
                }
            }
        }
        else
        {
            tosend = null;
        }

        String cookie = expandParam(act, 3, t.getVars());
        if(!TextUtils.isEmpty(cookie))
            cookie = cookie.replaceAll("Set-Cookie: ", "");

        String filename = expandParam(act, 4, t.getVars());
        int timeoutSeconds = getIntParam(act, 5, t.getVars());
        // getIntParam signals a bad parameter with Integer.MAX_VALUE, which fails the action
        // before any request is made.
        if(timeoutSeconds == Integer.MAX_VALUE)
            r = -3;

        if(r != -3)
        {
            // Seconds are converted to milliseconds, so 30 becomes 30000.
            int timeout = 1000 * timeoutSeconds;

            File fResult = null;
            String outVar = null;

            if(!methodIsHead)
            {
                outVar = act.getStringArg(7).value;
                outVar = expandText(outVar, t);
                if(outVar.length() > 0)
                    fResult = findSdFile(outVar, act.getName(), false, true, false);
            }

            // When the method is HEAD, outVar stays null; the HEAD test comes first so length() is
            // never called on it. Otherwise the request runs only if no output file was named, or
            // the named one resolved; else the action fails.
            if(methodIsHead || outVar.length() == 0 || fResult != null)
            {
                Log.debug("E", "method: " + usedMethod + " url: " + sb + " timout: " + timeout + " dataisfile " + dataIsFile + " save " + fResult);

                r = performHttpRequest(usedMethod, sb.toString(), netParamspecs[1], tosend, dataIsFile, timeout, contentType, cookie, filename, fResult, t.getVars(), expectResult, expectResult, logEnabled);
            }
            else
                r = -3;
        }
        return r;
    }

    private int scheduleAlarm(String action, Action act, Bundle vars)
    {
        String label = expandParam(act, 2, vars);
        String text = expandParam(act, 3, vars);

        int r = -1;

        int frequency = getIntArg(act, 4);
        boolean retry = getBoolArg(act, 5);

        int h = getIntParam(act, 0, vars);
        int m = getIntParam(act, 1, vars);

        // The hour must be 0..23 and the minute 0..59 before any alarm task is built.
        if(h < 0 || h > 23)
        {
            Log.error("E", action + ": bad hour: " + h);
            r = -3;
        }
        else
        {
            if(m < 0 || m > 59)
            {
                Log.error("E", action + ": bad minute: " + m);
                r = -3;
            }
            else
            {
                Task at = ActionUtil.createAlarmTask(this, h, m, label, text, frequency, retry);
                // A task that handleNewTask refuses turns into failure of this action.
                if(handleNewTask(buildMacroIntentFor(this, at, 1, -1, -1, null, null, null, null).getExtras(), true) == null)
                    r = -3;
            }
        }

        return r;
    }

    private int showScene(Action act, boolean doWhenUnshown, String name, int priority, boolean saveVarsDefault, boolean usePassive, Bundle vars)
    {
        int result = -1;

        String sceneName = expandParam(act, 0, vars);
        DisplayType type = DisplayType.values()[getIntArg(act, 1)];
        int width = getIntParamChecked(act, 2, true, true, vars);
        int height = getIntParamChecked(act, 3, true, true, vars);
        int align = LayoutType.getValues()[getIntArg(act, 4)];
        boolean keepSimple = getBoolArg(act, 5);

        boolean immersive = getBoolArg(act, 6);

        boolean continueEvenIfDupe = getBoolArg(act, 7);

        // The Integer.MAX_VALUE sentinel from a bad width or height parameter fails the action.
        if(width == Integer.MAX_VALUE || height == Integer.MAX_VALUE)
            result = -3;
        else
        {
            // The passive store is used only when asked for, when it is loaded, and when peek
            // shows it holds the scene. In every other case the active store is used.
            ConfigStore cds = (usePassive && ConfigStore.isLoaded(ConfigState.Passive) && ConfigStore.peek(this).hasScene(sceneName) ? ConfigStore.getPassive(this) : ConfigStore.getActive(this));

            if(!cds.hasScene(sceneName))
            {
                result = -3;
                Log.error("E", "doShowScene: " + sceneName + ": not defined in data");
            }
            else
            {
                Scene sceneDef = cds.getScene(sceneName); // scene the action refers to
                if(!sceneDef.supportsOverlay() && sceneDef.isOverlay())
                {
                    result = -3;
                    Log.warn("E", "scene " + sceneName + " not suitable for overlay");
                }
                else
                {
                    Scene sceneExisting = null;
                    if(SceneLookup.exists(sceneName))
                    {
                        sceneExisting = SceneLookup.get(sceneName);
                        // An inflated scene whose overlay-ness differs from the requested display
                        // type cannot be reused. It is hidden, destroyed and replaced by a fresh
                        // copy.
                        if(sceneExisting.isInflated() && Scene.isOverlayType(type) != sceneExisting.isOverlay())
                        {
                            // display type has changed, need a new Scene
                            Log.debug("E", "scene display type of " + sceneName + " changed, hide and destroy old");

                            // see if existing is visible and hide it if so
                            if(SceneLookup.isShowing(sceneName))
                            {
                                SceneLookup.hide(this, sceneName, 0, "E#doShowScene");
                                if(sceneExisting.hasExitAnimation())
                                    waitMillis(200L); // allow to disappear
                            }

                            // destroy existing
                            SceneLookup.destroy(this, sceneName, false);

                            // make up a new one
                            sceneExisting = sceneDef.copy();
                        }
                    }
                    else
                    {
                        // no existing scene of same name
                        sceneExisting = sceneDef.copy();
                    }

                    if(sceneExisting.isOverlay() && !sceneExisting.supportsOverlay())
                    {
                        logResource(2145, new Object[0]);
                        result = -3;
                    }
                    else
                    {
                        // if doesn't exist, create it
                        if(!SceneLookup.create(this, sceneExisting))
                        {
                            result = -3;
                            Log.error("E", "doShowScene: not existing and failed to create: " + sceneName);
                        }
                        else
                        {
                            if(sceneExisting.isVisible())
                            {
                                result = -3;
                                Log.error("E", "doShowScene: scene already visible: " + sceneName);
                            }
                            else
                            {
                                if(usePassive)
                                    sceneExisting.markPassive();

                                sceneExisting.setPriority(priority);
                                // Ancestors are read from the caller's vars before they are
                                // attached to the scene. The scene's level is then reset to 1 and
                                // the chain extended with "task=" plus the name.
                                List ancestors = RingerUtil.getAncestors(vars);
                                sceneExisting.setVariables(vars);
                                RingerUtil.setLevel(sceneExisting.getVariables(), 1);
                                RingerUtil.setAncestors("task=" + name, ancestors, sceneExisting.getVariables());

                                SceneFactory.setup(this, keepSimple, sceneExisting);

                                sceneExisting.prepareShow();

                                if(Scene.isOverlayType(type))
                                {
                                    SceneLookup.showOverlay(this, sceneName, type, width, height);
                                }
                                else
                                {
                                    // Activity display waits for scene cleanup first; overlays are
                                    // shown without it.
                                    waitForSceneCleanup();
                                    SceneLookup.showInActivity(this, 268435460, sceneName, type, width, height, align, immersive);
                                }

                                result = -1;

                                // Unless continuing is allowed, the action either returns -5, or
                                // marks itself state 1 and waits with no timeout on the scene's
                                // wait key.
                                if(!continueEvenIfDupe)
                                {
                                    if(!saveVarsDefault && doWhenUnshown)
                                    {
                                        result = -5;
                                    }
                                    else
                                    {
                                        act.setState(1);
                                        addWaitNoTimeout(ActionUtil.sceneWaitKey(sceneName, continueEvenIfDupe));
                                    }
                                }

                                // The wait for the scene to show is made only when doWhenUnshown
                                // is false.
                                if(!doWhenUnshown)
                                    sceneExisting.waitUntilShown(2000L, 100L);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private int hideScene(String sceneName, int xPortion)
    {
        int result;
        if(SceneLookup.hide(this, sceneName, xPortion, "E#doHideScene"))
            result = -1;
        else
            result = -3;

        return result;
    }

    private int storeSceneProperty(String sceneName, int id, String varName, Bundle vars)
    {
        int result = -1;

        Scene s = SceneLookup.get(sceneName);

        String varValue = null;
        switch(SceneProperty.values()[id])
        {
        // A scene with no live instance is reported as "uncreated" if it is defined, and fails
        // with -3 if it is not.
        case STATUS:
            if(null == s)
            {
                ConfigStore cds = ConfigStore.getActive(this);
                if(cds.hasScene(sceneName))
                    varValue = "uncreated";
                else
                {
                    result = -3;
                }
            }
            else
            {
                varValue = s.isVisible() ? (s.isForeground() ? "visible" : "background") : "hidden";
            }
            break;
        case WIDTH:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getWidth());
            break;
        case HEIGHT:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getHeight());
            break;
        case X_POS:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getPosX() - 100);
            break;
        case Y_POS:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getPosY() - 100);
            break;
        default:
            result = -3;
            break;
        }
        // On any failure the variable is cleared, so a stale value from an earlier run never
        // remains.
        if(varValue == null)
            RingerUtil.clearVariable(this, varName, vars);
        else
            RingerUtil.setVariable(this, varName, varValue, true, vars, "testScene");
        return result;
    }

    private int updateScene(String cmd, String name, Bundle taskData)
    {
        // The result stays -3 unless create or update succeeds.
        int result = -3;

        ConfigStore cds = ConfigStore.getActive(this);

        if(!cds.hasScene(name))
        {
            Log.error("E", cmd + ": unknown scene " + name);
        }
        else
        {
            if(SceneLookup.createOrUpdate(getApplicationContext(), cds.loadScene(name)))
            {
                Scene s = SceneLookup.get(name);
                if(s != null)
                {
                    s.setVariables(taskData);
                }
                result = -1;
            }
            else
            {
                Log.error("E", cmd + ": failed to create scene " + name);
            }
        }

        return result;
    }

    private int destroyScene(String name)
    {
        int result = -1;

        // Destroying a scene that does not exist counts as success.
        if(!SceneLookup.exists(name))
        {
            Log.debug("E", "doDestroyScene: " + name + ": doesn't exist");
        }
        else
        {
            if(!SceneLookup.destroy(this, name, true))
                result = -3;
        }

        return result;
    }

    private static long timeAfterSeconds(int seconds)
    {
        // The 1000L multiplier makes the product long, so large second counts do not overflow int.
        return System.currentTimeMillis() + (seconds * 1000L);
    }

    private int searchReplaceVariable(String action, Action act, Bundle vars)
    {
        int r = -1;
        String name = getActionValue(this, act, 0, vars);
        String varStore = expandArg(this, 5, act, vars);

        // A bad variable name, or a store argument that is missing or not of type 1, fails the
        // action.
        if(name == null || varStore == null)
            r = -3;
        else
        {
            if(!RingerUtil.isDefined(this, name, vars))
            {
                Log.error("E", action + ": undefined variable: " + name);
                r = -3;
            }
            else
            {
                String regex = expandParam(act, 1, vars);
                boolean flagCaseInsensitive = getBoolArg(act, 2);
                boolean flagMultiline = getBoolArg(act, 3);
                boolean replaceFirst = getBoolArg(act, 4);
                boolean storeMatches = varStore.length() > 0;
                boolean doReplacement = getBoolArg(act, 6);

                // The match array is emptied before the search, so earlier matches never mix with
                // new ones.
                if(storeMatches)
                    RingerUtil.clearArray(this, varStore, vars);

                String val = RingerUtil.getValue(this, name, vars);

                int options = 0;
                if(flagCaseInsensitive)
                    options |= Pattern.CASE_INSENSITIVE;
                if(flagMultiline)
                    options |= Pattern.MULTILINE;

                Pattern p = null;

                try
                {
                    p = Pattern.compile(regex, options);
                }
                catch(PatternSyntaxException e)
                {
                    Log.error("E", action + ": bad search pattern: " + regex);
                    r = -3;
                }

                // p is non-null here, because r stays -1 only when compilation succeeded.
                if(r == -1)
                {
                    Matcher m = p.matcher(val);
                    int matches = 0;

                    while(m.find())
                    {
                        String match = m.group();
                        matches++;
                        if(storeMatches)
                            RingerUtil.setArrayElement(this, varStore, Integer.MAX_VALUE, match, false, vars);

                        // In replace-first mode only one match is counted and stored.
                        if(replaceFirst)
                        {
                            break;
                        }
                    }

                    // Without any match the variable is left untouched, even if replacement is on.
                    if(doReplacement && matches > 0)
                    {
                        String replace = expandParam(act, 7, vars);
                        // The find loop advanced the matcher, so it is rewound before the
                        // replacement.
                        m.reset();
                        RingerUtil.setVariable(this, name, (replaceFirst ? m.replaceFirst(replace) : m.replaceAll(replace)), true, vars, action);
                    }
                }
            }
        }

        return r;
    }

    private int doDialogAction
    (
        Action act,
        int index_timeout,
        int index_sceneName,
        int index_modalControl,
        int priority,
        Bundle vars
    )
    {
        int timeoutSeconds = getIntParam(act, index_timeout, vars);
        if(timeoutSeconds != Integer.MAX_VALUE)
        {
            waitForSceneCleanup();
            String sceneName = expandParam(act, index_sceneName, vars);

            if(sceneName.length() == 0)
            {
                // An empty scene name falls back to the action's default scene name.
                sceneName = ActionUtil.getDefaultSceneName(act.getCode(), index_sceneName);
            }

            TemplateStore cdtd = ConfigStore.getTemplates(this);

            int actionCode = act.getCode();

            Scene s;

            // get stored scene or build one from data in action
            if(cdtd.hasScene(sceneName))
            {
                s = cdtd.getScene(sceneName);

                ErrorInfo se = ActionUtil.checkScene(getResources(), actionCode, index_sceneName, s);
                if(se != null)
                {
                    Log.warn("E", ResourceStrings.format(this, se.messageId, se.args));
                    s = null;
                }
            }
            else
            {
                s = ActionUtil.buildScene(this, sceneName);
            }

            if(s == null)
            {
                Log.warn("E", "unknown scene: " + sceneName);
                return -3;
            }

            // The shown scene is always renamed to the action's default name, whichever template
            // or built scene was used.
            sceneName = ActionUtil.getDefaultSceneName(actionCode, index_sceneName);

            ActionUtil.applyActionToScene(this, ConfigStore.getTemplates(this), s, act, index_sceneName, vars);
            s.setName(sceneName);

            if(SceneLookup.create(this, s))
            {
                s.setPriority(priority);
                s.setVariables(vars);
                s.prepareShow();
                SceneLookup.showInActivity(this, 268435460, s.getName(), DisplayType.DialogDimBehind,
                                           100, 100, Scene.defaultLayout,
                                           index_modalControl == -1 ? true : getBoolArg(act, index_modalControl));

                String waitKey = ActionUtil.getWaitKey(this, act, vars, -1);

                // A timeout of exactly 600 seconds is treated as no timeout.
                if(timeoutSeconds == 600)
                    addWaitNoTimeout(waitKey);
                else
                    addWait(waitKey, timeoutSeconds);
                return -1;
            }
        }

        return -3;
    }

    private int showOverlayBlock(String action, Action act, int priority, Bundle vars)
    {
        int r = -3;

        String code = expandParam(act, 1, vars);

        // The code must be non-empty and digits only. A code that is already registered returns -5
        // without showing anything.
        if(code.length() == 0)
        {
            Log.error("E", action + ": empty code");
        }
        else
        {
            if(isCodeRegistered(code))
                r = -5;
            else
            {
                if(!TextUtils.isDigitsOnly(code))
                {
                    Log.error("E", act.getName() + ": not showing, code has non-numerics");
                }
                else
                {
                    String sceneName = expandParam(act, 6, vars);

                    if(TextUtils.isEmpty(sceneName))
                        sceneName = SceneFactory.defaultBlockSceneName();

                    TemplateStore cdtd = ConfigStore.getTemplates(this);

                    Scene s = cdtd.hasScene(sceneName) ? cdtd.getScene(sceneName) : SceneFactory.buildBlockScene(this);

                    s.setName(ActionUtil.getDefaultSceneName(act.getCode(), 6));

                    if(SceneLookup.create(this, s))
                    {
                        ActionUtil.applyActionToScene(this, ConfigStore.getTemplates(this), s, act, 6, vars);

                        // The code is exposed to the scene as %bpar.
                        s.setVariable("%bpar", code);

                        s.setPriority(priority);
                        s.prepareShow();

                        SceneLookup.showOverlay(this, s.getName(),
                            act.getBoolArg(4).isChecked() ? DisplayType.OverlayBlockingFullDisplay : DisplayType.OverlayBlocking,
                            100, 100);
                        addWaitNoTimeout(ActionUtil.getOverlayWaitKey());
                        r = -1;
                    }
                    else
                    {
                        r = -3;
                    }
                }
            }
        }

        return r;
    }

    private int saveCredentials(String site, String userpass)
    {
        int r = -3;

        HttpAuth.prepare(site);
        if(HttpAuth.save(site, userpass, prefs))
            r = -1;

        return r;
    }

    private static boolean isCodeRegistered(String id)
    {
        // Every access to lockedIds synchronizes on the set itself.
        synchronized(lockedIds)
        {
            return lockedIds.contains(id);
        }
    }

    public static void clearRegisteredCodes()
    {
        synchronized(lockedIds)
        {
            lockedIds.clear();
        }
    }

    public static void registerCode(String id)
    {
        synchronized(lockedIds)
        {
            lockedIds.add(id);
        }
    }

    private int setClipboard(String s, boolean asHtml)
    {
        int r = -1;

        StringUtil.prepare();

        if(!ClipboardUtil.setText(this, s, asHtml ? ClipboardType.HTML : ClipboardType.PLAIN))
        {
            logMessage(true, "failed to set clipboard", new Object[0]);
            r = -3;
        }

        return r;
    }

    private static String lookupName(String s)
    {
        return s;
    }

    private int sendUriMessage(String cmd, int actCode, String pane, final int stream, int exeId, String tname)
    {
        int r;

        int type = UriUtil.typeForCode(actCode);

        // An empty pane falls back to the default title for the type.
        if(pane.length() == 0)
            pane = UriUtil.defaultTitle(this, type);
        Uri u = UriUtil.getUri(this, type, pane);

        if(u == null)
        {
            Log.error("E", cmd + "couldn't get Uri, type " + type + " title " + pane);
            r = -3;
        }
        else
        {
            Log.debug("E", cmd + "uri: " + (u == null ? null : u.toString()));

            final Message msg = messageHandler.obtainMessage();
            final Bundle bundle = new Bundle();
            // messageHandler reads these bundle keys: uri, stream, exeid and tname.
            bundle.putString("uri", u.toString());

            bundle.putInt("stream", stream);

            bundle.putInt("exeid", exeId);
            bundle.putString("tname", tname);
            msg.setData(bundle);

            messageHandler.sendMessage(msg);

            r = -1;
        }

        return r;
    }

    private int insertCalendarEvent(Action act, Bundle vars)
    {
        int r = -1;

        Integer
          startMins = null,
          lengthMins = null;
        String pane = expandParam(act, 0, vars);

        // An empty pane means an event starting now.
        if(TextUtils.isEmpty(pane))
        {
            startMins = 0;
            lengthMins = 0;
        }
        else
        {
            // The pane is "start/length" in minutes from now, so "30/60" starts in 30 minutes and
            // lasts an hour. A single number is a start with no length. "1/2/3" or non-numbers
            // fail with -3.
            if(pane.contains("/"))
            {
                String[] parts = pane.split(Pattern.quote("/"));
                if(parts.length == 2)
                {
                    startMins = StringUtil.parseInteger(parts[0].trim());
                    lengthMins = StringUtil.parseInteger(parts[1].trim());
                }
            }
            else
            {
                startMins = StringUtil.parseInteger(pane);
                lengthMins = 0;
            }
        }

        if(startMins == null || lengthMins == null)
        {
            Log.error("E", "calendar Insert: bad start: " + pane);
            r = -3;
        }
        else
        {
            // min length 1 minute
            if(lengthMins == 0)
                lengthMins = 1;

            final long nowSecs = System.currentTimeMillis() / 1000L;

            final String title = expandParam(act, 2, vars);
            // The start is given in seconds since the epoch and the length in seconds.
            if(!CalendarUtil.insertEvent(getContentResolver(), startMins * 60L + nowSecs, lengthMins * 60L,
                expandParam(act, 1, vars),
                title,
                expandParam(act, 3, vars),
                expandParam(act, 4, vars),
                getBoolArg(act, 5),
                getBoolArg(act, 6)
                ))
            {
                r = -3;
                notifyResource(1714, new Object[]{title});
            }
        }

        return r;
    }

    private int runTextAction(String actionName, Action act, Bundle vars)
    {
        int result = -1;

        String
          text = expandArg(this, 0, act, vars),
          varsSep = expandParam(act, 1, vars),
          blockSep = expandParam(act, 2, vars);

        // A null text, meaning the argument is missing or not of type 1, fails the action without
        // splitting.
        if(text == null)
            result = -3;
        else
            result = splitIntoVariables(actionName, text, varsSep, blockSep, false, vars);

        return result;
    }

	private int assignVariable(String logPrefix, Action action, Task task, Bundle taskVars)
		{
		int result = -3;

		String name = getActionValue(this, action, 0, taskVars);

		if (name != null)
			{
			boolean local = action.getBool(2).getValue();

			RingerUtil.update(this, name, taskVars);

			String value = null;

			boolean isSystemDefinedRingerChange = RingerUtil.isSystemDefined(this, name, taskVars);

			if (isSystemDefinedRingerChange)
				value = RingerUtil.getSystemDefinedValue(this, name, taskVars);
			else
				{
				value = expandText(name, task);
				// An unchanged result means the name did not expand to a value, so it is treated
				// as unset and splitIntoVariables refuses it.
				if (value.equals(name))
					value = ""; // no match
				}

			result = splitIntoVariables(logPrefix, name, value, expandParam(action, 1, taskVars), local && isSystemDefinedRingerChange, taskVars);
			}

		return result;
		}


	private int splitIntoVariables(String logPrefix, String originalName, String value, String splitByString, boolean local, Bundle taskVars)
		{
		int result = -3;
			
		// An empty value leaves every variable untouched and returns -3.
		if (value.length() > 0)
			{
			// no separator given: split on whitespace
			String[] values = value.split(TextUtils.isEmpty(splitByString) ? "\\s+" : Pattern.quote(splitByString));

			// local variables go into the task bundle, others into the preferences
			SharedPreferences.Editor prefsEditor = 	RingerUtil.isLocal(originalName) ?
																						null :
																						RingerUtil.getPrefs(this).edit();

			for(int i = 0; i < values.length; i++)
				{
				// Parts are numbered from 1: splitting "a b c" into name %x stores %x1=a, %x2=b,
				// %x3=c. Numbered entries left from an earlier, longer split are not cleared.
				String suffix = String.valueOf(i+1);
				String nameN = originalName + suffix;

				String val = values[i];
			
				if (prefsEditor == null)
					taskVars.putString(nameN, val);
				else
					prefsEditor.putString(nameN, val);
				}

			// Global parts are committed together once all are staged. Local parts go directly
			// into the task bundle.
			if (prefsEditor != null)
				prefsEditor.commit();

			if (local)
				RingerUtil.registerLocal(this, originalName, taskVars);

			RingerUtil.notifyChanged(this, originalName, taskVars);

			result = -1;
			}
		else
			DebugLog.warn("E", logPrefix + ": can't split unset value to set " + originalName);

		return result;
		}


	private void sendSms(String baseParamsPrefix, Action action, Bundle taskVars)
		{
		Intent intent = new Intent(this, ReceiverStaticInternal.class);
		intent.setAction("net.ixletro.android.tasker.SMSEY");

		String numberList = expandParam(action, 0, taskVars);

		String[] numbers = numberList.split(",");
		SmsManager manager = SmsManager.getDefault();

		if (numbers == null)
			DebugLog.warn("E", "SMS Send: bad number list: " + numberList);
		else if (manager == null)
			DebugLog.error("E", "no SMS Manager available");
		else
			{
			String message = expandParam(action, 1, taskVars);

			// The message is divided once and reused for every recipient.
			ArrayList<String> messageParts = manager.divideMessage(message); 

			for(int i = 0; i < numbers.length; i++)
				{
				String number = numbers[i].trim();
				
				// Blank entries are skipped with a notice, such as the middle one of "1, ,2".
				// String.split already drops trailing empty entries.
				if (number.length() == 0)
					{
					notifyResource(333, new Object[]{});
					continue;
					}

				// The tel: data makes each number's PendingIntent distinct, since intent equality
				// includes the data. A number repeated in the list updates the same PendingIntent
				// because of FLAG_UPDATE_CURRENT.
				intent.setData(Uri.parse("tel:" + number));
				PendingIntent pi = PendingIntent.getBroadcast(ExecuteService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
				if (pi == null)
					{
					DebugLog.error("E", baseParamsPrefix + ": couldn't get pending intent");
					continue;
					}

					try
						{
						DebugLog.info("E", baseParamsPrefix + ": sending " + messageParts.size() + " part(s)");
						// A multipart send needs one sent-intent per part, so the same
						// PendingIntent is repeated once for each part. No delivery reports are
						// requested.
						if (messageParts.size() == 1)
							manager.sendTextMessage(number, null, message, pi, null);
						else
							{
							ArrayList<PendingIntent> sendPis = new ArrayList<PendingIntent>(), receivePis = null;
							for(int j = 0; j < messageParts.size(); j++)
								sendPis.add(pi);
							manager.sendMultipartTextMessage(number, null, messageParts, sendPis, receivePis);
							}

						if (action.getBool(2).getValue())
							{
							if (StringUtil.haveAppFor(getPackageManager(), "sms"))
								{
								DebugLog.info("E", "store sms");
								// also record the message in the sent box

								try
									{
									ContentValues values = new ContentValues();
									values.put("address", number);
									values.put("body", message);
					
									Uri uri = getContentResolver().insert(Uri.parse("content://sms/sent"), values);
									if (uri == null)
										DebugLog.warn("E", "storage of SMS sent to " + number + " failed");
			
									DebugLog.info("E", "stored");
									}
								catch(Exception e)
									{
									DebugLog.warn("E", "failed to write to messaging DB: " + e.toString());
									}
								}
							else
								DebugLog.warn("E", "no messaging app");
							}

						// Sends are spaced 200 ms apart, with no wait after the last recipient.
						if (i < numbers.length - 1)
							waitMillis(200L);
						}
					catch(NullPointerException e)
						{
						if (TextUtils.isEmpty(message))
							logResource(894, new Object[]{baseParamsPrefix, number});
						else if (TextUtils.isEmpty(number))
							logResource(1701, new Object[]{baseParamsPrefix, number});
						else
							{
							logResource(614, new Object[]{baseParamsPrefix, number});
							DebugLog.exception("E", baseParamsPrefix, e);
							}
						}
				}
			}
		}


	private int recordAudio(String logPrefix, Action action, Bundle taskVars)
		{
		int actionExitStatus = -3;
		String filename = expandParam(action, 0, taskVars);

		// The format index selects from two parallel arrays, so recordExtensions and
		// recordOutputFormats must stay the same length and order. The encoder comes from its own
		// index.
		int formatIndex = getIntArg(action, 4);
		String recordFormat = ActionUtil.recordExtensions[formatIndex];
		int actualFormat = ActionUtil.recordOutputFormats[formatIndex];
		int encoderIndex = getIntArg(action, 3);
		int audioEncoder = ActionUtil.recordEncoders[encoderIndex];

		// strip off file extension
		for(int i = 0; i < ActionUtil.recordExtensions.length; i++)
			{
			if (filename.endsWith("." + ActionUtil.recordExtensions[i]))
				{
				filename = filename.substring(0, filename.length() - ActionUtil.recordExtensions[i].length() - 1);
				break;
				}
			}

		File file = findSdFile(filename + "." + recordFormat, logPrefix, false, true, false);

		int maxFileSizeKb = getIntParam(action, 2, taskVars);

		// Integer.MAX_VALUE from getIntParam marks an unusable size and ends the action with -3.
		if (file != null && maxFileSizeKb != Integer.MAX_VALUE)
			{
			DebugLog.info("E", "record sync");

			// The recorder is static and shared between calls, so creating and configuring it
			// happen under recorderLock.
			synchronized(recorderLock)
				{
				boolean recordingStarted = false;

				if (ExecuteService.mediaRecorder == null)
					{
					ExecuteService.mediaRecorder = new MediaRecorder();
					if (ExecuteService.mediaRecorder == null)
						notifyResource(661, new Object[]{});
					else
						ExecuteService.mediaRecorder.setOnErrorListener(this);
					}
				else
					resetRecorder(false);

				if (ExecuteService.mediaRecorder != null)
					{
					try
						{
						// MediaRecorder must be set up in this order: source, output format,
						// encoder, output file, prepare, start. Setting the encoder before the
						// format, or starting before prepare, throws.
						ExecuteService.mediaRecorder.setAudioSource(action.getInt(1).getValue());
						ExecuteService.mediaRecorder.setOutputFormat(actualFormat);
						ExecuteService.mediaRecorder.setAudioEncoder(audioEncoder);
						// Zero or a negative size means no limit. Kilobytes are multiplied as a
						// long, so 2048 gives 2,097,152 bytes with no int overflow.
						if (maxFileSizeKb > 0)
							ExecuteService.mediaRecorder.setMaxFileSize(maxFileSizeKb * 1024L);

						ExecuteService.mediaRecorder.setOutputFile(file.toString());
						
						ExecuteService.mediaRecorder.prepare();

						// A failed start is logged apart from configuration errors. Either way
						// recordingStarted stays false.
						try
							{
							ExecuteService.mediaRecorder.start();
							recordingStarted = true;
							}
						catch (RuntimeException e)
							{
							logResource(2059, new Object[]{logPrefix});
							}
						}
					catch(Exception e)
						{
						DebugLog.error("E", logPrefix + ": " + e.toString());
						}

					if (!recordingStarted)
						{
						if (ExecuteService.mediaRecorder != null)
							{
							ExecuteService.mediaRecorder.release();
							ExecuteService.mediaRecorder = null;
							}
						notifyResource(461, new Object[]{});
						}
					}

				}

			// -1 is returned whenever the file and size were usable, even if recording did not
			// start.
			actionExitStatus = -1;
			}

		return actionExitStatus;
		}


	private void sendMessageIntent(String logPrefix, Action action, Bundle taskVars)
		{
		boolean isMms = (action.getCode() == 111);
		// From API 19 the message goes through the standard send intents. Older platforms use the
		// address/sms_body extras that messaging apps read.
		boolean modernMethod = StringUtil.sdkVersion() >= 19; 

		String receiver = expandParam(action, 0, taskVars);
		// MMS keeps its subject in argument 1, so its body is in argument 2. SMS keeps the body in
		// argument 1.
		String body =
				isMms ?
					expandParam(action, 2, taskVars) :
					expandParam(action, 1, taskVars);

		Intent intent = null;

		if (modernMethod)
			{
			// With no receiver the message goes out as a share intent, sent to the default SMS app
			// when one is known. With a receiver it uses an encoded smsto: URI.
			if (receiver.length() == 0)
				{
				intent = new Intent(Intent.ACTION_SEND);

				String type = null;
				if (!TextUtils.isEmpty(body))
					{
					intent.putExtra(Intent.EXTRA_TEXT, body);
					type = "text/plain";
					}

				if (isMms)
					{
					String attachment = expandParam(action, 3, taskVars);
					if (attachment.length() > 0)
						{
						String s = attachFile(intent, logPrefix, attachment);
						// An attachment's MIME type replaces text/plain. The type stays null when
						// there is neither text nor an attachment.
						if (s != null) type = s;
						}
					}
				if (type != null)
					intent.setType(type);

				if (DefaultAppHelper.isSupported())
					{
					String app = DefaultAppHelper.getDefaultSmsPackage(this);
					if (app != null)
						intent.setPackage(app);
					}
				}
			else
				{
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.putExtra("sms_body", body);
				String attachment = isMms ? expandParam(action, 3, taskVars) : "";
				if (attachment.length() > 0)
					attachFile(intent, logPrefix, attachment);
				// setData drops the attachment's type: SENDTO matches on the smsto: data
				intent.setData(Uri.parse("smsto:" + Uri.encode(receiver)));
				}

			if (isMms)
				{
				String subject = expandParam(action, 1, taskVars);
				if (!TextUtils.isEmpty(subject))
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				}
			}
		else
			{
			intent = new Intent(isMms ? Intent.ACTION_SEND : Intent.ACTION_VIEW);

			intent.putExtra("address", receiver);
			intent.putExtra("sms_body", body);
			intent.putExtra("exit_on_sent", true);

			if (isMms)
				{
				String subject = expandParam(action, 1, taskVars);
				if (!TextUtils.isEmpty(subject))
					intent.putExtra("subject", subject);

				String attachment = expandParam(action, 3, taskVars);
				if (attachment.length() > 0)
					{
					// On older platforms, an MMS whose attachment cannot be resolved launches
					// nothing.
					if (attachFile(intent, logPrefix, attachment) == null)
						intent = null;
					}
				}
			else
				intent.setType("vnd.android-dir/mms-sms");
			}

		if (intent != null) 
			startIntentWithFlags(intent, false);
		}


	/**
	 * Returns the MIME type that was attached, or null when the file is not found or its type is
	 * unknown. In the null case the intent is left unchanged.
	 */
	private String attachFile(Intent intent, String logPrefix, String filename)
		{
		String type = null;

		File file = findSdFile(filename, logPrefix, true, true, false);

		if (file != null)
			{
			type = StringUtil.getMimeType(file);

			if (type.length() > 0)
				{
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.toString()));
				intent.setType(type);
				}
			else
				{
				DebugLog.warn("E", "couldn't determine MIME type of " + file.toString());
				type = null;
				}
			}

		return type;
		}


	private int sendBinarySms(String logPrefix, Action action, Bundle taskVars)
		{
		int actionExitStatus = -3;

		// The port is cast to short with its low 16 bits kept, so 50000 is passed as -15536.
		int port = getIntParam(action, 1, taskVars);
		if (port != Integer.MAX_VALUE)		
			{
			String b64encoded = expandParam(action, 2, taskVars);

			byte[] data = Base64.decode(b64encoded, Base64.DEFAULT);

			if (data == null)
				DebugLog.warn("E", "base64decode failed: " + b64encoded);
			else if (data.length > 160 - 27)
				DebugLog.warn("E", logPrefix + ": binary data " + data.length + "bytes , max 133");
			else
				{
				String numberList = expandParam(action, 0, taskVars);
				String[] numbers = numberList.split(",");
				if (StringUtil.isEmpty(numbers))
					DebugLog.warn("E", logPrefix + ": no recipients");
				else
					{
					for(String recipient: numbers)
						{
						SmsManager.getDefault().sendDataMessage(recipient, null, (short)port, data, null, null);
						// Success is reported once at least one recipient has been sent to. A list
						// with no recipients keeps -3.
						actionExitStatus = -1;
						DebugLog.info("E", logPrefix + ": sent " + b64encoded + " as " + data.length + " bytes ");
						}		
					}
				}
			}

		return actionExitStatus;
		}


	/**
	 * Starts a VPN, first asking for the user's permission if needed.
	 */
	private int toggleVpn(int priority, Action action, Bundle taskVars)
		{
		int status = -3;
		
		Context context = this;

		// a non-null intent means the user still has to give permission
		Intent vpnIntent = VpnService.prepare(context);
		if (vpnIntent != null)
			{
			if (startProxy(4, priority, 20, action, taskVars))
				status = -1;
			}
		else
			{
			// Argument 0 is an ordinal of VpnType and must be within its range.
			VpnType type = VpnType.values()[action.getInt(0).getValue()];

			AppTarget target = action.getApp(1);

			if (MyVpnService.start(context, type, target.getPackageName())) 
				status = -5;
			}

		return status;
		}


	private int setAirplaneRadios(String logPrefix, Action action)
		{
		int status = -3;
		ContentResolver cr = getContentResolver();
		
		ArrayList<String> radioList = new ArrayList<String>();
		// Radios are listed in this fixed order whatever their argument indices, so cell, from
		// argument 1, comes last. Unchanged settings are not rewritten.
		if (getBoolArg(action, 0))
			radioList.add("bluetooth");
		if (getBoolArg(action, 2))
			radioList.add("nfc");
		if (getBoolArg(action, 3))
			radioList.add("wifi");
		if (getBoolArg(action, 4))
			radioList.add("wimax");
		if (getBoolArg(action, 1))
			radioList.add("cell");

		String radioListString = StringUtil.join(radioList, ',');
		String current = Settings.System.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS);
		
		// The setting is written only when it differs, so a null current value always leads to a
		// write.
		if (current == null || !current.equals(radioListString))
			{
			if (!Settings.System.putString(cr, Settings.Global.AIRPLANE_MODE_RADIOS, radioListString))
				{
				DebugLog.error("E", logPrefix + ": failed to apply setting: " + radioListString);
				status = -5;
				}
			}

		return status;
		}


	/**
	 * Intent launcher
	 */
	private int launchIntent(
			String baseParamsPrefix, Action action, VariableContext varContext, Bundle localVars)
		{
		int status = -1;
		
		String name = expandParam(action, 0, localVars);

		Intent intent;
		
		if (name.length() == 0)
			intent = new Intent();
		else
			intent = new Intent(name);

		String pkg = expandParam(action, 7, localVars);
		String cls = expandParam(action, 8, localVars);

		boolean implicitResolution = true;
		// A class without a package is ignored. A package alone restricts resolution without
		// naming the component.
		if (pkg.length() > 0)
			{
			if (cls.length() > 0)
				{
				intent.setComponent(new ComponentName(pkg, cls));
				implicitResolution = false;
				}
			else
				{
				intent.setPackage(pkg);
				implicitResolution = false;
				}
			}

		String category = ActionUtil.categoryName(action.getInt(1).getValue());
		if (category != null)
			intent.addCategory(category);

		String data = expandParam(action, 3, localVars);
		String type = expandParam(action, 2, localVars);

		boolean haveData = !TextUtils.isEmpty(data);
		boolean haveType = type.length() > 0;
		if (haveType)
			{
			// Intent filters match MIME types case-sensitively, so the type is normalized, or at
			// least lowercased, before it is set.
			if (TextNormalizer.isAvailable())
				type = TextNormalizer.normalize(type);
			else
				type = type.toLowerCase();
			}

		// setData() and setType() each clear the other, so a data URI and a type together must be
		// set through setDataAndType() or one would be lost.
		if (haveData && haveType)
			intent.setDataAndType(Uri.parse(data), type);
		else if (haveData)
			intent.setData(Uri.parse(data));
		else if (haveType)
			intent.setType(type);

		String extra0 = expandParam(action, 4, localVars);
		if (!TextUtils.isEmpty(extra0))
			addExtraFromSpec(baseParamsPrefix, intent, extra0, varContext, localVars);

		String extra1 = expandParam(action, 5, localVars);
		if (!TextUtils.isEmpty(extra1))
			addExtraFromSpec(baseParamsPrefix, intent, extra1, varContext, localVars);

		String extra2 = expandParam(action, 6, localVars);
		if (!TextUtils.isEmpty(extra2))
			addExtraFromSpec(baseParamsPrefix, intent, extra2, varContext, localVars);

		// Argument 9 is an ordinal of IntentTarget. An out-of-range value throws here.
		IntentTarget targetType = IntentTarget.values()[action.getInt(9).getValue()];

		try
			{
			switch (targetType)
				{
				case broadcastReceiver:
					DebugLog.info("E", "send broadcast...");
					sendBroadcast(intent, null);
					break;
				case service:
					{
					// Only a service intent with neither package nor component is resolved to an
					// explicit target. A null resolution returns -3 without starting anything.
					if (implicitResolution)
						{
						DebugLog.info("E", "resolve implicit intent");
						intent = AppInfo.resolveImplicit(getPackageManager(), targetType, intent);
						}

					if (intent == null)
						status = -3;
					else
						{
						DebugLog.info("E", "start service...");
						DebugLog.dumpIntent("E", intent, false);
						startService(intent);
						break;
						}
					
					break;
					}
									
				case activity:
					DebugLog.info("E", "start activity...");				
					startIntentWithFlags(intent, true);
					break;
				default:
					status = -3;
					break;
				}
			}
		catch(SecurityException e)
			{
			logResource(523, new Object[]{baseParamsPrefix});
			status = -3;
			}

		return status;
		}


	private int moveFile(
			final String logPrefix, final Action action, final int priority, final Bundle taskVars)
			throws FileNotFoundException
		{
		int status = -3;

		final boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		// When storage access must be requested first, the action goes to runInProxy, and -1
		// is returned if that call succeeds.
		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runInProxy(action, priority, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, true, true))
			{
			boolean mkParents = true, quiet = true;
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runInProxy(action, priority, taskVars))
					status = -1;
				}
			else if (checkSdPath(destFile, logPrefix, useRoot, false, mkParents, quiet))
				{
				// When source and destination are the same path nothing is done, and the status
				// stays -3.
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						// Both paths are shell-quoted so spaces and special characters reach mv
						// intact.
						StringBuffer cmd = new StringBuffer();
						cmd.append("mv ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						final int timeoutMs = 7000;
		
						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						if (DocFileAccess.isDirectory(this, destFile))
							// destination is an existing directory
							destFile = new File(destFile, srcFile.getName());
		
						if (DocFileAccess.move(this, srcFile, destFile))
							status = -5;
						else
							logResource(804, new Object[]{srcFile.toString(), destFile.toString()});
						}
					}
				}
			}

		return status;
		}


	private int deleteFile(
			String logPrefix, Action action, int priority, Bundle taskVars) throws FileNotFoundException
		{
		int code = -3;

		boolean useRoot = getBoolArg(action, 2);
		boolean quiet = action.isQuiet();
		File file = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, file, useRoot, true, true))
			{
			if (runInProxy(action, priority, taskVars))
				code = -1;
			}
		else if (checkSdPath(file, logPrefix, useRoot, true, true, false))
			{
			// Shredding runs before deletion and only for a positive, usable count. Its failure
			// does not stop the delete.
			int shredCount = getIntParam(action, 1, taskVars);
			if (shredCount > 0 && shredCount != Integer.MAX_VALUE)
				{
				if (DocFileAccess.isExternalSd(this, file, true))
					{
					DebugLog.info("E", logPrefix + ": shredding unsupported on Android 21+ external SD");	
					}
				else if (!StringUtil.shred(file, shredCount))
					{
					DebugLog.log("E", quiet, logPrefix + ": failed to shred " + file);
					}
				}

			if (useRoot)
				{
				String cmdDel = StringUtil.shellQuote(file.toString());
				String cmd = "rm -f " + cmdDel;

				final int timeoutMs = 7000;

				// rm -f is tried first, with plain rm as a fallback. Either one exiting with 0
				// counts as success.
				int deleteStatus = ShellRunner.run(useRoot, timeoutMs, cmd);
				if (deleteStatus == 0)
					code = -5;
				else
					{
					String cmd2 = "rm " + cmdDel;
					deleteStatus = ShellRunner.run(useRoot, timeoutMs, cmd2);
					if (deleteStatus == 0)
						code = -5;
					}
				}
			else
				{
				if (DocFileAccess.delete(this, file))
					code = -5;
				else
					if (quiet)
						notifyResource(2109, new Object[]{file.toString()});
				}
			}

		return code;
		}
	
	
	private int copyFile(
			String logPrefix, Action action, int priority, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runInProxy(action, priority, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, true, false))
			{
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runInProxy(action, priority, taskVars))
					status = -1;
				}
			else if (checkSdPath(destFile, logPrefix, useRoot, false, true, true))
				{
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						StringBuffer cmd = new StringBuffer();
						cmd.append("cp ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						final int timeoutMs = 7000;
		
						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						if (DocFileAccess.isDirectory(this, destFile))
							// destination is an existing directory
							destFile = new File(destFile, srcFile.getName());
		
						if (DocFileAccess.copyFile(this, srcFile, destFile, false))
							status = -5;
						}
					}
				else
					{
					DebugLog.info("E", logPrefix + ": source same as dest: " + srcFile);
					}
				}
			}

		return status;
		}
	
	
	private int copyDirectory(String logPrefix, Action action, int priority, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File srcFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, srcFile, useRoot, true, false))
			{
			if (runInProxy(action, priority, taskVars))
				status = -1;
			}
		else if (checkSdPath(srcFile, logPrefix, useRoot, true, false, true))
			{
			File destFile = getTaskFile(logPrefix, action, 1, taskVars);

			if (DocFileAccess.needsAccessRequest(this, destFile, useRoot, false, true))
				{
				if (runInProxy(action, priority, taskVars))
					status = -1;
				}
			else if (checkSdPath(destFile, logPrefix, useRoot, false, false, true))
				{
				if (!srcFile.equals(destFile))
					{
					if (useRoot)
						{
						StringBuffer cmd = new StringBuffer();
						cmd.append("cp ");
						cmd.append("-r ");
						cmd.append(StringUtil.shellQuote(srcFile.toString()));
						cmd.append(" ");
						cmd.append(StringUtil.shellQuote(destFile.toString()));

						// A recursive copy gets 60 s, where the other shell file operations get 7
						// s.
						final int timeoutMs = 60000;

						int rc = ShellRunner.run(useRoot, timeoutMs, cmd.toString());
						if (rc == 0)
							status = -5;
						}
					else
						{
						// Copying onto an existing directory puts the source inside it under its
						// own name.
						if (DocFileAccess.isExistingDirectory(this, destFile))
							destFile = new File(destFile, srcFile.getName());

						if (DocFileAccess.copyDirectory(this, srcFile, destFile, true))
							status = -5;
						}
					}
				}
			}

		return status;
		}
	

	private int deleteDirectory(
			String logPrefix, Action action, int priority, Bundle taskVars) throws FileNotFoundException
		{
		int exitStatus = -3;

		boolean useRoot = getBoolArg(action, 2);
		boolean quiet = action.isQuiet();

		File dirFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, dirFile, useRoot, true, true))
			{
			if (runInProxy(action, priority, taskVars))
				exitStatus = -1;
			}
		else if (checkSdPath(dirFile, logPrefix, useRoot, true, false, true))
			{
			boolean recursive = getBoolArg(action, 1);

			// never try to delete the root directory
			if (File.separator.equals(dirFile.getPath()))
				{
				DebugLog.log("E", quiet, "refusing to attempt root deletion");
				}
			else
				{
				// a non-empty directory may only be deleted recursively
				if (!recursive && DocFileAccess.isNonEmptyDirectory(this, dirFile))
					{
					logResourceIf(quiet, 1022, new Object[]{dirFile.toString()});
					}
				else
					{
					boolean deleteSucceeded = false;

					if (useRoot)
						{
						// Without the recursive flag rmdir is used, and it fails on a non-empty
						// directory.
						String cmdPrefix = recursive ? "rm -r -f " : "rmdir ";
						String cmd = cmdPrefix + StringUtil.shellQuote(dirFile.toString());

						final int timeoutMs = 7000;

						int rc = ShellRunner.run(useRoot, timeoutMs, cmd);
						if (rc == 0)
							deleteSucceeded = true;
						}
					else
						if (DocFileAccess.deleteDirectory(this, dirFile))
							deleteSucceeded = true;

					if (deleteSucceeded)
						exitStatus = -5;
					else
						logResourceIf(quiet, 1667, new Object[]{dirFile.toString()});
					}
				}
			}

		return exitStatus;
		}
	

	private int makeDirectory(
			String logPrefix, Action action, int priority, Bundle taskVars)
		{
		int status = -3;

		boolean useRoot = getBoolArg(action, 2);

		File dirFile = getTaskFile(logPrefix, action, 0, taskVars);

		if (DocFileAccess.needsAccessRequest(this, dirFile, useRoot, true, true))
			{
			if (runInProxy(action, priority, taskVars))
				status = -1;
			}
		else if (checkSdPath(dirFile, logPrefix, useRoot, false, false, true))
			{
			boolean parents = getBoolArg(action, 1);

			if (useRoot)
				{
				// -p also creates any missing parent directories.
				String cmdPrefix = parents ? "mkdir -p " : "mkdir ";
				String cmd = cmdPrefix + StringUtil.shellQuote(dirFile.toString());

				final int timeoutMs = 7000;

				int rc = ShellRunner.run(useRoot, timeoutMs, cmd);
				if (rc == 0)
					status = -5;
				}
			else
				{
				if (DocFileAccess.makeDirectory(this, dirFile, parents))
					status = -5;
				}

			// Any failure, root or not, is logged with the directory path.
			if (status == -3)
				logResource(869, new Object[]{dirFile.toString()});
			}

		return status;
		}

	
	/**
	 * A bitmap flagged iconLoaded is dropped without recycle(), while others are recycled. gc()
	 * runs only after something was released, and outside the lock.
	 */
	private static void recycleBitmap()
		{
		boolean recycled = false;
		synchronized (lock)
			{
			if (cachedBitmap != null)
				{
				if (!iconLoaded)
					cachedBitmap.recycle();
				cachedBitmap = null;
				iconLoaded = false;
				recycled = true;
				}
			}
		if (recycled)
			System.gc();
		}


	// ------------------------------------- Static -----------------------------------

	static File workFile;



	static {
		mediaPlayers = new HashMap<String,MediaPlayer>();
	}

	private int counter = 1;
	volatile Set activeItems = new HashSet<>();

    private int loadImage(String taskName, Action action, Bundle extras) {
    	// The previous image is released first, so a failed load leaves no image at all.
    	recycleBitmap();

        int max = 0;

        // A fixed argument leaves max at 0, which loads without a size limit (width and height
        // -1).
        if (action.getIntArgument(1).isVariable)
            max = getIntParam(action, 1, extras);

        // getIntParam signals an unresolvable value with Integer.MAX_VALUE.
        if (max == Integer.MAX_VALUE)
            return -3;

		ImageSource src = action.getIconArgument(0).resolve(this, extras);

		int width = -1;
		int height = -1;
		if(max > 0)
			width = height = max;

		final int OK_NOEXIF = -1;

		int exifResult = -3;

		try {
			synchronized(lock) {
				cachedBitmap = src.loadBitmap(this, width, height, "exe/doLoadImage");
				if(cachedBitmap == null) {
					Log.error("E", "no bitmap from icon " + src.getUri(this));
				} else {
					// load successful->handle orientation
					
					exifResult = OK_NOEXIF;

					Uri u = src.getUri(this);
					if(u != null) {
						// EXIF is read through a filesystem path, so only file: URIs are checked,
						// and only when argument 2 asks for it.
						if("file".equals(u.getScheme())) {
							if(getBoolArg(action, 2)) {
								exifResult = applyExifOrientation(taskName, u, extras);
							}
						}
					}
				}
			}
		} catch(OutOfMemoryError e) {
			Log.error("E", taskName + ": oom");
		} catch(Exception e) {
			Log.exception("E", taskName, e);
		}
		return exifResult;
    }
    
    private int applyExifOrientation(String taskName, Uri uri, Bundle extras) {
    	int result = -1;

		String path = uri.getPath();
		Log.debug("E", "check orientation for " + path);

    	String suffix = StringUtil.getExtension(path, false);

    	// A file that is not JPEG keeps result -1, which is treated as loaded with no EXIF change.
    	if(suffix.length() > 0 && BitmapUtil.isJpegExtension(suffix)) {
    		Log.debug("E", "is jpg");
    		ExifInterface exifInterface = null;

    		try {
				exifInterface = new ExifInterface(path);
				result = -1;
			} catch (IOException e) {
				Log.exception("E", "applyExif", e);
				result = -3;
			}

    		if(exifInterface != null) {
    			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
					Log.debug("E", "has non-normal ori " + orientation);
					// arguments as used by editImage: the rotation amount is (steps + 1) * 45 degrees,
					// direction 1 rotates the other way
					int flip = -1;
					int rotateSteps = -1;
					int direction = 0;
    				switch (orientation) {
						case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
							flip = 1;
							break;

						case ExifInterface.ORIENTATION_FLIP_VERTICAL:
							flip = 0;
							break;

						case ExifInterface.ORIENTATION_ROTATE_90:
							rotateSteps = 1;
							break;

						case ExifInterface.ORIENTATION_ROTATE_180:
							// (3 + 1) * 45 = 180 degrees.
							rotateSteps = 3;
							break;

						case ExifInterface.ORIENTATION_ROTATE_270:
							// 90 degrees in the other direction, which ends in the same place as
							// 270.
							direction = 1;
							rotateSteps = 1;
							break;

						// Orientations that combine a flip with a rotation end up here. They
						// report failure, but the image stays loaded unrotated.
						default:
							Log.debug("E", "unhandled exif orientation " + orientation);
							result = -3;
					}
					if(rotateSteps != -1) {
						Log.debug("E", "rotate: " + rotateSteps + " dir " + direction);
						Action rotateAction = new Action(191);
						rotateAction.setArg(0, direction);
						rotateAction.setArg(1, rotateSteps);
						result = editImage(taskName, rotateAction, extras);
					} else if(flip != -1) {
						Log.debug("E", "flip: " + flip);
						Action flipAction = new Action(190);
						flipAction.setArg(0, flip);
						result = editImage(taskName, flipAction, extras);
					}
				}
    		}
    	}

    	return result;
	}

   private int transformImage(String taskName, Action action, Bundle extras) {
    	synchronized(lock) {
			final int ERR = -3;

			if (cachedBitmap == null) {
				Log.error("E", taskName + ": no image loaded");
				return ERR;
			}

			Bitmap bitmap = null;

			int max = getIntParam(action, 1, extras);
			if (max == Integer.MAX_VALUE)
				return ERR;

			try {
				switch (getIntArg(action, 0)) {
					case 0:
						bitmap = BitmapUtil.blackAndWhite(cachedBitmap, max);
						break;
					case 1:
						bitmap = BitmapUtil.capChannel(cachedBitmap, 3, false, max);
						break;
					case 2:
						bitmap = BitmapUtil.capChannel(cachedBitmap, 2, false, max);
						break;
					case 3:
						bitmap = BitmapUtil.capChannel(cachedBitmap, 1, false, max);
						break;
					case 4:
						bitmap = BitmapUtil.greyscale(cachedBitmap);
						break;
					case 5:
						bitmap = BitmapUtil.capChannel(cachedBitmap, 0, true, max);
						break;
					default:
						Log.error("E", taskName + ": unknown mode");
				}

				// An unknown mode leaves bitmap null, and the current image is kept.
				if (bitmap != null) {
					cachedBitmap = bitmap;
					return -1;
				}
			} catch (OutOfMemoryError e) {
				Log.error("E", taskName + ": oom");
			}

			return ERR;
		}
    }

    private int saveImage(String taskName, Action action, Bundle extras)  {
    	synchronized(lock) {
			if (cachedBitmap == null) {
				Log.error("E", taskName + ": no image loaded");
				return -3;
			}

			final int ERR = -3;

			boolean doRecycle = getBoolArg(action, 2);

			String path = expandParam(action, 0, extras);
			File file = findSdFile(path, taskName, false, true, false);
			int compressionQuality = resolveIntParam(this, action, 1, true, true, extras);

			if ((compressionQuality <= 0) || (compressionQuality > 100)) {
				Log.error("E", taskName + ": bad quality " + compressionQuality);
				return ERR;
			}

			if (compressionQuality == Integer.MAX_VALUE)
				return ERR;

			if ((file == null) || !BitmapUtil.saveToFile(
					cachedBitmap,
					file,
					BitmapUtil.formatForFile(file),
					compressionQuality))
				return ERR;

			// The image is recycled only after a successful save.
			if (doRecycle)
				recycleBitmap();

			return -1;
		}
    }

    private int editImage(String taskName, Action action, Bundle extras) {
    	synchronized(lock) {
			if (cachedBitmap == null) {
				Log.error("E", taskName + ": no image loaded");
				return -3;
			}

			final int ERR = -3;

			boolean ok = false;

			int x = 0;
			int y = 0;
			int w = cachedBitmap.getWidth();
			int h = cachedBitmap.getHeight();

			Matrix matrix = new Matrix();

			switch (action.getCode()) {
				case 189: { // Crop
					int cLeft = resolveIntParam(this, action, 0, true, true, extras);
					int cRight = resolveIntParam(this, action, 1, true, true, extras);
					int cTop = resolveIntParam(this, action, 2, true, true, extras);
					int cBottom = resolveIntParam(this, action, 3, true, true, extras);

					// Margins are percentages of the original size, and the right and bottom
					// margins count from the far edge. Example: w=200, left 10, right 20 gives
					// x=20 and w = 200 - (40 + 20) = 140.
					x = (int) (((float) cLeft / 100) * w);
					w -= ((int) (((float) cRight / 100) * w) + x);
					y = (int) (((float) cTop / 100) * h);
					h -= ((int) (((float) cBottom / 100) * h) + y);

					// Margins adding up to 100 or more leave a zero or negative size, so the crop
					// is refused.
					if ((h <= 0) || (w <= 0)) {
						ok = false;
						Log.error("E", taskName + ": bad resolved dimensions: " + x + "," + y + " " + w + "x" + h);
					} else
						ok = true;

					matrix = null;

					break;
				}

				case 190: // Flip
					if (getIntArg(action, 0) == 0)
						matrix.preScale(-1, 1);
					else
						matrix.preScale(1, -1);

					ok = true;
					break;

				case 191: { // Rotate
					int operator = getIntArg(action, 0);
					// The argument counts 45 degree steps starting at one step: 1 gives 90 and 3
					// gives 180. Operator 1 negates the angle.
					int amount = (getIntArg(action, 1) + 1) * 45;

					matrix.postRotate(operator == 1 ? -amount : amount);

					ok = true;
					break;
				}

				case 193: { // Resize
					int mWidth = getIntParam(action, 0, extras);
					int mHeight = getIntParam(action, 1, extras);

					if ((mWidth == Integer.MAX_VALUE) || (mHeight == Integer.MAX_VALUE)) {
						ok = false;
						break;
					}

					// A non-positive target dimension is derived from this ratio. Example: 400x200
					// gives 2.0, so a request of 0x100 becomes 200x100.
					float aspectRatio = ((float) w) / h;

					Log.debug("E", "old: " + w + "*" + h +
							" new " + mWidth + "*" + mHeight +
							" aspect: " + aspectRatio);

					// a non-positive dimension is derived from the other one, keeping the aspect ratio
					if (mWidth <= 0) {
						// With both dimensions non-positive there is nothing to scale from, and
						// the action fails.
						if (mHeight <= 0)
							ok = false;
						else {
							ok = true;
							mWidth = (int) (mHeight * aspectRatio);
						}
					} else if (mHeight <= 0) {
						ok = true;
						mHeight = (int) (mWidth / aspectRatio);
					} else
						ok = true;

					Log.debug("E", "new " + mWidth + "*" + mHeight +
							" aspect: " + aspectRatio);

					if (!ok)
						break;

					// already the requested size
					if ((mWidth == w) && (mHeight == h))
						return -1;

					matrix.postScale(
							((float)mWidth)/w,
							((float)mHeight)/h);
					break;
				}

				default:
					ok = true;
					break;
			}

			// Crop passes a null matrix with the shifted origin. Flip, rotate and resize keep the
			// full area and transform through the matrix.
			if (ok) {
				Bitmap b = null;
				try {
					b = Bitmap.createBitmap(cachedBitmap, x, y, w, h, matrix, true);
				} catch (OutOfMemoryError e) {
					Log.error("E", taskName + ": oom");
				}
				// The old bitmap is recycled only after the new one exists, so an OOM keeps the
				// previous image loaded.
				if (b != null) {
					cachedBitmap.recycle();
					cachedBitmap = b;
					return -1;
				}
			}

			return ERR;
		}
    }
	
    public static Bitmap getImage(boolean isPreview) {
		synchronized (lock) {
			// Requesting the image for preview also records that the icon has been loaded, under
			// the same lock.
			if(isPreview) iconLoaded = true;
			return cachedBitmap;
		}
    }

    public static boolean hasImage() {
		synchronized (lock) {
			return cachedBitmap != null;
		}
    }
    
    private void notifyMonitor(Action action, Bundle extras) {
    	MonitorService.notifyIcon(this, action.getIconArgument(0).resolve(this, extras).getSourceName());
    }

    private int setPref(String taskName, Action action, Bundle extras) {
    	String prefKey = null;
    	String errMsg = null;
    	boolean isLongPref = true;
    	boolean isBoolPref = false;
    	boolean isStringPref = false;
    	boolean clearPref = false;

		int result = -1;
    	
    	int which = getIntArg(action, 0);
    	int value = getIntParam(action, 1, extras);
		boolean isVariableValue = action.getIntArgument(1).isVariable;

		boolean boolValue = getBoolArg(action, 2);

    	// Interval checks keep gaps of GPTAdjustSecs (15) seconds, or GPTAdjustSecs/3 = 5 with
    	// integer division. The stored values fall back to these defaults when they are absent.
    	long GPTAdjustSecs = 15;
    	long wifiTimeout = prefs.getLong("wip", 10);
    	long btTimeout = prefs.getLong("bttp", 15);
    	long offCheckTimeout = prefs.getLong("sows",60);
    	long offCheckTime = prefs.getLong("lfdd", 600);
    	
    	switch(which) {
    	case 0:
    		if(value < 100) {
    			errMsg = "min value 100";
    		} else {
    			prefKey = "lperiod";
    		}
    		break;
    		
    	case 1:
    		if (value < 25) {
    			errMsg = "BT check time must be at least " + 25 + " secs";
    		} else if (btTimeout > (value - GPTAdjustSecs)) {
    			errMsg = "BT check time must be at least " + GPTAdjustSecs + " secs greater than BT timeout";
    		} else {
    			prefKey = "btpiod";
    		}
    		break;
    	
    	case 2:
    		if (value < 25) {
    			errMsg = "wifi check time must be at least " + 25 + " secs";
    		} else if (wifiTimeout > (value - GPTAdjustSecs)) {
    			errMsg = "wifi check time must be at least " + GPTAdjustSecs + " secs greater than wifi timeout";
    		} else {
    			prefKey = "wfpiod";
    		}
    		break;
    	
    	case 3:
    		if (value <= prefs.getLong("gupt", 90)) {
    			errMsg = "GPS check time must be > GPS timeout";
    		} else {
    			prefKey = "guped";
    		}
    		break;
    	
    	case 4:
    		prefKey = "luped";
    		break;
    		
    	case 5:
    		if (value >= prefs.getLong("guped", 120)) {
				errMsg = "GPS check timeout must be < GPS check time";
			} else {
    			prefKey = "gupt";
			}
    		
    		break;
    	
    	case 6:
    		// off check time
    		if(offCheckTimeout > (value - GPTAdjustSecs/3)) {
    			errMsg = "off check time must be at least " + GPTAdjustSecs/3 + " seconds > off check timeout";
    		} else if (value < 25) {
    			errMsg = "off check time must be > " + 25 + " secs";
    		} else {
    			prefKey = "lfdd";
    		}

			break;

    	case 7:
    		// off check timeout

    		if(wifiTimeout > (offCheckTimeout - GPTAdjustSecs)) {
    			errMsg = "off check timeout must be at least " + GPTAdjustSecs + " seconds > wifi timeout";
    		} else if(offCheckTimeout > (offCheckTime - GPTAdjustSecs/3)) {
    			errMsg = "off check timeout must be minimally " + GPTAdjustSecs/3 + " secs < off check time";
    		} else {
    			prefKey = "sows";
    		}
    	
    		break;
    	
    	case 8:
    		if(btTimeout > (prefs.getLong("btpiod", 120)  - GPTAdjustSecs)) {
    			errMsg = "BT check timeout must be at least " + GPTAdjustSecs + " secs < BT check time";
    		} else if(wifiTimeout > (offCheckTimeout - GPTAdjustSecs)) {
    			errMsg = "BT check timeout must be at least " + GPTAdjustSecs + " secs < off check timeout";
    		} else {
    			prefKey = "bttp";
    		}
    		
    		break;
    	
    	case 9:
    		if(wifiTimeout > (prefs.getLong("wfpiod", 120) - GPTAdjustSecs)) {
    			errMsg = "wifi check timeout must be at least " + GPTAdjustSecs + " secs < wifi check time";
    		} else if(wifiTimeout > (offCheckTimeout - GPTAdjustSecs)) {
    			errMsg = "wifi check timeout must be at least " + GPTAdjustSecs + " secs < off check timeout";
    		} else {
    			prefKey = "wip";
    		}
    		
    		break;
    		
    	case 10:
			isLongPref = false;
    		prefKey = "csnipD";
    		break;
    		
    	case 11:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "workForLoc";
    		break;
    		
    	case 12:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "wakeForLoc";
    		break;
    		
    	case 13:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "mFn";
    		// nothing to store if the value is unchanged
    		if(boolValue == prefs.getBoolean("mFn", true))
    			prefKey = null;
    		break;
    		
    	case 14:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "accelWhenOff";
    		break;
    		
    	case 15:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "proxWhenOff";
    		break;
    	
    	case 16:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "lightWhenOff";   		
    		break;
    	
    	case 17:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "pressureWhenOff";
    		break;
    	
    	case 18:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "tempWhenOff";
    		break;
    	
    	case 19:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "humidityWhenOff";
    		break;
    	
    	case 20:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "magnetWhenOff";
    		break;

    	case 21:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "stepsWhenOff";
    		break;
    		
    	case 22:
    		isLongPref = false;
    		isBoolPref = false;
    		prefKey = "clock_alarm";
    		break;

    	case 23:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "lpa";
    		break;
    		
    	case 24:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "leEnle";
    		break;
    		
    	case 25:
    		isLongPref = false;
    		isBoolPref = true;
    		prefKey = "dsd";
    		break;
    		
    	case 26:
    		isLongPref = false;
    		isStringPref = true;
    		prefKey = "lcD";

			clearPref = !isVariableValue;
    		break;

    	default:
    		errMsg = "unknown pref: " + which;
    	}
	    	
		// In every case an error leaves prefKey null, so a rejected value is never stored.
		if(errMsg != null) {
			result = -3;
			Log.error("E", taskName + ": " + errMsg);
		}

		if(prefKey != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();

			// Clearing takes priority over the type flags. A string pref stores the decimal text
			// of the int value.
			if(clearPref) {
				Log.debug("E", "setPref: " + prefKey + " -> cleared");
				prefsEditor.remove(prefKey);
			} else if(isStringPref){
				Log.debug("E", "setPref: " + prefKey + " -> ???");
				prefsEditor.putString(prefKey, String.valueOf(value));
			} else if(isLongPref){
				Log.debug("E", "setPref: " + prefKey + " -> " + value);
				prefsEditor.putLong(prefKey, value); 
			} else if(isBoolPref){
				Log.debug("E", "setPref: " + prefKey + " -> " + boolValue);
				prefsEditor.putBoolean(prefKey, boolValue);
	    		// Writes mSi along with mFn, but only when Kid is enabled.
	    		if(Kid.isEnabled() && prefKey.equals("mFn")) {
					Log.debug("E", "setPref: mSi" + " -> " + boolValue);
					prefsEditor.putBoolean("mSi", boolValue);
				}
			} else {  
				Log.debug("E", "setPref: " + prefKey + " -> " + value);
				prefsEditor.putInt(prefKey, value); 
			}

			// commit writes synchronously, so the monitor and the log settings read the new value
			// below.
			prefsEditor.commit(); 

			// 24 and 25 affect logging only, and 23 and 26 notify nobody. Every other key is
			// passed to the monitor.
			switch(which) {
				case 24:
				case 25:
					Log.applyPrefs(prefs);
					break;
				case 23:
				case 26:
					break;
				default:
					MonitorService.prefChanged(this, prefKey);
			}
		}
	    	
		return result;
    } 
    
    private int makeCall(Action action, Bundle extras) {
    	final int ERR = -3;

    	String number = expandParam(action, 0, extras);
		final Intent intent = new Intent(
				getBoolArg(action, 1) ?
						Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri
				.parse("tel:" + Uri.encode(number)));

		return startIntentWithFlags(intent, true) ? -1 : ERR;
    }
 

    private int playMusic(String taskName, Action action, Bundle extras) {
    	final int ERR = -3;

    	String fileName = expandParam(action, 0, extras);

    	File actionFile = findSdFile(fileName, taskName, true, true, false);

		int vol = getIntParamChecked(action, 1, true, false, extras);

		int remstreamarg = getIntArg(action, 3);

		boolean block = action.getBoolArgument(4).getValue();

		if (actionFile == null || (vol == Integer.MAX_VALUE))
    		return ERR;

		if (!playMusicFile(actionFile, vol, action.getBoolArgument(2).getValue(), remstreamarg)) {
			logResource(821, new Object[]{taskName, getTrackTitle(actionFile)});
			return ERR;
		}

		// When blocking, the task gets a music deadline 99999 seconds away and returns -5.
		// Otherwise a wait of the same length is added and the action returns success.
		if (block) {
			groupDeadlines.put("Music", timeAfterSeconds(99999));
			return -5;
		} else {
			addWait("Music", 99999);
			return -1;
		}

    }

    private void updateCallLog(String taskName, Action action) {
    	int which = getIntArg(action, 0); 

    	// 0 only opens the recent calls screen and changes no records.
    	if(which == 0) {
    		startIntentWithFlags(new Intent("com.android.phone.action.RECENT_CALLS"), true);
    	} else {
			Uri cl_uri = CallLog.Calls.CONTENT_URI;
			ContentValues values = null;
			String w = null;

			switch (which) {
			case 1:
				w = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE;
				break;

			case 2:
				w = CallLog.Calls.TYPE + "="
						+ CallLog.Calls.INCOMING_TYPE;
				break;

			case 3:
				w = CallLog.Calls.TYPE + "="
						+ CallLog.Calls.OUTGOING_TYPE;
				break;

			case 5:
				values = new ContentValues();
				values
						.put(CallLog.Calls.NEW, 0);
				break;

			case 6:
				values = new ContentValues();
				values.put(CallLog.Calls.IS_READ, 1);
				break;

			default:
				break;
			}

			ContentResolver resolver = getContentResolver();

			// without values the matching records are deleted
			int rows = (values == null) ?
					resolver.delete(cl_uri,	w, null) :
					resolver.update(cl_uri, values, w, null);

			Log.debug("E", taskName + ": updated " + rows + " records");
		}
    }

    private void sendMediaButton() {
    	Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
    	i.putExtra(Intent.EXTRA_KEY_EVENT
				, new KeyEvent(KeyEvent.ACTION_UP
				, KeyEvent.KEYCODE_HEADSETHOOK));
    	
    	// Only receivers holding CALL_PRIVILEGED get this ordered broadcast, and only a key-up
    	// event is sent.
    	sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
    }
    
	private void stopJsi(int rc, boolean hadErr) {
		// Lock order is jsiEngines then taskQueue. Acquiring them the other way elsewhere could
		// deadlock.
		synchronized(jsiEngines) {

			Log.debug("E", "stop JSI " + rc + " error: " + hadErr);
			JsEngine j = (JsEngine) jsiEngines.get(rc);
			// A missing engine is expected after an error, so it is logged only on a clean stop.
			if (j == null) {
				if (!hadErr)
					Log.error("E", "stopJSI: " + rc + ": null");
			} else
				j.stop();

			String taskKey = ActionUtil.getJsiKey(rc);

			synchronized (taskQueue) {
				int taskId = -1;
				Task taskForClient = (Task) jobsByName.get(taskKey);

				if (taskForClient != null) {
					taskId = taskForClient.getId();
					if (hadErr)
						taskForClient.stop(hadErr);
				}

				// Called while holding taskQueue, before the task is told its action finished.
				removeWaitLocked(taskKey);

				if (taskForClient != null)
					taskForClient.actionFinished(taskId, hadErr ? ActionOutcome.Err : ActionOutcome.OK);
			}

			jsiEngines.remove(rc);
			Log.debug("E", "stopJSI " + rc + " done");
		}
    }

	private int endWait(Action action, Bundle bundle, int level) {
    	boolean abnormalExit = action.getBoolArgument(0).getValue();
    	int retVal = -1;

    	String taskName = expandParam(action, 1, bundle);

    	// An empty name ends the current level's wait. It releases players whose second key part
    	// equals the level and returns -3 on abnormal exit, otherwise -4.
    	if(TextUtils.isEmpty(taskName)) {
    		retVal = abnormalExit ? -3 : -4;
    		
    		releasePlayers(String.valueOf(level), true);  		
    	} else {
    		synchronized(taskQueue) {
    			// Stops every waiting, unfinished task with this name, not just the first. A task
    			// whose current action is 123 also has its shell run killed.
    			for(Task t: (List<Task>) taskQueue) {
    				if(t.isWaiting())
    					if(t.getName().equals(taskName)) {
    						if(!t.isDone()) {
    	    					Log.debug("E", "end wait stuff " + t.getDescription() + "/" + t.getRunId());
    	    					if(t.isWaiting())
    	    						releasePlayers(t.getName(), false);
    	    					if(t.getCurrentAction().getCode() == 123)
    	    						ShellRunner.kill(t.getRunId());
    	    					t.stop(abnormalExit);
    						}
    					}
    			}
    		}
    	}

    	return retVal;
    }

    private static void releasePlayers(String tag , boolean allVars) {
    	synchronized(mediaPlayers) {
    		// player keys hold two newline-separated parts; the flag selects which one must match
    		List<String> removeList = new ArrayList<String>();
    		for(Map.Entry<String, MediaPlayer> pair: ((Map<String, MediaPlayer>) mediaPlayers).entrySet()) {
    			String compKey = pair.getKey();
    			String parts[] = compKey.split("\n");
    	        String compTag = allVars ? parts[1] : parts[0];

    			if(compTag.equals(tag)) {
    	    		removeList.add(compKey);
    			}
    		}
    		// Keys are removed after the loop because removing during entrySet iteration would
    		// throw ConcurrentModificationException.
    		for(String key: removeList) {
    			releasePlayer((MediaPlayer) mediaPlayers.remove(key));
    		}
    	}
    }



	private static List itemList;





	private static volatile boolean bitmapFlag = false;






	private int sortArrayVariable(Action action, Bundle vars) {
		String arrayName = getActionValue(this, action, 0, vars);
		if (arrayName == null) return (-3);

		int actionCode = ListOp.mapIndex()[getIntArg(action, 1)];

		boolean getNames = actionCode != ListOp.VALUES_ONLY;
		boolean numerics = actionCode == ListOp.VALUES_ONLY || actionCode == ListOp.INTEGER_VALUES || actionCode == ListOp.DECIMAL_VALUES || actionCode == ListOp.NUMBER_VALUES || actionCode == ListOp.TEXT_VALUES;
		boolean strings  = actionCode == ListOp.VALUES_ONLY || actionCode == ListOp.TEXT_VALUES;

		List names = RingerUtil.getNames(this, arrayName, getNames, vars);
		List values = RingerUtil.getValues(this, arrayName, numerics, strings, vars);

		Log.d("E", "names: " + StringUtil.join(names));
		Log.d("E", "values: " + StringUtil.join(values));

		List s;
		// Codes at or below zero index outside orderCodes and throw; codes with no case below
		// leave both lists in the order they were read.
		switch (ListMaps.orderCodes[actionCode-1]) {
			case 2:
				s = new ArrayList();
				Set exists = new HashSet();
				// The first occurrence of each value is kept and the positions of later repeats
				// are collected, so values [a, b, a, c, b] give s = [2, 4].
				for (int i=0; i<values.size(); i++) {
					String val = (String)values.get(i);
					if (exists.contains(val)) s.add(i);
					else exists.add(val);
				}
				// order the duplicate indices before removing them
				Collections.sort(s, new IndexComparator(this));
				for (Iterator i = s.iterator(); i.hasNext(); ) {
					// Unboxing to int picks List.remove(int), so this removes by position rather
					// than by matching an Integer element. The same position is removed from
					// names, so names must be at least as long as values.
					int listIndex = (Integer)i.next();
					names.remove(listIndex);
					values.remove(listIndex);
				}
				Log.d("E", "new names: " + StringUtil.join(names));
				Log.d("E", "new values: " + StringUtil.join(values));
				break;

			case 3:
				Collections.reverse(values);
				break;

			case 4:
				Collections.rotate(values, -1);
				break;

			case 5:
				Collections.rotate(values, 1);
				break;

			case 6:
				Collections.shuffle(names);
				break;

			case 7:
				Collections.sort(values);
				break;

			case 8:
				Collections.sort(values);
				Collections.reverse(values);
				break;

			case 9:
				Collections.sort(values, new NumericComparator(this));
				break;

			case 10:
				Collections.sort(values, new NumericReverseComparator(this));
				break;

			case 11:
				Collections.sort(values, new LengthComparator(this));
				break;

			case 12:
				Collections.sort(values, new LengthReverseComparator(this));
				break;

			case 13:
				Collections.sort(values, new CaseComparator(this));
				break;

			case 14:
				Collections.sort(values, new CaseReverseComparator(this));
				break;
		}

		// With VALUES_ONLY only the values go back under arrayName; every other op writes names
		// and values together.
		if (actionCode == ListOp.VALUES_ONLY) {
			RingerUtil.putValues(this, arrayName, values, vars);
		} else {
			if (RingerUtil.isLocal(arrayName)) 
				RingerUtil.putVariables(names, values, vars);
			else
				RingerUtil.putArray(this, names, values);
		}

		RingerUtil.finishArray(this, arrayName, vars);

		return (-1);
	}

	private int clearArrayVariable(Action action, Bundle vars) {
		String arrayName = getActionValue(this, action, 0, vars);
		if (arrayName == null) return (-3);

		// An empty or missing array is left alone and still counts as success.
		if (RingerUtil.count(this, arrayName, vars) > 0)
			RingerUtil.clear(this, arrayName, vars);

		return (-1);
	}

	private boolean runInProxy(Action action, int priority, Bundle vars) {
		return startProxy(4, priority, 20, action, vars);
	}

	private void openSettings(Action action) {
		Intent intent = net.ixletro.android.tasker.Settings.makeIntent(this, true, getIntArg(action, 0));
		startIntentWithFlags(intent, true);
	}

	private void clearRunLog() {
		Intent intent = RunLog.makeIntent(this);
		startIntentWithFlags(intent, true);
	}

	private File getTaskFile(String actionName, Action action, int fileParamIndex, Bundle vars) {
		return makeSdFile(actionName, expandParam(action, fileParamIndex, vars), true);
	}

	private int runFileAction(String actionName, int priority, Action action, Bundle vars) {
		File file = getTaskFile(actionName, action, 0, vars);
		if (DocFileAccess.needsProxy(this, file, false, false, true)) {
			return runInProxy(action, priority, vars) ? (-1) : (-3);
		} else if (checkSdPath(file, actionName, false, false, true, false)) { 
			String text = expandParam(action, 1, vars);
			// The newline is added after expansion. Writing directly returns -5; handing off to
			// the proxy returns -1.
			if (getBoolArg(action, 3)) text += "\n";
			return DocFileAccess.writeText(this, text, file, getBoolArg(action, 2)) ? (-5) : (-3);
		} else
			return (-3);
	}

	private int setBluetoothState(String actionName, Action action) {
		int code = -1;
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null) {
			Log.e("E", actionName + ": no adapter");
			code = -3;
		} else {		
			int state = adapter.getState();
			boolean enabled = state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;

			int setState = toggleValue(enabled ? 1 : 0, action.getBoolParam(0).asInt());
			if (setState != (enabled ? 1 : 0)) {
				if (setState == 1) {
					// A switch-off still in progress is allowed to reach STATE_OFF before
					// enabling, and cancellation is checked after that wait.
					if (state == BluetoothAdapter.STATE_TURNING_OFF) waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					if (cancelled) {
						Log.d("E", actionName + ": skipping, time to leave");
					} else if (state == BluetoothAdapter.STATE_TURNING_ON) {
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
					} else if (adapter.enable()) {
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
					} else {
						notifyResource(1641, actionName);
						code = -3;
					}
					MonitorService.onBluetoothOn();
				} else {
					if (state == BluetoothAdapter.STATE_TURNING_ON) waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
					if (cancelled) {
						Log.d("E", actionName + ": skipping, time to leave");
					} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					} else if (adapter.disable()) {
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					} else {
						notifyResource(1641, actionName);
						code = -3;
					}
				}
			} else if (setState == 1) {
				MonitorService.onBluetoothOn();
			}
		}
		return code;
	}

	private void handleRunShell(Task task) {
		Bundle result = ShellRunner.getResultBundle(task.getId());
		if (result == null) {
			Log.e("E", "no result bundle for taskExeID " + task.getId());
		} else if (task.isFinished()) {
			Log.d("E", "handleRunShell: task finished already (interrupted?), skip");
		} else {
			Action action = task.getAction();
			Bundle v = task.getVars();
			String outputVariable = getActionValue(this, action, 3, v);
			String errorVariable = getActionValue(this, action, 4, v);
			String exitCodeVariable = getActionValue(this, action, 5, v);		
			String key = "res";

			// Bundle.getInt gives 0 when "res" is absent, so a missing exit code is treated as
			// success below.
			int code = result.getInt(key);
			if (!TextUtils.isEmpty(exitCodeVariable) && result.containsKey(key)) RingerUtil.putVariable(this, exitCodeVariable, String.valueOf(code), true, v, "rshellA");
			
			key = "out";
			if (result.containsKey(key)) {
				List<String> outputLines = result.getStringArrayList(key);
				if (outputLines.size() > 0) {
					if (!TextUtils.isEmpty(outputVariable)) RingerUtil.putVariable(this, outputVariable, StringUtil.join(outputLines, '\n'), true, v, "rshellB");
					if (task.wantsOutput()) {
						StringBuilder sb = task.getOutputBuilder();
						if (sb != null) {

							// Lines are joined with '\n' and no trailing newline, and are appended
							// right after whatever the builder already holds.
							boolean first = true;
							for (String line : outputLines) {
								if (first) first = false;
								else sb.append('\n');
								sb.append(line);
							}		
						}
					}
				}
			}

			key = "err";
			if (!TextUtils.isEmpty(errorVariable) && result.containsKey(key)) {
				List<String> errorLines = result.getStringArrayList(key);
				if (errorLines.size() > 0) RingerUtil.putVariable(this, errorVariable, StringUtil.join(errorLines, '\n'), true, v, "rshellFin");					
			}
			
			int myLevel = task.getExecutionId();
			task.setResultCode(code);
			if (code != 0 && action.stopOnFail()) task.markError(true);
			task.finish(myLevel, code == 0 ? ActionResult2.OK : ActionResult2.Err);
		}
	}

	private int handleReturnValue(Action action, Task task) {
		int code = -1;
		
		// The single-pass loop lets the break skip straight to the final check.
		do {
			if (!task.hasReturnVar()) {
				Log.d("E", action.getName() + ": skipping return of value, parent didn't specify return variable");
				break;
			}

			String returnVarSpec = task.getReturnVar();			
			String v = expandTaskArg(action, 0, task);

			// Iteration holds the queue lock. Every returning task that lists this task's id gets
			// the value, so more than one can receive it.
			synchronized(taskQueue) {
				for (Iterator i = taskQueue.iterator(); i.hasNext(); ) {
					Task queuedTask = (Task)i.next();
					if (queuedTask.isReturning() && queuedTask.getReturnIds().contains(task.getId())) {
						String rvar = RingerUtil.getVariableName(this, returnVarSpec, queuedTask.getVars(), "exe/doReturn");
						if (rvar == null) {
							Log.w("E", "return: bad return variable: " + returnVarSpec);
							code = -3;
						} else {
							// A local name is stored in the waiting task's own variables; any
							// other name goes through RingerUtil without them.
							if (RingerUtil.isLocal(returnVarSpec)) {
								queuedTask.putVariable(rvar, v);
							} else {
								RingerUtil.putVariable(this, rvar, v, "doReturn");
							}
						}
					}
				}
			}
		} while (false);

		// Returns -4 only when nothing failed and argument 1 is set; a task with no return
		// variable still reaches this check.
		if (code == -1 && getBoolArg(action, 1)) code = -4;

		return code;
	}

	private BluetoothAdapter getBluetoothAdapter() {
		return BluetoothHelper.usesDefaultAdapter() ? BluetoothHelper.getAdapter() : BluetoothHelper.getServiceAdapter(this);
	}

	private void openHomeScreen(Action action, Bundle vars) {
		// supports Fede launcher multiple home screens

		Intent intent = ListType.homeIntent();

		int screen = getIntParam(action, 0, vars);
		// A screen of zero or less adds no extras and opens the default home screen.
		if (screen > 0) {
			intent.putExtra("net.ixletro.android.tasker.extras.HOME_PAGE", screen);
			intent.putExtra("com.fede.launcher.extra.SCREEN", screen);
		}
		
		if (!startIntentWithFlags(intent, true)) notifyResource(925, new Object[0]);
	}

	private void waitForSceneCleanup() {
		// After scene codes 48 or 49 within the last 3000 ms, showing a scene pauses 200 ms first,
		// for example when the last action was 2500 ms ago.
		if ((lastCode == 48 || lastCode == 49) &&
				(System.currentTimeMillis() - lastActionTime) < 3000) {
			Log.d("E", "pre-show-scene wait for cleanup of old");
			waitMillis(200);
		} 		
	}

	private int runSceneJavaScript(Action action, Bundle vars) {
		if (SceneLookup.runScript(
				this, 
				expandParam(action, 0, vars),
				action.getStringParam(3).value,
				getBoolArg(action, 2)))
			return (-1);
		else
			return -3;
	}

	private int encodeFileToBase64(String actionName, Action action, int priority, Bundle vars) {
		String var = getActionValue(this, action, 1, vars);
		if (var == null) return -3;

		File file = getTaskFile(actionName, action, 0, vars); 

		if (DocFileAccess.needsProxy(this, file, false, true, false)) {
			return runInProxy(action, priority, vars) ? (-1) : (-3);
		} else {
			if (checkSdPath(file, actionName, false, true, true, false)) {
				byte[] data = DocFileAccess.readBytes(this, file);
				if (data != null) {
					// Base64.DEFAULT wraps its output in lines. An empty file encodes to an empty
					// string and returns -3.
					String encoded = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
					if (TextUtils.isEmpty(encoded)) {
						Log.e("E", actionName + ": base 64 encoding failed");
						return -3;							
					} else {
						RingerUtil.putVariable(this, var, encoded, true, vars, actionName);
						return -5;
					}
				} else {
					Log.e("E", actionName + ": " + var + ": no value");
				}
			}
		}

		return -3;
	}

	private int decodeBase64ToFile(String actionName, Action action, int priority, Bundle vars) {
		String var = getActionValue(this, action, 0, vars);
		if (var == null) return -3;

		File file = getTaskFile(actionName, action, 1, vars); 

		if (DocFileAccess.needsProxy(this, file, false, false, true)) {
			return runInProxy(action, priority, vars) ? (-1) : (-3);
		} else {
			if (checkSdPath(file, actionName, false, false, true, false)) {
				String data = RingerUtil.getVariable(this, var, vars);
				if (TextUtils.isEmpty(data)) {
					Log.e("E", actionName + ": " + var + ": no value");
					return -3;
				} 

				byte[] bytes;
				try {
					bytes = android.util.Base64.decode(data.getBytes(), android.util.Base64.DEFAULT);
				} catch (IllegalArgumentException e) {
					bytes = null;
				}
				// Data that is not base 64 or decodes to nothing returns -3 before the file is
				// touched.
				if (bytes == null || bytes.length == 0) {
					Log.e("E", actionName + ": decoding failed, is the data base 64 ?");
					return -3;
				} 

				if (DocFileAccess.writeBytes(this, bytes, file)) {
					return -5;
				}				
			}
		}

		return -3;
	}

	private int focusSceneElement(Action action, Bundle vars) {
		if (SceneLookup.focus(
				this, 
				expandParam(action, 0, vars),
				expandParam(action, 1, vars)
				))
			return (-1);
		else
			return -3;
	}

	private int scanMedia(String actionName, String x) {
		if (x.length() > 0) {
			File f = getSdFile(x, actionName, true, false, false, true, true);
			Log.d("E", actionName + ": scan " + f);

			if (f.exists() && f.isDirectory()) {
				return (connectAndScan(f, 12500) ? (-1) : (-3));
			} else {
				// A single file gets a fixed 1000 ms pause instead of waiting on a connection.
				MediaUtil.scan(this, f);
				waitMillis(1000);
				return (-1);
			}

		} else {
			File root = StringUtil.getSdRoot();

			Log.d("E", actionName + ": no file spec, scan root " + root);
			if (root == null) {
				notifyResource(778, new Object[0]);
				return (-3);
			} else {
				// SDK 19 and later walk the root through the scanner; older releases get the mount
				// broadcast.
				if (StringUtil.sdkInt() >= 19) {
					return (connectAndScan(root, 12500) ? (-1) : (-3));
				} else {
					Intent intent = StringUtil.mediaMountIntent();
					sendBroadcast(intent);
					return (-1);
				}
			}
		}
	}


	private boolean connectAndScan(File root, long scanTimeLimit) {
		boolean retVal = false;

		if (root != null) {
			MediaScannerConnection msc = new MediaScannerConnection(this, null);

			msc.connect();
			Log.d("E", "wait for media scanner connection...");
			// One start time covers both the connection wait and the file walk, so slow connection
			// eats into the same 12.5 s budget. A successful connection returns true even if the
			// walk later times out or is cancelled.
			long startTime = System.currentTimeMillis();
			while (!msc.isConnected() && (System.currentTimeMillis() - startTime) < 12500L && !cancelled) waitMillis(300);
			if (msc.isConnected()) {
				Log.d("E", "connected, starting scan");

				if (!cancelled) scanFileRecursive(root, msc, startTime, 12500L);
				Log.d("E", "scan finished, disconnect");
				msc.disconnect();
				retVal = true;
			} else {
				Log.e("E", "failed to connect to media scanner service");
				msc.disconnect();
			}
		}

		return retVal;
	}

	private boolean scanFileRecursive(File root, MediaScannerConnection msc, long startTime, long scanTimeLimit) {
		boolean retVal = true;
		if (cancelled) {
			Log.d("E", "scanFileAux: interrupted");
			retVal = false;
		} else if (System.currentTimeMillis() - scanTimeLimit < startTime) {
			if (root.isDirectory()) {
				File[] files = root.listFiles();
				// Depth-first walk. The first false result skips the remaining siblings and is
				// passed up; a null or empty listing counts as success.
				if (!StringUtil.isEmptyArray(files)) {
					for (File f : files)
						if (!scanFileRecursive(f, msc, startTime, scanTimeLimit)) {
							retVal = false;
							break;
						}
				}
			} else {
				msc.scanFile(root.toString(), null);
			}
		} else {
			Log.e("E", "scanFile: timeout scanning " + root);
			retVal = false;
		}
		return retVal;
	}

	private int setDefaultSmsApp(String actionName, Action action) {
		int code = (-1);
		int index = 0;

		String newPackage = action.getAppTarget(index).getPackageName();
		List apps = ListType.installedSmsApps(getPackageManager());
		// The target must be among the installed SMS apps. The already-default shortcut applies
		// only where DefaultAppHelper supports the check.
		if (StringUtil.indexOf(newPackage, apps) == -1) {
			Log.e("E", "actionName: " + newPackage + ": not a valid SMS app");
			code = -3;
		} else if (DefaultAppHelper.isSupported() && newPackage.equals(DefaultAppHelper.current(this))) {
			Log.d("E", actionName + ": " + newPackage + " is already default");
			code = -1;
		} else {
			Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			intent.putExtra("package", newPackage);
			if (startIntentWithFlags(intent, true)) {
				code = -1;
			} else {
				code = -3;
			}
		}
		return code;
	}

	private int playTone(String actionName, Action action, Bundle vars) {
		int code = -1;

		int freqIndex = 0, durationIndex = 1, volumeIndex = 2, typeIndex = 3;

		int freq = getIntParamChecked(action, freqIndex, true, false, vars);
		int duration = getIntParamChecked(action, durationIndex, true, true, vars);	
		int level = getIntParamChecked(action, volumeIndex, true, true, vars);	

		// resolveIntParam returns Integer.MAX_VALUE when a parameter cannot be resolved.
		if (freq == Integer.MAX_VALUE || duration == Integer.MAX_VALUE || level == Integer.MAX_VALUE) return (-3);

		int volumeType = getIntArg(action, typeIndex);

		Log.d("E", actionName + ": freq " + freq + " dur: " + duration + " stream: " + volumeType);

		// The level is cast to short, so values above 32767 wrap, for example 40000 becomes
		// -25536.
		ToneTrack t = new ToneTrack(freq, duration, (short)level);
		if (t.start(volumeType)) {
			Log.d("E", actionName + ": wait for track to finish");
			waitForTrack(t, 100);
			Log.d("E", actionName + ": done");
		} else {
			code = (-3);
		}
		// The track is released on both the success and the failure path.
		t.release();
		return code;
	}

	private int playMorseCode(String actionName, Action action, Bundle vars) {
		int freqIndex = 1, dotDurationIndex = 2, volumeIndex = 3, typeIndex = 4;

		int freq = getIntParamChecked(action, freqIndex, true, false, vars);
		int dotDuration = getIntParamChecked(action, dotDurationIndex, true, true, vars);	
		int volume = getIntParamChecked(action, volumeIndex, true, true, vars);	

		if (freq == Integer.MAX_VALUE || dotDuration == Integer.MAX_VALUE || volume == Integer.MAX_VALUE) return (-3);

		int volumeType = getIntArg(action, typeIndex);

		String sequence = expandParam(action, 0, vars);
		if (TextUtils.isEmpty(sequence)) {
			return (-3);
		}

		// One dot track and one dash track are built once and restarted for every symbol.
		ToneTrack dotTone = new ToneTrack(freq, MorseCode.symbolLength(0, dotDuration), (short)volume);
		ToneTrack dashTone = new ToneTrack(freq, MorseCode.symbolLength(1, dotDuration), (short)volume);


		boolean ok = true;

		for (Iterator si = MorseCode.parse(sequence).iterator(); si.hasNext(); ) {

			int code = ((Integer)si.next()).intValue();
			ToneTrack tone = null;
			long sleep = 0;

			// 0 is a dot, 1 a dash, 2 to 4 are pauses
			switch (code) {
				case 0: tone = dotTone; break;
				case 1: tone = dashTone; break;
				case 2:
				case 3:
				case 4: sleep = MorseCode.symbolLength(code, dotDuration); break;
				// An unknown sign has neither a tone nor a pause, so it is skipped after logging.
				default: Log.w("E", actionName + ": unknown morse sign: " + code);
			}

			if (tone != null) {
				if (tone.start(volumeType)) waitForTrack(tone, 7); else {
					ok = false;
					break;
				}
			} else if (sleep != 0) {
				waitMillis(sleep);
			}
			
			// Cancellation is checked once per symbol, after its tone or pause completes.
			if (cancelled) break;
		}

		dotTone.release();
		dashTone.release();
		
		return ok ? (-1) : (-3);
	}

	private void waitForTrack(ToneTrack t, long wait) {
		long end = t.duration();
		long startTime = System.currentTimeMillis();
		while (!cancelled && !t.isDone() && System.currentTimeMillis() < startTime + end) waitMillis(wait);
	}

	private void runWebSearch(Action action, Bundle vars) {
		boolean actualURL = getBoolArg(action, 1);
		String paramValue = expandParam(action, 0, vars);
		Intent searchIntent = new Intent(actualURL ? Intent.ACTION_WEB_SEARCH : Intent.ACTION_SEARCH);
		searchIntent.putExtra("query", paramValue);
		startIntentWithFlags(searchIntent, true);
	}

	private int openFiler(Action action, String pathSpec, String fileMatch) {
		int code = -1;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName("net.ixletro.android.filer", "net.ixletro.android.filer.Filer");

		if (pathSpec.length() > 0) {
			File root = StringUtil.getSdRoot();
			if (root == null) {
				code = -3;
			} else {
				// pathSpec is taken relative to the storage root.
				String path = new File(root, pathSpec).toString();
				intent.putExtra("start_dir", path);
			}
		}

		if (code != -3) {
			if (fileMatch.length() > 0)
				intent.putExtra("file_match", fileMatch);

			intent.putExtra("show_hidden", action.getBoolParam(2).asBoolean());

			// A failed start is only logged and still returns -4; -3 comes only from a missing
			// storage root.
			code = -4;
			if (!startIntentWithFlags(intent, false))
				logResource(267, new Object[] {});
		}

		return code;
	}

	private int launchApp(String actionName, Action action, Bundle vars) {
		int code = (-3);

		boolean nowindowFlag = getBoolArg(action, 3);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		String param = expandParam(action, 1, vars);

		int thisActionCode = action.getCode();
		ComponentName compName;
		// Only code 20 uses the app target and an optional data URI; other codes launch
		// MonitorService's component, and a null one returns -3.
		if (thisActionCode == 20) {
			AppTarget target = action.getAppTarget(0);
			// a package alone launches its launcher activity; none found returns -3
			Intent launcher = target.getClassName() == null ? getPackageManager().getLaunchIntentForPackage(target.getPackageName()) :
				new Intent().setClassName(target.getPackageName(), target.getClassName());
			compName = (launcher == null) ? null : launcher.getComponent();
			if (!TextUtils.isEmpty(param)) {
				Uri uri = Uri.parse(param);
				intent.setData(uri);
			}
		} else {
			compName = MonitorService.getHomeComponent();
		}
		if (compName != null) {			
			intent.setComponent(compName);
			if (!nowindowFlag) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}

			// Code 22 always passes true; the others take it from boolean parameter 2.
			boolean ok = (thisActionCode == 22) ? startIntentWithFlags(intent, true) :
				startIntentWithFlags(intent, action.getBoolParam(2).asBoolean()); 

			if (!ok) {
				logResource(1689, new Object[] {actionName, compName.getClassName()});
			} else {
				code = (-1);
			}
		}
		return code;
	}

	private int performTask(String actionName, Action action, Task currentTask, Bundle vars, ActionResult result) {
		String taskName = expandParam(action, 0, vars);

		ConfigStore cs = ConfigStore.get(this);
		Task task = (cs == null) ? null : cs.getTask(taskName);
		// The target name is recorded even when the lookup fails.
		result.targetName = taskName;

		int code = -1; 

		if (task == null) {
			logResource(2129, new Object [] {taskName});
			code = -3;
		} else {
			Task subTask = task.newSubtask();

			// The offset is resolved against the current task's variables, and the subtask's
			// priority is the group's base priority plus this offset.
			int priorityOffset = getIntParamChecked(action, 1, true, false, currentTask.getVars());

			// Waiting depends on the raw parameter being non-empty; the name it resolves to must
			// also be valid, or the action fails with -3.
			boolean waits = action.getStringParam(4).value.length() > 0;

			String returnVar = null;
			if (waits) {
				returnVar = getActionValue(this, action, 4, vars);
			}

			if ((waits && returnVar == null) || (priorityOffset == Integer.MAX_VALUE))
				code = -3;				
			else {
				boolean isSync = action.getBoolParam(5).asBoolean();
				// A synchronous call returns -4, an asynchronous one -1.
				code = isSync ? -4 : -1;

				subTask.setPriority(MonitorService.getBasePriority(currentTask.getGroup()) + priorityOffset);

				for (int vi=2; vi<=3; vi++) {
					String parameterValue = action.getStringParam(vi).value;
					// Emptiness is checked before expansion, so a parameter that expands to
					// nothing is still passed. vi 2 and 3 map to varNameFor(1) and varNameFor(2).
					if (parameterValue.length() > 0) {
						String varName = Task.varNameFor(vi - 2 + 1);
						subTask.putVariable(varName, expandTaskArg(action, vi, currentTask));
					}
				}
				if (waits)
					subTask.putVariable("return", returnVar);

				result.task = subTask;
			}
		}
		return code;
	}


	private static List sharedItems;
	private static boolean staticFlag;
	private static boolean extraStaticFlag;
	private static volatile Bitmap sharedBitmap = null;
	private static volatile boolean volatileFlag = false;
	static Object sharedLock = new Object();
	private static Pattern otherCachedPattern = null;
	List pendingItems = new ArrayList<>();

	private int playMidi(String logName,
		Action action,
		Bundle bundle)
	{
		final String source = "E";

		int result = -3;

		final UsbManager um = USBHandler.getManager(this);

		// Integer.MAX_VALUE means the parameter could not be read. The same value is the beat
		// length and a final wait after the score ends.
		final int duration = getIntParamChecked(action, 2, true, false, bundle);

		if (duration == Integer.MAX_VALUE)
			result = -3;
		else if (um == null)
		{
			Log.error(source, "no USB manager");
			result = -3;
		}
		else
		{
			final UsbDevice device = USBHandler.findDevice(um, 1, 3);
			if (device == null)
			{
				Log.error(source, logName + ": no midi device");
				result = -3;
			}
			else
			{
	    		final MidiOutput midi = MIDIHandler.openOutput(um, device);
	    		if (midi == null)
	    		{
    				Log.error(source, logName + ": no midi output device");
    				result = -3;
	    		}
	    		else
	    		{
					final int program = getIntArg(action, 1);

					try
					{
						// The program argument indexes the offsets table directly.
						final int unit = MidiKeys.offsets()[program];

						final String patternSpec = expandParam(action, 3, bundle);

						final int overdub = 0;
						// The overdub value of 0 is passed as the track for every MIDI event.
						playScore(midi, overdub, unit, patternSpec, duration);

						waitMillis(duration);
					}
					finally
					{
						midi.close();
					}
					result = -1;
	    		}
			}
		}
		return result;
	}

	private boolean playScore(final MidiOutput midi,
			final int track,
			final int unit,
			final String score,
			int beatDuration)
	{
		final String source ="E";

		Log.debug(source, "got score\n" + score);

		final ArrayList channelBeats = new ArrayList();
		final ArrayList channelNotes = new ArrayList();
		final ArrayList channelVelocity = new ArrayList();
		final ArrayList channelVoices = new ArrayList();

		final String[] paras = score.split("\n+\\s*\n+");

		ArrayList channelFinished = new ArrayList();

		for (String para : paras)
		{
			para = para.trim();
			Log.debug(source, "process paragraph: " + para);

			int largest = 0;
			for (int c = 0; c < channelBeats.size(); c++)
			{
				final int l = ((ArrayList)channelBeats.get(c)).size();
				if (l > largest)
					largest = l;
			}

			String[] channelDefs;

			if (para.indexOf('\n') == -1)
				channelDefs = new String[] {para};
			else
				channelDefs = para.split("\n");

			// consume channel spec, add channel if necessary
			for (int c = 0; c < channelDefs.length; c++)
			{
				if (c < channelFinished.size() && (Boolean)channelFinished.get(c))
					continue;

				final String channelDef = channelDefs[c].trim();
				if (channelDef.length() > 0)
				{
					ArrayList beats;
					if (c < channelBeats.size())
					{
						beats = (ArrayList)channelBeats.get(c);
						// Before this paragraph's beats are added, every channel is padded with
						// rests to the longest channel so paragraphs start together. If channel 0
						// holds 8 beats and channel 1 holds 4, channel 1 gets 4 rests first.
						while (beats.size() < largest)
							beats.add(MidiNotes.REST);
					}
					else
					{
						beats = new ArrayList();
						while (beats.size() < largest)
							beats.add(MidiNotes.REST);
						channelFinished.add(false);
						channelBeats.add(beats);
						channelNotes.add(new HashMap());
						channelVelocity.add(100);
						channelVoices.add("0.0.0");

						setMidiVoice(midi, track, c, "0.0.0");
					}

					// consume spaces, build beats
					final String[] beatDefs = channelDef.split("\\s+");

					for (final String beatDef : beatDefs)
					{
						if (beatDef.length() > 0)
						{
							boolean addBeat = true;

							char firstChar = beatDef.charAt(0);

							int qCommentPos = beatDef.indexOf('\'');
							int dQCommentPos = beatDef.indexOf('"');

							// '"' is checked before '\'', so a token holding both ends the channel
							// for good. The text before either mark is still kept as a beat, and
							// the break drops the rest of the line.
							if (dQCommentPos != -1)
							{
								channelFinished.set(c, true);

								String remainder = beatDef.substring(0, dQCommentPos);
								if (remainder.length() > 0)
									beats.add(remainder);
								addBeat = false;
								break;
							}
							else if (qCommentPos != -1)
							{
								String remainder = beatDef.substring(0, qCommentPos);
								if (remainder.length() > 0)
									beats.add(remainder);
								addBeat = false;
								break;
							}
							else if (firstChar == '|')
								addBeat = false;
							else if (beatDef.length() > 1 && firstChar == '-')
							{
								// skip '-'
								final Integer number = StringUtil.toInteger(beatDef.substring(1));
								if (number == null || number < 0 || number > 256)
									Log.error(source, "bad rest format: " + beatDef);
								else
									for (int b = 0; b < number; b++)
										beats.add(MidiNotes.REST);

								addBeat = false;
							}

							if (addBeat)
							{
								if (beatDef.length() > 0)
									beats.add(beatDef);
							}
						}
					}
				}
			}
		}

		// print out given beats
		for (int c = 0; c < channelBeats.size(); c++)
		{
			final List beats = (List)channelBeats.get(c);
			Log.debug(source, "channel " + c + " beats: " + StringUtil.join(beats));
		}

		long startTime = 0;
		long lastBeatTime = startTime;
		boolean cancelled = this.cancelled;
		boolean finished = false;
		while (!finished && !cancelled)
		{
			final long roundStart = System.currentTimeMillis();
			int channelsLeft = 0;

			// lastBeatTime starts at 0, so the first round always plays a beat.
			final boolean doBeat = (roundStart - lastBeatTime) >= beatDuration;

			for (int c = 0; c < channelBeats.size(); c++)
			{
				// stop notes that are due
				HashMap rnotes = (HashMap)channelNotes.get(c);
				stopDueNotes(midi, track, c, (Integer)channelVelocity.get(c), roundStart, rnotes);

				if (doBeat)
				{
					// play next beat

					ArrayList beats = (ArrayList)channelBeats.get(c);
					if (beats.size() > 0)
					{
						final String beatSpecs = (String)beats.remove(0);
						Log.debug(source, "channel " + c + " beat " + beatSpecs);

						if (beatSpecs.length() == 0)
							Log.error(source, "ignoring empty beat spec");
						else
						{
							if (beatSpecs.charAt(0) == '-')
								Log.debug(source, "rest");
							else
							{
								String[] noteSpecs;
								if (beatSpecs.indexOf(',') == -1)
									noteSpecs = new String[]{beatSpecs};
								else
									noteSpecs = beatSpecs.split(Pattern.quote(","));

								for (final String n : noteSpecs)
								{
									if (TextUtils.isEmpty(n))
										Log.error(source, "ignoring empty note spec in " + beatSpecs);
									else
									{
										if (n.charAt(0) == '@')
										{
											// set channel voice
											if (n.length() == 1)
												Log.error(source, "ignoring empty voice in " + beatSpecs);
											else
											{
												channelVoices.set(c, n.substring(1));
												setMidiVoice(midi, track, c, n.substring(1));
											}
										}
										else if (n.charAt(0) == '!')
										{
											final int o = parseVelocity(n);
											if (o != -1)
												channelVelocity.set(c, o);
										}
										else
										{
											String noteSpec = n;
											while (noteSpec.length() > 0)
											{
												// note, then an optional modifier chosen by its first char
												float lengthMultiplier;
												int overrideVel;
												String noteVoice;

												int len = 1;
												if (noteSpec.length() > 1)
												{
													// an accidental after the first char belongs to the note
													final char second = noteSpec.charAt(1);
													// A note is one character, then an optional '#' or
													// '_', then any digits. In "C#4*2" the note is "C#4"
													// and "*2" is its modifier.
													if ((second == '#') || (second == '_'))
														len++;
													while (len < noteSpec.length() && Character.isDigit(noteSpec.charAt(len)))
														len++;
												}

												Log.debug(source, "note length: " + len + " rem: " + noteSpec);

												final String note = noteSpec.substring(0, len);
												final int noteNumber = MidiNotes.noteNumber(note, unit);
												noteSpec = noteSpec.substring(len);

												// Only one modifier is taken per note. If the note
												// is not recognised, no modifier is read, and the
												// loop goes on from the remainder.
												if (noteNumber == -1 || noteSpec.length() <= 0)
												{
													lengthMultiplier = 1f;
													overrideVel = -1;
													noteVoice = null;
												}
												else
												{
													char modifierChar = noteSpec.charAt(0);
													if ((modifierChar == '*') || (modifierChar == '/'))
													{
														// length modifier
														int lenMultLen = 1;
														while (lenMultLen < noteSpec.length() && Character.isDigit(noteSpec.charAt(lenMultLen)))
															lenMultLen++;

														final Integer multiplier = StringUtil.toInteger(noteSpec.substring(1, lenMultLen));
														if (multiplier != null)
															lengthMultiplier = (modifierChar == '/') ? (1f / multiplier) : multiplier;
														else
															lengthMultiplier = 1;

														noteSpec = noteSpec.substring(lenMultLen);

														overrideVel = -1;
														noteVoice = null;
													}
													else if (modifierChar == '@')
													{
														// extract voice programme number
														int vlen = 1;
														while (vlen < noteSpec.length() && (Character.isDigit(noteSpec.charAt(vlen)) || noteSpec.charAt(vlen) == '.'))
															vlen++;
														final String overrideVoice = noteSpec.substring(1, vlen);
														noteSpec = noteSpec.substring(vlen);

														lengthMultiplier = 1;
														overrideVel = -1;
														noteVoice = overrideVoice;
													}
													else if (modifierChar == '!')
													{
														// extract velocity value
														int vlen = 1;
														while (vlen < noteSpec.length() && (Character.isDigit(noteSpec.charAt(vlen))))
															vlen++;
														final Integer velocity = parseVelocity(noteSpec.substring(0, vlen));
														noteSpec = noteSpec.substring(vlen);

														lengthMultiplier = 1;
														// parseVelocity returns -1 on a bad value, and -1
														// here means the channel's current velocity is used.
														overrideVel = (velocity == null) ? -1 : velocity;
														noteVoice = null;
													}
													else
													{
														lengthMultiplier = 1f;
														overrideVel = -1;
														noteVoice = null;
													}
												}

												if (noteNumber == -1)
													Log.error(source, "bad note spec: " + noteSpec);
												else
												{
													// A per-note voice applies only to this noteOn. The
													// channel voice is set again right after the note
													// starts.
													if (noteVoice != null && midi != null)
														setMidiVoice(midi, track, c, noteVoice);

													// Every note started in a round is timed from the
													// round start, not from when its own noteOn is sent.
													final long eventTime = roundStart;

													final int velocity = (overrideVel == -1) ? (Integer)channelVelocity.get(c) : overrideVel;

													Log.debug(source, "midi play channel " + c + " note " + noteNumber + " vel " + velocity);

													if (midi != null)
														midi.noteOn(track, c, noteNumber, velocity);

													// add note end time in the map indexed by note
													rnotes.put(noteNumber, eventTime + (long)(lengthMultiplier * beatDuration));

													// reset to channel voice
													if (noteVoice != null && midi != null)
														setMidiVoice(midi, track, c, (String) channelVoices.get(c));

												}
											}
										}
									}
								}
							}
						}

						channelsLeft++;
					}

					// This only changes on beat rounds. With no channels it stays at 0, and the
					// loop ends after the first round.
					lastBeatTime = roundStart;
				}
			}

			// Playback ends only on a beat round where no channel had a beat left and no note is
			// still sounding. So the last notes always get their full length.
			Log.debug(source, "roundEnd: processBeats: " + doBeat + " activeChannels: " + channelsLeft + " notes#: " + countNotes(channelNotes));

			// are there any notes left to finish playing?
			finished = doBeat && (channelsLeft == 0) && countNotes(channelNotes) == 0;

			if (!finished)
			{
				// calculate how long to sleep
				long sleepTime = nextWakeDelay(channelNotes, lastBeatTime, beatDuration, roundStart);
				// The wait runs until the earlier of the next note end or the next beat. An
				// overdue time still waits 20 ms so the loop never spins.
				if (sleepTime <= 0)
					sleepTime = 20;

				Log.debug(source, "--- wait " + sleepTime);

				waitMillis(sleepTime);
			}

			// Cancellation is read only once per round, so it takes effect at the latest after one
			// wait.
			cancelled = this.cancelled;
		}

		if (cancelled)
		{
			// make sure all notes off
			for (int c = 0; c < channelBeats.size(); c++)
			{
				HashMap rnotes = (HashMap)channelNotes.get(c);
				// Long.MAX_VALUE makes every remaining note count as due, so none is left sounding
				// after a cancel.
				stopDueNotes(midi, track, c, 127, Long.MAX_VALUE, rnotes);
			}
		}

		return true;
	}

	private static void setMidiVoice(MidiOutput midi, int track, int channel, String voiceSpec)
	{
		final String source ="E";

		// Voice parts in order are bank MSB (controller 0), bank LSB (controller 32), then
		// program. A part of -1 is left unchanged. New channels start at "0.0.0".
		final Integer voiceParts[] = MidiNotes.parseVoice(voiceSpec);
		if (voiceParts != null)
		{
			for (int c = 0; c < voiceParts.length; c++)
			{
				final int part = voiceParts[c];
				if (part != -1)
				{
					if (c == 0)
					{
						// bank select MSB
						Log.debug(source, "midi set channel " + channel + " msb to " + part);
						if (midi != null)
							midi.controlChange(track, channel, 0, part);
					}
					else if (c == 1)
					{
						// bank select LSB
						Log.debug(source, "midi set channel " + channel + " lsb to " + part);
						if (midi != null)
							midi.controlChange(track, channel, 32, part);
					}
					else
					{
						// voice
						Log.debug(source, "midi set channel " + channel + " program to " + part);
						if (midi != null)
							midi.programChange(track, channel, part);
					}
				}
			}
		}
	}

	private static long countNotes(final ArrayList channelNotes)
	{
		int total = 0;
		for (Object o : channelNotes)
		{
			final HashMap rmap = (HashMap)o;
			total += rmap.size();
		}
		return total;
	}

	/**
	 * Example: last beat at 1000, beat length 500, earliest note end at 1300, now 1100. The result
	 * is min(1300, 1500) - 1100 = 200. With no notes, only the beat time counts.
	 */
	private static long nextWakeDelay(final ArrayList channelNotes, long startingBeatTime, long beatLength, long now)
	{
		final long nextBeatTime = startingBeatTime + beatLength;

		long earliestNote = Long.MAX_VALUE;
		for (final Object o : channelNotes)
			for (final Long endTime : (Collection<Long>)((HashMap)o).values())
				earliestNote = (endTime < earliestNote) ? endTime : earliestNote;

		return Math.min(earliestNote, nextBeatTime) - now;
	}

	// result: velocity index or -1 for fail
	private static int parseVelocity(final String str)
	{
		final String source = "E";

		final int FAIL = -1;

		int result = FAIL;

		if (str.length() == 1)
			Log.error(source, "ignoring empty velocity in " + str);
		else
		{
			final String vString = str.substring(1);

			Integer velocityIndex = StringUtil.toInteger(vString);
			if (velocityIndex == null)
				Log.error(source, "bad o spec: " + vString);
			else
			{
				if ((velocityIndex < 0) || (velocityIndex > 127))
					Log.error(source, "bad velocity index: " + velocityIndex);
				else
					result = velocityIndex;
			}
		}

		return result;
	}

	// stop and remove the notes whose end time is not after now
	private static void stopDueNotes(final MidiOutput midi,
			final int track,
			final int channel,
			final int velocity,
			final long now,
			HashMap noteLookup)
	{
		final String source = "E";

		// The keys are copied to an array first so entries can be removed while looping.
		for (final Object o : noteLookup.keySet().toArray())
		{
			final int note = (Integer)o;

			final long endTime = (Long) noteLookup.get(note);
			if (endTime <= now)
			{
				noteLookup.remove(note);
				Log.debug(source, "midi channel " + channel + " stop note " + note);
				if (midi != null)
					midi.noteOff(track, channel, note, velocity);
			}
		}
	}

	private int setTimer(final Action action, final Bundle bundle)
	{
		int result = -3;

		//setTimer: seconds, message, show UI?
		final int secs = getIntParam(action, 0, bundle);
		final int TIMER_FAIL = Integer.MAX_VALUE;
		if (secs != TIMER_FAIL)
		{
			final String message = expandParam(action, 1, bundle);
			final boolean notSilent = getBoolArg(action, 2);

			// A length of 0 or less leaves LENGTH out. SKIP_UI is the inverse of the show-UI flag,
			// and an empty message is not sent.
			final Intent setTimerIntent = new Intent("android.intent.action.SET_TIMER");
			if (secs > 0)
				setTimerIntent.putExtra("android.intent.extra.alarm.LENGTH", secs);
			setTimerIntent.putExtra("android.intent.extra.alarm.SKIP_UI", !notSilent);
			if (message.length() > 0)
				setTimerIntent.putExtra("android.intent.extra.alarm.MESSAGE", message);

			if (startIntentWithFlags(setTimerIntent, true))
				result = -1;
		}
		return result;
	}


	private int joinVariable(final String logName,
			final Action action,
			final Task task,
			final Bundle bundle)
	{
		int result = -3;

		final String varName = getActionValue(this, action, 0, bundle);
		if (varName != null)
		{
			final boolean clear = action.getBool(2).isSet();

			final String separator = expandTaskArg(action, 1, task);
			final StringBuilder sb = new StringBuilder(1024);

			final List subVarNames = RingerUtil.getArrayNames(this, varName, true, bundle);
			for (final String subVarName : (List<String>) subVarNames)
			{
				final String val = RingerUtil.getValue(this, subVarName, bundle);
				// The separator goes only between values, so one element gives its value alone and
				// no elements give "".
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(val);
			}

			// clear 'em all
			if (clear)
				for (final String subVarName : (List<String>) subVarNames)
					RingerUtil.clear(this, subVarName, bundle);

			setVariableFromTask(varName, sb.toString(), task, logName);

			result = -1;
		}
		return result;
	}

	private int randomToVariable(final String logName,
			final Action action,
			final Task task,
			final Bundle bundle)
	{
		final Random r = new Random();
		int result = -3;

		final String varName = getActionValue(this, action, 0, bundle);
		final int min = getIntParamChecked(action, 1, false, false, bundle);
		final int max = getIntParamChecked(action, 2, false, false, bundle);

		if ((varName == null) || (min == Integer.MAX_VALUE) || (max == Integer.MAX_VALUE))
			result = -3;
		else
		{
			if (max < min)
			{
				Log.error("E", logName + ": odd range: " + min + " - " + max);
				result = -3;
			}
			else
			{
				// Both ends are included. min 3, max 5 gives nextInt(3) + 3, so 3 to 5; min equal
				// to max always gives min.
				final int value = r.nextInt((max - min) + 1) + min;

				setVariableFromTask(varName, Integer.toString(value), task, logName);
				result = -1;
			}
		}
		return result;
	}

	private int setCallFilter(final Action action,
			final String source,
			final String logName)
	{
		final int add = action.getCode();

		SharedPreferences sharer = this.getSharedPreferences(SetupCallFilter.FILTER_PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharer.edit();

		final boolean alreadyPresent = sharer.contains(source);
		// Code 99 removes a source, and an empty source wipes every filter. Other codes add a
		// source only when it is absent. An empty source is stored under "*", with "block" for
		// code 95 and logName otherwise.
		if (add == 99)
		{
			if (source.length() == 0)
				editor.clear();
			else
			{
				if (alreadyPresent)
					editor.remove(source);
			}
		}
		else
		{
			if (!alreadyPresent)
			{
				final String pref = source.length() == 0 ? "*" : source;
				if (add == 95)
					editor.putString(pref, "block");
				else
					editor.putString(pref, logName);
			}
		}
		editor.commit();
		StringUtil.onPrefsChanged(this, false);

		// The flag that lists the filters is at boolean index 2 for code 97 and index 1 for all
		// other codes.
		if (action.getBool((add == 97) ? 2 : 1).isSet())
		{
			final Map<String, ?> prefs = sharer.getAll();
			String list = "";
			for (Map.Entry<String, ?> e : prefs.entrySet())
			{
				String source2 = e.getKey();
				if (source2.equals("*"))
					source2 = ResourceStrings.get(this, 2177, new Object[0]);
				list += (list.length() > 0) ? ("\n" + source2) : source2;
				list += (" --> " + e.getValue());
			}
			sendUiMessage(ResourceStrings.get(this, 488, new Object[0]),
					list.length() > 0 ? list : ResourceStrings.get(this, 1518, new Object[0]),
					1);
		}

		return -1;
	}

	private void openContacts(final Action action)
	{
		final String source = "E";

		String name = null;
		final int type = action.getInt(0).getValue();

		// Only types 0 to 2 start an intent. Any other type just logs a warning.
		switch (type)
		{
		case 0:
			name = "com.android.contacts.action.LIST_STARRED";		// favourites
			break;
		case 1:
			name = "com.android.contacts.action.LIST_FREQUENT";
			break;
		case 2:
			name = "com.android.contacts.action.LIST_STREQUENT";
			break;
		default:
			Log.warning(source, "contacts: bad type " + type);
			break;
		}

		if (name != null)
			startIntentWithFlags(new Intent(name), true);
	}

	private int cancelNotification(Action action, String id)
	{
		int result = -3;

		final NotificationManager nman = (NotificationManager)ServiceLocator.getService(this, Context.NOTIFICATION_SERVICE, "E", "execn");
		if (nman == null)
		{
			logResource(1825, new Object[0]);
			result = -3;
		}
		else
		{

			// Each id pref is released while its entries still exist. Keys are notification ids
			// and values are task names; the id prefs are cleared only after that.
			if (id.length() == 0)
			{
				// cancel all
				getTaskPrefs().edit().clear().commit();
				// clear id prefs
				for (Map.Entry<String, ?> e : getIdPrefs().getAll().entrySet())
				{
					String taskName = (String)e.getValue();
					int nid = Integer.parseInt(e.getKey());
					NotificationTasks.release(this, taskName, nid);
				}
				getIdPrefs().edit().clear().commit();

				nman.cancelAll();

				result = -1;
			}
			else
			{
				int nid = getPrefInt(id);
				// An unknown id still counts as success. The user is told only when that option is
				// set.
				if (nid == -1)
				{
					if (action.getBool(1).isSet())
						notifyResource(239, new Object[]{id});

					result = -1;
				}
				else
				{
					getTaskPrefs().edit().remove(id).commit();
					cancelNotification(nman, nid);
					result = -1;
				}
			}
		}
		return result;
	}

	private int extractArchive(String logName, Action action, int priority, Bundle bundle)
		throws FileNotFoundException
	{
		int result = -3;

		File archiveFile = getTaskFile(logName, action, 0, bundle);
		// When document access is needed, the work is handed to the timed path, and success here
		// only means it was started.
		if (DocFileAccess.needsAccess(this, archiveFile, false, true, true))
		{
			if (runInProxy(action, priority, bundle))
				result = -1;
		}
		else
		{
			if (checkSdPath(archiveFile, logName, false, false, true, false))
			{
				if (!archiveFile.toString().endsWith(".zip"))
					// append extension
					archiveFile = StringUtil.appendExtension(archiveFile, ".zip");

				if (!DocFileAccess.exists(this, archiveFile))
				{
					logResource(1280, new Object[]{logName, archiveFile.toString()});
					result = -3;
				}
				else
				{
					if (DocFileAccess.extract(this, archiveFile))
					{
						if (action.getBool(1).isSet())
							if (!DocFileAccess.delete(this, archiveFile))
								notifyResource(577, new Object[]{archiveFile.toString()});

						// The archive operations return -5 on success, unlike the -1 used
						// elsewhere. The source is deleted only after extraction succeeded, and a
						// failed delete only notifies.
						result = -5;
					}
					else
						logResource(670, new Object[]{archiveFile.getName()});
				}

			}
			else
				result = -3;
		}
		return result;
	}

	private int zipFiles(String logName, Action action, int priority, Bundle bundle)
			throws FileNotFoundException
	{
		final String source = "E";

		int result = -3;

		List sourceFiles = new ArrayList();

		final String archiveSourceName = expandParam(action, 0, bundle);
		String[] sourceNames = archiveSourceName.split("\n");
		if (sourceNames != null)
		{
			boolean allOK = true;
			for (String sourceName2 : sourceNames)
			{
				File file = makeSdFile(logName, sourceName2, true);

	            // Any source that needs document access hands off the whole action at once. The
	            // sources already checked are not zipped here.
	            if (DocFileAccess.needsAccess(this, file, false, true, false))
	            	return runInProxy(action, priority, bundle) ? -1 : -3;
	            else if (!checkSdPath(file, logName, false, true, true, true))
	            {
					allOK = false;
					break;
	            }
	            else
	            	sourceFiles.add(file);
			}

			// One bad source path fails the whole zip.
			if (!allOK)
				sourceFiles = null;
		}

		// archive name specified?
		File archiveFile;
		if (expandParam(action, 3, bundle).length() > 0)
		{
			archiveFile = getTaskFile(logName, action, 3, bundle);

			if (DocFileAccess.needsAccess(this, archiveFile, false, true, true))
			{
            	result = runInProxy(action, priority, bundle) ? -1 : -3;
				return result;
            }
            else if (checkSdPath(archiveFile, logName, false, false, true, false))
				// append extension
				archiveFile = StringUtil.withExtension(archiveFile, ".zip");
			else
				archiveFile = null;
		}
		else if (sourceFiles == null)
			archiveFile = null;
		else
			if (sourceFiles.size() == 1)
				// add extension to single source file
				archiveFile = StringUtil.appendExtension((File)sourceFiles.get(0), ".zip");
			else
			{
				archiveFile = null;
				Log.error(source, logName + ": multiple files specified but no archive name give");
			}

		final int maxNesting = getIntParamChecked(action, 2, true, true, bundle);

		if ((sourceFiles == null) ||
			(archiveFile == null) ||
			(maxNesting == Integer.MAX_VALUE))
			result = -3;
		else
		{
			File[] files = new File[sourceFiles.size()];
			for (int i = 0; i < files.length; i++)
				files[i] = (File)sourceFiles.get(i);

			if (DocFileAccess.zip(this, files, archiveFile, maxNesting))
			{
				// Sources are deleted only after the zip succeeded. Directories need
				// deleteDirectory.
				if (action.getBool(1).isSet())
				{
					for (File file : files)
					{
						if (DocFileAccess.isDirectory(this, file))
						{
							if (!DocFileAccess.deleteDirectory(this, file))
								notifyResource(1610, new Object[]{file.toString()});
						}
						else if (!DocFileAccess.delete(this, file))
							notifyResource(1610, new Object[]{file.toString()});
					}
				}
				result = -5;
			}
			else
				logResource(459, (Object[])StringUtil.toArray(sourceFiles));
		}
		return result;
	}

	private int gzipFile(String logName, Action action, int priority, Bundle bundle)
			throws FileNotFoundException
	{
		int result = -3;

		final File srcFile = getTaskFile(logName, action, 0, bundle);

		if (DocFileAccess.needsAccess(this, srcFile, false, true, false))
		{
        	result = runInProxy(action, priority, bundle) ? -1 : -3;
		}
		else if (checkSdPath(srcFile, logName, false, true, true, false))
		{
			// The output sits beside the source as "<source>.gz". The source is deleted only after
			// gzip succeeded, and a failed delete still returns success.
			final File gzFile = StringUtil.appendExtension(srcFile, ".gz");
            boolean res = DocFileAccess.gzip(this, srcFile, gzFile);
            if (res)
            {
				if (action.getBool(1).isSet())
					if (!DocFileAccess.delete(this, srcFile))
						notifyResource(1610, new Object[]{srcFile.toString()});
 				result = -1;
            }
            else
            {
            	logResource(459, new Object[]{srcFile.toString()});
            	result = -3;
            }
		}
		else
			result = -3;
		return result;
	}


    private static List staticItems;
    private static int staticCount;
    private static Object extraLock = new Object();

    private int gunzipFile(final String tag, final Action action, final int priority, final Bundle vars) throws FileNotFoundException
    {
    	int result = -3;
    	File file = getTaskFile(tag, action, 0, vars);
    	final String gz = ".gz";
        // A name not already ending in .gz gets the suffix, so the same file is used both for the
        // access check and for decompression.
        if (file != null && !file.toString().endsWith(gz))
            file = StringUtil.appendExtension(file, gz);

        if (DocFileAccess.needsAccess(this, file, false, true, true)) {
        	if (runInProxy(action, priority, vars))
        	    result = -1;
        } else if (checkSdPath(file, tag, false, true, true, false)) {
            // The decompressed output goes to the same path with .gz stripped. Post-processing
            // runs only when parameter 1 is set; if it fails, the user is notified but the action
            // still succeeds.
            if (DocFileAccess.decompress(this, file, StringUtil.stripExtension(file, gz))) {
                if (action.getNumberParam(1).isSet() && !DocFileAccess.postProcess(this, file))
                    notifyResource(577, file.toString());
                result = -1;
            }
            else
                logResource(670, file.getName());
        }
        return result;
    }
    
    private int evaluateCondition(Action action, Bundle vars) 
    {
    	int result = -3;

    	String expr = expandParam(action, 0, vars);
		String expr1 = expandParam(action, 1, vars);
		boolean caseLess = getBoolArg(action, 2);
		// Matches expression 0 against expression 1, with flag 2 passed as caseLess; -1 on a
		// match, -3 otherwise.
		if (SceneLookup.matches(expr, expr1, caseLess))
			result = -1;
		return result;
    }

    private void setMasterSync(Action action)
    {
        boolean curSync = ContentResolver.getMasterSyncAutomatically();
        int curFlag = curSync ? 1 : 0;
        int newFlag = toggleValue(curFlag, action.getNumberParam(0).getValue());

        // Nothing is written or announced when the wanted state equals the current one; the
        // setting change is signalled only after the write and a 300 ms pause.
        if (curFlag != newFlag) {
            ContentResolver.setMasterSyncAutomatically(newFlag == 1);
            waitMillis(300);
            broadcastUri("99");
        }
    }

    private int addWidget(final Action action, final Bundle vars) {
        final String name = expandParam(action, 0, vars);
        // Plain widget configuration passes no pixel bounds.
        final boolean ok = TaskerAppWidgetConfigure.configure(this, WidgetUtil.typeFromCode(getIntArg(action, 1)), name, null);
        return ok ? -1 : -3;
    }

    private int setWidgetBounds(final Action action, final Bundle vars) {
        final String name = expandParam(action, 0, vars);
        int[] area = new int[4];
        area[0] = getIntParamChecked(action, 1, true, false, vars);
        area[1] = getIntParamChecked(action, 2, true, false, vars);
        area[2] = getIntParamChecked(action, 3, true, false, vars);
        area[3] = getIntParamChecked(action, 4, true, false, vars);
        // Integer.MAX_VALUE is the value getIntParamChecked gives back for an unusable parameter,
        // so any one of the four rejects the whole action before configure is called.
        if (area[0] == Integer.MAX_VALUE || area[1] == Integer.MAX_VALUE || area[2] == Integer.MAX_VALUE || area[3] == Integer.MAX_VALUE) {
            return -3;
        }
        // The four checked values are passed in reverse order: parameters 1 to 4 given as 10, 20,
        // 30, 40 reach configure as {40, 30, 20, 10}.
        int[] pixels = new int[] {area[3], area[2], area[1], area[0]};

        final boolean ok = TaskerAppWidgetConfigure.configure(this, WidgetIds.BOUNDS, name, pixels);
        return ok ? -1 : -3;
    }

    private int setWifiState(String tag, Action action) {
        int result = -3;
        WifiManager  wifiManager = (WifiManager) ServiceLocator.getService(this, Context.WIFI_SERVICE, "E", "exewnc");
        if (wifiManager != null) {
            int wifiState = wifiManager.getWifiState();

            final int controlCode = action.getSelectParam(0).getValue();
            final boolean forceCmd = action.getNumberParam(1).isSet();
            final boolean nets = action.getNumberParam(2).isSet();

            // With wifi not enabled there is nothing to control, so this counts as success.
            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                Log.debug("E", "wifi net: wifi disabled");
                result = -1;
            }
            else {
                boolean ok = false;
                boolean haveWifiNet = StringUtil.isNetworkConnected(this, ConnectivityManager.TYPE_WIFI);
                Log.debug("E", "wifi ctrl: code" + controlCode + " have wifi net: " + haveWifiNet + " force: " + forceCmd + " flash " + nets);

                // Disconnect and reconnect run only when a wifi network is connected, reassociate
                // only when none is; forceCmd skips that check. A failed call returns -3 and
                // notifies only when parameter 2 is set. An unknown code is logged but still
                // returns success.
                switch (controlCode) {
                    case 0:
                        if (forceCmd || haveWifiNet) {
                            Log.debug("E", "wifi net: disconnect");
                            ok = wifiManager.disconnect();
                            if (!ok) {
                                if (nets) notifyResource(1641, tag);
                                return -3;
                            }
                        }
                        break;
                    case 1:
                        if (forceCmd || !haveWifiNet) {
                            Log.debug("E", "wifi net: reassociate");
                            ok = wifiManager.reassociate();
                            if (!ok) {
                                if (nets) notifyResource(1641, tag);
                                return -3;
                            }
                        }
                        break;
                    case 2:
                        if (forceCmd || haveWifiNet) {
                            Log.debug("E", "wifi net: reconnect");
                            ok = wifiManager.reconnect();
                            if (!ok) {
                                if (nets) notifyResource(1641, tag);
                                return -3;
                            }
                        }
                        break;
                    default:
                        Log.warn("E", "bad control code " + controlCode);
                        break;
                }
                result = -1;
            }
        }
        else Log.warn("E", ResourceStrings.format(this, 1840));
        return result;
    }

    private int listPackageItems(String tag, Action action, Bundle vars)
    {
        int result;

        final String destListName = getActionValue(this, action, 2, vars);
        final int listCode = getIntArg(action, 0);
        final int listMode = ListType.fromCode(listCode);
        final String matchParam = expandParam(action, 1, vars);

        // The list is cleared before any validation, so a failing call still leaves no old entries
        // behind.
        RingerUtil.clearArray(this, destListName, vars);

        if (listMode == 0) {
            Log.error("E", tag + ": bad list type " + listCode);
            result = -3;
        }
        else if (destListName == null)
            result = -3;
        else {
            final PackageManager pm = getPackageManager();

            // the switch map gives the section of the list type, which decides what to query
            int flags = 0;
            switch (SwitchMaps.listTypes[listMode - 1]) {
                case 3:
                    flags |= PackageManager.GET_ACTIVITIES;
                    break;
                case 4:
                    flags |= PackageManager.GET_SERVICES;
                    break;
                case 5:
                    flags |= PackageManager.GET_RECEIVERS;
                    break;
                case 6:
                    flags |= PackageManager.GET_PROVIDERS;
                    break;
            }

            final List<PackageInfo> infos = pm.getInstalledPackages(flags);

            // Numbering starts at 1 and carries on across packages, so the variables form one
            // list: with destListName "list" the entries are list1, list2, and so on.
            int li = 1;
            for (final PackageInfo info : infos) {
                final String infoName = info.packageName;
                if (!TextUtils.isEmpty(infoName)) {
                    Log.debug("E", "test: " + infoName);
                    if (listMode == ListKind.PACKAGE) {
                        // An empty match string accepts every package; package mode matches on the
                        // package name alone.
                        if (matchParam.length() != 0 && !Matcher2.matches(matchParam, infoName))
                            continue;
                        setVariable(destListName + String.valueOf(li++), infoName, vars, tag);
                    } else if (listMode == ListKind.APPLICATION) {
                        final ApplicationInfo appInfo = info.applicationInfo;
                        // Only enabled applications with a class name are listed, as
                        // "package:class".
                        if (appInfo != null && appInfo.enabled &&
                                !TextUtils.isEmpty(appInfo.className)) {
                            String item = infoName + ":" + appInfo.className;
                            if (matchParam.length() == 0 || Matcher2.matches(matchParam, item))
                                setVariable(destListName + String.valueOf(li++), item, vars, tag);
                        }
                    } else {
                        final PackageItemInfo[] items;
                        if (listMode == ListKind.ACTIVITY)
                            items = info.activities;
                        else if (listMode == ListKind.RECEIVER)
                            items = info.receivers;
                        else if (listMode == ListKind.PROVIDER)
                            items = info.providers;
                        else
                            items = info.services;
                        // Each element of the activities, receivers, providers or services arrays
                        // is a ComponentInfo subclass, so the cast holds. Only enabled, exported
                        // components with a name are listed, as "package:component". Any mode not
                        // matched above falls through to services.
                        if (!StringUtil.isEmpty(items)) {
                            for (final PackageItemInfo item : items) {
                                final ComponentInfo componentInfo = (ComponentInfo)item;
                                if (componentInfo.enabled && componentInfo.exported && !TextUtils.isEmpty(item.name)) {
                                    String infoItemName = infoName + ":" + item.name;
                                    if (matchParam.length() == 0 || Matcher2.matches(matchParam, infoItemName))
                                        setVariable(destListName + String.valueOf(li++), infoItemName, vars, tag);
                                }
                            }
                        }
                    }
                }
            }

            result = -1;
        }
        return result;
    }

    private void notifyProgress(int taskId, int tc) {
        synchronized (listeners) {
            // The snapshot keeps the loop unaffected by listeners added or removed from inside a
            // callback on this thread. Callbacks still run under the listeners lock, so
            // addListener and removeListener on other threads wait until every callback has
            // returned.
            Object[] listenerSnapshot = listeners.toArray();
            for (Object logListener : listenerSnapshot) {
                TaskListener taskListener = (TaskListener) logListener;

                taskListener.onProgress(taskId, tc);
            }
        }
    }

    public final void removeListener(TaskListener taskListener) {
        synchronized (listeners) {
            // Removal compares by identity and stops at the first hit. addListener does not check
            // for duplicates, so a listener added twice must be removed twice.
            for (int li = 0; li < listeners.size(); li++) {
                if (listeners.get(li) == taskListener) {
                    listeners.remove(li);
                    break;
                }
            }
        }
    }

    public final void addListener(TaskListener taskListener) {
        synchronized (listeners) {
            listeners.add(taskListener);
        }
    }

    private void notifyListenersStatus(int groupId, int taskId, int status) {
        synchronized (listeners) {
            for (Object listener : listeners.toArray()) {
                ((TaskListener) listener).onStatus(groupId, taskId, status);
            }
        }
    }

    public final int getTaskState(int taskId) {
        // 0 is returned when no task has this id.
        int swStatus = 0;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == taskId) {
                    swStatus = task.getFlags();
                    break;
                }
            }
        }
        return swStatus;
    }

    public final int getTaskIndex(int taskId) {
        int swIndex = -1;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == taskId) {
                    swIndex = task.getExecutionId();
                    break;
                }
            }
        }
        return swIndex;
    }

    public final ActionResult2[] getTaskArgs(int taskId, int maxArgs) {
        ActionResult2[] swArgs = null;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == taskId) {
                    // When the task is found, the array always has maxArgs slots. A task with
                    // fewer arguments leaves the rest null: maxArgs 3 with 2 arguments gives a
                    // null third entry. An unknown task id gives null.
                    swArgs = new ActionResult2[maxArgs];
                    for (int ai = 0; ai < maxArgs && ai < task.getArgCount(); ai++) {
                        swArgs[ai] = task.getArg(ai).getResult();
                    }
                    break;
                }
            }
        }
        return swArgs;
    }

    public final int getTaskPriority(int taskId) {
        int swPriority = -1;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == taskId) {
                    swPriority = task.getPriority();
                    break;
                }
            }
        }
        return swPriority;
    }

    public final int getTaskGroup(int taskId) {
        int swGroup = -1;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == taskId) {
                    swGroup = task.getGroupId();
                    break;
                }
            }
        }
        return swGroup;
    }

    public final List listVisibleTasks(int procId, boolean can) {
        List swTaskIds = null;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                // A task is listed only if it is not hidden and has flag bit 0x10 set. When none
                // qualify, null is returned, not an empty list.
                final boolean visible = (!task.isHidden() && ((task.getFlags() & 0x10) > 0));
                if (visible) {
                    if (swTaskIds == null) {
                        swTaskIds = new LinkedList();
                    }
                    swTaskIds.add(task.getId());
                }
            }
        }
        return swTaskIds;
    }

    public final void setTaskFlag(int groupId, boolean keep) {
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == groupId) {
                    task.setFlagged(true);
                }
            }
        }
    }

    public final void clearTaskFlag(int groupId, boolean keep) {
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getId() == groupId) {
                    task.setFlagged(false);
                }
            }
        }
    }


    public final void finishTaskGroup(int groupId, boolean keep, boolean updateWork) {
        boolean worked = false;
        synchronized (taskQueue) {
            for (Task task : (List<Task>) taskQueue) {
                if (task.getGroupId() == groupId) {
                    Log.debug("E", "task " + task.getId() + ": in group " + groupId + ", finish");
                    task.finish(keep);
                    worked = true;
                }
            }
        }
        // The work thread is kicked outside the task queue lock, and only if at least one task in
        // the group was finished.
        if (updateWork && worked) {
            kickWorkThread();
        }
    }

    private int releaseReflectObjects(Action action, VariableContext context, Bundle vars) {
        int mode = getIntArg(action, 0);
        String name = expandParam(action, 1, vars);
        switch (SwitchMaps.reflectModes[Reflect.modeFromCode(mode) - 1]) {
            case 1:
                // an empty name releases everything
                if (name.length() == 0) {
                    // An empty name releases every stored object and clears the context; otherwise
                    // only the entry with that name is removed. Any other mode does nothing, and
                    // the action always returns -1.
                    Reflect.objectStore.clear();
                    context.clear();
                    break;
                }
                context.remove(name);
                Reflect.objectStore.remove(name);
                break;
            default:
                break;
        }
        return -1;
    }

    private int callFunction(final String tag, final Action action, final VariableContext context, final Bundle vars) {
        int result = -3;
        final String portName = action.textArg(0).text.trim().startsWith("%") ? getActionValue(this, action, 0, vars) : action.textArg(0).text.trim();
        final String targetStr = expandParam(action, 1, vars);
        if (portName != null) {
            ExpandResult target;
            String returnSpec;
            Class returnClass;
            Class[] params;
            List<Object> paramVals = null;

            Reflect.init(this);

            // The current scene's context is used only when %scene_name is set and that scene's
            // context is an Activity; otherwise the service itself is the context.
            Context utilContext = null;
            final String curSceneKey = "%scene_name";
            if (vars.containsKey(curSceneKey)) {
                final String curSceneName = vars.getString(curSceneKey);
                Context sceneContext = SceneLookup.getSceneContext(curSceneName);
                if (sceneContext instanceof Activity) {
                    utilContext = sceneContext;
                    Log.debug("E", tag + " use activity context for " + curSceneName);
                }
            }
            if (utilContext == null) {
                Log.debug("E", tag + " use app context");
                utilContext = this;
            }

            target = Reflect.expand(utilContext, targetStr, ExpandFlags.CLASS, context, vars, null, null, "target");

            final String funcStr = expandParam(action, 2, vars);
            final String[] funcParts = Reflect.splitFunctionSpec(funcStr);
            if (funcParts == null)
                Log.error("E", tag + ": bad function spec: " + funcStr);
            else {
                final String funcPart = funcParts[0];
                final String funcArgs = funcParts[1];
                // For "assign", a port starting with "%" is treated as a variable and gets a
                // String result. Any other port name is resolved as a class, and that class also
                // becomes the target class.
                if (funcPart.equals("assign")) {
                    if (portName.startsWith("%")) {
                        returnSpec = String.class.getName();
                        returnClass = String.class;
                    }
                    else {
                        returnClass = Reflect.expand(utilContext, portName, ExpandFlags.OBJECT, context, vars, null, null, "returnclass").getResolvedClass("retvar");
                        returnSpec = portName;
                    }
                }
                else {
                    returnSpec = Reflect.getReturnTypeName(funcArgs, true);
                    returnClass = Reflect.expand(utilContext, returnSpec, ExpandFlags.RETURN_VALUE, context, vars, null, null, "returnval").getResolvedClass("retnovar");
                }

                params = Reflect.getParamClasses(funcArgs);

                final Class targetClass;
                if (funcPart.equals("assign"))
                    targetClass = returnClass;
                else
                    targetClass = target.getResolvedClass("target");

                if (targetClass == null) {
                    Log.error("E", tag + ": failed to init target class " + targetStr);
                }
                else if (returnClass == null) {
                    Log.error("E", tag + ": failed to init return class " + returnSpec);
                }
                else if (params == null)
                    Log.error("E", tag + ": failed to init param classes");
                else {
                    paramVals = new ArrayList<>();
                    // Parameter pi comes from string parameter pi + 3, because parameters 0 to 2
                    // hold the port, target and function spec. An empty string passes null.
                    for (int pi = 0; pi < params.length; pi++) {
                        Object paramVal = null;
                        final String paramStr = action.getStringParam(pi + 3).value;
                        if (TextUtils.isEmpty(paramStr))
                            paramVals.add(null);
                        else {
                            // Class parameters are expanded as class names
                            final boolean isClassParam = (params[pi] == Class.class);
                            final ExpandResult paramExpandResult = Reflect.expand(utilContext, paramStr,
                                    isClassParam ? ExpandFlags.CLASS : ExpandFlags.OBJECT,
                                    context, vars, params[pi], null, "param" + pi);
                            if (isClassParam) {
                                paramVal = Reflect2.classFor(paramExpandResult.text);
                                if (paramExpandResult.isArray())
                                    paramVal = Reflect.resolveParamClass(params[pi], paramExpandResult.componentSpec);
                            } else {
                                paramVal = paramExpandResult.object;
                            }
                            paramVals.add(paramVal);
                        }
                        Log.debug("E", "param " + pi + " class: " + params[pi]);
                    }

                    boolean invoked = false;

                    Object retVal = null;

                    try {
                        if (funcPart.equals("assign")) {
                            invoked = true;
                            retVal = target.object;
                        } else if (funcPart.equals("new")) {
                            Class newClass = Reflect.resolveClass(targetClass, target.typeSpec);
                            if (newClass == null)
                                newClass = targetClass;

                            // For an array target, the component type comes from the resolved
                            // class and the first parameter is the length. It must be an Integer:
                            // any other type throws ClassCastException, which is logged and leaves
                            // invoked false.
                            if (target.isArray()) {
                                // array
                                try {
                                    retVal = Array.newInstance(newClass.getComponentType(), (Integer) paramVals.get(0));
                                    invoked = true;
                                } catch (Exception x) {
                                    Log.debugError("E", tag + ": new " + newClass.getName(), x);
                                }
                            } else {
                                // constructor
                                Constructor newObj = null;
                                // Public constructors are tried first, including inherited lookup
                                // rules of getConstructor; only when none matches is
                                // getDeclaredConstructor tried, which also finds non-public ones.
                                try {
                                    newObj = newClass.getConstructor(params);
                                } catch (NoSuchMethodException x) {
                                }
                                if (newObj == null) {
                                    try {
                                        newObj = newClass.getDeclaredConstructor(params);
                                    } catch (NoSuchMethodException x) {
                                    }
                                }

                                if (newObj == null) {
                                    Log.error("E", tag + ": no matching constructor for " + funcStr);
                                } else {
                                    invoked = true;
                                    Log.debug("E", "constructor: " + newObj.toGenericString());
                                    logArguments(paramVals);

                                    retVal = newObj.newInstance(paramVals.toArray());
                                }
                            }
                        } else {
                            Method method = Reflect2.findMethod(targetClass, funcPart, params);
                            if (method == null) {
                                method = Reflect2.findDeclaredMethod(targetClass, funcPart, params);
                            }
                            if (method == null) {
                                Log.error("E", tag + ": no matching method for " + funcStr);
                            } else if (target.object == null && !target.isStatic) {
                                Log.error("E", tag + ": null object: " + targetStr);
                            } else {
                                invoked = true;
                                Log.debug("E", "targetClass: " + targetClass);
                                Log.debug("E", "object: " + target.object);
                                Log.debug("E", "method: " + method.toGenericString());
                                logArguments(paramVals);

                                // Needed so a method found by findDeclaredMethod that is not
                                // public can still be invoked.
                                method.setAccessible(true);

                                retVal = method.invoke(target.object, paramVals.toArray());
                            }
                        }

                        // The result is stored only if a constructor, method or assignment
                        // actually ran. The action succeeds only if storing also succeeds; any
                        // exception during the call leaves -3.
                        if (invoked) {
                            Log.debug("E", "return class: " + returnClass + " return val: " + retVal);
                            if (Reflect.storeResult(this, portName, returnClass, retVal, context, vars))
                                result = -1;
                        }
                    } catch (Exception x) {
                        Log.debugError("E", tag, x);
                        Log.stackTrace("E", 0, x);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each argument is logged with its class and value, with null printed as "null" for both.
     */
    private static void logArguments(List<Object> paramVals) {
        if (paramVals.size() == 0)
            Log.debug("E", "argObjects: zero-length");
        else {
            for (int pi = 0; pi < paramVals.size(); pi++) {
                final Object pv = paramVals.get(pi);
                Log.debug("E", "arg" + pi + " class " + (pv == null ? "null" : pv.getClass().getName()) + " value " + (pv == null ? "null" : pv.toString()));
            }
        }
    }

    private int setSystemMode(String tag, Action action) {
        int result = -3;
        if (SystemFilter.isSupported()) {
            final int wanted = ActionUtil.filterFromCode(getIntArg(action, 0));
            final int cur = SystemFilter.getFilter();

            Log.debug("E", "cur mode: " + SystemFilter.filterName(cur) + " wanted: " + SystemFilter.filterName(wanted));

            // The current filter is read only for the log; the result depends only on whether
            // setFilter succeeds.
            if (SystemFilter.setFilter(wanted)) {
                result = -1;
            }
        } else Log.error("E", tag + ": don't have needed OS features");
        return result;
    }

    private int setRingerMode(final String tag, final Action action) {
        int swResult = -3;
        final AudioManager am = (AudioManager) ServiceLocator.getService(this, Context.AUDIO_SERVICE, "E", "exesm");
        if (am == null)
            logResource(1981);
        else {
            final int wanted;
            final int inMode = action.getSelectParam(0).getValue();
            // Select value 1 means vibrate, 2 means silent, and any other value means normal.
            if (inMode == 1)
                wanted = AudioManager.RINGER_MODE_VIBRATE;
            else if (inMode == 2)
                wanted = AudioManager.RINGER_MODE_SILENT;
            else
                wanted = AudioManager.RINGER_MODE_NORMAL;
            Log.debug("E", tag + ": " + RingerUtil.modeName(am.getRingerMode()) + " -> " + RingerUtil.modeName(wanted));

            // From Lollipop on, silent is never set through setRingerMode; the system filter is
            // set to 2 instead. Any other mode saves the current filter, sets the ringer mode,
            // then writes the saved filter back, so the change leaves the filter as it was.
            if (StringUtil.isLollipopOrLater()) {
                if (wanted == AudioManager.RINGER_MODE_SILENT) {
                    Log.debug("E", "lollipop compat, set filter to priority");
                    SystemFilter.setFilter(2);
                }
                else {
                    final int oldFilter = SystemFilter.getFilter();
                    Log.debug("E", "current filter " + oldFilter);
                    am.setRingerMode(wanted);
                    SystemFilter.setFilter(oldFilter);
                }
            }
            else {
                am.setRingerMode(wanted);
            }
            Log.debug("E", "now: " + RingerUtil.modeName(am.getRingerMode()));
            // Success is reported whenever the AudioManager is available; the filter calls'
            // outcomes are not checked.
            swResult = -1;
        }
        return swResult;
    }

    private int loadConfig(String tag, Action action, Bundle vars)
    {
        int result = -3;

        int configSrc = getIntArg(action, 0);
        String configData = expandParam(action, 2, vars);

        if (TextUtils.isEmpty(configData))
            Log.error("E", tag + ": refusing to load empty config");
        else {
            if (configSrc == 0) {
                ConfigResult loadResult;
                synchronized (ConfigStore.locks[ConfigState.Active.ordinal()])
                {
                    // Source 0 imports one item into the active store. It counts as success only
                    // if the import did not fail and the imported item is a Task.
                    loadResult = ConfigStore.getInstance(this).importItem(this, configData, 0);
                    Task task = (Task) loadResult.item;
                    if ((! loadResult.failed())&&task!=null){
                        result = -1;
                    }

                }
            } else if (configSrc == 1) {
                // The new store is loaded outside the lock, so a file that fails to load leaves
                // the active config untouched. Only after a good load are actions stopped, tasks
                // halted, the store swapped and the monitor restarted, all under the active-config
                // lock.
                ConfigStore configStore = new ConfigStore();

                if (configStore.load(this, tag, configData)) {
                    synchronized (ConfigStore.locks[ConfigState.Active.ordinal()])
                    {
                        stopAllActions(this);

                        haltAllTasks(true);


                        ConfigStore.setStore(ConfigState.Active, configStore);
                        Log.debug("E", tag + ": finished config load, restart monitor");

                        MonitorService.start(this, true);
                    }
                    // A full replacement reports -4, not the -1 used for success elsewhere.
                    result = -4;
                } else
                    Log.error("E", tag + ": failed to load config");
            } else
                Log.error("E", tag + ": bad data type: " + configSrc);
        }
        return result;
    }

    private int removeQuickSettingTile(String tag, Action action, Bundle vars) {
        int result = -3;
        String inItem = expandParam(action, 0, vars);
        // The tile is identified by the String hash of its expanded name, so the same name always
        // maps to the same id.
        int inHash = inItem.hashCode();
        try {
            CMStatusBarManager.getInstance(this).removeTile(inHash);
            result = -1;
        } catch (Exception e) {
            Log.debugError("E", tag, e);
        }
        return result;
    }

    private int addQuickSetting(String tag, Action action, Bundle vars) {
        int result;
        // Without the CyanogenMod quick setting API, nothing is attempted and the action fails.
        if (CyanogenSupport.isAvailable()) {
            result = addQuickSettingTile(tag, action, vars);
        }
        else {
            Log.error("E", tag + " no cyanogen quick setting API available");
            result = -3;
        }
        return result;
    }

    private int removeQuickSetting(String tag, Action action, Bundle vars) {
        int result;
        // Without the CyanogenMod quick setting API, nothing is attempted and the action fails.
        if (CyanogenSupport.isAvailable()) {
            result = removeQuickSettingTile(tag, action, vars);
        }
        else {
            Log.error("E", tag + " no cyanogen quick setting API available");
            result = -3;
        }
        return result;
    }




    
	

	private TextToSpeech textToSpeech = null;

	private boolean started = false;

	private int lastId = -1;


    private int addQuickSettingTile(String tag, Action action, Bundle vars)
    {
        int code;

        String label = expandParam(action, 0, vars);

        Bitmap iBitmap;
        ImageSource ii = action.getImage(1);
        if (!ii.isEmpty()) {
            try {
                iBitmap = ii.getBitmap(this,
                        128,
                        128,
                        "doQuickSettingAdd");
            } catch (Exception e) {
                Log.exception("E", tag, e);
                iBitmap = null;
            }
        } else {
            iBitmap = null;
        }

        int iBitmapRes;
        if (iBitmap == null)
            iBitmapRes = Kid.isKidApp(this) ? ListType.getAppIconRes(this)
                    : ThemeUtil.getAttrResource(this, R.attr.iconTaskerHome);
        else
            iBitmapRes = -1;

        // Reached when a bitmap exists, so the resource goes unused, or when the lookup gave -1;
        // either way a valid drawable id is kept.
        if (iBitmapRes == -1)
            iBitmapRes = R.drawable.cust_warning;

        // tiles are identified by the hash of their label
        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.QSORUM");

        // PendingIntents are matched on their data, so the label in the URI keeps tiles with
        // different labels from sharing one click intent.
        intent.setData(
                Uri.fromParts(ExecuteService.class.getName(),
                        label,
                        null));
        intent.putExtra("title", label);

        try {
            CustomTile.Builder builder = new CustomTile.Builder(this);

            if (action.hasButtons()) {
                ArrayList<CustomTile.ExpandedGridItem> gridItems
                        = new ArrayList<CustomTile.ExpandedGridItem>();

                List buttons = action.getButtons();

                for (int i = 0; i < buttons.size(); i++) {
                    CustomTile.ExpandedGridItem gridItem = new CustomTile.ExpandedGridItem();

                    NotifButton button = (NotifButton) buttons.get(i);

                    PendingIntent buttonIntent = null;

                    boolean haveClickIntent = button.hasClickTask();

                    if (haveClickIntent) {
                        String receiverClassName = ListType.getBasePackage() + ".ReceiverStaticInternal";

                        Intent qsti = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                        qsti.setClassName(getPackageName(), receiverClassName);

                        // Only the variables named by the action's var keys travel with the click.
                        if (vars != null)
                            qsti.putExtra("lvars",
                                    StringUtil.filterVars(vars, action.getVarKeys()));

                        Task theTask = ConfigStore.createTask();
                        theTask.addAction(button.getClickAction());

                        qsti.putExtra("mcro", theTask.getAction(0).toBundle());
                        // Per-button request code, also put in the data so each button gets its
                        // own PendingIntent; e.g. label hash 7 and button 2 give 7*1000 + 1190000
                        // + 2 = 1197002. Large hashes wrap around in int.
                        int id = label.hashCode() * 1000 + 1190000 + i;

                        qsti.setData(
                                Uri.fromParts(ExecuteService.class.getSimpleName(),
                                        Integer.toString(id),
                                        null));
                        buttonIntent = PendingIntent.getBroadcast(this,
                                id,
                                qsti,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    ImageSource buttonIconS = button.getIcon();
                    Bitmap buttonBitmap = null;
                    // The default icon name counts as no icon and falls through to the warning
                    // drawable.
                    if (!(buttonIconS == null ||
                            buttonIconS.isEmpty() ||
                            DefaultKeys.getDefaultIconName().equals(buttonIconS.getName()))) {
                        buttonBitmap = buttonIconS.getBitmap(this,
                                128,
                                128,
                                "quickSettingAddItem");
                    }
                    if (buttonBitmap != null) {
                        gridItem.setExpandedGridItemBitmap(buttonBitmap);
                    } else {
                        gridItem.setExpandedGridItemDrawable(R.drawable.cust_warning);
                    }

                    boolean haveLabel = button.hasLabel();

                    if (haveLabel) {
                        gridItem.setExpandedGridItemTitle(
                                RingerUtil.replaceVariables(this,
                                        button.getLabel(),
                                        false,
                                        false,
                                        true,
                                        false,
                                        null,
                                        vars));
                    }

                    if (buttonIntent != null) {
                        gridItem.setExpandedGridItemOnClickIntent(
                                buttonIntent);
                    }

                    gridItems.add(gridItem);
                }

                CustomTile.GridExpandedStyle ecs = new CustomTile.GridExpandedStyle();
                ecs.setGridItems(gridItems);
                builder.setExpandedStyle(ecs);
            } else {
                // With the label hash as request code and FLAG_UPDATE_CURRENT, republishing a
                // label replaces the extras of its earlier click intent.
                builder.setOnClickIntent(PendingIntent.getBroadcast(this, label.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            builder.shouldCollapsePanel(getBoolArg(action, 2));

            if (iBitmap != null)
                builder.setIcon(iBitmap);
            else
                builder.setIcon(iBitmapRes);
            builder.setLabel(label);

            // The label hash is the tile id, so publishing the same label again replaces the tile.
            CMStatusBarManager.getInstance(this).publishTile(label.hashCode(), builder.build());

            // -1 once the tile is published; any exception gives -3.
            code = -1;

        } catch (Exception e) {
            Log.exception("E", tag, e);
            code = -3;
        }

        return code;
    }


    private int setCameraSetting(String tag, Action a)
    {
    	if (!CameraState.isSupported()) return -3;
    	
    	Object camera = CameraAccess.getManager(this);
        if (camera == null)
        	return -3;

        String[] cc = CameraAccess.getCameraIds(camera);
        if (StringUtil.isEmpty(cc))
        	return -3;

    	int tc = a.getNumArg(0).getValue();
    	
    	boolean nv = toggleSetting(CameraState.isOn(), tc);
    	Log.d("E", tag + ": cur val " + CameraState.isOn() + " new " + nv);
    	
    	int total = 0;
    	for (String c : cc)
    	{
    		Log.d("E", "set cam... " + c);
    		if (CameraAccess.setTorch(camera, c, nv))
    		{
    			Log.d("E", "... success");
    			total++;
    		}
    	}
    	
    	// The stored state changes only if at least one camera accepted the torch call; once
    	// camera ids exist the result is -1 either way.
    	if (total > 0) CameraState.setOn(nv);
    	
    	return -1;
    }

    private void setScreenReceiver(boolean enable)
    {
    	// The receiver is created on first enable; disabling unregisters and drops it.
    	if (receiver == null)
    	{
    		if (enable)
    			receiver = new ScreenReceiver(this);
    	}
    	else
    		if (!enable)
    		{
    			unregisterReceiver(receiver);
    			receiver = null;    			
    		}

    	if (enable)
    	{
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(Intent.ACTION_SCREEN_OFF);
	    	filter.addAction(Intent.ACTION_SCREEN_ON);
	    	registerReceiver(receiver, filter);
    	}    							     	    	
	}

	private void cancelWaitAlarm(AlarmManager manager, String tag)
    {
        // alarmIntent is read and cleared under stateLock. It is cleared even if cancel throws, so
        // a second call does nothing.
        synchronized (stateLock)
        {
        	if (alarmIntent != null)
        	{
    			Log.d("E", "AC cancel wait alarm: " + tag);

        		if (manager == null) manager = (AlarmManager) ServiceLocator.getService
        								(this, Context.ALARM_SERVICE, "E", "cancelWA");
        		try 
        		{
        			manager.cancel(alarmIntent);
        		}
        		catch (Exception e)
        		{
        			Log.exception("E", "cancel wait alarm", e);
        		}
        		alarmIntent = null;
        	}        	
        }
    } 
	
    private int vibrate(Action action, Bundle vars)
    {
		if (ServiceLocator.getService(this, Context.VIBRATOR_SERVICE, "E", "exevib") == null)
		{
			logResource(1331, new Object[0]);
		}
		else
		{
			int len = getIntParam(action, 0, vars);
			// Integer.MAX_VALUE is the no-value result of getIntParam here and skips vibrating.
			if (len != Integer.MAX_VALUE)
				StringUtil.vibrate(this, len);
		}

		return -3; // don't hold up future actions when task otherwise completes
    }

    
    private static int tryAccessibilityAction(int gact)
    {
    	// runGlobalAction is only called when canPerform is true; -1 only if both are true.
    	return MyAccessibilityService.canPerform(gact) && 
    		   MyAccessibilityService.runGlobalAction(gact) ?
    				-1 :
    				-3;
    }
    
    private int expandStatusBar(String tag, Action action)
    {    	
    	// Arg 0 of 0 means expand; collapsing never tries the accessibility service.
    	boolean expand = getIntArg(action, 0) == 0;
    	Log.d("E", tag + ": expand: " + expand);

    	int code = -3; 
    	
    	if (expand && MyAccessibilityService.isAvailable(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, false, tag))
    	{
    		Log.d("E", tag + ": accessibilityservice available, try using it");

    		code = tryAccessibilityAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
    	}
    	
    	// Also reached when the accessibility attempt gave -3.
    	if (code == -3)
    	{
    		Log.d("E", tag + ": accessibility service unavailable or failed, check SBS");
    		if (StatusBarUtil.isAvailable(this))
    		{
    			Log.d("E", tag + ": SBS available, let's try it");
	    		if (StatusBarUtil.setExpanded(this, expand))
	        		code = -1;
	    	}
    		else
    			Log.d("E", tag + ": no SBS");
    	}    	    	
    	return code;
    }
    
    private void startServiceOrActivity(String tag, Action action)
    {
        int ind = action.getChoiceArg(0).getIndex();
        String[] acts = ResourceStrings.getStrings(this, 45);
        String dest = acts[ind];
                
        Intent intent = new Intent(dest);        
    	intent = ListType.makeExplicit(getPackageManager(), ind < 4 ? IntentTarget.Service : IntentTarget.activity, intent);
    	
    	if (intent == null)
    		Log.e("E", tag + ": couldn't get explicit intent");
    	else
    	{
	        // The first four entries of string list 45 are started as services, the rest as
	        // activities; an index past the list throws.
	        if (ind < 4)
	        {
	        	Log.d("E", tag + ": start service: " + intent.getAction());
	        	startService(intent);
	        }
	        else
	        {
	        	Log.d("E", tag + ": start activity: " + intent.getAction());
	        	startIntentWithFlags(intent, true);
	        }
    	}
    }
    
    private int queryDatabase(String tag, Action action, int priority, Bundle vars)
    {
        // This local hides the field of the same name and indexes ActionCodes.all().
        int mode = getIntArg(action, 0);
        String table = expandParam(action, 2, vars);
        String columns = expandParam(action, 3, vars);
        String query = expandParam(action, 4, vars);
        String placeholders = expandParam(action, 5, vars);
        String orderbyParam = expandParam(action, 6, vars);
        String separator = expandParam(action, 7, vars);
        
        String vn = getActionValue(this, action, 8, vars);        
        boolean useRoot = getBoolArg(action, 9);
        
        int code = ActionCodes.all()[mode];
        
        if (TextUtils.isEmpty(separator))
        	separator = ",";
        
        // temp copy that must be written back after a write query, and the original it came from
        File copiedFile = null;
        File sourceFile = null;
    	Cursor c = null;
    	SQLiteDatabase db = null;
    	int result = -3;

    	// Without a target variable name nothing is queried and the result stays -3.
    	if (vn != null)
    	{
    		String[] pHolders = null;
    		// Each line of the placeholder text is one bound argument.
    		if (placeholders.length() > 0)
    			pHolders = placeholders.split("\n");

    		String[] projection = null;
    		if (columns.length() > 0)
    		{
    			projection = columns.split(",");
    			if (!StringUtil.isEmpty(projection))
    			{
    		        for (int i = 0; i < projection.length; i++)
    		        	projection[i] = projection[i].trim();
    			}
    		}

    		// A leading "ORDERBY" is stripped the same way, e.g. "ORDERBY name DESC" becomes "name
    		// DESC".
    		String orderby;
    		if (orderbyParam.length() == 0)
    			orderby = null;
    		else
    			orderby = orderbyParam.replaceFirst("^\\s*ORDERBY\\s*", "");
    			
    		// Outside raw mode the text is used as a WHERE clause, so a leading "SELECT" is
    		// dropped, e.g. "SELECT age > 3" becomes "age > 3". The match is case-sensitive.
    		if (query.length() == 0)
    			query = null;
    		else if (code != ActionCodes.RAW)
    			query = query.replaceFirst("^\\s*SELECT\\s*", "");

    		if (code == ActionCodes.URI)
    		{
    			String uri = expandParam(action, 1, vars);
    			try
    			{
    				c = getContentResolver().query(Uri.parse(uri), 
    											   projection, 
    											   query, 
    											   pHolders, 
    											   orderby);    			
    			}
    			catch (Exception e)
    			{
    				Log.w("E", tag + ": URI cursor exception: " + e.toString());
    			}
    		}
    		else
    		{
    			// table or query file

    			boolean rawQueryWrite = false;
    			if (!TextUtils.isEmpty(query))
    			{
    				// Any of these keywords anywhere in the text counts, even inside a longer
    				// name. A match opens the database read-write and, if a temp copy is made,
    				// arranges the copy-back.
    				Pattern writePattern = Pattern.compile(
    						".*(insert.*?into|update|create\\s+table|delete\\s+from|alter\\s+table).*", 
    						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    				rawQueryWrite = writePattern.matcher(query).find();
    			}

    			File f = getTaskFile(tag, action, 1, vars);

    			// When the file needs the helper, the timed helper action does the work and the
    			// result is -1 only if it returns true.
    			if (FileIo.needsHelper(this, f, useRoot, true, rawQueryWrite))
    			{
    				if (runInProxy(action, priority, vars))
    					result = -1;
    			}
    			else if (checkSdPath(f, tag, useRoot, true, true, false)) 
    			{
    				boolean canRead = f.canRead();
    				boolean canWrite = f.canWrite();
    				Log.d("E", tag + ": canRead: " + canRead + " canWrite: " + canWrite + " needWrite: " + rawQueryWrite + " useRoot: " + useRoot);
    				// A temp copy is made when the database can't be read, or when root is in use
    				// for a write and the file isn't writable; otherwise the file is opened in
    				// place.
    				if (!(canRead && ((!useRoot) || (!rawQueryWrite) || canWrite)))
    				{
    					Log.d("E", tag + ": copy DB (" + f.length() + "b) to tmpfile, can't read or need use root");

    					File tempDir = StringUtil.getTempDir();
    					File tempDbFile = null;
    					if (tempDir != null)
    						tempDbFile = new File(tempDir, tag + ".db");

    					if (tempDbFile == null)
    					{
    						Log.d("E", "couldn't get tmpFile to copy db");
    						f = null;
    					}
    					else if (useRoot)
    					{
    						// use sh. cp
    						if (ShellRunner.run(true, 15000L, "cp " + StringUtil.shellQuote(f.toString()) + " " + StringUtil.shellQuote(tempDbFile.toString())) == 0)
    						{
    							// Only write queries record the source and copy for copy-back; a
    							// read just works on the copy.
    							if (rawQueryWrite)
    							{
    								copiedFile = tempDbFile;
    								sourceFile = f;
    							}

    							Log.d("E", "copied DB to " + tempDbFile + " size " + tempDbFile.length() + " readable: " + tempDbFile.canRead());
    							f = tempDbFile;
    						}
    						else
    						{
    							Log.d("E", "failed to root-copy to tmpfile " + tempDbFile);
    							f = null;
    						}
    					}
    					else if (FileIo.copy(this, f, tempDbFile, false))
    					{
    						Log.d("E", "copied to tmpfile " + tempDbFile);
    						if (rawQueryWrite)
    						{
    							copiedFile = tempDbFile;
    							sourceFile = f;
    						}
    						f = tempDbFile;
    					}
    					else
    					{
    						Log.d("E", "failed to copy to tmpfile " + tempDbFile);
    						f = null;
    					}
    				}

    				if (f != null)
    				{
    					db = SQLiteDatabase.openDatabase(f.toString(),
    							null,
    							rawQueryWrite ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);

    					if (db == null)
    						Log.e("E", "failed to open " + f);
    					else
    					{
    						try
    						{
    							if (code == ActionCodes.TABLE)
    							{
    								c = db.query(table, 
    											 projection, 
    											 query, 
    											 pHolders, 
    											 null, 
    											 null, 
    											 orderby);
    							}
    							else
    							{
    								c = db.rawQuery(query, pHolders);
    							}
    						}
    						catch (Exception e)
    						{
    							Log.w("E", tag + ": cursor exception: " + e.getMessage());
    						}
    					}
    				}
    			}
    		}
    	}

    	boolean ok = false;        
    	if (c != null)
    	{
    		// Each row goes to vn1, vn2 and so on; e.g. vn "%row" with two rows of three columns
    		// and "," gives %row1 = "a,b,c" and %row2. An empty cursor sets nothing. A cancel
    		// stops the loop but the array is still flushed.
    		c.moveToFirst();
    		int i = 1;
    		while (!cancelled && !c.isAfterLast())
    		{                                            		                	
    			StringBuilder line = new StringBuilder();

    			for (int k = 0; k < c.getColumnCount(); k++)
    			{
    				if (line.length() > 0) 
    					line.append(separator);

    				// Kept when reading the cell throws SQLiteException; null and blob cells get
    				// fixed markers instead of their value.
    				String s = "<???>";

    				try
    				{
    					switch (c.getType(k))
    					{
    						case Cursor.FIELD_TYPE_NULL:
    							s = "<null>"; break;
    						case Cursor.FIELD_TYPE_BLOB:
    							s = "<blob>"; break;
    						default:
    							s = c.getString(k); break;
    					}
    				}
    				catch (SQLiteException sle)
    				{
    					// value stays "<???>"
    				}

    				line.append(s);
    			}

    			RingerUtil.setVariable(this, vn + String.valueOf(i), line.toString(), false, vars, tag);
    			c.moveToNext();
    			i++;                 
    		}

    		c.close();
    		RingerUtil.flushArray(this, vn, vars);
    		ok = true;
    		// -5 whenever a cursor existed, even with zero rows.
    		result = -5;
    	}
    	else
    		Log.e("E", tag + ": no cursor for query '" + query + "'");

    	// The database is closed before the copy-back so written pages are on disk when the temp
    	// file is copied over the original.
    	if (db != null) db.close();

    	// write the temp copy back over the original after a write query
    	if (ok && copiedFile != null)
    	{
    		// Copy-back goes the same way as the copy-in, root cp or FileIo.copy, and only runs
    		// when a cursor was obtained.
    		Log.d("E", "copy back modified DB " + copiedFile + " -> " + sourceFile);
    		if (useRoot)
    		{
    			// use sh. cp
    			if (ShellRunner.run(true, 10000L, "cp " + StringUtil.shellQuote(copiedFile.toString()) + " " + StringUtil.shellQuote(sourceFile.toString())) != 0)
    				Log.e("E", tag + ": failed to root overwrite original DB file");
    		}
    		else
    		{
    			if (!FileIo.copy(this, copiedFile, sourceFile, true))
    				Log.e("E", tag + ": failed to overwrite original DB file");
    		}
    	}

        return result;
    }
    
    private int readLineOrParagraph(String tag, Action a, int priority, Bundle vars)
    {
    	String phs = expandParam(a, 1, vars);
		
		String vn = getActionValue(this, a, 2, vars);
		if (vn != null)
		{
			File ff = getTaskFile(tag, a, 0, vars);

			if (FileIo.needsHelper(this, ff, false, true, false))
			{
				if (runInProxy(a, priority, vars))
					return -1;
			}
			else if (checkSdPath(ff, tag, false, true, true, false))
			{
				Integer offset;
				// An empty value, or one still starting with %, means offset 0; a non-number gives
				// -3.
				if (!(phs.length() == 0) && !phs.startsWith("%"))
					offset = StringUtil.parseInt(phs);
				else
					offset = 0;						
				
				if (offset == null)
				{
					Log.e("E", tag + ": not a number: " + phs);
					return -3;
				}

				if (readFileLines(tag, a.getCode(), ff, offset.intValue(), vn, vars))
					return -5;
			}
		}
		
		return -3;
    }
   
    private void setGrab(String tag, Action a)
    {
        int tp = getIntArg(a, 0);
        boolean enable = tp == 0;

        boolean newAPI = getBoolArg(a, 1);
        // On 6.0+ an active grab session forces the new API; before 6.0 it is never used, so only
        // the handler path needs handler set.
        if (StringUtil.isMarshmallowPlus()) {
        	if (GrabSession.isActive()) {
        		Log.d("E", tag + ": defaulting to use new API on Android 6.0+ since have existing session");
        		newAPI = true;
        	}
        } else if (newAPI) {
        	Log.d("E", tag + ": defaulting to not use new API for grab pre-Android.6.0");
        	newAPI = false;
		}

        Log.d("E", tag + ": grab: " + tp + " useNewAPI: " + newAPI);
        if (newAPI) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("grab", enable);
            bundle.putBoolean("newAPI", newAPI);
            msg.setData(bundle);
            handler.sendMessage(msg);
		} else {
            StringUtil.setGrab(this, enable, false);
        }
    }

    private int shareFile(String tag, Action a, int priority, Bundle vars)
    {
		File ff = getTaskFile(tag, a, 0, vars);
		
		if (FileIo.needsHelper(this, ff, false, true, false))
		{
			if (runInProxy(a, priority, vars))
				return -1;
		}
		else if (checkSdPath(ff, tag, false, true, true, false))
		{							
			String mimeType = expandParam(a, 1, vars);
			if (TextUtils.isEmpty(mimeType))
				mimeType = StringUtil.getMimeType(ff);
			
			Intent intent = new Intent(Intent.ACTION_SEND);			
			// Without a MIME type the intent is still sent, with no stream or type.
			if (!TextUtils.isEmpty(mimeType))
			{						
				Uri stream = Uri.parse("file://" + ff);
				intent.putExtra(Intent.EXTRA_STREAM, stream);
				intent.setType(mimeType);
			}
			else
				Log.e("E", tag + ": couldn't determine MIME type of " + ff);
			
			if (getBoolArg(a, 2))
			{
				String dialogTitle = expandParam(a, 3, vars);
				intent = Intent.createChooser(intent, dialogTitle);
			}

			if (startIntentWithFlags(intent, true))
				return -5;
		} 
	
		return -3;
    }

    private int setLowPowerMode(String tag, Action a)
    {
    	int choice = getIntArg(a, 0);

		if (!ActionUtil.canChangePowerSave(this))
    	{
    		Log.e("E", "can't change power save mode");
    		return -3;
    	}
    	
    	int current = RootChecker.getGlobalInt(getContentResolver(), "low_power");
    	// Target is 1 only when arg 0 equals PowerSaveChoice.ENABLED - 1, otherwise 0. An
    	// unchanged value returns -1 without a shell call.
    	int target = choice == (PowerSaveChoice.ENABLED - 1) ? 1 : 0;
    	
    	Log.d("E", tag + ": " + current + " -> " + target);
    	
    	if (target == current)
    	{
    		Log.d("E", "nothing to do");
    		return -1;
    	}
    	
    	return ShellRunner.run(true,
    			 10000L,
    			 "settings put global low_power " + target) == 0 ?
    					 -1 : -3;
    }

    private int setAirplaneMode(String tag, Action a)
    {
        int curVal = StringUtil.getSetting(getContentResolver(), a.getCode());
                
        int newVal = toggleValue(curVal, a.getNumArg(0).getValue());        
        
        Log.d("E", tag + ": " + curVal + " -> " + newVal);
        
        int code = -3;
        
        // On API 17+ without settings access the value is written through a root shell. A failed
        // broadcast is only logged and still gives -1.
        if (StringUtil.getSdkVersion() >= 17 &&
        	RootUtils.needsRoot(this))
        {
        	Log.d("E", tag + ": no global settings access, attempt root shell");
        	if (ShellRunner.run(true, 
        					  8000L, 
        					  "settings put global airplane_mode_on " + newVal) == 0)
        	{
        		waitMillis(200L);
        		if (ShellRunner.run(true,
        						  8000L,
        						  "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " +
        						   (newVal == 1 ? "true" : "false")) != 0)
        		{
                    Log.e("E", tag + ": failed to broadcast status change");
        		}
        		code = -1;	
        	}        	
        }		
        else
        {
            // On this path code stays -3 whether or not the write succeeds; the broadcast only
            // follows a successful write.
            if (putIntSettingForId(tag, a.getCode(), newVal))
            {
            	// announce the change so that receivers pick it up
            	Intent aci = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            	aci.putExtra("state", newVal != 0);
            	sendBroadcast(aci);                	
            }			
        }
        return code;
    }

    private int setTimeoutSeconds(String tag, Action a, Bundle vars)
    {
		int s = getIntParamChecked(a, 0, true, false, vars);
		int m = getIntParamChecked(a, 1, true, false, vars);
		int h = getIntParamChecked(a, 2, true, false, vars);
		// Integer.MAX_VALUE from any field means it didn't resolve, giving -3. E.g. 30 s, 2 m, 0 h
		// make 150 s, written as 150000 ms.
		if (s != Integer.MAX_VALUE &&
			m != Integer.MAX_VALUE &&
			h != Integer.MAX_VALUE)
		{
			// largest value whose millisecond count still fits in an int
			int seconds = ActionUtil.isMaxTimeout(a) ?
								2147482 :
								s + 60*m + 3600*h;
			Log.d("E", tag + ": set to " + 1000*seconds + "ms");
			if (putIntSettingForId(tag, a.getCode(), 1000*seconds))
			{
				Log.d("E", tag + ": ok");
				return -5;
			}
		}
    	return -3;
    }

    private int setScreenOffDelay(String tag, Action act, int priority, Bundle vars)
    {
    	int seconds = getIntParam(act, 0, vars);
    	if (seconds != Integer.MAX_VALUE)
    	{
    		// Values under 20 are raised to 20 unless arg 1 is set, e.g. 5 becomes 20.
    		if (seconds < 20 && !act.getNumArg(1).isSet())
    			seconds = 20;
    		    		    		
    		boolean doGlobal = StringUtil.getSdkVersion() < 19 &&
    							act.getNumArg(3).isSet();
    		
    		boolean ok = putIntSettingForId(tag, act.getCode(), seconds);
    		// Returns -5 when the global path isn't wanted (API 19+ or arg 3 unset), or when the
    		// write failed and arg 2 is unset; otherwise the helper action runs.
    		if ((!ok && !act.getNumArg(2).isSet()) || !doGlobal)
    			return -5;

    		if (startProxy(1, priority, 1, act, vars))
    		{
    			waitMillis(200L);
    			// 200 ms pause, then command "99"; -1 only when the helper action ran.
    			broadcastUri("99");
    			return -1;
    		}
    	}
    	
    	return -3;
    }
    

	/**
	 * Sets the task names only if every argument names a known task or is empty; with one unknown
	 * name nothing is changed and -3 is returned.
	 */
	private int configureTasks(String logName, Action action, Bundle taskVars) {
	    List<String> temp = new ArrayList<String>();
	    SceneRegistry scMan = ConfigStore.getData(this); 
	    for (int i = 0; i < action.getArgCount(); i++) {
	    	String param = expandParam(action, i, taskVars);
	    	if (param.length() == 0 || scMan.hasTask(param)) { 
	    		temp.add(param);
	    	}
	    	else {
	    		Log.warn("E", logName + ": unknown task " + param);
	    	}
	    }
	    
	    // All-or-nothing check: with 3 arguments and one unknown name, temp holds 2 entries, 2 !=
	    // 3, so tasks is null.
	    List<String> tasks = temp.size() == action.getArgCount() ? temp : null;
		
	    int result = -3;
	    if (tasks != null) {
	    	for (int index = 0; index < tasks.size(); index++) {
	    		String modeName = tasks.get(index);
	    		// Argument position i becomes task index i, so order matters.
	    		net.ixletro.android.tasker.Settings.setTaskName(this, index, modeName);
	    	}
		    TaskRefresher.refresh(this, false);
	        result = -1;
	    }
	    return result;
	}

	private int setSlotSettings(Action action, Bundle taskVars) {
	    int slot = getIntArg(action, 0);
	    int flags = getIntParam(action, 2, taskVars);	    
	    
	    String sceneName = expandParam(action, 1, taskVars);
	    SceneRegistry sManager = ConfigStore.getData(this); 
	    // an unknown name leaves the slot's name unchanged
	    if (sceneName.length() == 0 || sManager.hasTask(sceneName)) {
	    	net.ixletro.android.tasker.Settings.setSlotName(this, slot, sceneName);
	    }

	    // Flags are stored and the slot updated whether or not the name was accepted.
	    net.ixletro.android.tasker.Settings.setSlotFlags(this, slot, flags);
	    
	    SlotUpdater.update(slot);
	    return -1;
	}

	private int playRingtone(Action action, Bundle taskVars) {
	    int result = -3;
	    
	    String tone = getActionValue(this, action, 0, taskVars);
	    
	    boolean showDialog = getBoolArg(action, 1);
	    // Blocking during a call applies only when the dialog is shown.
	    boolean blockDuringCall = showDialog && getBoolArg(action, 2);
	    // A null tone means nothing is run and -3 is returned.
	    if (tone != null) {
	    	RingerUtil.playRingtone(this, tone, showDialog, !blockDuringCall, 
	    			false, true, taskVars);
	        result = -1;
	    }
	    return result;
	}

	
	private int runTask(String logName, Action action, Bundle taskVars) {

		String taskName = expandParam(action, 0, taskVars);
		String jumpToActionName = expandParam(action, 1, taskVars);

		Log.info("E", logName + ": " + taskName + "/" + jumpToActionName);

		boolean ok = false;
		
		if (Main.isActive()) {
			Log.warn("E", logName + ": UI already active");
		}
		else {

            Intent launchIntent = null;

			SceneRegistry registry = ConfigStore.getDataForUi(this);
		    if (!registry.hasTask(taskName)) {
				Log.warn("E", logName + ": unknown task " + taskName);
			}
		    else {

		    	Task task = registry.getTask(taskName);
                launchIntent = new Intent(Intent.ACTION_MAIN);

		    	// The lock check runs before the jump lookup, so a locked task is refused even
		    	// when its jump spec is valid.
		    	if (LockCheck.isEnabled(this)) {
		    		registry.checkLocks(getPackageManager());
		    		if (task.isLocked()) {
                        Log.warn("E", logName + ": task locked or implicit locked: " + taskName);
                        launchIntent = null;
                    }
		    	}

                if (launchIntent != null &&
                        !TextUtils.isEmpty(jumpToActionName)) {
		    		// -1 is the not-found result; a bad jump spec cancels the whole launch rather
		    		// than opening the task without jumping.
		    		int jumpToAction = task.findAction(getResources(), jumpToActionName, -1, -1);
		    		if (jumpToAction == -1) {
		    			Log.warn("E", logName + ": bad action spec: " + jumpToActionName);
                        launchIntent = null;
                    }
		    		else {
		    			launchIntent.putExtra(Main.EXTRA_JUMP, String.valueOf(jumpToAction)); 
		    		}
		    	}

                // A null intent here means an earlier check refused the launch; launchMain then
                // returns false.
                if (launchMain(launchIntent, Main.EXTRA_TASK, taskName))
                    ok = true;
		    }
        }

		// On any failure, Passive state is set unless the UI became active anyway.
		if (!ok && !Main.isActive()) {
			ConfigStore.setState(ConfigState.Passive, true);
		}
		
		return ok ? -1 : -3;
	}

	/**
	 * Returns false for a null intent without starting anything; the component is always set to
	 * Main explicitly.
	 */
	private boolean launchMain(Intent launchIntent, String tag, String name) {
		boolean result = false;
		if (launchIntent != null) {
			launchIntent.setComponent(new ComponentName(this, Main.class.getCanonicalName()));
			launchIntent.putExtra(tag, name);
			if (startIntentWithFlags(launchIntent, true))
			    result = true;
		}
		return result;
	}
	
	private int runScene(String logName, Action action, Bundle taskVars) {

		String sceneName = expandParam(action, 0, taskVars);
		String jumpToElementName = expandParam(action, 1, taskVars);

		Log.info("E", logName + ": " + sceneName + "/" + jumpToElementName);

		boolean ok = false;
		
		if (Main.isActive()) {
			Log.warn("E", logName + ": UI already active");
		}
		else {

            Intent launchIntent = null;

			SceneRegistry scMan = ConfigStore.getDataForUi(this);
		    if (!scMan.hasScene(sceneName)) {
				Log.warn("E", logName + ": unknown scene " + sceneName);
			}
		    else {

                launchIntent = new Intent(Intent.ACTION_MAIN);

		    	// Same order as for tasks: lock first, then element lookup.
		    	if (LockCheck.isEnabled(this)) {
		    		scMan.checkLocks(getPackageManager());
		    		if (scMan.isSceneLocked(sceneName)) {
                        Log.warn("E", logName + ": scene locked or implicit locked: " + sceneName);
                        launchIntent = null;
                    }
		    	}

                if (launchIntent != null &&
                        !TextUtils.isEmpty(jumpToElementName)) {
		    		if (!scMan.sceneHasElement(sceneName, jumpToElementName, false)) {
		    			Log.warn("E", logName + ": scene " + sceneName + ": unknown element " + jumpToElementName);
                        launchIntent = null;
                    }
		    		else {
		    			launchIntent.putExtra(Main.EXTRA_JUMP, jumpToElementName); 
		    		}
		    	}

                if (launchMain(launchIntent, Main.EXTRA_SCENE, sceneName))
                    ok = true;
		    }
        }

		if (!ok && !Main.isActive()) {
			ConfigStore.setState(ConfigState.Passive, true);
		}
		
		return ok ? -1 : -3;
	}

	private int controlWebElement(Action action, Bundle taskVars) {
		// mode must be a valid StoreMode ordinal; any other value throws on the values() lookup.
		int mode = getIntParam(action, 2, taskVars);
		// in load mode the raw argument is used unexpanded
		String value = mode == StoreMode.Load.ordinal() ? 
				action.getArg(3).value : 
				expandParam(action, 3, taskVars);
		String varName = expandParam(action, 0, taskVars);
		String propertyPath = expandParam(action, 1, taskVars);
		boolean result = SceneLookup.webCommand(this, varName, propertyPath, StoreMode.values()[mode], value);
		return result ? -1 : -3;
	}

	private int setElementValue(Action action, Bundle taskVars) {
		int mode = getIntParam(action, 2, taskVars);
		String varName = expandParam(action, 0, taskVars);
		String propertyPath = expandParam(action, 1, taskVars);
		String value = expandParam(action, 3, taskVars);
		// mode indexes SetMode.all(), so it must lie within that array.
		boolean result = SceneLookup.changeText(this, varName, propertyPath, SetMode.all()[mode], value);
		return result ? -1 : -3;
	}

	/**
	 * Generic cast lets a checked exception escape without a throws clause; the return type allows
	 * "throw rethrow(x)" at call sites.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}
}
