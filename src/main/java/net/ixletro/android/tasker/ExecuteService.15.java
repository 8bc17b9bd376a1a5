package net.ixletro.android.tasker;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

	private static boolean paused = false;
	private static boolean stopRequested;

	static File tempFile = null;
	private static List itemList;

	List taskQueue = new ArrayList();
	Boolean cancelled = false;

	private static int activeCount = 0;

	private Map groupDeadlines = new HashMap();

	private static Object stateLock = new Object();
	static Object lock = new Object();

	private static volatile Bitmap bitmap = null;
	private static volatile boolean bitmapFlag = false;

	private static Map cache = new HashMap();

	private static LocationListener locationListener = null;

	long timestamp;
	private volatile int runState;
	private BroadcastReceiver receiver = null;
	private TextToSpeech tts = null;

	private int sceneCode = -1;
	private long lastActionTime = 0;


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
			if (RingerUtil.isArray(arrayName)) 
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

	private boolean runTimedAction2(Action action, int resetCode, Bundle vars) {
		return startProxy(4, resetCode, 20, action, vars);
	}

	private void applySettings(Action action) {
		Intent intent = Settings.makeIntent(this, true, getIntArg(action, 0));
		startIntentWithFlags(intent, true);
	}

	private void clearRunLog() {
		Intent intent = RunLog.makeIntent(this);
		startIntentWithFlags(intent, true);
	}

	private File getTaskFile(String actionName, Action action, int fileParamIndex, Bundle vars) {
		return makeSdFile(actionName, expandParam(action, fileParamIndex, vars), true);
	}

	private int runFileAction(String actionName, int actionCode, Action action, Bundle vars) {
		File file = getTaskFile(actionName, action, 0, vars);
		if (DocFileAccess.needsProxy(this, file, false, false, true)) {
			return runTimedAction2(action, actionCode, vars) ? (-1) : (-3);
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
			
			int myLevel = task.getIndex();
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
			String v = expandParamForTask(action, 0, task);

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
							// An array spec is stored in the waiting task's own variables; any
							// other name goes through RingerUtil without them.
							if (RingerUtil.isArray(returnVarSpec)) {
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
		return BluetoothHelper.isNew() ? BluetoothHelper.getAdapter() : BluetoothHelper.getLegacyAdapter(this);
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
		if ((sceneCode == 48 || sceneCode == 49) &&
				(System.currentTimeMillis() - lastActionTime) < 3000) {
			Log.d("E", "pre-show-scene wait for cleanup of old");
			waitMillis(200);
		} 		
	}

	private int runFileTransfer(Action action, Bundle vars) {
		if (SceneLookup.run(
				this, 
				expandParam(action, 0, vars),
				action.getStringParam(3).value,
				getBoolArg(action, 2)))
			return (-1);
		else
			return -3;
	}

	private int encodeFileToBase64(String actionName, Action action, int actionCode, Bundle vars) {
		String var = getActionValue(this, action, 1, vars);
		if (var == null) return -3;

		File file = getTaskFile(actionName, action, 0, vars); 

		if (DocFileAccess.needsProxy(this, file, false, true, false)) {
			return runTimedAction2(action, actionCode, vars) ? (-1) : (-3);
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

	private int decodeBase64ToFile(String actionName, Action action, int actionCode, Bundle vars) {
		String var = getActionValue(this, action, 0, vars);
		if (var == null) return -3;

		File file = getTaskFile(actionName, action, 1, vars); 

		if (DocFileAccess.needsProxy(this, file, false, true, false)) {
			return runTimedAction2(action, actionCode, vars) ? (-1) : (-3);
		} else {
			if (checkSdPath(file, actionName, false, false, true, false)) {
				String data = RingerUtil.getVariable(this, var, vars);
				if (TextUtils.isEmpty(data)) {
					Log.e("E", actionName + ": " + var + ": no value");
					return -3;
				} 

				byte[] bytes = android.util.Base64.decode(data.getBytes(), android.util.Base64.DEFAULT);
				// Data that decodes to nothing returns -3 before the file is touched.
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

	private int runFileCopy(Action action, Bundle vars) {
		if (SceneLookup.run(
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

		int freq = resolveIntParam(action, freqIndex, true, false, vars);
		int duration = resolveIntParam(action, durationIndex, true, true, vars);	
		int level = resolveIntParam(action, volumeIndex, true, true, vars);	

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

		int freq = resolveIntParam(action, freqIndex, true, false, vars);
		int dotDuration = resolveIntParam(action, dotDurationIndex, true, true, vars);	
		int volume = resolveIntParam(action, volumeIndex, true, true, vars);	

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
			compName = new ComponentName(target.getPackageName(), target.getClassName());
			if (!TextUtils.isEmpty(param)) {
				Uri uri = Uri.parse(param);
				intent.setData(uri);
			}
		} else {
			compName = MonitorService.getComponent();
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

	private int startSceneTask(String actionName, Action action, Task currentTask, Bundle vars, ActionResult result) {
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
			int priorityOffset = resolveIntParam(action, 1, true, false, currentTask.getVars());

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
						subTask.putVariable(varName, expandParamForTask(action, vi, currentTask));
					}
				}
				if (waits)
					subTask.putVariable("return", returnVar);

				result.task = subTask;
			}
		}
		return code;
	}

}
