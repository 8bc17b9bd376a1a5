package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Runs task actions. Static fields are shared by every instance; in the code shown, speech runs
 * under ttsLock, control actions under controlLock and cleanup under cleanupLock.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    static File tempFile;
    private static List actionList;
    private static int runCount;
    private static boolean stopRequested;
    private static boolean paused;
    private static int pendingCount;
    private static Object lock = new Object();
    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean iconLoaded = false;
    static Object stateLock = new Object();
    private static Pattern digitPattern = null;
    private static Pattern altPattern = null;
    private static Map cache = new HashMap<>();
    private static Object ttsLock = new Object();
    private static Object locationLock = new Object();
    private static LocationListener gpsListener = null;
    private static LocationListener locationListener = null;
    private static Boolean flag = new Boolean(false);
    private static int lastIndex = -1;
    static Object controlLock = new Object();
    private static Object cleanupLock = new Object();
    long startTime;
    private volatile int state;
    private BroadcastReceiver receiver = null;
    private int mode = 1;
    private TextToSpeech tts = null;
    private long lastSpeechTime = -1L;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    private boolean focusGranted = false;
    private boolean focusPending = false;
    boolean stopping = false;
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
    private ActionResult executeAction(Action action, Task task, int actionIndex, int depth)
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
            if (!isActionAllowed(code, actionName))
            {
                actionResult.code = -3;
                return actionResult;
            }
            // When the control handler claims the action, its result is returned as the handler
            // filled it. The code is 0 unless the handler set one.
            if (handleControlAction(actionName, action, task, actionResult))
            {
                return actionResult;
            }
            // Category-30 actions other than 219 are run by target name and return that call's
            // code directly. 219 is excluded because it falls through to the media case in the
            // switch below.
            if (ActionSpecs.getCategory(code) == 30 && code != 219)
            {
                actionResult.code = runTargetByName((String) ActionSpecs.getTargetNames().get(Integer.valueOf(code)));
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
                    result = doAction15(actionName, action, priority, localVars);
                    break;
                case 16:
                    result = doAction16();
                    break;
                case 18:
                    result = doAction18(action.getAppParam(0), action.getBooleanParam(1).getValue());
                    break;
                case 20:
                case 22:
                    result = doAction20(actionName, action, localVars);
                    break;
                case 25:
                    doAction25(action, localVars);
                    break;
                case 30:
                case 35:
                    result = doAction30(action, code, depth, localVars);
                    break;
                case 38:
                case 300:
                case 806:
                    break;
                case 39:
                    result = doAction39(actionName, action, task.getLoopState(), localVars);
                    // The action is marked as run only when the case succeeded (-1), so a failed
                    // run leaves its mark unchanged.
                    if (result == -1)
                    {
                        action.markRun();
                    }
                    break;
                case 41:
                    doAction41(actionName, action, localVars);
                    break;
                case 42:
                    result = doAction42(actionName, action, localVars);
                    break;
                case 46:
                    result = doAction46(actionName, expandTaskArg(action, 0, task), localVars);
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
                    result = doAction47(action, isLast, caller, priority, fromJavaScript, task.getCallerInfo(), localVars);
                    break;
                }
                case 48:
                    result = doAction48(lookupName(expandTaskArg(action, 0, task)),
                            ExitStyle.all()[action.getIntParam(1).getIntValue()]);
                    break;
                case 49:
                    result = doAction49(lookupName(expandTaskArg(action, 0, task)));
                    break;
                case 50:
                {
                    // getIntArg returns Integer.MAX_VALUE for an argument it could not turn into a
                    // number, so that value is treated as failure before the element call.
                    int value = getIntArg(action, 2, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.doAction50(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value))
                    {
                        result = -3;
                    }
                    break;
                }
                case 51:
                    if (!ElementActions.doAction51(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 3, task), expandTaskArg(action, 4, task),
                            ElementStyle.all()[getIndexArg(action, 2)]))
                    {
                        result = -3;
                    }
                    break;
                case 53:
                    result = doAction53(action, localVars);
                    break;
                case 54:
                    if (!ElementActions.doAction54(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task)))
                    {
                        result = -3;
                    }
                    break;
                case 55:
                    if (!ElementActions.doAction55(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task), expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                case 56:
                {
                    int value = getIntArg(action, 2, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.doAction56(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value, expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                }
                case 57:
                case 58:
                {
                    int duration = getIntArg(action, 5, localVars);
                    // The element call is skipped when the duration argument failed to parse
                    // (MAX_VALUE). The pause happens only after a successful call with a positive
                    // duration.
                    if (duration != Integer.MAX_VALUE && doAction57(code,
                            expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            action.getIntParam(2).getIntValue(), getIntArg(action, 3, localVars),
                            getIntArg(action, 4, localVars), duration))
                    {
                        if (duration > 0)
                        {
                            pause((long) duration);
                        }
                    }
                    else
                    {
                        result = -3;
                    }
                    break;
                }
                case 59:
                    result = doAction59(action.getIntParam(0).getIntValue());
                    break;
                case 60:
                {
                    // The icon is resolved before the numeric checks. An empty icon passes null
                    // instead of a 72 by 72 bitmap.
                    IconSource icon = action.getImageParam(8).resolve(this, localVars);
                    int firstValue = getIntArg(action, 5, localVars);
                    int secondValue = getIntArg(action, 6, localVars);
                    if (secondValue != Integer.MAX_VALUE && firstValue != Integer.MAX_VALUE)
                    {
                        if (!ElementActions.doAction60(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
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
                    doAction61(action, localVars);
                    break;
                case 62:
                {
                    Vibrator vibrator = (Vibrator) SystemServices.get(this, "vibrator", "E", "exevibp");
                    if (vibrator == null)
                    {
                        logError(1331, new Object[0]);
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
                    if (!ElementActions.doAction63(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            expandTaskArg(action, 2, task), expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                case 64:
                {
                    int index = getIntArg(action, 2, localVars);
                    if (!ElementActions.doAction64(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            PositionMode.all()[index], expandTaskArg(action, 3, task)))
                    {
                        result = -3;
                    }
                    break;
                }
                case 65:
                {
                    int duration = getIntArg(action, 3, localVars);
                    boolean noWait = getBoolArg(action, 4);
                    if (duration != Integer.MAX_VALUE && ElementActions.doAction65(this,
                            expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            action.getBooleanParam(2).getIntValue(), duration))
                    {
                        // noWait keeps the call but skips the pause; a zero duration never pauses.
                        if (duration > 0 && !noWait)
                        {
                            pause((long) duration);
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
                    if (!ElementActions.doAction66(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            icon))
                    {
                        result = -3;
                    }
                    break;
                }
                case 67:
                    if (!ElementActions.doAction67(expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
                            getNumberArg(action, 2, true, false, localVars)))
                    {
                        result = -3;
                    }
                    break;
                case 68:
                    result = doAction68(action, localVars);
                    break;
                case 69:
                    result = doAction69(action, localVars);
                    break;
                case 71:
                {
                    int value = getNumberArg(action, 2, true, true, localVars);
                    if (value == Integer.MAX_VALUE
                            || !ElementActions.doAction71(this, expandTaskArg(action, 0, task),
                                    expandTaskArg(action, 1, task), value))
                    {
                        result = -3;
                    }
                    break;
                }
                case 73:
                    result = doAction73(action, localVars);
                    break;
                case 90:
                    result = doAction90(action, localVars);
                    break;
                case 95:
                case 97:
                case 99:
                    result = doAction95(action, arg0, arg1);
                    break;
                case 100:
                    doAction100(action, localVars);
                    break;
                case 101:
                    result = doAction101(action, priority, localVars);
                    break;
                case 102:
                {
                    File file = resolveFile(arg0, actionName, true, true, false);
                    if (file == null)
                    {
                        result = -3;
                        break;
                    }
                    // A launched intent reports -5. A failed launch only logs a warning naming the
                    // file.
                    if (launchIntent(FileIntents.openIntent(this, file, arg1)))
                    {
                        result = -5;
                        break;
                    }
                    logWarning(2117, new Object[]{file.getName()});
                    break;
                }
                case 104:
                {
                    // The URI is normalised before the VIEW intent is built. The launch result is
                    // not checked, so this case reports -1 unless it throws.
                    Uri uri = UriUtil.normalise(Uri.parse(arg0));
                    launchIntent(new Intent("android.intent.action.VIEW", uri));
                    break;
                }
                case 105:
                    result = doAction105(arg0, action.getBooleanParam(1).getValue());
                    break;
                case 109:
                    result = doAction109(actionName, action, localVars);
                    break;
                case 111:
                case 250:
                    doAction111(actionName, action, localVars);
                    break;
                case 112:
                    doAction112(expandTaskArg(action, 0, task), action.getBooleanParam(1).getValue(),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 113:
                    result = doAction113(actionName, action.getBooleanParam(0).getIntValue());
                    // Any result other than -1 logs warning 1641 with the action name. The result
                    // is still returned unchanged.
                    if (result != -1)
                    {
                        logWarning(1641, new Object[]{actionName});
                    }
                    break;
                case 114:
                    result = doAction114(actionName, action.getBooleanParam(0).getIntValue());
                    if (result != -1)
                    {
                        logWarning(1641, new Object[]{actionName});
                    }
                    break;
                case 116:
                case 117:
                case 118:
                    result = doAction116(action, task);
                    break;
                case 119:
                    result = doAction119(action, arg1, expandForTask(action.getStringParam(4).getValue(), task), localVars);
                    break;
                case 123:
                    result = doAction123(expandTaskArg(action, 0, task),
                            getNumberArg(action, 1, true, false, localVars), getBoolArg(action, 2),
                            getArgString(action, 3, localVars), getArgString(action, 4, localVars),
                            getArgString(action, 5, localVars), task.getId(), task.hasParent(),
                            localVars);
                    break;
                case 124:
                    result = doAction124("/system", getBoolArg(action, 1));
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
                    intent.putExtra("android.intent.extra.TEXT", expandForTask(action.getStringParam(2).getValue(), task));
                    // The message/rfc822 type limits the chooser to apps that accept email.
                    intent.setType("message/rfc822");
                    startIntent(intent, false);
                    break;
                }
                case 126:
                    result = doAction126(action, task);
                    break;
                case 129:
                case 131:
                    // The same handler serves 129 and 131 and gets the looked-up "task" value
                    // together with the task id.
                    result = doAction129(action, priority, Task.lookup(task, "task"), task.getId(), localVars);
                    break;
                case 130:
                    result = doAction130(actionName, action, task, localVars, actionResult);
                    break;
                case 133:
                    result = doAction133(actionName, action, localVars);
                    break;
                case 134:
                    result = doAction134(action.getStringParam(0).getValue());
                    break;
                case 135:
                    result = doAction135(actionName, action, task, actionIndex, localVars);
                    break;
                case 136:
                case 177:
                case 808:
                case 822:
                {
                    // The new value comes from combining the current setting with the boolean
                    // param, so the same action can set or flip it.
                    int newValue = resolveToggle(Util.getSettingValue(getContentResolver(), code),
                            action.getBooleanParam(0).getIntValue());
                    if (applySetting(actionName, code, newValue))
                    {
                        // Below SDK 19, code 808 needs extra steps after the setting is written,
                        // each separated by a 100 ms pause.
                        if (code == 808 && Util.getSdkVersion() < 19)
                        {
                            pause(100L);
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
                                pause(100L);
                                sendPowerCommand("99");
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
                    result = doAction137(action, localVars, taskId);
                    break;
                }
                case 138:
                    doAction138(action, localVars);
                    break;
                case 139:
                    MonitorService.refreshState(this, false);
                    break;
                case 140:
                    TaskerAppWidgetConfigure.configureWidget(this, arg0, arg1);
                    break;
                case 142:
                    result = doAction142(actionName, action, localVars);
                    break;
                case 143:
                    result = doAction143(actionName, action, localVars);
                    break;
                case 147:
                    doAction147(action);
                    break;
                case 148:
                    doAction148();
                    break;
                case 150:
                    if (!AdminControl.isAvailable(this))
                    {
                        logError(221, new Object[0]);
                        break;
                    }
                    // The current admin state is fed to resolveToggle as 1 or 0, and only a
                    // resolved value of 1 enables it.
                    AdminControl.setEnabled(this,
                            resolveToggle(AdminControl.isEnabled() ? 1 : 0, action.getBooleanParam(0).getIntValue()) == 1);
                    break;
                case 152:
                    if (!TaskerAppWidgetConfigure.updateWidget(this, arg0, null, action.getImageParam(1)))
                    {
                        Logger.warn("E", "Couldn't set widget " + arg0 + " label");
                    }
                    break;
                case 153:
                    result = doAction153(actionName, action, localVars);
                    break;
                case 155:
                    if (!TaskerAppWidgetConfigure.updateWidget(this, arg0, arg1, null))
                    {
                        Logger.warn("E", "couldn't set widget " + arg0 + " icon");
                    }
                    break;
                case 156:
                    result = doAction156(actionName, action, localVars);
                    break;
                case 157:
                    result = doAction157(actionName, action, localVars);
                    break;
                case 158:
                    result = doAction158(actionName, action, localVars);
                    break;
                case 159:
                    result = doAction159(actionName, arg0, action.getIntParam(1).getIntValue());
                    break;
                case 161:
                    doAction161(actionName, action, localVars);
                    break;
                case 162:
                    doAction162(action, localVars);
                    break;
                case 165:
                    result = doAction165(actionName, action, localVars);
                    break;
                case 166:
                    result = doAction166();
                    break;
                case 171:
                    result = doAction171(actionName, action, localVars);
                    break;
                case 172:
                    result = doAction172(actionName, action, localVars);
                    break;
                case 173:
                    result = doAction173(priority, action, localVars);
                    break;
                case 175:
                    result = doAction175(actionName, action);
                    break;
                case 176:
                    result = doAction176(action, priority, localVars);
                    break;
                case 185:
                    result = doAction185(actionName, action, localVars);
                    break;
                case 187:
                    result = doAction187(actionName, action, localVars);
                    break;
                case 188:
                    result = doAction188(actionName, action, localVars);
                    break;
                case 189:
                case 190:
                case 191:
                case 193:
                    result = doAction189(actionName, action, localVars);
                    break;
                case 192:
                    result = doAction192(actionName, action.getIntParam(0).getIntValue(), arg1,
                            action.getIntParam(2).getIntValue(), task.getId(),
                            task.hasCaller() ? task.getCaller() : null);
                    break;
                case 194:
                    result = doAction194(lookupName(expandTaskArg(action, 0, task)), getIndexArg(action, 1),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 195:
                    if (!ElementActions.doAction195(this, expandTaskArg(action, 0, task), expandTaskArg(action, 1, task),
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
                    // The five media codes share one handler, with the action code first mapped by
                    // toMediaCode.
                    result = doAction219(ActionSpecs.toMediaCode(code));
                    break;
                case 252:
                    result = doAction252(actionName, action);
                    break;
                case 254:
                case 256:
                case 258:
                case 296:
                case 301:
                    result = doAction254(actionName, code, action.getBooleanParam(0).getIntValue());
                    break;
                case 259:
                    // -5 on success and -3 on failure, the same pair used by applySetting below.
                    result = !toggleSystemSetting(actionName, action.getBooleanParam(0).getIntValue(),
                            "notification_light_pulse") ? -3 : -5;
                    break;
                case 294:
                    result = doAction294(actionName, action);
                    break;
                case 295:
                {
                    BluetoothAdapter adapter = getBluetoothAdapter();
                    if (adapter == null)
                    {
                        logError(771, new Object[0]);
                        break;
                    }
                    if (!adapter.setName(arg0))
                    {
                        logError(1641, new Object[]{actionName});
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
                    // the sub-code mapped from the action code.
                    result = doAction303(getIntArg(action, 0, localVars), ActionSpecs.getSubCode(code), action);
                    break;
                case 310:
                    result = doAction310(actionName, action);
                    break;
                case 312:
                    result = doAction312(actionName, action);
                    break;
                case 323:
                    result = doAction323(actionName, action);
                    break;
                case 331:
                    doAction331(action);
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
                    if (enabled != resolveToggle(enabled, action.getBooleanParam(0).getIntValue()))
                    {
                        sendPowerCommand("3");
                    }
                    break;
                }
                case 333:
                    result = doAction333(actionName, action);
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
                    result = doAction341(actionName, action, priority, localVars);
                    break;
                case 354:
                    result = doAction354(actionName, action, localVars);
                    break;
                case 355:
                    result = doAction355(actionName, getArgString(action, 0, localVars), getIntArg(action, 1, localVars),
                            expandTaskArg(action, 2, task), getBoolArg(action, 3), localVars);
                    break;
                case 356:
                    result = doAction356(actionName, getArgString(action, 0, localVars), getIntArg(action, 1, localVars),
                            action.getStringParam(2).getValue(), localVars);
                    break;
                case 357:
                    result = doAction357(action, localVars);
                    break;
                case 369:
                    result = doAction369(action, localVars);
                    break;
                case 371:
                    startService(new Intent(ServiceIntents.ACTIONS[action.getIntParam(0).getIntValue()]));
                    break;
                case 376:
                    result = doAction376(actionName, action, priority, localVars);
                    break;
                case 395:
                    sendBroadcast(new Intent("com.latedroid.juicedefender.action.TOGGLE_ENABLED")
                            .putExtra("enabled", action.getBooleanParam(0).getValue())
                            .putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name)));
                    break;
                case 400:
                    result = doAction400(actionName, action, priority, localVars);
                    break;
                case 404:
                    result = doAction404(actionName, action, priority, localVars);
                    break;
                case 405:
                    result = doAction405(actionName, action, priority, localVars);
                    break;
                case 406:
                    result = doAction406(actionName, action, priority, localVars);
                    break;
                case 408:
                    result = doAction408(actionName, action, priority, localVars);
                    break;
                case 409:
                    result = doAction409(actionName, action, priority, localVars);
                    break;
                case 410:
                    result = doAction410(actionName, priority, action, localVars);
                    break;
                case 412:
                    // Passes the parent task, or null for a task without a parent; 417 and 596
                    // follow the same rule.
                    result = doAction412(actionName, action, task.hasParent() ? task.getParent() : null, priority,
                            localVars);
                    break;
                case 415:
                case 416:
                    result = doAction415(actionName, action, priority, localVars);
                    break;
                case 417:
                    result = doAction417(actionName, action, task.hasParent() ? task.getParent() : null, priority,
                            localVars);
                    break;
                case 420:
                    result = doAction420(actionName, action, priority, localVars);
                    break;
                case 422:
                    result = doAction422(actionName, action, priority, localVars);
                    break;
                case 423:
                    result = doAction423(action.getStringParam(0).getValue(), action.getStringParam(1).getValue());
                    break;
                case 425:
                    result = doAction425(actionName, action.getBooleanParam(0).getIntValue(), true);
                    break;
                case 426:
                    result = doAction426(actionName, action);
                    break;
                case 427:
                case 820:
                    // The int param is written directly as the setting value: -5 if applied, -3 if
                    // refused.
                    result = applySetting(actionName, code, action.getIntParam(0).getIntValue()) ? -5 : -3;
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
                    File file = resolveFile(arg0, actionName, code != 435, isDir, !isDir);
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
                        logError(encrypt ? 746 : 716, new Object[0]);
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
                    doAction433(actionName, action.getBooleanParam(0).getIntValue());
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
                    result = doAction439(actionName, action.getBooleanParam(0).getIntValue());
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
                    result = doAction442(action.getIntParam(0).getIntValue() == 0, arg1);
                    break;
                case 443:
                {
                    // A true param 1 applies the mode with the app param; false resets the same
                    // index.
                    int index = action.getIntParam(0).getIntValue();
                    if (action.getBooleanParam(1).getValue())
                    {
                        applyMode(index, action.getAppParam(2));
                        break;
                    }
                    resetMode(index);
                    break;
                }
                case 444:
                    result = doAction444(actionName, action, localVars);
                    break;
                case 445:
                    result = doAction445(actionName, action, localVars);
                    break;
                case 447:
                    doAction447(actionName, arg0, action, localVars);
                    break;
                case 449:
                    // The 449 call and its optional finish run under controlLock as one step, so
                    // another thread holding the lock never sees the first without the second.
                    synchronized (controlLock)
                    {
                        doAction449(this, true, actionName);
                        if (action.getBooleanParam(0).getValue())
                        {
                            finishAction449();
                        }
                        result = -1;
                    }
                    break;
                case 450:
                    doAction450(action.getBooleanParam(0).getValue(), action.getBooleanParam(1).getValue(),
                            action.getBooleanParam(2).getValue());
                    break;
                case 451:
                case 453:
                    // 451 and 453 share doAction451, with the boolean telling them apart. An
                    // unparsable value fails with -3 and skips the call.
                    synchronized (controlLock)
                    {
                        int value = getIntArg(action, 0, localVars);
                        if (value == Integer.MAX_VALUE)
                        {
                            result = -3;
                        }
                        else
                        {
                            doAction451(code == 451, value);
                            result = -1;
                        }
                    }
                    break;
                case 455:
                    doAction455(actionName, action, localVars);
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
                    doAction458(actionName, action);
                    break;
                case 459:
                    result = doAction459(actionName, arg0);
                    break;
                case 475:
                    result = doAction475(actionName, action, priority, localVars);
                    break;
                case 476:
                    result = doAction476(actionName, action, priority, localVars);
                    break;
                case 490:
                    doAction490(actionName, action);
                    break;
                case 511:
                    doAction511(actionName, action);
                    break;
                case 512:
                    result = doAction512(actionName, action);
                    break;
                case 513:
                    sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    break;
                case 523:
                case 525:
                case 536:
                case 538:
                    result = doAction523(action, arg0, arg1, localVars);
                    break;
                case 543:
                    result = doAction543(action, localVars);
                    break;
                case 544:
                    result = doAction544(action, localVars);
                    break;
                case 545:
                    result = doAction545(actionName, action, task, localVars);
                    break;
                case 546:
                    result = doAction546(action, localVars);
                    break;
                case 547:
                    result = doAction547(this, actionName, action, true, localVars);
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
                    doAction548((String) null, arg0, action.getBooleanParam(1).getValue() ? 1 : 0);
                    break;
                case 549:
                    result = doAction549(action, localVars);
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
                    int pitchValue = getIntArg(action, 3, localVars);
                    int rateValue = getIntArg(action, 4, localVars);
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
                    result = doAction566(actionName, action, localVars);
                    break;
                case 567:
                    result = doAction567(action, localVars);
                    break;
                case 568:
                    doAction568(action.getIntParam(0).getIntValue(), ModeValues.DEFAULTS, true);
                    break;
                case 590:
                    result = doAction590(actionName, action, task, localVars);
                    break;
                case 592:
                    result = doAction592(actionName, action, task, localVars);
                    break;
                case 595:
                    result = doDialogAction(action, 6, 5, 7, priority, localVars);
                    break;
                case 596:
                    result = doAction596(actionName, getArgString(action, 0, localVars), action.getIntParam(1).getIntValue(),
                            getArgString(action, 2, localVars),
                            task.hasParent() ? task.getParent() : null, localVars);
                    break;
                case 597:
                    result = doAction597(actionName, getArgString(action, 0, localVars),
                            getNumberArg(action, 1, true, false, localVars),
                            getNumberArg(action, 2, true, false, localVars),
                            action.getBooleanParam(3).getValue(), getArgString(action, 4, localVars), localVars);
                    break;
                case 598:
                    result = doAction598(actionName, action, localVars);
                    break;
                case 599:
                    sendCommand(action.getIntParam(0).getIntValue(), 70);
                    break;
                case 612:
                    result = doAction612(action, localVars);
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
                        doAction657(true);
                        result = -1;
                    }
                    break;
                case 664:
                    result = doAction664(actionName, action, task.getLoopState(), localVars);
                    break;
                case 665:
                    doAction665(action, task.getLoopState(), localVars);
                    break;
                case 667:
                    result = doAction667(actionName, action, priority, localVars);
                    break;
                case 697:
                    synchronized (ttsLock)
                    {
                        // Stopping and the "shutUp" event only happen while speech is in progress.
                        // Either way the case reports success.
                        if (tts != null && tts.isSpeaking())
                        {
                            tts.stop();
                            onSpeechEvent("shutUp", null, false);
                        }
                        result = -1;
                    }
                    break;
                case 701:
                    result = doAction701(action.getIntParam(0).getIntValue(), getIntArg(action, 1, localVars));
                    break;
                case 702:
                    result = doAction702(expandForTask(action.getStringParam(0).getValue(), task), getIntArg(action, 1, localVars));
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
                    result = doAction721(code, action, localVars);
                    break;
                case 731:
                    doAction731();
                    break;
                case 732:
                case 733:
                case 734:
                    result = doAction732(code, actionName, action);
                    break;
                case 735:
                    doAction735(action.getIntParam(0).getIntValue());
                    break;
                case 775:
                    result = doAction775(actionName, action, priority, localVars);
                    break;
                case 776:
                    result = doAction776(actionName, action, priority, localVars);
                    break;
                case 779:
                    result = doAction779(action, arg0);
                    break;
                case 794:
                case 795:
                    result = doAction794(code, action, localVars);
                    break;
                case 804:
                {
                    InputMethodManager manager = (InputMethodManager) SystemServices.get(this, "input_method", "E", "exeimm");
                    if (manager == null)
                    {
                        logErrorText(Res.getString(this, 1252, new Object[0]), new Object[0]);
                        break;
                    }
                    manager.showInputMethodPicker();
                    break;
                }
                case 810:
                    result = doAction810(actionName, action, task.getPriority(), localVars);
                    break;
                case 812:
                    result = doAction812(actionName, action, localVars);
                    break;
                case 815:
                    result = doAction815(actionName, action, localVars);
                    break;
                case 877:
                    result = doAction877(actionName, action, task.getLoopState(), localVars);
                    break;
                case 888:
                case 890:
                    result = doAction888(this, action, true, localVars);
                    if (result != -1)
                    {
                        Logger.warn("E", actionName + ": " + action.getStringParam(0).getValue()
                                + ": failed, not numeric ?");
                    }
                    break;
                case 900:
                    result = doAction900(action, arg0, arg1);
                    break;
                case 901:
                    doAction901(action);
                    break;
                case 902:
                    result = doAction902(action, localVars);
                    break;
                case 903:
                    result = doAction903(action, localVars);
                    break;
                case 904:
                    if (!startIntent(new Intent("android.intent.action.VOICE_COMMAND"), true))
                    {
                        result = -3;
                    }
                    break;
                case 909:
                    doAction909(action);
                    break;
                case 910:
                    doAction910(actionName, action);
                    break;
                case 911:
                    doAction911(arg0, action.getBooleanParam(1).getValue());
                    break;
                case 915:
                    result = doAction915(action.getIntParam(0).getIntValue(), expandTaskArg(action, 1, task),
                            getIntArg(action, 2, localVars), getIntArg(action, 3, localVars));
                    break;
                case 941:
                    result = doDialogAction(action, 2, 1, 3, priority, localVars);
                    break;
                case 987:
                    if (!Util.toggleSoftKeyboard(this))
                    {
                        logError(1252, new Object[0]);
                        result = -3;
                    }
                    break;
                case 988:
                    doAction988(action.getBooleanParam(0).getIntValue(), action.getBooleanParam(1).getValue());
                    break;
                case 989:
                    doAction989(action.getIntParam(0).getIntValue());
                    break;
                case 999:
                    result = doAction999(arg0, getIntArg(action, 1, localVars));
                    break;
                default:
                    if (ActionSpecs.isPlugin(code))
                    {
                        // Plugin codes have no fixed case and are found through ActionSpecs. Any
                        // other unmatched code is logged as unknown.
                        result = runPluginAction(action, task, localVars);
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
            logException(3, actionName, e);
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
}
