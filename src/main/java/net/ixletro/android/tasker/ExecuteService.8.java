package net.ixletro.android.tasker;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements
		MediaRecorder.OnErrorListener {

	private static final String TA = "E";

	static File tempFile;
	private static List actionList;

	private static int activeCount;
	private static boolean stopRequested;
	private static boolean paused;

	private static int bindCount;

	private static Object speechLock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;

	private static Object lock = new Object();

	private static LocationListener gpsListener = null;
	private static LocationListener locationListener = null;

	private static Boolean flag = new Boolean(false);

	private static volatile Set lockedIds = new HashSet<>();

	// indexed by button control code
	private static final int[] mediaKeyCodes =
	{
		KeyEvent.KEYCODE_MEDIA_NEXT,
		KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
		KeyEvent.KEYCODE_MEDIA_PREVIOUS,
		KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
		KeyEvent.KEYCODE_MEDIA_STOP,
		KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
	};

	static Object		actionLock = new Object();

	long timestamp;
	private BroadcastReceiver receiver = null;
	boolean active = false;
	List taskQueue = new ArrayList<>();
	int queueIndex = 0;
	Boolean cancelled = false;
	volatile Set waitingKeys = new HashSet<>();
	private Map groupDeadlines = new HashMap<>();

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
		Log(TA, "wait for BT state " + state);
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
		Log(TA, "done");
	}

	private int waitForWimaxState()
	{
		// Waits at most 12s for state 1 or 3. The last state read is returned, or -1 if cancelled
		// before the first read.
		final long maxWait = 12000;
		int wap = -1;
		final long startTime = System.currentTimeMillis();
		Log(TA, "wait for stable wimax state...");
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
				Log(TA, "wimax state: " + wap);
				waitMillis(500);
			}
		}
		Log(TA, "done wimax wait, state: " + wap);
		return wap;
	}

	private void waitForWifiState(WifiManager wm, int state, boolean tethering)
	{
		final long startTime = System.currentTimeMillis();
		final long maxWaitMS = 10000;
		if (tethering)
			Log(TA, "wait for wifi tether state " + state);
		else
			Log(TA, "wait for wifi state " + state);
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
			Log(TA, "ap: " + tethering + ", got wanted state " + state);
		}
		else
			Log(TA, "timout/timetoleave");


	}

	private static void Log(String tag, String msg)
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
			if (tempFile != null)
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
		ITelephony telephony = TelephonyHelper.getTelephony(this);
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
					doEnable = resolveToggle(telephony.isRadioOn(), action.toggleArg(0).getInt());
					status = -1;
				}
				catch(NoSuchMethodError ex)
				{
					Log(TA, nameForErrors + ": couldn't get current value: no method");
					doEnable = false;
					status = -3;
				}
				catch(Exception e)
				{
					Log(TA, nameForErrors + ": couldn't get current value");
					doEnable = false;
					status = -3;
				}
			}
			else if (actionCode == 433)
			{
				doEnable = resolveToggle(StringUtil.isDataEnabled(this, 0), action.toggleArg(0).getInt());
				Log(TA, "cur data status: " + doEnable);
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
						Log(TA, nameForErrors + ": not in call");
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
						Log(TA, nameForErrors + ": not in call");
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
			final String outputVarName, final String exitCodeVarName,
			final String errorCodeVarName,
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
					addWaitNoTimeout(ActionUtil.waitGroupName(code));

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
			
			Log(TA, "ACTION: " + i.getAction());
			Log(TA, "COMPONENT: " + i.getComponent().toString());
			Log(TA, "EXTRA SCRIPT KEY/PATH: com.googlecode.android_scripting.extra.SCRIPT_PATH / " +
			           scriptFile);
			
			// add variables
			if (!TextUtils.isEmpty(scriptVars))
			{
				// Names are comma separated and trimmed; names with no value are left out of the
				// intent.
				final String varNames[] = scriptVars.split(",");
				if (StringUtil.isEmpty((Object[])varNames))
					AppLog.warn(TA, "couldn't get any variable definitions from spec");
				else
				{
					for(String t : varNames)
					{
						final String name = t.trim();
						final String value = RingerUtil.lookupValue(this, name, vars);
						if (value != null)
						{
							Log(TA, "EXTRA: VAR: " + name + " value: |" + value + "|");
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
				// bindCount has reached the list size. Otherwise the current state is kept.
				if (tempFile != null && tempFile.equals(musicDir))
				// same as that playing
				{
					// if the whole list has been played
					if (bindCount == actionList.size()) 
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
					try
					{
						Integer topItems = getIntParam(action, 5, vars);
						if (topItems != null)
						{
							boolean shuffle = action.toggleArg(3).getBool();
							actionList = StringUtil.scanDir(musicDir,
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
								while(actionList.size() > topItems.intValue())
								{
									actionList.remove(r.nextInt(actionList.size()));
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

					if (actionList != null)
					{
						if (actionList.size() == 0)
							logResource(1800,
							            musicDir
							);
						else
						{
							// The state is replaced only when the new list is non-empty. bindCount
							// and activeCount restart for the new list.
							tempFile = musicDir;
							stopRequested = action.toggleArg(3).getBool();
							activeCount = -1;
							paused = action.toggleArg(4).getBool();
							bindCount = 0;
						}

					}
				}
				if (tempFile != null) refreshMusicState();
			}
		}
	}

	private void doWidgetControl(int code)
	{
		Log(TA, "WIDGET CONTROL index " + code);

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
		tempFile = null;
		actionList = null;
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
				Log(TA, "buttonMediaControl: music not active, don't toggle pause");					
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

		Log(TA, "BUTTON CONTROL index " + code + " code " + keyCode);

		long now = SystemClock.uptimeMillis();
		// The down event is stamped 1ms before now and the up event at now, forming one press.
		long downTime = now - 1;
		ServiceLocator.sendMediaKey(this, packageName, downTime, downTime, KeyEvent.ACTION_DOWN, keyCode, 0);
		ServiceLocator.sendMediaKey(this, packageName, downTime, now, KeyEvent.ACTION_UP, keyCode, 0);					
	}

	public static synchronized int doIncrementVariable(Context context, 
	                                       final Action action,
	                                       boolean onesDigitMode,
	                                       final Bundle vars)
	{
		int status;
		final int TEST_CID = action.getCode();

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
					if (TEST_CID == 890)
					{
						// decrement
						newValue = curNum - addend;
						// Decrement wraps negative results into the modulus range. Example: cur 2,
						// addend 5, modulus 10 gives -3, then 10 - (3 % 10) = 7.
						if (theModulus > 0 && newValue < 0)
							newValue = theModulus - (0L - newValue) % theModulus;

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
							onesDigitMode, vars, "incdec");
					status = -1;
				}
			}
		}
		return status;
	}

	public final String evaluateActionValue(final Action action, final int index, final Bundle vars)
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
	                                 boolean withinString,
	                                 final Bundle vars)
	{
		int status;

		final String		muVarName = getActionValue(c, action, 0, vars);
		String value;
		if (muVarName != null)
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
			RingerUtil.setValue(c, muVarName,
				action.toggleArg(4).getBool() && RingerUtil.isSet(c, muVarName, vars) ?
					RingerUtil.getValue(c, muVarName, vars) + value :
					value,
				withinString, vars, TAG);
			status = -1;
		}
		else
			status = -3;
		
		return status;	
	}

	private int doWaitAction(final Action action, int code, int waitCount, Bundle vars)
	{
		int wait;

		if (code == 30)
			wait = -1;
		else
			wait = -2;

		long needWait = computeWaitMillis(action, vars);
		final long startTime = System.currentTimeMillis();

		Log(TA, "need wait for " + needWait + "ms");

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
							Log(TA, "doWaitAction: have nearer wait flag expiry, use that ("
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
					Log(TA, "wait: release wakelock " + TA);
					WakeLockHelper.release(this, TA);
				}

				boolean fall = false;

				synchronized(taskQueue)
				{
					// If queueIndex moved since waitCount was taken, a task arrived after this
					// queue was chosen. The sleep is skipped and -2 is returned so the choice is
					// made again.
					if (waitCount != queueIndex)
					{
						// a new task was added since the queue choice
						Log(TA, "doWaitAction: new task since queue choice, go back and choose again");
						fall = true;
					}
				}

				int[] ids = null;

				if (!fall)
				{
					Log(TA, "do wait");
					ids = getTaskIds();
					fall = waitMillis(needWait);
					Log(TA, "finished wait, ok: " + fall);
				}
				
				WakeLockHelper.acquire(this, TA, !holdingLock, false);

				// A true result from waitMillis sends the action back as -2. It is then run again
				// rather than marked done.
				if (fall)
				{
					Log(TA, "set do again");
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

}
