package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import cyanogenmod.app.CMStatusBarManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs task actions. Action methods return -1 for success and -3 for failure.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    private static List staticItems;
    private static int staticCount;
    private static Object staticLock = new Object();
    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean iconLoaded = false;
    static Object sharedLock = new Object();
    private static Pattern primaryPattern = null;
    private static Pattern secondaryPattern = null;
    private static Object extraLock = new Object();
    private static LocationListener locationListener = null;
    long startTime;
    private BroadcastReceiver receiver = null;
    private long lastSpeechTime = -1;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    private File configFile = null;
    List taskQueue = new ArrayList<>();
    List listeners = new ArrayList<>();

    private int runScriptFile(final String tag, final Action action, final int si, final Bundle vars) throws FileNotFoundException
    {
    	int result = -3;
    	File file = getTaskFile(tag, action, 0, vars);
    	final String gz = ".gz";
        // A name not already ending in .gz gets the suffix, so the same file is used both for the
        // access check and for decompression.
        if (file != null && !file.toString().endsWith(gz))
            file = StringUtil.appendExtension(file, gz);

        if (DocFileAccess.canAccess(this, file, false, true, true)) {
        	if (runTimedAction2(action, si, vars))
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
            onSettingChanged("99");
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
            Object[] listenerSnaphot = listeners.toArray();
            for (Object logListener : listenerSnaphot) {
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
            for (Object listener : listeners) {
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
                    swIndex = task.getIndex();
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
                    task.setEnabled(false);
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
        final String portName = getActionValue(this, action, 0, vars);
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
                            final boolean pvHack = (params[pi] == Class.class);
                            final ExpandResult paramExpandResult = Reflect.expand(utilContext, paramStr,
                                    pvHack ? ExpandFlags.CLASS : ExpandFlags.OBJECT,
                                    context, vars, params[pi], null, "param" + pi);
                            if (pvHack) {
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

    private int removeTile2(String tag, Action action, Bundle vars) {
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
            result = removeTile2(tag, action, vars);
        }
        else {
            Log.error("E", tag + " no cyanogen quick setting API available");
            result = -3;
        }
        return result;
    }
}
