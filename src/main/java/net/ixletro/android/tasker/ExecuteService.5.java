package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    private static final String TAG = "E";

    private static final int ACTION_OK = -1;
    private static final int ACTION_ERROR = -3;

    static volatile ProxyResult proxyResult;
    static volatile Bundle proxyResultBundle;

	static File tempFile;

	private static List actionList;

    private static int activeCount;
    private static boolean stopRequested;

	private static Object lock = new Object();

    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean iconLoaded = false;

	static Object stateLock = new Object();

    private static Pattern digitPattern = null;
    private static Pattern altPattern = null;

    private static Object asyncLock = new Object();

	private static LocationListener locationListener = null;

    // next notification ID to hand out, initialized on first use
    private static int lastState = -1;

	static volatile MediaPlayer mediaPlayer = null;
	private static MediaRecorder mediaRecorder = null;
	private static Object recorderLock = new Object();

    static Object proxyLock = new Object();
    private static volatile boolean proxyRunning = false;

	long startTime;

    private BroadcastReceiver receiver = null;

    private TextToSpeech tts = null;
    private long lastSpeechTime = -1L;

	// when set, an interrupted wait reports failure
	Boolean cancelled = false;

	List listeners = new ArrayList<>();

    WorkerThread currentTask = null;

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
			if (!checkSdPath(f, taskName, logErrors, false, mustExist, mustBeFile, mustBeDirectory))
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
				Log.c(TAG, "ignoring toggle of unknown value");
				val = -1; // we don't know what's on, don't fake it
			}
			else
				val = 1 - curValue; // swap
		}

		return val;
	}

	private boolean startIntent(Intent intent)
	{
		return startIntent(intent, true);
	}

	private boolean startIntent(Intent intent, boolean excludeFromRecents)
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
		return startIntent(new Intent(AlarmClock.ACTION_SHOW_ALARMS), true) ? ACTION_OK : ACTION_ERROR;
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

		return ((intent != null) && startIntent(intent, true)) ? ACTION_OK : ACTION_ERROR;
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

      	return startIntent(intent, true) ? ACTION_OK : ACTION_ERROR;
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
    	int ureturn = ACTION_ERROR;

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

			if (resID == -1)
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
				noteID = getNotificationId(title);

				// If the stored ID was posted by the other route (NotificationUtil or the
				// manager), it is cancelled first so the old one does not stay behind.
				if (usingIDs != hasPrefId(noteID))
				{
					cancelNotification(nm, noteID);
				}
			}
			else
			{
				if (lastState < 0)
				{
					// New IDs start 20 above the largest stored value, once per process. For
					// example, a largest value of 57 makes the first new ID 77.
					lastState = maxPrefValue() + 20;
					LogUtil.debug(TAG, "initialized notify IDs to " + lastState);
				}

				noteID = lastState;
				lastState ++;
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

			applyOptions(action, builder, noteID, usingIDs, locals);

			if (NotifHelper.supportsPriority())
			{
				int ledIndex;

				switch (notCode)
				{
					case 523:
						ledIndex = 5;
						break;

					case 525:
						ledIndex = 6;
						break;

					case 536:
						ledIndex = 5;
						break;

					case 538:
						ledIndex = 5;
						break;

					default:
						LogUtil.error(TAG, "unhandled not code: " + notCode);
						ledIndex = -1;
						break;
				}

				if (ledIndex >= 0)
				{
					int ledVal = getIntParam(action, ledIndex, locals);
					// A value of zero takes the argument's default. Then the value is shifted so
					// the argument minimum maps to priority -2. For example, with a minimum of 0,
					// a value of 3 gives priority 1.
					if (ledVal == 0)
						ledVal = ActionUtil.defaultIntArg(notCode, ledIndex);

					ledVal -= ActionUtil.minIntArg(notCode, ledIndex);
					ledVal -= 2;

					NotifHelper.setPriority(builder, ledVal);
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

			ureturn = ACTION_OK;
		}

		return ureturn;
	}
}
