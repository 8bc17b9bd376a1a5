package net.ixletro.android.tasker;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;

// Action handlers return -1 when the action was initiated and -3 when it failed.
public class ExecuteService extends MyService
	implements MediaRecorder.OnErrorListener {

    private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;

    private static Object speechLock = new Object();
    private static Boolean flag = new Boolean(false);

	// media key codes, each followed by a further key code
	private static final int[] mediaKeyCodes = {
		87, 85,
		88, 85,
		86, 85
	};

	long timestamp;
	private volatile int runState;
	private TextToSpeech tts = null;
	private long lastSpeechTime = -1L;
	private boolean busy = false;
	boolean aborted = false;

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
	    		Settings.setTaskName(this, index, modeName);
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
	    	Settings.setSlotName(this, slot, sceneName);
	    }

	    // Flags are stored and the slot updated whether or not the name was accepted.
	    Settings.setSlotFlags(this, slot, flags);
	    
	    SlotUpdater.update(slot);
	    return -3;
	}

	private int runAction(Action action, Bundle taskVars) {
	    int result = -3;
	    
	    String tone = getActionValue(this, action, 0, taskVars);
	    
	    boolean showDialog = getBoolArg(action, 1);
	    // Blocking during a call applies only when the dialog is shown.
	    boolean blockDuringCall = showDialog && getBoolArg(action, 2);
	    // A null tone means nothing is run and -3 is returned.
	    if (tone != null) {
	    	RingerUtil.run(this, tone, showDialog, !blockDuringCall, 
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

	private int runVariableAction(Action action, Bundle taskVars) {
		// mode must be a valid StoreMode ordinal; any other value throws on the values() lookup.
		int mode = getIntParam(action, 2, taskVars);
		// in load mode the raw argument is used unexpanded
		String value = mode == StoreMode.Load.ordinal() ? 
				action.getArg(3).value : 
				expandParam(action, 3, taskVars);
		String varName = expandParam(action, 0, taskVars);
		String propertyPath = expandParam(action, 1, taskVars);
		boolean result = SceneLookup.runStore(this, varName, propertyPath, StoreMode.values()[mode], value);
		return result ? -1 : -3;
	}

	private int runVariableSet(Action action, Bundle taskVars) {
		int mode = getIntParam(action, 2, taskVars);
		String varName = expandParam(action, 0, taskVars);
		String propertyPath = expandParam(action, 1, taskVars);
		String value = expandParam(action, 3, taskVars);
		// mode indexes SetMode.all(), so it must lie within that array.
		boolean result = SceneLookup.runSet(this, varName, propertyPath, SetMode.all()[mode], value);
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
