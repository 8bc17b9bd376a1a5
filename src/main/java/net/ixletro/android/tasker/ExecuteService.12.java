package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    static File tempFile;

    private static boolean paused;

    private static Object stateLock = new Object();

    private static volatile Bitmap cachedBitmap = null;
    private static volatile boolean iconLoaded = false;

    static Object lock = new Object();

    private static Pattern cachedPattern = null;

    private static volatile Set lockedIds = new HashSet<>();

    private Handler messageHandler;

    SharedPreferences prefs;

    long startTime;

    private int runState = 1;

    private TextToSpeech tts = null;

    List taskQueue = new ArrayList<>();

    private long lastTimestamp = 0L;

    public static String expandArg(Context c, int i, Action act, Bundle data)
    {
        String result = null;

        // Returns null unless the action has an argument at index i and that argument is of type
        // 1; only then is its text expanded against data.
        if(act.getArgCount() > i && act.getArgType(i) == 1)
            result = RingerUtil.expand(c, act.getStringArg(i).value, data);

        return result;
    }

    private String expandParam(Action act, int i, Bundle vars)
    {
        return RingerUtil.expand(this, act.getStringArg(i).value, vars);
    }

    private String expandParamForTask(Action act, int i, Task t)
    {
        return expandParam(act, i, t.getVars());
    }

    private static boolean getBoolArg(Action act, int i)
    {
        return act.getBoolArg(i).isChecked();
    }

    private static int getIntArg(Action act, int i)
    {
        return act.getIntArg(i).getValue();
    }

    private String expandText(String text, Task t)
    {
        return RingerUtil.expand(this, text, t.getVars());
    }

    private void setVariable(String varName, String value, Bundle vars, String caller)
    {
        RingerUtil.setVariable(this, varName, value, true, vars, caller);
    }

    private void setVariableFromTask(String varName, String value, Task t, String caller)
    {
        RingerUtil.setVariable(this, varName, value, true, t.getVars(), caller);
    }

    // clears the matching wait on the first other queued task waiting on this one
    private void applyTaskToOthers(Task taskToApply)
    {
        // Only the first other queued task waiting on this task's index is released, because of
        // the break. Any further waiters stay blocked until another call.
        int index = taskToApply.getIndex();
        for(Task t : (List<Task>) taskQueue)
            if(t != taskToApply && t.isWaitingFor(index))
            {
                t.clearWait(index);
                // The result is handed over only when this task has one; the waiter's wait is
                // cleared either way.
                if(taskToApply.hasResult())
                    t.takeResultFrom(taskToApply);
                break;
            }
    }

    private static int validate(String s, boolean flag)
    {
        // Maps validity to the result convention used here: -1 for valid, -3 for invalid.
        return !Validator.isValid(s, flag) ? -3 : -1;
    }

    private int performHttpRequest(Action act, Task t)
    {
        int r = -1;

        int method = act.getCode();

        // HTTP post / head / get action codes
        boolean
          methodIsPost = method == 116,
          methodIsHead = method == 117,
          methodIsGet = method == 118;

        String usedMethod = null;

        if(methodIsPost)
            usedMethod = "POST";
        else if(methodIsHead)
            usedMethod = "HEAD";
        else if(methodIsGet)
            usedMethod = "GET";

        StringBuilder sb = new StringBuilder();

        // [0]: server-port, [1]: the part before '@'
        String[] netParamspecs = new String[2];

        String netParamspec = expandArg(this, 0, act, t.getVars());
        String page = expandArg(this, 1, act, t.getVars());

        // The expect-result flag sits at argument 6 for HEAD and at 8 otherwise, so argument
        // indexes must stay in step with the action's layout.
        boolean expectResult = getBoolArg(act, (methodIsHead ? 6 : 8));

        boolean saving = act.isLogEnabled();

        String protTag = null;

        // The scheme prefix is stripped before looking for '@', so an '@' can never be confused
        // with part of the scheme. The substring lengths, 8 and 7, equal the prefix lengths.
        if(netParamspec.startsWith("https://"))
        {
            protTag = "https://";
            netParamspec = netParamspec.substring(8);
        }
        else
        {
            if(netParamspec.startsWith("http://"))
            {
                protTag = "http://";
                netParamspec = netParamspec.substring(7);
            }
        }

        // lastIndexOf means everything before the final '@' is the user part, even if it holds '@'
        // itself. For example "user:pw@host:80" gives [0]="host:80" and [1]="user:pw".
        int iPos = netParamspec.lastIndexOf('@');
        if(iPos != -1)
        {
            // An '@' as the first or last character leaves netParamspecs[0] null. The request is
            // then skipped, because r is -3 at the check before sending.
            if(iPos >= netParamspec.length() - 1 || iPos == 0)
            {
                Log.warnIf("E", saving, "@ at start/end of server-port spec " + netParamspec);
                r = -3;
            }
            else
            {
                netParamspecs[0] = netParamspec.substring(iPos + 1);
                netParamspecs[1] = netParamspec.substring(0, iPos);
            }
        }
        else
        {
            netParamspecs[0] = netParamspec;
        }

        // A spec with no scheme defaults to plain http.
        if(protTag == null)
            protTag = "http://";

        sb.append(protTag);
        sb.append(netParamspecs[0]);

        // process page
        if(page.length() > 0)
        {
            if(!page.startsWith("/"))
                sb.append("/");

            // Only spaces are escaped in the page path; every other character is appended as
            // given.
            sb.append(page.replace(" ", "%20"));
        }

        String contentType = null;

        boolean dataIsFile = false;

        if(!methodIsHead)
        {
            String text = act.getStringArg(6).value;
            contentType = expandText(text, t);

            // A POST with no content type is sent as a form, so the name=value encoding below
            // applies to it.
            if(methodIsPost && TextUtils.isEmpty(contentType))
                contentType = "application/x-www-form-urlencoded";
        }

        String tosend = act.getStringArg(2).value;
        tosend = expandText(tosend, t);

        Log.debug("E", "prot: " + protTag + " serverport: " + netParamspecs[0] + " contenttype: " + contentType);

        if(tosend.length() > 0)
        {
            // POST data is read as a file path only when it starts with the separator, is a single
            // line and has no '='. "/sdcard/x.txt" is a path; "/a=b" is form data.
            if(methodIsPost && tosend.startsWith(File.separator) && !tosend.contains("\n") && !tosend.contains("="))
            {
                File f = findSdFile(tosend, act.getName(), true, true, false);

                Log.debug("E", "handle post from file " + tosend);

                // A path that cannot be resolved fails the action with -3.
                if(f == null)
                {
                    r = -3;
                    tosend = null;
                }
                else
                {
                    tosend = f.toString();
                    dataIsFile = true;
                }
            }
            else
            {
                if(methodIsGet || methodIsHead || contentType.equals("application/x-www-form-urlencoded"))
                {
                    Log.debug("E", "get/head or null");
                    StringBuilder sbTemp = new StringBuilder();
                    // attributes are name=value lines
                    if(tosend.length() > 0)
                    {
                        String[] sa = tosend.split("\n");
                        for(int i0 = 0; i0 < sa.length; i0++)
                        {
                            // The limit of 2 keeps any further '=' in the value, so "a=b=c"
                            // encodes as name "a" and value "b=c". Lines with no '=' are logged
                            // and dropped.
                            String[] saAttr = sa[i0].split(Pattern.quote("="), 2);
                            if(saAttr.length == 2)
                            {
                                if(sbTemp.length() > 0)
                                    sbTemp.append("&");
                                sbTemp.append(StringUtil.urlEncode(saAttr[0]));
                                sbTemp.append("=");
                                sbTemp.append(StringUtil.urlEncode(saAttr[1]));
                            }
                            else
                            {
                                Log.debugIf("E", saving, "bad attribute: no = :" + sa[i0]);
                            }
                        }
                    }

                    // get: at end of url
                    if(methodIsGet || methodIsHead)
                    {
                        // append all input to url
                        if(sbTemp.length() > 0)
                        {
                            // For GET and HEAD the encoded pairs become the query string, and no
                            // body is sent.
                            sb.append("?");
                            sb.append(sbTemp.toString());
                        }
                        tosend = null;
                    }
                    else
                    {
                        // For a form POST the encoded pairs are the body. The body is null when no
                        // line held a valid pair.
                        tosend = sbTemp.length() > 0 ? sbTemp.toString() : null;
                    }
                }
                else
                {
                    // With any other content type, raw text is kept as the body only for POST.
                    if(!methodIsPost)
                        tosend = null;
                }
            }
        }
        else
        {
            tosend = null;
        }

        String cookie = expandParam(act, 3, t.getVars());
        if(!TextUtils.isEmpty(cookie))
            cookie = cookie.replaceAll("Set-Cookie: ", "");

        String filename = expandParam(act, 4, t.getVars());
        int timeoutSeconds = getIntParam(act, 5, t.getVars());
        // getIntParam signals a bad parameter with Integer.MAX_VALUE, which fails the action
        // before any request is made.
        if(timeoutSeconds == Integer.MAX_VALUE)
            r = -3;

        if(r != -3)
        {
            // Seconds are converted to milliseconds, so 30 becomes 30000.
            int timeout = 1000 * timeoutSeconds;

            File fResult = null;
            String outVar = null;

            if(!methodIsHead)
            {
                outVar = act.getStringArg(7).value;
                outVar = expandText(outVar, t);
                if(outVar.length() > 0)
                    fResult = findSdFile(outVar, act.getName(), false, true, false);
            }

            // When the method is HEAD, outVar stays null; the HEAD test comes first so length() is
            // never called on it. Otherwise the request runs only if no output file was named, or
            // the named one resolved.
            if(methodIsHead || outVar.length() == 0 || fResult != null)
            {
                Log.debug("E", "method: " + usedMethod + " url: " + sb + " timout: " + timeout + " dataisfile " + dataIsFile + " save " + fResult);

                r = doHttpRequest(usedMethod, sb.toString(), netParamspecs[1], tosend, dataIsFile, timeout, contentType, cookie, filename, fResult, t.getVars(), expectResult, expectResult, saving);
            }
        }
        return r;
    }

    private int scheduleAlarm(String action, Action act, Bundle vars)
    {
        String label = expandParam(act, 2, vars);
        String text = expandParam(act, 3, vars);

        int r = -1;

        int frequency = getIntArg(act, 4);
        boolean retry = getBoolArg(act, 5);

        int h = getIntParam(act, 0, vars);
        int m = getIntParam(act, 1, vars);

        // The hour must be 0..23 and the minute 0..59 before any alarm task is built.
        if(h < 0 || h > 23)
        {
            Log.error("E", action + ": bad hour: " + h);
            r = -3;
        }
        else
        {
            if(m < 0 || m > 59)
            {
                Log.error("E", action + ": bad minute: " + m);
                r = -3;
            }
            else
            {
                Task at = ActionUtil.createAlarmTask(this, h, m, label, text, frequency, retry);
                // A task that handleNewTask refuses turns into failure of this action.
                if(!handleNewTask(at, true))
                    r = -3;
            }
        }

        return r;
    }

    private int showScene(Action act, boolean doWhenUnshown, String name, int priority, boolean saveVarsDefault, boolean useValidHere, Bundle vars)
    {
        int result = -1;

        String sceneName = expandParam(act, 0, vars);
        DisplayType type = DisplayType.values()[getIntArg(act, 1)];
        int width = getIntParamChecked(act, 2, true, true, vars);
        int height = getIntParamChecked(act, 3, true, true, vars);
        int align = LayoutType.getValues()[getIntArg(act, 4)];
        boolean keepSimple = getBoolArg(act, 5);

        boolean immersive = getBoolArg(act, 6);

        boolean continueEvenIfDupe = getBoolArg(act, 7);

        // The Integer.MAX_VALUE sentinel from a bad width or height parameter fails the action.
        if(width == Integer.MAX_VALUE || height == Integer.MAX_VALUE)
            result = -3;
        else
        {
            // The passive store is used only when asked for, when it is loaded, and when peek
            // shows it holds the scene. In every other case the active store is used.
            ConfigStore cds = (useValidHere && ConfigStore.isLoaded(ConfigState.Passive) && ConfigStore.peek(this).hasScene(sceneName) ? ConfigStore.getPassive(this) : ConfigStore.getActive(this));

            if(!cds.hasScene(sceneName))
            {
                result = -3;
                Log.error("E", "doShowScene: " + sceneName + ": not defined in data");
            }
            else
            {
                Scene sceneDefFoAction = cds.getScene(sceneName); // scene the action refers to
                if(!sceneDefFoAction.supportsOverlay() && sceneDefFoAction.isOverlay())
                {
                    result = -3;
                    Log.warn("E", "scene " + sceneName + " not suitable for overlay");
                }
                else
                {
                    Scene sceneExisting = null;
                    if(SceneLookup.exists(sceneName))
                    {
                        sceneExisting = SceneLookup.get(sceneName);
                        // An inflated scene whose overlay-ness differs from the requested display
                        // type cannot be reused. It is hidden, destroyed and replaced by a fresh
                        // copy.
                        if(sceneExisting.isInflated() && Scene.isOverlayType(type) != sceneExisting.isOverlay())
                        {
                            // display type has changed, need a new Scene
                            Log.debug("E", "scene display type of " + sceneName + " changed, hide and destroy old");

                            // see if existing is visible and hide it if so
                            if(SceneLookup.isShowing(sceneName))
                            {
                                SceneLookup.hide(this, sceneName, 0, "E#doShowScene");
                                if(sceneExisting.hasExitAnimation())
                                    waitMillis(200L); // allow to disappear
                            }

                            // destroy existing
                            SceneLookup.destroy(this, sceneName, false);

                            // make up a new one
                            sceneExisting = sceneDefFoAction.copy();
                        }
                    }
                    else
                    {
                        // no existing scene of same name
                        sceneExisting = sceneDefFoAction.copy();
                    }

                    if(sceneExisting.isOverlay() && !sceneExisting.supportsOverlay())
                    {
                        logResource(2145, new Object[0]);
                        result = -3;
                    }
                    else
                    {
                        // if doesn't exist, create it
                        if(!SceneLookup.create(this, sceneExisting))
                        {
                            result = -3;
                            Log.error("E", "doShowScene: not existing and failed to create: " + sceneName);
                        }
                        else
                        {
                            if(sceneExisting.isVisible())
                            {
                                result = -3;
                                Log.error("E", "doShowScene: scene already visible: " + sceneName);
                            }
                            else
                            {
                                if(useValidHere)
                                    sceneExisting.markPassive();

                                sceneExisting.setPriority(priority);
                                // Ancestors are read from the caller's vars before they are
                                // attached to the scene. The scene's level is then reset to 1 and
                                // the chain extended with "task=" plus the name.
                                List ancestors = RingerUtil.getAncestors(vars);
                                sceneExisting.setVariables(vars);
                                RingerUtil.setLevel(sceneExisting.getVariables(), 1);
                                RingerUtil.setAncestors("task=" + name, ancestors, sceneExisting.getVariables());

                                SceneFactory.setup(this, keepSimple, sceneExisting);

                                sceneExisting.prepareShow();

                                if(Scene.isOverlayType(type))
                                {
                                    SceneLookup.showOverlay(this, sceneName, type, width, height);
                                }
                                else
                                {
                                    // Activity display waits for scene cleanup first; overlays are
                                    // shown without it.
                                    waitForSceneCleanup();
                                    SceneLookup.showInActivity(this, 268435460, sceneName, type, width, height, align, immersive);
                                }

                                result = -1;

                                // Unless continuing is allowed, the action either returns -5, or
                                // marks itself state 1 and waits with no timeout on the scene's
                                // wait key.
                                if(!continueEvenIfDupe)
                                {
                                    if(!saveVarsDefault && doWhenUnshown)
                                    {
                                        result = -5;
                                    }
                                    else
                                    {
                                        act.setState(1);
                                        addWaitNoTimeout(ActionUtil.sceneWaitKey(sceneName, continueEvenIfDupe));
                                    }
                                }

                                // The wait for the scene to show is made only when doWhenUnshown
                                // is false.
                                if(!doWhenUnshown)
                                    sceneExisting.waitUntilShown(2000L, 100L);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private int hideScene(String sceneName, int xPortion)
    {
        int result;
        if(SceneLookup.hide(this, sceneName, xPortion, "E#doHideScene"))
            result = -1;
        else
            result = -3;

        return result;
    }

    private int storeSceneProperty(String sceneName, int id, String varName, Bundle vars)
    {
        int result = -1;

        Scene s = SceneLookup.get(sceneName);

        String varValue = null;
        switch(SceneProperty.values()[id])
        {
        // A scene with no live instance is reported as "uncreated" if it is defined, and fails
        // with -3 if it is not.
        case STATUS:
            if(null == s)
            {
                ConfigStore cds = ConfigStore.getActive(this);
                if(cds.hasScene(sceneName))
                    varValue = "uncreated";
                else
                {
                    result = -3;
                }
            }
            else
            {
                varValue = s.isVisible() ? (s.isForeground() ? "visible" : "background") : "hidden";
            }
            break;
        case WIDTH:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getWidth());
            break;
        case HEIGHT:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getHeight());
            break;
        case X_POS:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getPosX() - 100);
            break;
        case Y_POS:
            if(s == null)
                result = -3;
            else
                varValue = String.valueOf(s.getPosY() - 100);
            break;
        default:
            result = -3;
            break;
        }
        // On any failure the variable is cleared, so a stale value from an earlier run never
        // remains.
        if(varValue == null)
            RingerUtil.clearVariable(this, varName, vars);
        else
            RingerUtil.setVariable(this, varName, varValue, true, vars, "testScene");
        return result;
    }

    private int updateScene(String cmd, String name, Bundle taskData)
    {
        // The result stays -3 unless create or update succeeds.
        int result = -3;

        ConfigStore cds = ConfigStore.getActive(this);

        if(!cds.hasScene(name))
        {
            Log.error("E", cmd + ": unknown scene " + name);
        }
        else
        {
            if(SceneLookup.createOrUpdate(getApplicationContext(), cds.loadScene(name)))
            {
                Scene s = SceneLookup.get(name);
                if(s != null)
                {
                    s.setVariables(taskData);
                }
                result = -1;
            }
            else
            {
                Log.error("E", cmd + ": failed to create scene " + name);
            }
        }

        return result;
    }

    private int destroyScene(String name)
    {
        int result = -1;

        // Destroying a scene that does not exist counts as success.
        if(!SceneLookup.exists(name))
        {
            Log.debug("E", "doDestroyScene: " + name + ": doesn't exist");
        }
        else
        {
            if(!SceneLookup.destroy(this, name, true))
                result = -3;
        }

        return result;
    }

    private static long timeAfterSeconds(int seconds)
    {
        // The 1000L multiplier makes the product long, so large second counts do not overflow int.
        return System.currentTimeMillis() + (seconds * 1000L);
    }

    private int searchReplaceVariable(String action, Action act, Bundle vars)
    {
        int r = -1;
        String name = expandStringArg(this, act, 0, vars);
        String varStore = expandStringArg(this, act, 5, vars);

        // A null from either expanded argument, meaning the argument is missing or not of type 1,
        // fails the action.
        if(name == null || varStore == null)
            r = -3;
        else
        {
            if(!RingerUtil.isDefined(this, name, vars))
            {
                Log.error("E", action + ": undefined variable: " + name);
                r = -3;
            }
            else
            {
                String regex = expandParam(act, 1, vars);
                boolean flagCaseInsensitive = getBoolArg(act, 2);
                boolean flagMultiline = getBoolArg(act, 3);
                boolean replaceFirst = getBoolArg(act, 4);
                boolean storeMatches = varStore.length() > 0;
                boolean doReplacement = getBoolArg(act, 6);

                // The match array is emptied before the search, so earlier matches never mix with
                // new ones.
                if(storeMatches)
                    RingerUtil.clearArray(this, varStore, vars);

                String val = RingerUtil.getValue(this, name, vars);

                int options = 0;
                if(flagCaseInsensitive)
                    options |= Pattern.CASE_INSENSITIVE;
                if(flagMultiline)
                    options |= Pattern.MULTILINE;

                Pattern p = null;

                try
                {
                    p = Pattern.compile(regex, options);
                }
                catch(PatternSyntaxException e)
                {
                    Log.error("E", action + ": bad search pattern: " + regex);
                    r = -3;
                }

                // p is non-null here, because r stays -1 only when compilation succeeded.
                if(r == -1)
                {
                    Matcher m = p.matcher(val);
                    int matches = 0;

                    while(m.find())
                    {
                        String match = m.group();
                        matches++;
                        if(storeMatches)
                            RingerUtil.setArrayElement(this, varStore, Integer.MAX_VALUE, match, false, vars);

                        // In replace-first mode only one match is counted and stored.
                        if(replaceFirst)
                        {
                            break;
                        }
                    }

                    // Without any match the variable is left untouched, even if replacement is on.
                    if(doReplacement && matches > 0)
                    {
                        String replace = expandParam(act, 7, vars);
                        // The find loop advanced the matcher, so it is rewound before the
                        // replacement.
                        m.reset();
                        RingerUtil.setVariable(this, name, (replaceFirst ? m.replaceFirst(replace) : m.replaceAll(replace)), true, vars, action);
                    }
                }
            }
        }

        return r;
    }

    private int showDialogScene
    (
        Action act,
        int index_timeout,
        int index_sceneName,
        int index_modalControl,
        int priority,
        Bundle vars
    )
    {
        int timeoutSeconds = getIntParam(act, index_timeout, vars);
        if(timeoutSeconds != Integer.MAX_VALUE)
        {
            waitForSceneCleanup();
            String sceneName = expandParam(act, index_sceneName, vars);

            if(sceneName.length() == 0)
            {
                // An empty scene name falls back to the action's default scene name.
                sceneName = ActionUtil.getDefaultSceneName(act.getCode(), index_sceneName);
            }

            TemplateStore cdtd = ConfigStore.getTemplates(this);

            int actionCode = act.getCode();

            Scene s;

            // get stored scene or build one from data in action
            if(cdtd.hasScene(sceneName))
            {
                s = cdtd.getScene(sceneName);

                ErrorInfo se = ActionUtil.checkScene(getResources(), actionCode, index_sceneName, s);
                if(se != null)
                {
                    Log.warn("E", ResourceStrings.format(this, se.messageId, (Object[]) se.args));
                    s = null;
                }
            }
            else
            {
                s = ActionUtil.buildScene(this, sceneName);
            }

            if(s == null)
            {
                Log.warn("E", "unknown scene: " + sceneName);
                return -3;
            }

            // The shown scene is always renamed to the action's default name, whichever template
            // or built scene was used.
            sceneName = ActionUtil.getDefaultSceneName(actionCode, index_sceneName);

            ActionUtil.applyActionToScene(this, ConfigStore.getTemplates(this), s, act, index_sceneName, vars);
            s.setName(sceneName);

            if(SceneLookup.create(this, s))
            {
                s.setPriority(priority);
                s.setVariables(vars);
                s.prepareShow();
                SceneLookup.showInActivity(this, 268435460, s.getName(), DisplayType.DialogDimBehind,
                                           100, 100, Scene.defaultLayout,
                                           index_modalControl == -1 ? true : getBoolArg(act, index_modalControl));

                String s2 = ActionUtil.getWaitKey(this, act, vars, -1);

                // A timeout of exactly 600 seconds is treated as no timeout.
                if(timeoutSeconds == 600)
                    addWaitNoTimeout(s2);
                else
                    addWait(s2, timeoutSeconds);
                return -1;
            }
        }

        return -3;
    }

    private int showOverlayBlock(String action, Action act, int priority, Bundle vars)
    {
        int r = -3;

        String code = expandParam(act, 1, vars);

        // The code must be non-empty and digits only. A code that is already registered returns -5
        // without showing anything.
        if(code.length() == 0)
        {
            Log.error("E", action + ": empty code");
        }
        else
        {
            if(isCodeRegistered(code))
                r = -5;
            else
            {
                if(!TextUtils.isDigitsOnly(code))
                {
                    Log.error("E", act.getName() + ": not showing, code has non-numerics");
                }
                else
                {
                    String sceneName = expandParam(act, 6, vars);

                    if(TextUtils.isEmpty(sceneName))
                        sceneName = SceneFactory.defaultBlockSceneName();

                    TemplateStore cdtd = ConfigStore.getTemplates(this);

                    Scene s = cdtd.hasScene(sceneName) ? cdtd.getScene(sceneName) : SceneFactory.buildBlockScene(this);

                    s.setName(ActionUtil.getDefaultSceneName(act.getCode(), 6));

                    if(SceneLookup.create(this, s))
                    {
                        ActionUtil.applyActionToScene(this, ConfigStore.getTemplates(this), s, act, 6, vars);

                        // The code is exposed to the scene as %bpar.
                        s.setVariable("%bpar", code);

                        s.setPriority(priority);
                        s.prepareShow();

                        SceneLookup.showOverlay(this, s.getName(),
                            act.getBoolArg(4).isChecked() ? DisplayType.OverlayBlockingFullDisplay : DisplayType.OverlayBlocking,
                            100, 100);
                        addWaitNoTimeout(ActionUtil.getOverlayWaitKey());
                        r = -1;
                    }
                    else
                    {
                        r = -3;
                    }
                }
            }
        }

        return r;
    }

    private int saveCredentials(String site, String userpass)
    {
        int r = -3;

        HttpAuth.prepare(site);
        if(HttpAuth.save(site, userpass, prefs))
            r = -1;

        return r;
    }

    private static boolean isCodeRegistered(String id)
    {
        // Every access to lockedIds synchronizes on the set itself.
        synchronized(lockedIds)
        {
            return lockedIds.contains(id);
        }
    }

    public static void clearRegisteredCodes()
    {
        synchronized(lockedIds)
        {
            lockedIds.clear();
        }
    }

    public static void registerCode(String id)
    {
        synchronized(lockedIds)
        {
            lockedIds.add(id);
        }
    }

    private int setClipboard(String s, boolean asHtml)
    {
        int r = -1;

        StringUtil.prepare();

        if(!ClipboardUtil.setText(this, s, asHtml ? ClipboardType.HTML : ClipboardType.PLAIN))
        {
            logMessage(true, "failed to set clipboard", new Object[0]);
            r = -3;
        }

        return r;
    }

    private static String passThrough(String s)
    {
        return s;
    }

    private int sendUriMessage(String cmd, int actCode, String pane, final int stream, int exeId, String tname)
    {
        int r;

        int type = UriUtil.typeForCode(actCode);

        // An empty pane falls back to the default title for the type.
        if(pane.length() == 0)
            pane = UriUtil.defaultTitle(this, type);
        Uri u = UriUtil.getUri(this, type, pane);

        if(u == null)
        {
            Log.error("E", cmd + "couldn't get Uri, type " + type + " title " + pane);
            r = -3;
        }
        else
        {
            Log.debug("E", cmd + "uri: " + (u == null ? null : u.toString()));

            final Message msg = messageHandler.obtainMessage();
            final Bundle bundle = new Bundle();
            // messageHandler reads these bundle keys: uri, stream, exeid and tname.
            bundle.putString("uri", u.toString());

            bundle.putInt("stream", stream);

            bundle.putInt("exeid", exeId);
            bundle.putString("tname", tname);
            msg.setData(bundle);

            messageHandler.sendMessage(msg);

            r = -1;
        }

        return r;
    }

    private int insertCalendarEvent(Action act, Bundle vars)
    {
        int r = -1;

        Integer
          startMins = null,
          lengthMins = null;
        String pane = expandParam(act, 0, vars);

        // An empty pane means an event starting now.
        if(TextUtils.isEmpty(pane))
        {
            startMins = 0;
            lengthMins = 0;
        }
        else
        {
            // The pane is "start/length" in minutes from now, so "30/60" starts in 30 minutes and
            // lasts an hour. A single number is a start with no length. "1/2/3" or non-numbers
            // fail with -3.
            if(pane.contains("/"))
            {
                String[] parts = pane.split(Pattern.quote("/"));
                if(parts.length == 2)
                {
                    startMins = StringUtil.parseInteger(parts[0].trim());
                    lengthMins = StringUtil.parseInteger(parts[1].trim());
                }
            }
            else
            {
                startMins = StringUtil.parseInteger(pane);
                lengthMins = 0;
            }
        }

        if(startMins == null || lengthMins == null)
        {
            Log.error("E", "calendar Insert: bad start: " + pane);
            r = -3;
        }
        else
        {
            // min length 1 minute
            if(lengthMins == 0)
                lengthMins = 1;

            final long nowSecs = System.currentTimeMillis() / 1000L;

            final String title = expandParam(act, 2, vars);
            // The start is given in seconds since the epoch and the length in seconds.
            if(!CalendarUtil.insertEvent(getContentResolver(), startMins * 60L + nowSecs, lengthMins * 60L,
                expandParam(act, 1, vars),
                title,
                expandParam(act, 3, vars),
                expandParam(act, 4, vars),
                getBoolArg(act, 5),
                getBoolArg(act, 6)
                ))
            {
                r = -3;
                notifyResource(1714, new Object[]{title});
            }
        }

        return r;
    }

    private int runTextAction(String actionName, Action act, Bundle vars)
    {
        int result = -1;

        String
          text = expandStringArg(this, act, 0, vars),
          varsSep = expandParam(act, 1, vars),
          blockSep = expandParam(act, 2, vars);

        // A null text, meaning the argument is missing or not of type 1, fails the action without
        // splitting.
        if(text == null)
            result = -3;
        else
            result = splitIntoVariables(actionName, text, varsSep, blockSep, false, vars);

        return result;
    }
}
