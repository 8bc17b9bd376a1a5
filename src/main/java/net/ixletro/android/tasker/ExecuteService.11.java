package net.ixletro.android.tasker;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
    long startTime;

    Boolean cancelled = false;

    boolean finishing = false;

    private BroadcastReceiver receiver = null;

    private static List actionList;

    static volatile MediaPlayer mediaPlayer = null;

    private static boolean paused;

    private static volatile Bitmap bitmap = null;

    private static volatile boolean signalled = false;

    static Object actionLock = new Object();
    static Object stateLock = new Object();

    private static Object lock = new Object();

    /**
     * Returns -1 on success and -3 on any failure. A null param1 fails without logging, while a
     * null value is logged as "no value".
     */
    private int applyConversion(String label,
                                String param1, int convKind,
                                String targetParam,
                                StringBuilder resultAccum, Bundle args) {

        String rawInput = RingerUtil.getVariableValue(this, param1, null, true, args);
        int rc;
        if(param1 == null) {
            rc = -3;
        } else if(rawInput == null) {
            logMessage(true, label + ": " + param1 + ": no value");
            rc = -3;
        } else {
            String output;

            switch(convKind) {

            case 0: // bytes to KB
                Long ll = StringUtil.parseLong(rawInput);
                // Integer division truncates, so 1536 bytes gives "1".
                output = ll != null ? String.valueOf(ll / 1024) : null;
                break;

            // one decimal place below 10 MB, none above or when it is zero
            case 1: // bytes to MB
                Double d = StringUtil.parseDouble(rawInput);
                if(d != null) {
                    d /= (1024 * 1024);
                    // "%f" follows the locale, so the separator may be ',' rather than '.'; it is
                    // looked up here and replaced with '.' on the kept branch.
                    output = StringUtil.format("%f", new Object[]{d});
                    char decSep = DecimalSeparator.get();
                    int dsIndex = output.indexOf(decSep);
                    if(dsIndex != -1) {
                        // Keeps one decimal only below 10 MB and only when that digit is non-zero,
                        // and cuts rather than rounds: 1572864 bytes gives "1.500000", then "1.5";
                        // 1992294 bytes (about 1.9 MB) gives "1.9"; 20971520 bytes gives "20".
                        if((d > 10.0) || output.charAt(dsIndex + 1) == '0')
                            output = output.substring(0, dsIndex);
                        else {
                            output = output.substring(0, dsIndex + 2);
                            if(decSep != '.')
                                output = output.replace(decSep, '.');
                        }
                    }
                } else
                    output = null;
                break;

            case 2: // bytes to GB - one decimal place unless it is zero
                d = StringUtil.parseDouble(rawInput);
                if(d != null) {
                    d /= (1024 * 1024 * 1024);
                    output = StringUtil.format("%f", new Object[]{d});
                    char decSep = DecimalSeparator.get();
                    int dsIndex = output.indexOf(decSep);
                    if(dsIndex != -1) {
                        // Unlike MB there is no size threshold. 1610612736 bytes gives "1.5", and
                        // 2147483648 bytes gives "2".
                        if(output.charAt(dsIndex + 1) == '0')
                            output = output.substring(0, dsIndex);
                        else {
                            output = output.substring(0, dsIndex + 2);
                            if(decSep != '.')
                                output = output.replace(decSep, '.');
                        }
                    }
                } else
                    output = null;
                break;

            case 3: { // date/time to unix time
                Calendar cal = CalendarUtil.parse(this, rawInput);
                output = cal != null ? String.valueOf(cal.getTimeInMillis() / 1000) : null;
                break;
            }

            case 4: // unix time to date/time
                ll = StringUtil.parseLong(rawInput);
                if(ll != null) {
                    Calendar cal = CalendarUtil.fromMillis(ll * 1000);

                    output = CalendarUtil.formatDate(this, cal) + " " +
                        CalendarUtil.formatTime(cal);
                } else
                    output = null;

                break;

            case 5: // unix time to short readable date/time
            case 6: // unix time to long readable date/time

                ll = StringUtil.parseLong(rawInput);
                if(ll != null) {

                    output = DateFormat.format(convKind == 6 ? "EEEE, MMMM dd, yyyy hh:mmaa" :
                                        "MMM dd, yyyy kk:mm", ll * 1000).toString();
                } else
                    output = null;
                break;

            case 7: // html to text
                output = Html.fromHtml(rawInput).toString();
                break;

            case 8: // celsius to fahrenheit
                d = StringUtil.parseDouble(rawInput);
                // Because d is a Double, this evaluates as (d*9)/5 in floating point. 100 gives
                // "212.0". Grouping 9/5 first would make it integer 1.
                output = d != null ? String.valueOf((d * 9/5) + 32) : null;
                break;

            case 9: // fahrenheit to celsius
                d = StringUtil.parseDouble(rawInput);
                // Floating point throughout because d is a Double. 212 gives "100.0". A bare 5/9
                // would be integer 0.
                output = d != null ? String.valueOf((d - 32) * 5/9) : null;
                break;

            case 10: // centimeters to inches
                // 10 gives "4.0". The same call with factor 2.5 turns 4 into "10.0".
                output = scaleValue(rawInput, 0.4);
                break;

            case 11: // inches to centimeters
                output = scaleValue(rawInput, 2.5);
                break;

            case 12: // meters to feet
                output = scaleValue(rawInput, 3.28083);
                break;

            case 13: // feet to meters
                output = scaleValue(rawInput, 0.3048);
                break;

            case 14: // kilograms to pounds
                output = scaleValue(rawInput, 2.2046226218);
                break;

            case 15: // pounds to kilograms
                output = scaleValue(rawInput, 0.45359237);
                break;

            case 16: // kilometers to miles
                output = scaleValue(rawInput, 0.621371192);
                break;

            case 17: // miles to kilometers
                output = scaleValue(rawInput, 1.60934);
                break;

            case 18:
                output = StringUtil.hash(rawInput);
                break;

            case 19:
                output = StringUtil.hashAlternate(rawInput);
                break;

            case 30:
                output = StringUtil.capitalize(rawInput);
                break;

            // 20: binary to decimal, 21: decimal to binary, 22: hex to decimal, 23: decimal to hex
            case 20:
            case 21:
            case 22:
            case 23:
                try {
                    if(convKind == 21) {
                        long dec = Long.parseLong(rawInput, 10);
                        // Negative input gives the 64-bit two's complement, so -1 becomes
                        // sixty-four '1' characters. toHexString below behaves the same way.
                        output = Long.toBinaryString(dec);
                    } else if(convKind == 23) {
                        long dec = Long.parseLong(rawInput, 10);
                        output = Long.toHexString(dec);
                    } else {
                        if(convKind == 22)
                            output = String.valueOf(Long.parseLong(rawInput, 16));
                        else
                            output = String.valueOf(Long.parseLong(rawInput, 2));
                    }
                } catch(Exception e) {
                    Log.exception("E", label, e);
                    output = null;
                }
                break;

            case 24:
                // Uses the platform default charset. Base64.DEFAULT wraps lines and ends the
                // output with a newline.
                output = Base64.encodeToString(rawInput.getBytes(), Base64.DEFAULT);
                break;

            case 25:
                byte[] b = Base64.decode(rawInput, Base64.DEFAULT);
                output = b != null ? new String(b) : null;
                break;

            case 26:
                output = TextCodec.encode(rawInput);
                break;

            case 27:
                output = TextCodec.decode(rawInput);
                break;

            case 28: output = rawInput.toLowerCase(); break;
            case 29: output = rawInput.toUpperCase(); break;

            default:
                Log.error("E", "bad conversion: " + convKind);
                output = null;
                break;

            }


            if(output == null) {
                logMessage(true, label + ": " + param1 + ": failed");
                rc = -3;
            } else {

                if(resultAccum != null)
                    resultAccum.append(output);

                // The result goes to targetParam when it is given; otherwise it overwrites the
                // source variable param1.
                if(TextUtils.isEmpty(targetParam)) {
                    setVariable(param1, output, args, label);
                } else
                    setVariable(targetParam, output, args, label);

                rc = -1;
            }
        }

        return rc;
    }


    private static String scaleValue(String input, double factor) {
        String output;
        Double d = StringUtil.parseDouble(input);
        if(d == null)
            output = null;
        else
            output = String.valueOf(d * factor);
        return output;
    }

    private int toggleAudioSetting(String logLabel, int settingID, int mode) {
        int new_state;
        boolean useOldAPI = StringUtil.sdkVersion() < 16;
        String settingName;
        int vibrateType;
        int value;
        // Ids 258 and 256 report -5 on success and the others -1; -3 replaces either on failure.
        int rc = (settingID == 258 || settingID == 256) ? -5 : -1;

        AudioManager am = (AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE, "E", "dbaa");
        if(am == null) {
            logResource(1981);
            rc = -3;
        } else {
            switch(settingID) {
            case 296:
                value = am.isBluetoothScoOn() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            case 254:
                value = am.isSpeakerphoneOn() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            case 301:
                value = am.isMicrophoneMute() ? 1 : 0;
                vibrateType = -1;
                settingName = null;
                break;

            default:
                if(settingID == 258) {
                    vibrateType = AudioManager.VIBRATE_TYPE_NOTIFICATION;
                    settingName = "vibrate_when_notifying";
                } else {
                    vibrateType = AudioManager.VIBRATE_TYPE_RINGER;
                    settingName = "vibrate_when_ringing";
                }

                // Before SDK 16 the vibrate state comes from getVibrateSetting; from 16 on it is
                // read from the system setting.
                if(useOldAPI) {
                    if(VibrateSettings.canGetVibrateSetting()) {
                        value = VibrateSettings.getVibrateSetting(am, vibrateType) == 1 ? 1 : 0;
                    } else {
                        Log.warning("E", "no getVibrateSetting");
                        value = 0;
                    }
                } else
                    value = StringUtil.getSystemInt(getContentResolver(), settingName) == 1 ? 1 : 0;
                break;
            }

            new_state = toggleValue(value, mode);

            // Nothing is written when the requested state already holds.
            if(value != new_state) {
                if(settingID == 296) {
                    boolean v = new_state == 1;
                    am.setBluetoothScoOn(v);
                } else if(settingID == 254) {
                    boolean v = new_state == 1;
                    am.setSpeakerphoneOn(v);
                } else if(settingID == 301) {
                    boolean v = new_state == 1;
                    am.setMicrophoneMute(v);
                } else if(!useOldAPI) {
                    // The system setting is written first. The vibrate setting is applied only
                    // when that write succeeded and the call is supported.
                    if(!putIntSetting(logLabel, settingName, new_state == 1 ? 1 : 0))
                        rc = -3;
                    else if(VibrateSettings.canSetVibrateSetting())
                        VibrateSettings.setVibrateSetting(am, vibrateType, new_state == 1 ? 1 : 0);
                }
            }
        }

        return rc;
    }

    private int runActionByType(String logLabel, Action action, int stackLevel, Bundle taskArgs) {

        int rc = -1;

        int actionID = action.getCode();
        boolean priv = action.isPrivate();

        int intValue = getIntArg(action, 0);

        String msg = expandParam(action, 1, taskArgs);

        String varName = getActionValue(this, action, 2, taskArgs);

        ActionResult result = null;

        switch(actionID) {
        case 344: result = HttpAction.run(this, logLabel, intValue, msg, taskArgs, varName); break;
        case 343: result = MediaPlayerAction.run(this, logLabel, intValue, msg, actionLock, mediaPlayer, priv); break;
        case 341: result = TextAction.run(this, logLabel, intValue, msg); break;
        case 346: result = FileReadAction.run(this, logLabel, intValue, msg); break;
        case 348: result = DeviceQueryAction.run(this, intValue); break;
        case 349: result = DeviceInfoAction.run(this, intValue); break;
        case 347: result = ExecAction.run(this, intValue, msg, taskArgs); break;
        case 345: result = CommandAction.run(intValue, msg); break;

        case 342:
            {
                boolean append = getBoolArg(action, 3);

                File f = getTaskFile(logLabel, action, 1, taskArgs);

                // A document path is handed to runTimedAction2. When that returns true the action
                // ends here with -1.
                if(!DocFileAccess.isDocumentPath(this, f, append, true, false)) {
                    result = FileWriteAction.run(this, logLabel, intValue, f, priv, append);
                    break;
                } else {
                    if(runTimedAction2(action, stackLevel, taskArgs))
                        return -1;
                }
            }
            break;
        }
        // A handled result returns -5 without touching any variable.
        if(result.handled)
            rc = -5;
        else {
            // Any previous array elements are removed before the new ones are written as varName1,
            // varName2 and onward.
            if(result.values != null)
                RingerUtil.clearArray(this, varName, taskArgs);

            if(result.values != null) {
                int i = 1;
                for(String s: (List<String>) result.values) {
                    String vn = varName + String.valueOf(i);
                    setVariable(vn, s, taskArgs, logLabel);
                    i++;
                }
                rc = -5;
            } else if(result.value != null) {
                setVariable(varName, result.value, taskArgs, logLabel);
                rc = -5;
            } else {
                // No result at all clears the variable and reports failure.
                RingerUtil.clearVariable(this, varName, taskArgs);
                rc = -3;
            }
        }

        return rc;
    }


    private int setWimaxState(String logLabel, int newState) {
        int rc = -3;
        if(!WimaxHelper.isAvailable(this)) {
            Log.warning("E", logLabel + ": no wimax available");
            rc = -1;
        } else {
            // State 3 means enabled and 1 disabled. Any other state counts as unstable, so rc
            // stays -3 and nothing is changed.
            int state = waitForWimaxState();
            boolean curState;

            if(state == 3) {
                curState = true;
                rc = -1;
            } else if(state == 1) {
                curState = false;
                rc = -1;
            } else {
                Log.warning("E", logLabel + ": failed: wimax state unstable");
                curState = false;
            }

            // Cancellation is checked before toggling and again after the wait, because waiting
            // can take time.
            if(cancelled) {
                Log.debug("E", logLabel + ": skipping, time to leave");
            } else if(rc == -1) {
                int value = curState ? 1 : 0;
                newState = toggleValue(value, newState);
                Log.debug("E", logLabel + ": state: " + state + " cur: " + value + " new: " + newState);
                if(value != newState) {
                    WimaxHelper.setEnabled(this, newState == 1);
                    int newWimaxState = waitForWimaxState();
                    if(cancelled) {
                        Log.debug("E", logLabel + ": skipping, time to leave");
                    } else {
                        // A wrong state after the change is only logged; rc stays -1.
                        if((newState == 1 && newWimaxState != 3) ||
                           (newState != 1 && newWimaxState != 1))
                            Log.debug("E", logLabel + ": set " + (newState == 1) +
                                  ": state still not correct: " + newWimaxState);
                    }
                }
            }
        }

        return rc;
    }

    private int collectFileList(String logLabel, Action action,
                                StringBuilder errSB,
                                int stackLevel, Bundle taskArgs) {

        String match = expandParam(action, 1, taskArgs);

        boolean recurse = getBoolArg(action, 2);
        boolean useLs = getBoolArg(action, 3);
        int sortParam = getIntArg(action, 4);
        String varPrefix = getActionValue(this, action, 5, taskArgs);

        // Listing through ls excludes hidden entries from the path check; the direct listing
        // includes them.
        boolean includeHidden = !useLs;

        File root = getTaskFile(logLabel, action, 0, taskArgs);

        SortOrder sortOrder = SortOrder.values()[sortParam];

        if(DocFileAccess.isDocumentPath(this, root, useLs, true, false)) {
            if(runTimedAction2(action, stackLevel, taskArgs))
                return -1;
        } else if(varPrefix != null && checkSdPath(root, logLabel, useLs, includeHidden, false, true)) {

            // The old array is cleared before listing, so a failed listing still leaves it empty.
            RingerUtil.clearArray(this, varPrefix, taskArgs);

            boolean matchNames = !TextUtils.isEmpty(match);

            String[] entries = null;
            FileNameFilter fnf = null;

            if(useLs) {
                List out = new ArrayList();
                List err = new ArrayList();

                String cmd[] = {"ls " + shellQuote(root.toString())};
                // Ten-second limit on the listing. Any non-zero exit code leaves entries null, so
                // the method returns -3.
                int code = ShellRunner.run(true, 10 * 1000L, cmd, out, err);
                if(code == 0) {
                    List<String> results = new ArrayList();
                    for(String s: (List<String>)out)
                        if(s.length() > 0 && matchesFileName(s, recurse, matchNames, match))
                            results.add(s);
                    // No matches still gives an empty array rather than null, so the method
                    // reports success with no elements.
                    entries = results.size() > 0 ? StringUtil.toArray(results) : new String[0];
                } else {
                    String errs = StringUtil.join(err, '\n');
                    Log.warning("E", logLabel + ": " + root + ": code " + code + " " + errs);
                }
            } else {
                Log.debug("E", logLabel + ": run listWrapper");
                fnf = new FileNameFilter(this, recurse, matchNames, match);
                entries = DocFileAccess.listNames(this, root, fnf);

                if(entries == null)
                    entries = new String[0];

                Log.debug("E", logLabel + " found " + entries.length + " matching files");
            }

            if(entries != null) {
                String[] sorted = DocFileAccess.sortNames(this, root, entries, sortOrder);

                String rootPath = root.toString() + File.separator;

                int num = 1;
                for(String name: sorted) {
                    // With an empty prefix, full paths go to errSB one per line instead of into
                    // variables. Variables are numbered from 1.
                    if(varPrefix.length() > 0) {
                        String varName = varPrefix + String.valueOf(num);
                        String val = rootPath + name;
                        RingerUtil.setValue(this, varName, val, false, taskArgs, logLabel);
                        num++;
                    } else if(errSB != null) {
                        StringBuilder sb = errSB;
                        if(sb.length() > 0)
                            sb.append('\n');
                        sb.append(rootPath).append(name);
                    }
                }

                // Called after all elements are set, including when there were none.
                RingerUtil.commitArray(this, varPrefix, taskArgs);

                return -5;
            }
        }

        return -3;
    }


    private static String shellQuote(String s) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }


    private static boolean matchesFileName(String n, boolean recurse, boolean matchNames, String match) {
        Log.debug("E", "fa: " + n + " haveMatch: " + matchNames + " match " + match);
        // In this path the recurse flag is what admits names starting with '.'.
        return ((recurse || !n.startsWith(".")) &&
                (!matchNames || Matcher2.matches(match, n)));
    }


    private int resolveNextPosition(String label, Action action, Task t, int pos, Bundle taskBundle) {

        int newPos, mode = getIntArg(action, 0);

        switch(mode) {
        case 1: { // label
            String labelName = expandParamForTask(action, 2, t);
            if(TextUtils.isEmpty(labelName)) {
                Log.warning("E", label + ": empty label");
                newPos = -1;
            } else
                newPos = t.findLabel(this, labelName, taskBundle);
            break;
        }

        case 2:
            newPos = t.findBackward(pos - 1, 39);
            break;

        case 3:
            // Resolves to the action after the one found.
            newPos = t.findForward(pos + 1, 40) + 1;
            break;

        case 4:
            newPos = t.findForward(pos + 1, 38);
            break;

        case 0:
        default:
            // The user gives a 1-based action number, converted here to a 0-based position.
            // Integer.MAX_VALUE marks an unusable parameter.
            newPos = getIntParamChecked(action, 1, true, false, taskBundle);
            if(newPos != Integer.MAX_VALUE)
                newPos--;
            else
                newPos = -1;
            break;
        }
        // Not-found is reported as the -3 failure code, not as a position.
        if(newPos == -1)
            newPos = -3;

        return newPos;
    }

    private int setPositionChecked(String logLabel,
                                   String posStr,
                                   int taskIndex1,
                                   String labelStr,
                                   boolean matchCase,
                                   Bundle taskBundle) {
        int rc;
        // Integer.MAX_VALUE marks an unusable index. That case and a null name fail without a log,
        // while index 0 or below is logged. Indexes are 1-based.
        if(taskIndex1 == Integer.MAX_VALUE || posStr == null)
            rc = -3;
        else if(taskIndex1 <= 0) {
            Log.warning("E", logLabel + ": bad position: " + taskIndex1);
            rc = -3;
        } else {
            RingerUtil.setArrayElement(this, posStr, taskIndex1, labelStr, matchCase, taskBundle);
            rc = -1;
        }
        return rc;
    }


    private int setPosition(String logLabel, String posStr, int taskIndex1, String labelStr, Bundle taskBundle) {
        int rc;
        if(taskIndex1 == Integer.MAX_VALUE || posStr == null)
            rc = -3;
        else if(taskIndex1 <= 0) {
            Log.warning("E", logLabel + ": bad position: " + taskIndex1);
            rc = -3;
        } else {
            RingerUtil.putArrayElement(this, posStr, taskIndex1, labelStr, taskBundle);
            rc = -1;
        }
        return rc;
    }


    private int runForLoop(String logLabel, Action action,
                           VariableContext varContext,
                           Bundle taskBundle) {

        String name = action.getStringArg(0).value;

        String values = action.getStringArg(1).value;

        long index = action.getLoopIndex();

        Log.debug("E", "dofor " + name + " loop, current index " + index);

        int rc;
        String value = null;
        // Items are separated by commas, and spaces around each comma are dropped: "1:3 , %arr()"
        // gives "1:3" and "%arr()".
        String[] loopValues = values.split("\\s*,\\s*");
        if(StringUtil.isEmpty((Object[]) loopValues)) {
            Log.warning("E", logLabel + "no loop values");
            rc = -3;
            RingerUtil.clearVariable(this, name, taskBundle);
            action.stopLoop();
        } else {

            // range spec start:end[:step], each part a number or a variable
            if(digitPattern == null) {
                altPattern = Pattern.compile("-?\\d+");
                digitPattern = Pattern.compile("^(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?):(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)(:(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?))?$");
            }

            // every entry is evaluated; only the one at the current index supplies the value
            int x = 0;
            for(String loopValue: loopValues) {
                if(digitPattern.matcher(loopValue).matches()) {
                    String[] p = loopValue.split(Pattern.quote(":"));
                    int a, b, inc;
                    // A literal integer is used as is. Anything else in a range part is expanded
                    // as a variable and must come out as an integer.
                    a = altPattern.matcher(p[0]).matches() ?
                        Integer.parseInt(p[0]) :
                        Integer.parseInt(RingerUtil.expand(this, p[0], true, taskBundle));
                    b = altPattern.matcher(p[1]).matches() ?
                        Integer.parseInt(p[1]) :
                        Integer.parseInt(RingerUtil.expand(this, p[1], true, taskBundle));
                    boolean plus;
                    if(p.length > 2) {
                        if(altPattern.matcher(p[2]).matches())
                            inc = Integer.parseInt(p[2]);
                        else {
                            String incStr = RingerUtil.expand(this, p[2], true, taskBundle);
                            inc = Integer.parseInt(incStr);
                        }
                        // With a step, its sign alone sets direction. "1:10:3" yields 1,4,7,10,
                        // while "10:1:2" yields nothing.
                        plus = inc >= 0;
                    } else {
                        // Without a step, direction follows the bounds: "5:1" yields 5,4,3,2,1.
                        plus = a <= b;
                        inc = plus ? 1 : -1;
                    }
                    Log.debug("E", "range: " + a + " -> " + b + " jump " + inc + " positive= " + plus);

                    if(inc != 0) {
                        for(int i = a;plus ? (i <= b) : (i >= b);i += inc) {
                            if(x++ == index) {
                                value = String.valueOf(i);
                                break;
                            }
                        }
                    } else {
                        // A zero step adds no items, so later items keep their positions.
                        Log.warning("E", logLabel + ": 0 increment specifier in " + loopValue);
                    }
                } else {
                    if(RingerUtil.isVariableName(loopValue)
                       && loopValue.endsWith(")")) {

                        // A variable name ending in ")" counts as an array reference and adds one
                        // item per element.
                        List<String> ev = RingerUtil.expandArray(this, loopValue, taskBundle);
                        Log.debug("E", "expand variable value: " + loopValue + " elements: " +
                              String.valueOf(ev.size()));
                        for(String v: ev) {
                            if(x++ == index) {
                                value = v;
                                break;
                            }
                        }
                    } else {
                        Reflect.init(this);
                        ExpandResult ex = Reflect.evaluate(null, loopValue, ExpandFlags.DEFAULT, varContext, taskBundle, null, null, logLabel);
                        if(ex.value != null) {
                            String[] s = Reflect.toStringArray(ex.value);
                            if(s != null) {
                                for(String val: s) {
                                    if(x++ == index) {
                                        // A null element still counts as an item, with the value
                                        // "".
                                        value = val != null ? val : "";
                                        break;
                                    }
                                }
                            } else if(x++ == index) {
                                value = ex.value.toString();
                            }
                        } else if(x++ == index) {
                            // If evaluation gives no value, the text with variables replaced
                            // counts as one item.
                            value = RingerUtil.replaceVariables(this, loopValue, taskBundle);
                        }
                    }
                }
            }
            // An index past the last item ends the loop. The variable is cleared and -6 is
            // returned.
            if(value == null) {
                rc = -6;
                Log.debug("E", "no value found, clear var and stop loop");
                RingerUtil.clearVariable(this, name, taskBundle);
                action.stopLoop();
            } else {
                rc = -1;
                Log.debug("E", "new value: " + value);
                setVariable(name, value, taskBundle, logLabel);
            }
        }

        Log.debug("E", "dofor END, current index now " + index + " return status " + rc);
        return rc;
    }

    private static Pattern digitPattern = null;
    private static Pattern altPattern = null;


    private static LocationListener locationListener = null;
}
