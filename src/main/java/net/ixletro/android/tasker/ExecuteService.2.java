package net.ixletro.android.tasker;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.EditText;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService
    implements MediaRecorder.OnErrorListener
{
    static File tempFile;

    private static boolean paused;
    private static Object lock = new Object();

    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean iconLoaded = false;

    static Object staticLock = new Object();

    private static Pattern matchPattern = null;
    private static Pattern splitPattern = null;

    private static Map cache = new HashMap();

    private static Object speechLock = new Object();

    private static Object asyncLock = new Object();

    private static LocationListener gpsListener = null;
    private static LocationListener netListener = null;

    static final Object stopLock = new Object();

    private Handler uiHandler, actionHandler;

    SharedPreferences prefs;

    long startTime;

    private volatile int state;

    private BroadcastReceiver receiver = null;

    private int mode = 1; // next execution ID, continually incremented

    private TextToSpeech tts = null;
    /**
     * Stays -1 until the first speech. The elapsed time then exceeds 5000 ms, so stillWaiting
     * treats the speech as finished unless the engine is speaking.
     */
    private long lastSpeechTime = -1;

    private AudioManager.OnAudioFocusChangeListener focusListener = null;

    private boolean active = false;
    private boolean busy = false;

    int fixAttempts = 0;

    // queue of tasks
    List taskQueue = new ArrayList();
    int queueIndex = 0;

    // timeToLeave
    Boolean cancelled = false;

    WorkThread currentTask = null;

    // the set of things we are waiting on
    volatile Set<String> waitingKeys = new HashSet();

    // task waiting on each key
    Map jobsByName = new HashMap<String, Task>();

    // type and deadline
    private Map groupDeadlines = new HashMap();

    private int lastTaskId = -1;

    HashMap jsiEngines = new HashMap();

    private Runnable workRunnable = new WorkRunnable(this);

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
                    // mode starts at 1 and only grows, so each task accepted by this service
                    // instance gets a new execution ID.
                    int executionID = mode;
                    mode++;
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
                        tj.setProjectId(extras.getInt("ppi"));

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

                                if (currentTask == null)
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
                                        Thread.State tstate = StringUtil.getThreadState(currentTask);
                                        Log.debug("E", "tstate: " + tstate);
                                        // When the state is unknown, the old thread gets at most
                                        // 200 ms to finish, then a new one starts regardless.
                                        if (tstate == null)
                                        {
                                            Log.warn("E", "receive task " + tj.getLogName() + ": t unknown, try join, start new ");
                                            try { currentTask.join(200); }
                                            catch (Exception e)
                                            { Log.debug("E", "join exception", e); }
                                            startThread = true;
                                        }
                                        else if (tstate.equals(Thread.State.TERMINATED))
                                            startThread = true;
                                        else if (tstate.equals(Thread.State.TIMED_WAITING))
                                            currentTask.interrupt();
                                        else if (tstate.equals(Thread.State.WAITING))
                                            currentTask.interrupt();
                                        else if (currentTask.exiting)
                                        {
                                            // A thread flagged as exiting is joined without a time
                                            // limit before a replacement starts. A waiting thread
                                            // is only interrupted, and a running thread that is
                                            // not exiting is left alone, so both are expected to
                                            // pick up the queued task themselves.
                                            Log.debug("E", "workthread exiting, join");
                                            try { currentTask.join(); }
                                            catch (InterruptedException ie)
                                            { Log.debug("E", "join exception", ie); }
                                            startThread = true;
                                        }
                                    }
                                    Log.debug("E", "ui postsync stoplock");
                                }

                                if (startThread)
                                {
                                    currentTask = new WorkThread(ExecuteService.this, null, workRunnable, ExecuteService.class.getSimpleName());
                                    // The work thread runs at the lowest thread priority.
                                    currentTask.setPriority(Thread.MIN_PRIORITY);
                                    currentTask.start();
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

    private int dispatchAction(Action action, int doActionTimeout, String actionFullName, int pid, Bundle localVars)
    {
        if (action.getCode() == 129) {}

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
                    data.putInt("p", doActionTimeout);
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
            if (runDirect(1, doActionTimeout, timeMS, action, localVars))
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
            // Every queued task gets the abort flag. Nothing is removed from the queue here.
            for (Task job : (List<Task>) taskQueue)
            {
                // abort the task at its next action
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
                                if (pri > maxPriority)
                                {
                                    // Phase 0 accepts only priorities at least the value from
                                    // getLatestTaskTime(), which is read once per call.
                                    if (pri >= correctPriLastTask)
                                    {
                                        // skip actions whose group is busy
                                        boolean block = false;
                                        String group = ActionUtil.getWaitGroup(this, ac, t.getRunMode(), t.getExecutionId());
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
                                thisTaskWait = waitTimeFor(t.getCurrentAction(), t.getRunMode());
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
}
