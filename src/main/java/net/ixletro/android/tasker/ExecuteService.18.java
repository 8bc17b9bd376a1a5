package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import cyanogenmod.app.CMStatusBarManager;
import cyanogenmod.app.CustomTile;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    static File tempFile;
    private static List actionList;
    private static int activeCount;
    private static boolean stopRequested;
    private static boolean paused;
    private static int bindCount;
    private static Object lock = new Object();
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean iconLoaded = false;
	static Object stateLock = new Object();
	private static Pattern altPattern = null;
	private static Map cache = new HashMap<>();
	private static LocationListener locationListener = null;

	long startTime;

	private volatile int state;

	PendingIntent alarmIntent = null;
    
	private BroadcastReceiver receiver = null;
	
	private int mode = 1;

	private TextToSpeech textToSpeech = null;

	private boolean started = false;

	/**
	 * Checked in the row loop of queryDatabase so a cancel stops reading rows.
	 */
	Boolean cancelled = false;

	private int lastId = -1;

	private Handler handler = null;

    private int addQuickSettingTile(String tag, Action action, Bundle vars)
    {
        int code;

        String label = expandParam(action, 0, vars);

        Bitmap iBitmap;
        ImageSource ii = action.getImage(1);
        if (!ii.isEmpty()) {
            try {
                iBitmap = ii.getBitmap(this,
                        128,
                        128,
                        "doQuickSettingAdd");
            } catch (Exception e) {
                Log.exception("E", tag, e);
                iBitmap = null;
            }
        } else {
            iBitmap = null;
        }

        int iBitmapRes;
        if (iBitmap == null)
            iBitmapRes = Kid.isKidApp(this) ? ListType.getAppIconRes(this)
                    : ThemeUtil.getAttrResource(this, R.attr.iconTaskerHome);
        else
            iBitmapRes = -1;

        // Reached when a bitmap exists, so the resource goes unused, or when the lookup gave -1;
        // either way a valid drawable id is kept.
        if (iBitmapRes == -1)
            iBitmapRes = R.drawable.cust_warning;

        // tiles are identified by the hash of their label
        Intent intent = new Intent(this, ReceiverStaticInternal.class);
        intent.setAction("net.ixletro.android.tasker.QSORUM");

        // PendingIntents are matched on their data, so the label in the URI keeps tiles with
        // different labels from sharing one click intent.
        intent.setData(
                Uri.fromParts(ExecuteService.class.getName(),
                        label,
                        null));
        intent.putExtra("title", label);

        try {
            CustomTile.Builder builder = new CustomTile.Builder(this);

            if (action.hasButtons()) {
                ArrayList<CustomTile.ExpandedGridItem> gridItems
                        = new ArrayList<CustomTile.ExpandedGridItem>();

                List buttons = action.getButtons();

                for (int i = 0; i < buttons.size(); i++) {
                    CustomTile.ExpandedGridItem gridItem = new CustomTile.ExpandedGridItem();

                    NotifButton button = (NotifButton) buttons.get(i);

                    PendingIntent buttonIntent = null;

                    boolean haveClickIntent = button.hasClickTask();

                    if (haveClickIntent) {
                        String receiverClassName = ListType.getBasePackage() + ".ReceiverStaticInternal";

                        Intent qsti = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                        qsti.setClassName(getPackageName(), receiverClassName);

                        // Only the variables named by the action's var keys travel with the click.
                        if (vars != null)
                            qsti.putExtra("lvars",
                                    StringUtil.filterVars(vars, action.getVarKeys()));

                        Task theTask = ConfigStore.createTask();
                        theTask.addAction(button.getClickAction());

                        qsti.putExtra("mcro", theTask.getAction(0).toBundle());
                        // Per-button request code, also put in the data so each button gets its
                        // own PendingIntent; e.g. label hash 7 and button 2 give 7*1000 + 1190000
                        // + 2 = 1197002. Large hashes wrap around in int.
                        int id = label.hashCode() * 1000 + 1190000 + i;

                        qsti.setData(
                                Uri.fromParts(ExecuteService.class.getSimpleName(),
                                        Integer.toString(id),
                                        null));
                        buttonIntent = PendingIntent.getBroadcast(this,
                                id,
                                qsti,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    ImageSource buttonIconS = button.getIcon();
                    Bitmap buttonBitmap = null;
                    // The default icon name counts as no icon and falls through to the warning
                    // drawable.
                    if (!(buttonIconS == null ||
                            buttonIconS.isEmpty() ||
                            DefaultKeys.getDefaultIconName().equals(buttonIconS.getName()))) {
                        buttonBitmap = buttonIconS.getBitmap(this,
                                128,
                                128,
                                "quickSettingAddItem");
                    }
                    if (buttonBitmap != null) {
                        gridItem.setExpandedGridItemBitmap(buttonBitmap);
                    } else {
                        gridItem.setExpandedGridItemDrawable(R.drawable.cust_warning);
                    }

                    boolean haveLabel = button.hasLabel();

                    if (haveLabel) {
                        gridItem.setExpandedGridItemTitle(
                                RingerUtil.replaceVariables(this,
                                        button.getLabel(),
                                        false,
                                        false,
                                        true,
                                        false,
                                        null,
                                        vars));
                    }

                    if (buttonIntent != null) {
                        gridItem.setExpandedGridItemOnClickIntent(
                                buttonIntent);
                    }

                    gridItems.add(gridItem);
                }

                CustomTile.GridExpandedStyle ecs = new CustomTile.GridExpandedStyle();
                ecs.setGridItems(gridItems);
                builder.setExpandedStyle(ecs);
            } else {
                // With the label hash as request code and FLAG_UPDATE_CURRENT, republishing a
                // label replaces the extras of its earlier click intent.
                builder.setOnClickIntent(PendingIntent.getBroadcast(this, label.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }

            builder.shouldCollapsePanel(getBoolArg(action, 2));

            if (iBitmap != null)
                builder.setIcon(iBitmap);
            else
                builder.setIcon(iBitmapRes);
            builder.setLabel(label);

            // The label hash is the tile id, so publishing the same label again replaces the tile.
            CMStatusBarManager.getInstance(this).publishTile(label.hashCode(), builder.build());

            // -1 once the tile is published; any exception gives -3.
            code = -1;

        } catch (Exception e) {
            Log.exception("E", tag, e);
            code = -3;
        }

        return code;
    }


    private int setCameraSetting(String tag, Action a)
    {
    	if (!CameraState.isSupported()) return -3;
    	
    	Object camera = CameraAccess.getManager(this);
        if (camera == null)
        	return -3;

        String[] cc = CameraAccess.getCameraIds(camera);
        if (StringUtil.isEmpty((Object[])cc))
        	return -3;

    	int tc = a.getNumArg(0).getValue();
    	
    	boolean nv = toggleSetting(CameraState.isOn(), tc);
    	Log.d("E", tag + ": cur val " + CameraState.isOn() + " new " + nv);
    	
    	int total = 0;
    	for (String c : cc)
    	{
    		Log.d("E", "set cam... " + c);
    		if (CameraAccess.setTorch(camera, c, nv))
    		{
    			Log.d("E", "... success");
    			total++;
    		}
    	}
    	
    	// The stored state changes only if at least one camera accepted the torch call; once
    	// camera ids exist the result is -1 either way.
    	if (total > 0) CameraState.setOn(nv);
    	
    	return -1;
    }

    private void setScreenReceiver(boolean enable)
    {
    	// The receiver is created on first enable; disabling unregisters and drops it.
    	if (receiver == null)
    	{
    		if (enable)
    			receiver = new ScreenReceiver(this);
    	}
    	else
    		if (!enable)
    		{
    			unregisterReceiver(receiver);
    			receiver = null;    			
    		}

    	if (enable)
    	{
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction(Intent.ACTION_SCREEN_OFF);
	    	filter.addAction(Intent.ACTION_SCREEN_ON);
	    	registerReceiver(receiver, filter);
    	}    							     	    	
	}

	private void cancelWaitAlarm(AlarmManager manager, String tag)
    {
        // alarmIntent is read and cleared under stateLock. It is cleared even if cancel throws, so
        // a second call does nothing.
        synchronized (stateLock)
        {
        	if (alarmIntent != null)
        	{
    			Log.d("E", "AC cancel wait alarm: " + tag);

        		if (manager == null) manager = (AlarmManager) ServiceLocator.getService
        								(this, Context.ALARM_SERVICE, "E", "cancelWA");
        		try 
        		{
        			manager.cancel(alarmIntent);
        		}
        		catch (Exception e)
        		{
        			Log.exception("E", "cancel wait alarm", e);
        		}
        		alarmIntent = null;
        	}        	
        }
    } 
	
    private int vibrate(Action action, Bundle vars)
    {
		if (ServiceLocator.getService(this, Context.VIBRATOR_SERVICE, "E", "exevib") == null)
		{
			logResource(1331, new Object[0]);
		}
		else
		{
			int len = getIntParam(action, 0, vars);
			// Integer.MAX_VALUE is the no-value result of getIntParam here and skips vibrating.
			if (len != Integer.MAX_VALUE)
				StringUtil.vibrate((Context) this, (long) len);
		}

		return -3; // don't hold up future actions when task otherwise completes
    }

    
    private static int tryAccessibilityAction(int gact)
    {
    	// runGlobalAction is only called when canPerform is true; -1 only if both are true.
    	return MyAccessibilityService.canPerform(gact) && 
    		   MyAccessibilityService.runGlobalAction(gact) ?
    				-1 :
    				-3;
    }
    
    private int expandStatusBar(String tag, Action action)
    {    	
    	// Arg 0 of 0 means expand; collapsing never tries the accessibility service.
    	boolean expand = getIntArg(action, 0) == 0;
    	Log.d("E", tag + ": expand: " + expand);

    	int code = -3; 
    	
    	// 4: global action that opens the notifications
    	if (expand && MyAccessibilityService.isAvailable(4, false, tag))
    	{
    		Log.d("E", tag + ": accessibilityservice available, try using it");

    		code = tryAccessibilityAction(4);
    	}
    	
    	// Also reached when the accessibility attempt gave -3.
    	if (code == -3)
    	{
    		Log.d("E", tag + ": accessibility service unavailable or failed, check SBS");
    		if (StatusBarUtil.isAvailable(this))
    		{
    			Log.d("E", tag + ": SBS available, let's try it");
	    		if (StatusBarUtil.setExpanded(this, expand))
	        		code = -1;
	    	}
    		else
    			Log.d("E", tag + ": no SBS");
    	}    	    	
    	return code;
    }
    
    private void startServiceOrActivity(String tag, Action action)
    {
        int ind = action.getChoiceArg(0).getIndex();
        String[] acts = ResourceStrings.getStrings(this, 45);
        String dest = acts[ind];
                
        Intent intent = new Intent(dest);        
    	intent = ListType.makeExplicit(getPackageManager(), IntentTarget.Service, intent);
    	
    	if (intent == null)
    		Log.e("E", tag + ": couldn't get explicit intent");
    	else
    	{
	        // The first four entries of string list 45 are started as services, the rest as
	        // activities; an index past the list throws.
	        if (ind < 4)
	        {
	        	Log.d("E", tag + ": start service: " + intent.getAction());
	        	startService(intent);
	        }
	        else
	        {
	        	Log.d("E", tag + ": start activity: " + intent.getAction());
	        	startIntentWithFlags(intent, true);
	        }
    	}
    }
    
    private int queryDatabase(String tag, Action action, int actIndex, Bundle vars)
    {
        // This local hides the field of the same name and indexes ActionCodes.all().
        int mode = getIntArg(action, 0);
        String table = expandParam(action, 2, vars);
        String columns = expandParam(action, 3, vars);
        String query = expandParam(action, 4, vars);
        String placeholders = expandParam(action, 5, vars);
        String orderbyParam = expandParam(action, 6, vars);
        String separator = expandParam(action, 7, vars);
        
        String vn = getActionValue(this, action, 8, vars);        
        boolean exceptionsToShell = getBoolArg(action, 9);
        
        int code = ActionCodes.all()[mode];
        
        if (TextUtils.isEmpty(separator))
        	separator = ",";
        
        // temp copy that must be written back after a write query, and the original it came from
        File copiedFile = null;
        File sourceFile = null;
    	Cursor c = null;
    	SQLiteDatabase db = null;
    	int result = -3;

    	// Without a target variable name nothing is queried and the result stays -3.
    	if (vn != null)
    	{
    		String[] pHolders = null;
    		// Each line of the placeholder text is one bound argument.
    		if (placeholders.length() > 0)
    			pHolders = placeholders.split("\n");

    		String[] projection = null;
    		if (columns.length() > 0)
    		{
    			projection = columns.split(",");
    			if (!StringUtil.isEmpty((Object[]) projection))
    			{
    		        for (int i = 0; i < projection.length; i++)
    		        	projection[i] = projection[i].trim();
    			}
    		}

    		// A leading "ORDERBY" is stripped the same way, e.g. "ORDERBY name DESC" becomes "name
    		// DESC".
    		String orderby;
    		if (orderbyParam.length() == 0)
    			orderby = null;
    		else
    			orderby = orderbyParam.replaceFirst("^\\s*ORDERBY\\s*", "");
    			
    		// Outside raw mode the text is used as a WHERE clause, so a leading "SELECT" is
    		// dropped, e.g. "SELECT age > 3" becomes "age > 3". The match is case-sensitive.
    		if (query.length() == 0)
    			query = null;
    		else if (code != ActionCodes.RAW)
    			query = query.replaceFirst("^\\s*SELECT\\s*", "");

    		if (code == ActionCodes.URI)
    		{
    			String uri = expandParam(action, 1, vars);
    			try
    			{
    				c = getContentResolver().query(Uri.parse(uri), 
    											   projection, 
    											   query, 
    											   pHolders, 
    											   orderby);    			
    			}
    			catch (Exception e)
    			{
    				Log.w("E", tag + ": URI cursor exception: " + e.toString());
    			}
    		}
    		else
    		{
    			// table or query file

    			boolean rawQueryWrite = false;
    			if (!TextUtils.isEmpty(query))
    			{
    				// Any of these keywords anywhere in the text counts, even inside a longer
    				// name. A match opens the database read-write and, if a temp copy is made,
    				// arranges the copy-back.
    				Pattern writePattern = Pattern.compile(
    						".*(insert.*?into|update|create\\s+table|delete\\s+from|alter\\s+table).*", 
    						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
    				rawQueryWrite = writePattern.matcher(query).find();
    			}

    			File f = getTaskFile(tag, action, 1, vars);

    			// When the file needs the helper, the timed helper action does the work and the
    			// result is -1 only if it returns true.
    			if (FileIo.needsHelper(this, f, exceptionsToShell, true, rawQueryWrite))
    			{
    				if (runTimedAction2(action, actIndex, vars))
    					result = -1;
    			}
    			else if (checkSdPath(f, tag, exceptionsToShell, true, true, false)) 
    			{
    				boolean canRead = f.canRead();
    				boolean canWrite = f.canWrite();
    				Log.d("E", tag + ": canRead: " + canRead + " canWrite: " + canWrite + " needWrite: " + rawQueryWrite + " useRoot: " + exceptionsToShell);
    				// A temp copy is made when the database can't be read, or when root is in use
    				// for a write and the file isn't writable; otherwise the file is opened in
    				// place.
    				if (!(canRead && ((!exceptionsToShell) || (!rawQueryWrite) || canWrite)))
    				{
    					Log.d("E", tag + ": copy DB (" + f.length() + "b) to tmpfile, can't read or need use root");

    					File tempDir = StringUtil.getTempDir();
    					File tempDbFile = null;
    					if (tempDir != null)
    						tempDbFile = new File(tempDir, tag + ".db");

    					if (tempDbFile == null)
    					{
    						Log.d("E", "couldn't get tmpFile to copy db");
    						f = null;
    					}
    					else if (exceptionsToShell)
    					{
    						// use sh. cp
    						if (ShellRunner.run(true, 15000L, "cp " + StringUtil.shellQuote(f.toString()) + " " + StringUtil.shellQuote(tempDbFile.toString())) == 0)
    						{
    							// Only write queries record the source and copy for copy-back; a
    							// read just works on the copy.
    							if (rawQueryWrite)
    							{
    								copiedFile = tempDbFile;
    								sourceFile = f;
    							}

    							Log.d("E", "copied DB to " + tempDbFile + " size " + tempDbFile.length() + " readable: " + tempDbFile.canRead());
    							f = tempDbFile;
    						}
    						else
    						{
    							Log.d("E", "failed to root-copy to tmpfile " + tempDbFile);
    							f = null;
    						}
    					}
    					else if (FileIo.copy(this, f, tempDbFile, false))
    					{
    						Log.d("E", "copied to tmpfile " + tempDbFile);
    						if (rawQueryWrite)
    						{
    							copiedFile = tempDbFile;
    							sourceFile = f;
    						}
    						f = tempDbFile;
    					}
    					else
    					{
    						Log.d("E", "failed to copy to tmpfile " + tempDbFile);
    						f = null;
    					}
    				}

    				if (f != null)
    				{
    					db = SQLiteDatabase.openDatabase(f.toString(),
    							null,
    							rawQueryWrite ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);

    					if (db == null)
    						Log.e("E", "failed to open " + f);
    					else
    					{
    						try
    						{
    							if (code == ActionCodes.TABLE)
    							{
    								c = db.query(table, 
    											 projection, 
    											 query, 
    											 pHolders, 
    											 null, 
    											 null, 
    											 orderby);
    							}
    							else
    							{
    								c = db.rawQuery(query, pHolders);
    							}
    						}
    						catch (Exception e)
    						{
    							Log.w("E", tag + ": cursor exception: " + e.getMessage());
    						}
    					}
    				}
    			}
    		}
    	}

    	boolean ok = false;        
    	if (c != null)
    	{
    		// Each row goes to vn1, vn2 and so on; e.g. vn "%row" with two rows of three columns
    		// and "," gives %row1 = "a,b,c" and %row2. An empty cursor sets nothing. A cancel
    		// stops the loop but the array is still flushed.
    		c.moveToFirst();
    		int i = 1;
    		while (!cancelled && !c.isAfterLast())
    		{                                            		                	
    			StringBuilder line = new StringBuilder();

    			for (int k = 0; k < c.getColumnCount(); k++)
    			{
    				if (line.length() > 0) 
    					line.append(separator);

    				// Kept when reading the cell throws SQLiteException; null and blob cells get
    				// fixed markers instead of their value.
    				String s = "<???>";

    				try
    				{
    					switch (c.getType(k))
    					{
    						case Cursor.FIELD_TYPE_NULL:
    							s = "<null>"; break;
    						case Cursor.FIELD_TYPE_BLOB:
    							s = "<blob>"; break;
    						default:
    							s = c.getString(k); break;
    					}
    				}
    				catch (SQLiteException sle)
    				{
    					// value stays "<???>"
    				}

    				line.append(s);
    			}

    			RingerUtil.setVariable(this, vn + String.valueOf(i), line.toString(), false, vars, tag);
    			c.moveToNext();
    			i++;                 
    		}

    		c.close();
    		RingerUtil.flushArray(this, vn, vars);
    		ok = true;
    		// -5 whenever a cursor existed, even with zero rows.
    		result = -5;
    	}
    	else
    		Log.e("E", tag + ": no cursor for query '" + query + "'");

    	// The database is closed before the copy-back so written pages are on disk when the temp
    	// file is copied over the original.
    	if (db != null) db.close();

    	// write the temp copy back over the original after a write query
    	if (ok && copiedFile != null)
    	{
    		// Copy-back goes the same way as the copy-in, root cp or FileIo.copy, and only runs
    		// when a cursor was obtained.
    		Log.d("E", "copy back modified DB " + copiedFile + " -> " + sourceFile);
    		if (exceptionsToShell)
    		{
    			// use sh. cp
    			if (ShellRunner.run(true, 10000L, "cp " + StringUtil.shellQuote(copiedFile.toString()) + " " + StringUtil.shellQuote(sourceFile.toString())) != 0)
    				Log.e("E", tag + ": failed to root overwrite original DB file");
    		}
    		else
    		{
    			if (!FileIo.copy(this, copiedFile, sourceFile, true))
    				Log.e("E", tag + ": failed to overwrite original DB file");
    		}
    	}

        return result;
    }
    
    private int setWallpaperFromFile(String tag, Action a, int actIndex, Bundle vars)
    {
    	String phs = expandParam(a, 1, vars);
		
		String vn = getActionValue(this, a, 2, vars);
		if (vn != null)
		{
			File ff = getTaskFile(tag, a, 0, vars);

			if (FileIo.needsHelper(this, ff, false, true, false))
			{
				if (runTimedAction2(a, actIndex, vars))
					return -1;
			}
			else if (checkSdPath(ff, tag, false, true, true, false))
			{
				Integer offset;
				// An empty value, or one still starting with %, means offset 0; a non-number gives
				// -3.
				if (!(phs.length() == 0) && !phs.startsWith("%"))
					offset = StringUtil.parseInt(phs);
				else
					offset = 0;						
				
				if (offset == null)
				{
					Log.e("E", tag + ": not a number: " + phs);
					return -3;
				}

				if (setFromFile(tag, a.getCode(), ff, offset.intValue(), a.getArg(2).value, vars))
					return -5;
			}
		}
		
		return -3;
    }
   
    private void setGrab(String tag, Action a)
    {
        int tp = getIntArg(a, 0);
        boolean enable = tp == 0;

        boolean newAPI = getBoolArg(a, 1);
        // On 6.0+ an active grab session forces the new API; before 6.0 it is never used, so only
        // the handler path needs handler set.
        if (StringUtil.isMarshmallowPlus()) {
        	if (GrabSession.isActive()) {
        		Log.d("E", tag + ": defaulting to use new API on Android 6.0+ since have existing session");
        		newAPI = true;
        	}
        } else if (newAPI) {
        	Log.d("E", tag + ": defaulting to not use new API for grab pre-Android.6.0");
        	newAPI = false;
		}

        Log.d("E", tag + ": grab: " + tp + " useNewAPI: " + newAPI);
        if (newAPI) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("grab", enable);
            bundle.putBoolean("newAPI", newAPI);
            msg.setData(bundle);
            handler.sendMessage(msg);
		} else {
            StringUtil.setGrab(this, enable, false);
        }
    }

    private int shareFile(String tag, Action a, int actIndex, Bundle vars)
    {
		File ff = getTaskFile(tag, a, 0, vars);
		
		if (FileIo.needsHelper(this, ff, false, true, false))
		{
			if (runTimedAction2(a, actIndex, vars))
				return -1;
		}
		else if (checkSdPath(ff, tag, false, true, true, false))
		{							
			String mimeType = expandParam(a, 1, vars);
			if (TextUtils.isEmpty(mimeType))
				mimeType = StringUtil.getMimeType(ff);
			
			Intent intent = new Intent(Intent.ACTION_SEND);			
			// Without a MIME type the intent is still sent, with no stream or type.
			if (!TextUtils.isEmpty(mimeType))
			{						
				Uri stream = Uri.parse("file://" + ff);
				intent.putExtra(Intent.EXTRA_STREAM, stream);
				intent.setType(mimeType);
			}
			else
				Log.e("E", tag + ": couldn't determine MIME type of " + ff);
			
			if (getBoolArg(a, 2))
			{
				String dialogTitle = expandParam(a, 3, vars);
				intent = Intent.createChooser(intent, dialogTitle);
			}

			if (startIntentWithFlags(intent, true))
				return -5;
		} 
	
		return -3;
    }

    private int setLowPowerMode(String tag, Action a)
    {
    	int tv = getIntArg(a, 0);

		if (!ActionUtil.canChangePowerSave(this))
    	{
    		Log.e("E", "can't change power save mode");
    		return -3;
    	}
    	
    	int ci = RootChecker.getGlobalInt(getContentResolver(), "low_power");
    	// Target is 1 only when arg 0 equals PowerSaveChoice.ENABLED - 1, otherwise 0. An
    	// unchanged value returns -1 without a shell call.
    	int ti = tv == (PowerSaveChoice.ENABLED - 1) ? 1 : 0;
    	
    	Log.d("E", tag + ": " + ci + " -> " + ti);
    	
    	if (ti == ci)
    	{
    		Log.d("E", "nothing to do");
    		return -1;
    	}
    	
    	return ShellRunner.run(true,
    			 10000L,
    			 "settings put global low_power " + ti) == 0 ?
    					 -1 : -3;
    }

    private int setAirplaneMode(String tag, Action a)
    {
        int curVal = StringUtil.getSetting(getContentResolver(), a.getCode());
                
        int newVal = toggleValue(curVal, a.getNumArg(0).getValue());        
        
        Log.d("E", tag + ": " + curVal + " -> " + newVal);
        
        int code = -3;
        
        // On API 17+ without settings access the value is written through a root shell. A failed
        // broadcast is only logged and still gives -1.
        if (StringUtil.getSdkVersion() >= 17 &&
        	RootUtils.needsRoot(this))
        {
        	Log.d("E", tag + ": no global settings access, attempt root shell");
        	if (ShellRunner.run(true, 
        					  8000L, 
        					  "settings put global airplane_mode_on " + newVal) == 0)
        	{
        		waitMillis(200L);
        		if (ShellRunner.run(true,
        						  8000L,
        						  "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " +
        						   (newVal == 1 ? "true" : "false")) != 0)
        		{
                    Log.e("E", tag + ": failed to broadcast status change");
        		}
        		code = -1;	
        	}        	
        }		
        else
        {
            // On this path code stays -3 whether or not the write succeeds; the broadcast only
            // follows a successful write.
            if (putIntSettingForId(tag, a.getCode(), newVal))
            {
            	// announce the change so that receivers pick it up
            	Intent aci = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            	aci.putExtra("state", newVal != 0);
            	sendBroadcast(aci);                	
            }			
        }
        return code;
    }

    private int setTimeoutSeconds(String tag, Action a, Bundle vars)
    {
		int s = getIntParamChecked(a, 0, true, false, vars);
		int m = getIntParamChecked(a, 1, true, false, vars);
		int h = getIntParamChecked(a, 2, true, false, vars);
		// Integer.MAX_VALUE from any field means it didn't resolve, giving -3. E.g. 30 s, 2 m, 0 h
		// make 150 s, written as 150000 ms.
		if (s != Integer.MAX_VALUE &&
			m != Integer.MAX_VALUE &&
			h != Integer.MAX_VALUE)
		{
			// largest value whose millisecond count still fits in an int
			int seconds = ActionUtil.isMaxTimeout(a) ?
								2147482 :
								s + 60*m + 3600*h;
			Log.d("E", tag + ": set to " + 1000*seconds + "ms");
			if (putIntSettingForId(tag, a.getCode(), 1000*seconds))
			{
				Log.d("E", tag + ": ok");
				return -5;
			}
		}
    	return -3;
    }

    private int setScreenOffDelay(String tag, Action act, int ai, Bundle vars)
    {
    	int seconds = getIntParam(act, 0, vars);
    	if (seconds != Integer.MAX_VALUE)
    	{
    		// Values under 20 are raised to 20 unless arg 1 is set, e.g. 5 becomes 20.
    		if (seconds < 20 && !act.getNumArg(1).isSet())
    			seconds = 20;
    		    		    		
    		boolean doGlobal = StringUtil.getSdkVersion() < 19 &&
    							act.getNumArg(3).isSet();
    		
    		boolean ok = putIntSettingForId(tag, act.getCode(), seconds);
    		// Returns -5 when the global path isn't wanted (API 19+ or arg 3 unset), or when the
    		// write failed and arg 2 is unset; otherwise the helper action runs.
    		if ((!ok && !act.getNumArg(2).isSet()) || !doGlobal)
    			return -5;

    		if (runHelperAction(1, ai, 1, act, vars))
    		{
    			waitMillis(200L);
    			// 200 ms pause, then command "99"; -1 only when the helper action ran.
    			sendCommand("99");
    			return -1;
    		}
    	}
    	
    	return -3;
    }
    
}
