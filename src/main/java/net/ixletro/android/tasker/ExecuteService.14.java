package net.ixletro.android.tasker;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Image actions share one static bitmap, so every read or replacement of cachedBitmap is done
 * while holding lock.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

	static File tempFile = null;

	private static boolean stopRequested = false;
	private static boolean paused = false;
	private static int bindCount = 0;

	private static Object lock = new Object();
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;

	SharedPreferences prefs;

	static Object stateLock = new Object();

	private static Pattern digitPattern = null;
	private static Pattern altPattern = null;

	static volatile HashMap mediaPlayers;
	static {
		mediaPlayers = new HashMap<String,MediaPlayer>();
	}

	long timestamp;
	private int counter = 1;
	private TextToSpeech tts = null;
	List taskQueue = new ArrayList<>();
	volatile Set activeItems = new HashSet<>();
	Map jobsByName = new HashMap<>();
	private Map groupDeadlines = new HashMap<>();
	HashMap jsiEngines = new HashMap<>();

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
						Action dummyAction = new Action(191);
						dummyAction.setArg(0, direction);
						dummyAction.setArg(1, rotateSteps);
						result = editImage(taskName, dummyAction, extras);
					} else if(flip != -1) {
						Log.debug("E", "flip: " + flip);
						Action dummyAction = new Action(190);
						dummyAction.setArg(0, flip);
						result = editImage(taskName, dummyAction, extras);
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
						bitmap = BitmapUtil.filter(cachedBitmap, max);
						break;
					case 1:
						bitmap = BitmapUtil.filterWithMode(cachedBitmap, 3, false, max);
						break;
					case 2:
						bitmap = BitmapUtil.filterWithMode(cachedBitmap, 2, false, max);
						break;
					case 3:
						bitmap = BitmapUtil.filterWithMode(cachedBitmap, 1, false, max);
						break;
					case 4:
						bitmap = BitmapUtil.filterDefault(cachedBitmap);
						break;
					case 5:
						bitmap = BitmapUtil.filterWithMode(cachedBitmap, 0, true, max);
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
    	long WiTpio = prefs.getLong("wip", 10);
    	long BTTpio = prefs.getLong("bttp", 15);
    	long OCIpio = prefs.getLong("sows",60);
    	long PCIpio = prefs.getLong("lfdd", 600);
    	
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
    		} else if (WiTpio > (value - GPTAdjustSecs)) {
    			errMsg = "BT check time must be at least " + GPTAdjustSecs + " secs greater than BT timeout";
    		} else {
    			prefKey = "btpiod";
    		}
    		break;
    	
    	case 2:
    		if (value < 25) {
    			errMsg = "wifi check time must be at least " + 25 + " secs";
    		} else if (WiTpio > (value - GPTAdjustSecs)) {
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
    		if(OCIpio > (value - GPTAdjustSecs/3)) {
    			errMsg = "off check time must be at least " + GPTAdjustSecs/3 + " seconds > off check timeout";
    		} else if (value < 25) {
    			errMsg = "off check time must be > " + 25 + " secs";
    		} else {
    			prefKey = "lfdd";
    		}

			break;

    	case 7:
    		// off check timeout

    		if(WiTpio > (OCIpio - GPTAdjustSecs)) {
    			errMsg = "off check timeout must be at least " + GPTAdjustSecs + " seconds > wifi timeout";
    		} else if(OCIpio > (PCIpio - GPTAdjustSecs/3)) {
    			errMsg = "off check timeout must be minimally " + GPTAdjustSecs/3 + " secs < off check time";
    		} else {
    			prefKey = "sows";
    		}
    	
    		break;
    	
    	case 8:
    		if(BTTpio > (prefs.getLong("btpiod", 120)  - GPTAdjustSecs)) {
    			errMsg = "BT check timeout must be at least " + GPTAdjustSecs + " secs < BT check time";
    		} else if(WiTpio > (OCIpio - GPTAdjustSecs)) {
    			errMsg = "BT check timeout must be at least " + GPTAdjustSecs + " secs < off check timeout";
    		} else {
    			prefKey = "bttp";
    		}
    		
    		break;
    	
    	case 9:
    		if(WiTpio > (prefs.getLong("wfpiod", 120) - GPTAdjustSecs)) {
    			errMsg = "wifi check timeout must be at least " + GPTAdjustSecs + " secs < wifi check time";
    		} else if(WiTpio > (OCIpio - GPTAdjustSecs)) {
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

		if (!writeFile(actionFile, vol, action.getBoolArgument(2).getValue(), remstreamarg)) {
			logResource(821, new Object[]{taskName, describeFile(actionFile)});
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
				j._stop();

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
}
