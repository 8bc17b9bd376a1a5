package net.ixletro.android.tasker;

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

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
	private static List actionList;
	private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean busyFlag = false;
	static Object syncLock = new Object();
	private static Pattern primaryPattern = null;
	private static Pattern secondaryPattern = null;
	private static Map globalMap = new HashMap<>();
	private static Object stateLock = new Object();
	private static Object locationLock = new Object();
	private static LocationListener primaryLocationListener = null;
	private static LocationListener secondaryLocationListener = null;

	// true while a service start is pending, keeps the wakelock held
	private static Boolean flag = new Boolean(false);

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

	static ActionResult runActionStep(ExecuteService service, Task task, Action action, int position, int flags) {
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

			// Code 30 with a non-zero delay skips the condition test entirely and goes straight to
			// the action.
			boolean skipCondition = action.getCode() == 30 && action.getDelay() != 0L;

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
							action.clearConditions();
							// Code 35 with a failed condition drops its conditions on the action
							// object itself and runs it anyway. Later runs of the same action
							// therefore see no condition.
							return service.runAction(action, task, position, flags);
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
					returnToBlockStart(task, 39, 40, true);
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
					result = service.runAction(action, task, position, flags);
				}
			}
		}
		return result;
	}

	static void notifyListeners(ExecuteService service, int taskId, int actionIndex, int total, int state) {
		synchronized(service.listeners) {
			for(ExecuteListener listener : (List<ExecuteListener>) service.listeners)
				listener.onProgress(taskId, actionIndex, total, state);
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
		// must lock the same list.
		synchronized(service.listeners) {
			for(ExecuteListener listener : (List<ExecuteListener>) service.listeners)
				listener.onActionDone(taskId, actionIndex, code, status, builder, start, end);
		}
	}

	static void handleTaskResultFor(ExecuteService service, int id, Bundle vars, Task task) {
		service.handleTaskResult(id, vars, task);
	}

	static void reportErrorFor(ExecuteService service, int id, String message) {
		service.reportError(id, message);
	}

	static void reportExceptionFor(ExecuteService service, int id, String message, Exception ex) {
		service.reportException(id, message, ex);
	}

	static void stopJsiFor(ExecuteService service, int id, boolean keep) {
		service.stopJsi(id, keep);
	}

	static void updateWaitAlarmFor(ExecuteService service, AlarmManager manager, boolean set, String reason) {
		service.updateWaitAlarm(manager, set, reason);
	}

	static void notifyTextFor(ExecuteService service, String text) {
		service.notifyText(text);
	}

	static void skipForLoop(ExecuteService service, Task task, int start, int middle, int end, boolean forward) {
		skipBlock(task, 39, -1, 40, true);
	}

	static void resetStateFor(ExecuteService service, boolean first, boolean second, boolean third, boolean fourth) {
		service.resetState(first, second, third, true);
	}

	static boolean stopServiceResultFor(ExecuteService service, int startId) {
		return service.stopServiceResult(startId);
	}

	static boolean testStringFor(ExecuteService service, String text, boolean strict, boolean quiet, String target) {
		return testString(text, strict, quiet, target);
	}

	static int resetFixAttempts(ExecuteService service, int value) {
		service.fixAttempts = 0;
		return 0;
	}

	static Intent buildMacroIntentFor(Context ctx, Task macro, int intFlags, int groupID, int ppi, String caller,
			List jtpkPaths, String var, Bundle lvars) {
		return buildMacroIntent(ctx, macro, intFlags, groupID, -1, null, jtpkPaths, var, lvars);
	}

	static boolean checkStringFor(ExecuteService service, String text) {
		return service.checkString(text);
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
			if(!StringUtil.isEmpty((Collection) ids)) {
				for(Integer id : (List<Integer>) ids)
					service.stopTask(id.intValue(), true, false);
			}
		}
	}

	static void removeFinishedTasks(ExecuteService service) {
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
					RunLog.logTask(service, service.prefs, task.hasFlag(2) ? TaskRunStatus.ExitErr : TaskRunStatus.ExitOK, task);
					service.releaseTask(task);
					service.updateActiveTasks();
					notifyTaskDone(service, task.getName(), task.getCaller(), !task.hasFlag(2));
					service.stopJsi(task.getTaskId(), task.isJsiShared());
					removed = true;
				}
			}
			// The queue status is refreshed once after all removals, not once per task.
			if(removed)
				service.updateQueueStatus();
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
		service.scheduleCheck((long) service.prefs.getInt("lmp", 1000));
	}

	static void exeThreadTidyUp(ExecuteService service) {
		Log.debug("E", "exe thread tidy up");
		service.resetState(true, true, true, true);
		service.releaseResources("exeThreadTidy", null, false);

		if(service.cancelled) {
			for(String key : (Set<String>) service.waitingKeys) {
				if(key.startsWith("Scene Group ")) {
					// The prefix "Scene Group " is 12 characters long, so "Scene Group Foo" yields
					// "Foo". Waiting scene groups are destroyed only when the service is leaving.
					String sceneName = key.substring(12);
					Log.debug("E", "exeThreadTidyUp: timetoleave, destroy waiting: " + sceneName);
					service.destroySceneGroup(sceneName);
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
		synchronized (flag) {
			flag = true;
			WakeLockHelper.acquire(ctx, "E", true, false);
			try {
				ctx.startService(intent);
			} catch (Exception ex) {
				Log.exception("E", "startService", ex);
				flag = false;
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
											   -1,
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
						  null,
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
						   true,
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

	private static int activeCount;
	private static boolean stopRequested, paused;
	private volatile int state;

	private int mode = 1;

	private Handler uiHandler;
	private Handler actionHandler;
	private Handler messageHandler;
	private Handler idleHandler;
	private Handler timerHandler;

	private TextToSpeech tts = null;
	private long lastSpeechTime = -1;

	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private File configFile = null;

	private boolean stopping = false,
	                bound   = false;

	private static int bindCount;

    boolean aborted = false;

    Location lastLocation = null;
    int fixAttempts = 0;

	List taskQueue = new ArrayList();
	int queueIndex = 0;

	Boolean cancelled = false;

	List listeners = new ArrayList();
	WorkerThread currentTask = null;

	volatile Set waitingKeys = new HashSet();

	Map jobsByName = new HashMap();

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

		idleHandler = new ExeIdleHandler();

		if(PlatformCheck.isSupported()) {
			if(Settings.isScreenReceiverOn(this))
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

		listeners.clear();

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
		synchronized(flag) {
			if(flag)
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
			else if(currentTask == null)
				Log.debug("E", "kick workthread: ignoring, null");
			else
				synchronized(this) {
					final Thread.State threadState = StringUtil.getThreadState(currentTask);
					if(threadState == null || threadState.equals(Thread.State.TIMED_WAITING))
						currentTask.interrupt();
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
			if(currentTask == null)
				Log.debug("E", "joinWorkThread: null, maybe it was never created");
			else {
				currentTask.interrupt();
				final Thread.State threadState = StringUtil.getThreadState(currentTask);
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
					// currentTask set.
					while(currentTask != null) {
						try {
							Log.debug("E", "join");
							currentTask.join();
							Log.debug("E", "joined");
							currentTask = null;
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
			flag = false;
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

			queueIndex = startId;

			Log.debug("E", "onstart done: " + startId);
		}
    }

	static volatile ProxyResult    proxyResult;
	static volatile MediaPlayer    mediaPlayer = null;
	static File                    tempFile;
	static Object                  actionLock  = new Object();
	static Object pendingLock = new Object();

	private static final int[] mediaKeyCodes = {
			KeyEvent.KEYCODE_MEDIA_NEXT,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
			KeyEvent.KEYCODE_MEDIA_PREVIOUS,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
			KeyEvent.KEYCODE_MEDIA_STOP,
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
	};

	private static MediaRecorder mediaRecorder = null;
	private static Object recorderLock = new Object();

	volatile static HashMap mediaPlayers = new HashMap();

	final static Object stopLock = new Object();

	static volatile Bundle proxyResultBundle;
	static Object          proxyLock         = new Object();
	private static volatile boolean   proxyRunning   = false;
}
