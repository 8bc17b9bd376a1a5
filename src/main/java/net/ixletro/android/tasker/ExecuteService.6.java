package net.ixletro.android.tasker;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    static File tempFile;
    private static List actionList;
    private static int activeCount;
    private static boolean stopRequested;
    private static boolean paused;
    private static int bindCount;
    private static Object miscLock = new Object();
    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean cachedFlag = false;

    static Object lock = new Object();

    private static Pattern pattern = null;
    private static Map cache = new HashMap<>();
    private static Object speechLock = new Object();
    private static LocationListener locationListener = null;
    private static LocationListener secondLocationListener = null;
    static volatile MediaPlayer mediaPlayer = null;
    static Object actionLock = new Object();
    static Object mediaPlayerLock = new Object();

    private Handler handler = null;
    private Handler progressHandler = null;

    long timestamp;

    // the service's current TTS state
    private volatile int state; 

    private BroadcastReceiver receiver = null;
    private TextToSpeech tts = null;
    private long lastSpeechTime = -1L;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    private File configFile = null;
    private boolean firstFlag = false;
    private boolean secondFlag = false;
    Boolean cancelled = false;
    private int savedValue = -1;

    
    /**
     * Adds one action per configured button when the item has buttons and the platform supports
     * notification actions. A button with no task still gets an action, with a null intent.
     */
    private void addNotifButtons(Action a, Notification.Builder b, int icon, boolean bigView, Bundle taskVars)
    {
        if (a.hasButtons() && NotifHelper.supportsActions())
        {
            List<NotifButton> buttons = a.getButtons();

            for (int i=0; i<buttons.size(); i++)
            {
                NotifButton button = buttons.get(i);
                
                PendingIntent pi = null;
                if (button.hasTask())
                {
                    // Taps are sent as a broadcast to the internal static receiver. The intent
                    // carries the button's single action and, when present, the task's variables.
                    String cls = ListType.getBasePackage() + ".ReceiverStaticInternal";
                    Intent activityIntent = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    activityIntent.setClassName(this.getPackageName(), cls);
                    if (taskVars != null)
                    {
                        // Only variables in the action's scope are passed on. The button label is
                        // added as the local variable nbutton, so the task can tell which button
                        // was pressed.
                        Bundle taskValues = StringUtil.filterBundle(taskVars, a.getScope());
                        RingerUtil.putLocalVar(RingerUtil.makeLocalVar("nbutton", button.getLabel()), null, taskValues);
                        activityIntent.putExtra("lvars", taskValues);
                    }
                    Task task = ConfigStore.newTask();
                    task.addAction(button.getTaskAction());
                    // The task wraps a single action, so only action 0 is bundled.
                    activityIntent.putExtra("mcro", task.getAction(0).toBundle());
                    // Gives each button its own request code, and the same code goes into the data
                    // URI. Matching PendingIntents would otherwise share one intent and overwrite
                    // each other's extras under FLAG_UPDATE_CURRENT. Example: icon 5, button 2
                    // gives 90000 + 15 + 2 = 90017. With up to three buttons, each button of a
                    // given icon gets a distinct code.
                    int reqCode = 90000 + (icon*3)+i; 
                    activityIntent.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(reqCode), null));
                    pi = android.app.PendingIntent.getBroadcast(this, reqCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                ImageSource icImage = button.getIcon(); 
                int actionIcon = 0;
                if (icImage != null && !icImage.isEmpty())
                {
                    // The no-icon name means the action is added with icon 0.
                    if (!SceneFactory.getNoIconName().equals(icImage.getName()))
                    {
                        if (Kid.isActive(this))
                        {

                            actionIcon = icImage.getResourceId(this, ListType.getBasePackage());
                        }
                        else
                        {
                            actionIcon = icImage.getIconId(this);
                        }
                    }
                }

                // The label has its variables expanded against the task's variables. Without a
                // label the action has a null title.
                String name = (button.hasLabel()) ? RingerUtil.expandVars(this, button.getLabel(),
                                    false, false, true, false, null, taskVars) : null; 
                NotifHelper.addAction(b, actionIcon, name, pi);

                if (bigView)
                    b.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.hd_zzz_note_navigation_expand));
            }
        }
    }

    
    // start playing the file, creating the media player if need be;
    // returns whether playback started
    private boolean playMusicFile(File f, int startSecs, boolean loop, int streamType)
    {
        boolean started = false;

        synchronized (actionLock)
        {
            RingerUtil.setMusicState(this, true);

            if (!f.exists())
            {
                Log.warn("E", "musicplay: file doesn't exist: " + f.getName());
                stopMediaPlayer(this, true, "pmf1");
            }
            else
            {
                // The player is created by the handler, not here. This polls every 200 ms for up
                // to 10 s, and stops early if cancelled. If it still doesn't exist, "no media
                // player" is logged below.
                if (mediaPlayer == null)
                {
                    Log.debug("E", "init mediaplayer creation");
                    handler.sendEmptyMessage(0);
                    Log.debug("E", "wait for mediaplayer creation");

                    // actionLock is already held, so this reentrant block adds no further
                    // exclusion.
                    synchronized (ExecuteService.actionLock)
                    {
                        long start = System.currentTimeMillis();
                        while (!cancelled && System.currentTimeMillis() - start < 10000)
                        {
                            synchronized (mediaPlayerLock)
                            {
                                if (mediaPlayer != null)
                                    break;
                            }
                            waitMillis(200L);
                        }
                        
                        if (mediaPlayer != null)
                        {
                            mediaPlayer.setOnCompletionListener(new CompletionListener(this));
                            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
                        }
                    }
                }
                else
                    stopMediaPlayer(this, false, "pmf2");


                // Cancellation aborts only when no temp file is set.
                if (cancelled && tempFile == null)
                {
                    Log.debug("E", "playMusicFile: time to leave, not playing dir, abort");
                    stopMediaPlayer(this, true, "pmf3");
                }
                else
                {

                    if (mediaPlayer == null)
                    {
                        Log.warn("E", "no media player");
                    }
                    else
                    {
                        mediaPlayer.setLooping(loop);
                        mediaPlayer.setAudioStreamType(streamType);

                        // finally, play the file
                        try {
                            mediaPlayer.setDataSource(f.toString());
                            mediaPlayer.prepare();
                            if (startSecs > 0)
                            {
                                // Example: startSecs 90 becomes 90000 ms. A start beyond the
                                // track's duration only raises a notice, and playback starts from
                                // the beginning.
                                int msec = startSecs*1000;
                                if (msec > mediaPlayer.getDuration())
                                {
                                    notifyResource(1308, new Object[] {});
                                }
                                else
                                    mediaPlayer.seekTo(msec);
                            }

                            mediaPlayer.start();
                        } 
                        catch (IllegalStateException ise)
                        {
                            Log.warn("E", "playmusic: illegal state: " + ise.toString());
                            // Dropping the player on any prepare or start failure means the next
                            // call has the handler create a fresh one.
                            mediaPlayer = null;
                        }
                        catch (IOException ioe)
                        {
                            Log.warn("E", "playmusic: IO exception: " + ioe.toString());
                            mediaPlayer = null;
                        }
                        catch (IllegalArgumentException iae)
                        {
                            Log.warn("E", "playmusic: bad argument: " + iae.toString());
                            mediaPlayer = null;
                        }

                        if (mediaPlayer == null)
                        {
                            Log.warn("E", "playmusic: failed to init music player for " + f.toString());
                        }
                        else		
                        {
                            RingerUtil.showTrackTitle(this,
                                         getTrackTitle(f),
                                         true);

                            // While paused, the UI is told the title of the current list entry.
                            if (paused)
                                sendUiMessage((String)null, getTrackTitle((File)actionList.get(activeCount)), 1);

                            Log.debug("E", "playmusic: started track: " + f.getName());
                            started = true;
                        }
                    }
                }
            }
        }	    

        return started;
    }


    // pick and play tracks until one starts or none are left
    final void playNextTrack()
    {
        // Each pick raises the track count, so this loop ends after at most one attempt per list
        // entry, even if every file fails.
        if (pickNextTrack())
        {
            while (!playMusicFile((File)actionList.get(activeCount), 0, false, AudioManager.STREAM_MUSIC))
            {
                if (pickNextTrack() == false)
                    break;
            }
        }
    }


    // advance to the next track index (a random different one if stopRequested is set);
    // returns false once the track count reaches the list size
    private static boolean pickNextTrack()
    {
        boolean ok = false;

        if (bindCount < actionList.size())
        {
            // stopRequested selects shuffle. The new index always differs from the current one
            // when there is more than one track. A single track always plays index 0.
            if (stopRequested)
            {
                Random r = new Random();
                if (actionList.size() > 1)
                {
                    int newCount = activeCount;
                    while (newCount == activeCount)
                        newCount = r.nextInt(actionList.size());
                    activeCount = newCount;
                }
                else
                    activeCount = 0;
            }
            else
                activeCount = (activeCount + 1) % actionList.size();


            bindCount++;
            ok = true;

            Log.debug("E", "picktrack: track no " + bindCount + 
                  " index: " + activeCount + " name " +
                  ((File)actionList.get(activeCount)).getName() +
                  " count now: " + bindCount);
        }

        return ok;
    }


    // return a field from media store for this file, or the alt resource string if empty
    public final String queryMediaColumn(File f, final String col, final int alt)
    {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selcol = MediaStore.Audio.Media.DATA;
        String artist = StringUtil.queryColumn(
            getContentResolver(),
            uri,
            selcol, 
            f.toString(), 
            col);

        String ret = null;

        if (alt == -1 || !TextUtils.isEmpty(artist))
            ret = artist;
        else
            ret = ResourceStrings.get(this, alt, new Object[0]);

        return ret;
    }

    
    // title from the media store,
    // if not there get filename and remove extension 
    private String getTrackTitle(File f)
    {
        String title = queryMediaColumn(f, "title", -1);
            
        // Fallback title is the file name minus its extension, including the dot, so "song.mp3"
        // gives "song".
        if (TextUtils.isEmpty(title))
        {
            String name = f.getName();
            String extension = StringUtil.getExtension(name, true); // get dot
            title = name.substring(0, name.length() - extension.length());
        }
        return title;
    }


    /**
     * Returns true when no AudioManager is available, so speech goes ahead without focus. On a
     * denied request the new listener is abandoned and cleared.
     */
    private boolean requestAudioFocus(int streamType)
    {
        // ask for transient focus, others may duck
        AudioManager am = (AudioManager) ServiceLocator.getService(
            this,
            AUDIO_SERVICE, 
            "E", "saf");
        if (am != null)
        {
            focusListener = new FocusChangeListener(this);

            int res = am.requestAudioFocus(focusListener,
                                           streamType, 
                                           AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            {
                Log.debug("E", "audio focus denied, stop");
                abandonSpeechFocus();
                return false;
            }
        }
        return true;
    }


    private void setTtsStatus(int to, String by)
    {
        Log.debug("E", "set TTSStatus to " + to + " by " + by); 
        state = to;
    }


    private int speak(String tag, Action a, String utteranceId, String speechSpec,
                      float pitch, float speechRate, Bundle taskVars)
    {
        String s = tag + ": ";

        // Action 559 keeps its flags one index higher: append is read from argument 7 and on-call
        // from 6, against 6 and 5 for other codes.
        boolean doAppend = a.getCode() == 559;
        Locale loc = null;

        final boolean appendTts = a.getBoolArgument(doAppend ? 7 : 6).getValue();

        // Reported as started before any engine work is done.
        onUtteranceCompleted(s + ".speechStart", null, false);

        final int streamType = a.getIntArgument(2).getIntValue();

        final boolean requestAudioFocus = getBoolArg(a, 5);

        final boolean onCallAudio = 
            (doAppend && getBoolArg(a, 6)) ||
            (!doAppend && getBoolArg(a, 5));

        // engine speech max is platform specific
        if (TtsFeatures.hasMaxInputLength())
        {
            int max = TtsFeatures.getMaxInputLength();
            if (max > 0)
            {
                // The spoken text is cut to the engine's limit when one is reported and positive.
                if (utteranceId.length() > max)
                {
                    Log.warn("E", s + "speech exceeds engine max chars (" + max + ") truncated");
                    utteranceId = utteranceId.substring(0, max);
                }
            }
        }


        String engine;
        String voice;
        // Spec format is "engine:voice". Example: "myengine:en-GB" gives engine "myengine" and
        // voice "en-GB". Any other number of colons uses the default engine with the whole spec as
        // voice.
        if (speechSpec.contains(":"))
        {
            Log.debug("E", s + "spec: " + speechSpec + " contains :");
            String[] portions = speechSpec.split(":");
            if (portions != null && portions.length == 2)
            {
                engine = portions[0];
                voice = portions[1];
            }
            else
            {
                Log.warn("E", s + "bad split engine:voice format");
                engine = "default";
                voice = speechSpec;
            }
        }
        else
        {
            engine = "default";
            voice = speechSpec;
        }


        TtsInitListener ttsInitListener = new TtsInitListener(this, s);

        boolean engineDefault = engine == null || engine.equals("default");
        Log.debug("E", s + " engine: " + engine + " locale data: " + voice + " default engine: " + engineDefault);

        // -34234 marks initialisation as pending. The loop below waits for the init listener to
        // change it, polling every 50 ms for at most 20 s unless cancelled.
        setTtsStatus(-34234, "doSpeech: init");
        if (engineDefault)
            tts = new TextToSpeech(getApplicationContext(), ttsInitListener);
        else
            tts = new TextToSpeech(getApplicationContext(), ttsInitListener, engine);

        final long start = System.currentTimeMillis();

        Log.debug("E", s + "start init loop");
        while (state == -34234 && 
               System.currentTimeMillis()-start < 20000 && 
               !cancelled)
        {
            waitMillis(50L);
        }

        long elapsed = System.currentTimeMillis()-start;
        Log.debug("E", s + "oof: status; " + state + " elapsed: " + elapsed);

        boolean started = false;

        if (cancelled)
        {
            Log.debug("E", s + "skipping speech, time to leave");
        }
        else
        {
            if (state == -34234)
            {
                // Still pending after the wait means a timeout. It is marked -34235, so a late
                // init callback is no longer waited for.
                setTtsStatus(-34235, "doSpeech: post init");
                logResource(738, new Object[] {});
            }
            else
                if (state != TextToSpeech.SUCCESS)
                {
                    logResource(1449, new Object[] {});
                }
                else
                {
                    // now get the locale definition
                    if (voice.equals("default"))
                    {
                        Log.debug("E", s + "acquire engine lang loop");
                        loc = tts.getLanguage();

                        if (loc == null)
                        {
                            Log.debug("E", s + "null locale from tts, use system config");
                            loc = LocaleUtils.fromConfiguration(getResources().getConfiguration());
                            
                            if (loc == null)
                            {
                                Log.debug("E", "tts: still no locale, use eng-usa");
                                loc = new Locale("eng-usa");
                            }
                        }
                    }
                    else
                    {
                        // language and country separated by a dash
                        if (voice.contains("-"))
                        {
                            // Only the first two dash-separated parts are used, as language and
                            // country.
                            String[] parts = voice.split("-");
                            loc = new Locale(parts[0], parts[1]);
                        }
                        else
                            loc = new Locale(voice);
                    }

                    Log.debug("E", s + "tts engine: " + engine + " voice data: " + voice + " loclang: " + loc.getLanguage());

                    HashMap <String,String> params = new HashMap<String,String>();

                    int status = tts.isLanguageAvailable(loc);

                    Log.debug("E", "tts: loc " + loc.toString() +" available: " + status);
                    if (status == TextToSpeech.LANG_AVAILABLE ||
                        status == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                        status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    {
                        tts.setPitch(pitch);
                        tts.setSpeechRate(speechRate);

                        if (onCallAudio)
                            params.put("networkTts", "true");

                        // Without a completion or progress listener no speech is attempted.
                        if (!registerSpeechListener(tts))
                        {
                            Log.error("E", s + "failed to register completion/progress listener");
                        }
                        else
                        {
                            int set = tts.setLanguage(loc);
                            Log.debug("E", s + "set locale to " + loc.toString() + ", support status: " + set); 

                            params.put("utteranceId", utteranceId);
                            if (doAppend)
                            {
                                params.put("streamType", String.valueOf(streamType));

                                // On a focus failure this returns -3 at once. The not-started
                                // cleanup below is not run.
                                if (requestAudioFocus)
                                {
                                    if (!requestAudioFocus(streamType))
                                        return -3;
                                }

                                if (tts.speak(utteranceId, TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.SUCCESS)
                                {
                                    Log.debug("E", s + "made succesful call to speak()");
                                    lastSpeechTime = System.currentTimeMillis();
                                    started = true;
                                }
                                else
                                    logResource(1189, new Object[] {});
                            }
                            else
                            {
                                // The non-append branch writes the speech to the file named by
                                // string argument 2 after variable replacement. If no file is
                                // found, nothing starts.
                                String value = RingerUtil.replaceVars(this, a.getStringArgument(2).value, taskVars);
                                File f = findSdFile(value, a.getScope(), false, true, false);
                                if (f != null)
                                {
                                    int result = tts.synthesizeToFile(utteranceId, params, f.toString());
                                    if (result == TextToSpeech.SUCCESS)
                                    {
                                        lastSpeechTime = System.currentTimeMillis();
                                        started = true;
                                    }
                                    else
                                        logResource(1189, new Object[] {});
                                }
                            }
                        }
                    }
                    else
                        logResource(1716, 
                                    new Object[] { speechSpec + " = " +
                                                   engine + ":" +
                                                   loc.toString() });
                }
        }

        int ret;

        if (started)
        {
            // Records the utterance id in built-in variable 76 once speech has started.
            RingerUtil.setBuiltinVar(this, 76, utteranceId);

            if (appendTts)
                ret = -5;
            else
            {
                ret = -1;
                addWaitNoTimeout("Speech Group");
            }
        }
        else
        {
            Log.debug("E", s + "not started, shutdown");
            // The engine is shut down only when the setting asks for it, but the reference is
            // always dropped and focus released.
            if (Settings.getShutdownTts(this))
                tts.shutdown();
            tts = null;
            configFile = null;
            abandonSpeechFocus();
            ret = -3;
        }

        return ret;
    }


    // register a progress listener if available, else a completed listener,
    // each given the progress handler
    private boolean registerSpeechListener(TextToSpeech tts)
    {
        boolean ok = false;
        if (TtsFeatures.hasProgressListener())
        {
            Class cls = Reflect2.findClass(ListType.getBasePackage() + ".MyUtteranceProgressListener");
            try {
                Object listener = cls.newInstance();

                Reflect2.invoke(Reflect2.findMethod(cls, "setHandler", new Class[] { Handler.class }), listener, -1, progressHandler);

                TtsFeatures.setProgressListener(tts, listener);
                ok = true;
            } catch (Exception e) {
                Log.exception("E", "setProgressListener", e);
            }
        }

        if (!ok && TtsFeatures.hasCompletedListener())
        {
            Class cls = Reflect2.findClass(ListType.getBasePackage() + ".MyUtteranceCompletedListener");
            try {
                Object listener = cls.newInstance();

                Reflect2.invoke(Reflect2.findMethod(cls, "setHandler", new Class[] { Handler.class }), listener, -1, progressHandler);

                int setListenerResult = TtsFeatures.setCompletedListener(tts, listener);
                if (setListenerResult != TextToSpeech.SUCCESS)
                {
                    Log.error("E", "failed to register for utterance completed");
                }
                else
                    ok = true;
            } catch (Exception e) {
                Log.exception("E", "setCompletedListener", e);
            }
        }

        return ok;
    }
        

    /**
     * Guarded by speechLock. Any exception, including a missing AudioManager, is only logged, and
     * the listener is still cleared, so repeated calls do nothing.
     */
    private void abandonSpeechFocus()
    {
        synchronized(speechLock)
        {
            if (focusListener != null)
            {
                Log.debug("E", "abandon speech audio focus");
                try {
                    AudioManager am = (AudioManager)ServiceLocator.getService(
                        this,
                        AUDIO_SERVICE,
                        "E", "asaf");

                    am.abandonAudioFocus(focusListener);
                }
                catch (Exception e)
                {
                    Log.debug("E", "exception: " + e.getMessage());
                }

                focusListener = null;
            }
        }
    }
        

    private int readFileAction(final String funcName, Action a, StringBuilder assembleData, int op, Bundle taskVars)
    {
        int resultCode = -3;

        File f = getTaskFile(funcName, a, 0, taskVars);

        // Document files go through the timed action instead, giving -1 on success.
        if (DocFileAccess.isDocumentFile(this, f, false, true, false))
        {
            boolean transmit = runTimedAction2(a, op, taskVars);
            if (transmit)
            {
                resultCode = -1;
            }
        }
        else if (checkSdPath(f, funcName, false, true, true, false))
        {
            String data = DocFileAccess.readToString(this, f);
            if (data != null)
            {
                // A successful read gives -5. The text goes to the variable named by argument 1
                // when it is non-empty, else it is appended to assembleData if one is given. A
                // null read leaves -3.
                resultCode = -5;
                if (a.getStringArgument(1).value.length() > 0)
                {
                    String varname = getActionValue(this, a, 1, taskVars);
                    if (!TextUtils.isEmpty(varname))
                        RingerUtil.setVariable(this, varname, data, true, taskVars, funcName);
                }
                else
                {
                    if (assembleData != null)
                        assembleData.append(data);
                }
            }
        }

        return resultCode;
    }


    // return ok
    private boolean readFileLines(final String funcName, int startlineCode,
                                  File f, int pos,
                                  String destVarName,
                                  Bundle taskVars)
    {
        boolean ok = false;

        String line = null;
        StringBuilder sb = null;
        try {
            InputStreamReader isr = DocFileAccess.openReader(this, f);
            BufferedReader bfr = new BufferedReader(isr);

            int start = 1;
            int line_index = 0;

            boolean done = false;
            boolean ignoreRest = false;


            // continue after the last position read from this file unless one is given
            if (pos == 0)
            {
                if (cache.containsKey(f))
                    start = ((Integer)cache.get(f)).intValue()+1;
            }
            else
                start = pos;

            do
            {
                line = bfr.readLine();
                if (line == null)
                    done = true;
                else
                {
                    if (line.length() > 0)
                    {
                        // only count a line when not inside a paragraph
                        if (!ignoreRest && ++line_index == start)
                            sb = new StringBuilder(1024);

                        if (sb != null)
                        {
                            sb.append(line.trim());
                            sb.append("\n");
                        }

                        // paragraph mode: following non-empty lines belong to this one
                        if (startlineCode == 416)
                            ignoreRest = true;
                    }
                    else
                        ignoreRest = false;

                    // Line mode stops right after the wanted line. Paragraph mode stops at the
                    // empty line that ends it, or at end of file.
                    if (!ignoreRest && sb != null)
                        done = true;
                }
            }
            while (!done);

            bfr.close();

            if (sb == null)
                setVariable(destVarName, "EOF", taskVars, funcName);
            else 
            {
                // Since reading stops at the wanted entry, line_index is the entry just returned.
                cache.put(f, line_index);
                setVariable(destVarName, sb.toString().trim(), taskVars, funcName);
            }
            ok = true;
        }
        catch (Exception e)
        {
            notifyResource(1895,
                           new Object[] { funcName, f.toString() });
            ok = false;
        }

        // reached the end without finding the requested line
        if (line == null && sb == null)
            cache.remove(f);

        return ok;
    }

    
    private int sendProfileRequest(final String funcName, String pfname, int op)
    {
        // Returns -1 when the profile exists and the request was passed on, -3 otherwise.
        int resultCode = -3;

        Intent intent = new Intent(this, MonitorService.class);
        intent.setAction("net.ixletro.android.tasker.ANDPROFTUM");

        if (ConfigStore.get(this).hasProfile(pfname))
        {
            intent.putExtra("pfname", pfname);
            intent.putExtra("pfttp", op);
            intent.putExtra("eventType", 9986);
            // The intent is handled directly, not sent as a service start.
            MonitorService.handleIntent(this, intent);
            resultCode = -1;
        }
        else
        {
            Log.warn("E", funcName + ": unknown profile '" + pfname + "'");
        }

        return resultCode;
    }
       

    private void broadcastUri(String uri)
    {
        // Does nothing unless action 332 is available. Send failures are swallowed.
        if (ActionUtil.isAvailable(332))
        {
            Intent i = StringUtil.newUriIntent();
            i.setData(Uri.parse(uri));
            try {
                sendBroadcast(i);
            } catch (Exception e) {} // no stack trace
        }
    }
        


    // returns the previous default factory, or null on failure
    private SSLSocketFactory installTrustAll()
    {
        SSLSocketFactory ret = null;
        ret = HttpsURLConnection.getDefaultSSLSocketFactory();

        // Certificates are checked by the platform's default trust managers
        TrustManager[] trustManagers = null;

        try
        { 
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
        catch (Exception e) 
        {
            Log.exception("E", "trustAllHosts", e);
            ret = null;
        }

        return ret;
    }
}
