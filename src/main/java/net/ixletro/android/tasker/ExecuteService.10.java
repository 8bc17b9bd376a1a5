package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the actions of a task. Action helpers return -1 when the action went through and -3 on
 * failure. An int param that comes back as Integer.MAX_VALUE could not be resolved.
 */
public class ExecuteService
extends MyService 
implements MediaRecorder.OnErrorListener
{
	private static int activeCount = 0;
	private static boolean stopRequested = false;
	private static Object lock = new Object();
	private TextToSpeech tts = null;
	static File tempFile;

	Boolean cancelled = false;
	List listeners = new ArrayList();	
	TaskHandle currentTask = null;

	volatile Set waitingKeys = new HashSet();
	Map jobsByName = new HashMap(); 
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;

	private static List actionList = null;

	static Object stateLock = new Object();
	private static int lastState = -1;

	long startTime;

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
		return SceneLookup.run(this, code, name, element, visible < 2, (visible == 0) || (visible == 2), layer, offset, duration);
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
				19, // KEYCODE_DPAD_UP
				20, // KEYCODE_DPAD_DOWN
				21, // KEYCODE_DPAD_LEFT
				22, // KEYCODE_DPAD_RIGHT
				23  // KEYCODE_DPAD_CENTER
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

		final long RBTO = 10000;

		return (ShellRunner.run(true, RBTO, rCmd) == 0) ? -1 : -3;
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
		else if (pkgName.matches("acore"))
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

	private void sendIndexedAction(int index, int id)
	{
		sendAction(index, ResourceStrings.getString(this, id), false);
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

	private void setCarMode(int mode, boolean withWait)
	{
		UiModeManager umm = (UiModeManager)ServiceLocator.getService(this, Context.UI_MODE_SERVICE, "E", "dcm");	

		int cmtCur = umm.getCurrentModeType();

		boolean carNow = cmtCur == Configuration.UI_MODE_TYPE_CAR;
		boolean carNew = toggleSetting(carNow, mode);

		Log.info("E", "car: cur: " + cmtCur + " curBool: " + carNow + " set: " + mode + " newbool: " + carNew);

		// withWait picks the flags that also switch to the car or normal home screen.
		if (carNew)
			umm.enableCarMode(withWait ? UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
		else
			umm.disableCarMode(withWait ? UiModeManager.DISABLE_CAR_MODE_GO_HOME : 0);		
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
		if (StringUtil.isEmpty((Collection)l))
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
				WorkerThread wt = (WorkerThread)jobsByName.get(waitKey);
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
			((WorkerThread)jobsByName.get(waitKey)).setDone(true);

			RingerUtil.notifyValue(this, 92);
		}

		// The wait is removed whatever the outcome.
		removeWaitLocked(waitKey);
	}

	private void handlePluginFinish(int result, Bundle extras, WorkerThread kicker)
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
				removeWait(ActionUtil.taskKey((long) taskExeID));

				PluginResult.put(extras, kicker.getExtras());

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
					String s = kicker.hasError() ? kicker.getExtras().getString("%errmsg") : null;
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
					Log.error("E", "handlePluginFinish: no current action, index " + kicker.getIndex());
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
			WorkerThread helperTask = null;

			String taskKey = ActionUtil.taskKey((long) taskExeID);

			synchronized(waitingKeys)
			{
				helperTask = (WorkerThread)jobsByName.get(taskKey);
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
					helperTask = (WorkerThread)jobsByName.get(taskKey);
				}
			}

			if (helperTask == null)
			{
				Log.info("E", "no wait task for plugin exe ID " + taskExeID);
			}
			else
			{	
				Integer rcHack = (Integer)IntentExtras.getExtra(
					intent, "net.ixletro.android.tasker.extras.RESULT_CODE", Integer.class, "getSettingResultCode");

				// Without a result code extra the finish is handled as code 4, which counts as OK.
				handlePluginFinish(
					(rcHack != null) ? rcHack.intValue() : 4,
					intent.getExtras(), 
					helperTask);
			}
		}
	}

	private int storeSubstring(String desc, String src, int fromIndex, int length, boolean roam, String target, Bundle assocVars)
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
		else if (fromIndex == Integer.MAX_VALUE)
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
			// gives substring(1, 4), which is "bcd". With roam, a length running past the end is
			// cut at the end; without it the action fails.
			int toIndex = (fromIndex - 1) + length;
			if (toIndex > value.length())
			{
				if (roam)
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

}
