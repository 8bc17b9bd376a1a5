/*
 * Static tables and helpers keyed by action code, shared by the dispatcher, the scene code and the
 * wait logic. Codes are found by linear search with indexOf, and its -1 for "absent" drives most
 * answers: known codes, setting names, wait keys and plug-in detection. getWaitGroup decides which
 * wait key an action registers, built from the key helpers below; those strings must match the
 * ones the service uses to end the wait. The scene helpers build a fallback dialog scene, reject
 * overlay templates and pass leading text arguments into a scene. createAlarmTask builds a
 * one-action task.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables and helpers about action codes: which codes exist, their argument limits, setting names,
 * wait keys, default scene names and the alarm task.
 *
 * Wait keys (all must agree with ExecuteService.isStillWaiting): "JSI<id>", "Shell<id>",
 * "Plugin<id>", "Scene Group <name>", and the fixed "Speech Group", "Fix Group", "Voice Group",
 * "Proxy Group", "Music".
 */
public class ActionUtil {
	/** Every code the dispatcher (executeAction) has a case for, plus the block codes the engine runs itself. */
	static final int[] CODES = {
		15, 16, 18, 20, 22, 25, 30, 35, 37, 38, 39, 40, 41, 42, 43, 46, 47, 48, 49, 50, 51, 53, 54, 55, 56, 57, 58, 59,
		60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 73, 90, 95, 97, 99, 100, 101, 102, 104, 105, 109, 111, 112, 113,
		114, 116, 117, 118, 119, 123, 124, 125, 126, 129, 130, 131, 133, 134, 135, 136, 137, 138, 139, 140, 142, 143,
		147, 148, 150, 152, 153, 155, 156, 157, 158, 159, 161, 162, 165, 166, 171, 172, 173, 175, 176, 177, 185, 187,
		188, 189, 190, 191, 192, 193, 194, 195, 219, 244, 245, 246, 247, 250, 252, 254, 256, 258, 259, 294, 295, 296,
		300, 301, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 323, 331, 332, 333, 341, 342, 343, 344, 345, 346,
		347, 348, 349, 354, 355, 356, 357, 369, 371, 376, 395, 400, 404, 405, 406, 408, 409, 410, 412, 415, 416, 417,
		420, 422, 423, 425, 426, 427, 428, 429, 433, 434, 435, 436, 437, 439, 440, 442, 443, 444, 445, 447, 449, 450,
		451, 453, 455, 456, 457, 458, 459, 475, 476, 490, 511, 512, 513, 523, 525, 536, 538, 543, 544, 545, 546, 547,
		548, 549, 550, 551, 552, 553, 555, 556, 558, 559, 566, 567, 568, 590, 592, 595, 596, 597, 598, 599, 612, 643,
		657, 664, 665, 667, 697, 699, 701, 702, 703, 721, 731, 732, 733, 734, 735, 740, 741, 742, 760, 761, 762, 775,
		776, 779, 793, 794, 795, 804, 806, 808, 810, 812, 815, 820, 822, 877, 888, 890, 900, 901, 902, 903, 904, 909,
		910, 911, 915, 941, 987, 988, 989, 999};

	/** Codes that need a newer OS than the device may have; the code shows none. */
	private static final int[] OS_LIMITED = {};

	/** Dialog actions (showDialogScene) and the blocking overlay (showOverlayBlock). */
	private static final int[] DIALOG_CODES = {436, 550, 551, 552, 595, 941};
	/**
	 * The same code 15 also needs SYSTEM_ALERT_WINDOW in Action.getPermissions.
	 */
	private static final int OVERLAY_CODE = 15;

	/** {code, arg index, min, max, default}: the notification priority args, values 1..5 for -2..2, 0 = default. */
	private static final int[][] ARG_LIMITS = {{523, 5, 1, 5, 3}, {525, 6, 1, 5, 3}, {536, 5, 1, 5, 3}, {538, 5, 1, 5, 3}};

	/**
	 * Codes whose action writes one Settings value, and its name. 427 is the int-valued Wi-Fi sleep policy
	 * (putIntSetting reads that one setting with its default; 427 sits with the Wi-Fi actions 425/426).
	 * The code shows no setting for 136, 177, 820 and 822.
	 */
	private static final int[] SETTING_CODES = {333, 427, 808, 810, 812};
	/**
	 * Parallel to SETTING_CODES: index i of one matches index i of the other, so the two arrays
	 * must change together. For example, 810 sits at index 3 and gives SCREEN_BRIGHTNESS.
	 */
	private static final String[] SETTING_NAMES = {Settings.Global.AIRPLANE_MODE_ON, Settings.System.WIFI_SLEEP_POLICY,
		Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS, Settings.System.SCREEN_OFF_TIMEOUT};

	/** Intent categories by index; index 0 adds none. */
	private static final String[] CATEGORIES = {null, Intent.CATEGORY_ALTERNATIVE, Intent.CATEGORY_BROWSABLE,
		Intent.CATEGORY_CAR_DOCK, Intent.CATEGORY_CAR_MODE, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_DESK_DOCK,
		Intent.CATEGORY_HOME, Intent.CATEGORY_INFO, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_PREFERENCE,
		Intent.CATEGORY_SELECTED_ALTERNATIVE, Intent.CATEGORY_TAB, Intent.CATEGORY_TEST};

	/** LED colours by index. */
	private static final int[] COLORS = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

	// Record audio: extensions and output formats are parallel; encoders have their own index.
	static final String[] recordExtensions = {"3gpp", "mp4", "amr", "awb", "aac"};
	/**
	 * Parallel to recordExtensions, so index 1 pairs "mp4" with MPEG_4.
	 */
	static final int[] recordOutputFormats = {MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.OutputFormat.MPEG_4,
		MediaRecorder.OutputFormat.AMR_NB, MediaRecorder.OutputFormat.AMR_WB, MediaRecorder.OutputFormat.AAC_ADTS};
	/**
	 * Indexed separately from the two arrays above.
	 */
	static final int[] recordEncoders = {MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.AudioEncoder.AMR_WB,
		MediaRecorder.AudioEncoder.AAC, MediaRecorder.AudioEncoder.HE_AAC, MediaRecorder.AudioEncoder.AAC_ELD};

	/**
	 * Returns the first match or -1; an empty table always gives -1.
	 */
	static int indexOf(int[] table, int code) {
		for (int i = 0; i < table.length; i++)
			if (table[i] == code)
				return i;
		return -1;
	}

	static boolean isKnownCode(int code) {
		return indexOf(CODES, code) != -1;
	}

	/** Built-in codes, and plug-in codes (ActionSpecs.isPlugin), which the dispatcher fires. */
	static boolean isSupported(int code) {
		// codes not in CODES are plug-in actions, run by the dispatcher's plug-in branch
		return indexOf(OS_LIMITED, code) == -1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	static boolean isAvailable(int code) {
		return isSupported(code);
	}

	static int[] getOsLimitedCodes() {
		return OS_LIMITED;
	}

	/** Action names are not in the project: an action is named by its code. */
	static String getName(int code) {
		// Name lookups depend on this format: indexForLabel matches "action 41"
		// case-insensitively, and getDefaultSceneName uses it as a scene name.
		return "Action " + code;
	}

	static String getActionName(int code) {
		return getName(code);
	}

	/** Position in CODES of the action whose name is label (case ignored), or -1. */
	static int indexForLabel(String label) {
		// label must not be null. For example, "ACTION 16" gives position 1.
		for (int i = 0; i < CODES.length; i++)
			if (label.equalsIgnoreCase(getName(CODES[i])))
				return i;
		return -1;
	}

	private static int[] limits(int code, int index) {
		for (int[] l : ARG_LIMITS)
			if (l[0] == code && l[1] == index)
				return l;
		return null;
	}

	static int getMinValue(int code, int index) {
		int[] l = limits(code, index);
		// A code/index pair without limits is unbounded below; (523, 5) gives 1.
		return l == null ? Integer.MIN_VALUE : l[2];
	}

	static int getMaxValue(int code, int index) {
		int[] l = limits(code, index);
		// (525, 6) gives 5, but (525, 5) gives Integer.MAX_VALUE - 1, because only index 6 is
		// listed for 525.
		return l == null ? Integer.MAX_VALUE - 1 : l[3];
	}

	static int minIntArg(int code, int index) {
		int[] l = limits(code, index);
		// Unlike getMinValue, an unlisted pair gives 0 here, not Integer.MIN_VALUE.
		return l == null ? 0 : l[2];
	}

	static int defaultIntArg(int code, int index) {
		int[] l = limits(code, index);
		// (536, 5) gives 3, and an unlisted pair gives 0.
		return l == null ? 0 : l[4];
	}

	static String settingNameForId(int code) {
		int i = indexOf(SETTING_CODES, code);
		// Gives null for a code without a setting, such as 136.
		return i == -1 ? null : SETTING_NAMES[i];
	}

	/** The screen-off timeout action asks for the longest timeout when all its fields are 0. */
	static boolean isMaxTimeout(Action a) {
		return a.getIntParam(0).getIntValue() == 0 && a.getIntParam(1).getIntValue() == 0 && a.getIntParam(2).getIntValue() == 0;
	}

	static String categoryName(int index) {
		// Index 0, negative indexes and indexes past the end all give null, meaning no category.
		return index > 0 && index < CATEGORIES.length ? CATEGORIES[index] : null;
	}

	static int colorFromIndex(int index) {
		// Clamps into range, so -3 gives WHITE and 9 gives MAGENTA.
		return COLORS[Math.max(0, Math.min(index, COLORS.length - 1))];
	}

	/** Interruption filter from the action's choice: 0 all, 1 priority, 2 none, 3 alarms. */
	static int filterFromCode(int choice) {
		// Choices 0..3 become 1..4, the platform's interruption-filter numbering (all, priority,
		// none, alarms).
		return choice + 1;
	}

	/** Network mode from the action's choice; the choices follow the platform's mode numbers. */
	static int resolveMode(int choice) {
		return choice;
	}

	/** Writing low_power needs WRITE_SECURE_SETTINGS or root. */
	static boolean canChangePowerSave(Context c) {
		// The app's own permission is checked first; root is checked only when it is missing.
		return c.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
			|| RootChecker.hasRoot(c);
	}

	/** "0, 200,100" (ms, off first) -> {0, 200, 100}; bad entries are skipped. */
	static long[] parseVibratePattern(String pattern) {
		List<Long> parts = new ArrayList<>();
		// Splits on runs of commas and whitespace, and negatives are raised to 0 ("-5" gives 0). A
		// leading separator yields an empty first piece, which fails to parse and is dropped
		// without a log, because only non-empty bad pieces are logged.
		for (String p : pattern.split("[,\\s]+")) {
			try {
				parts.add(Math.max(0L, Long.parseLong(p.trim())));
			} catch (NumberFormatException e) {
				if (p.length() > 0)
					Log.warn("E", "vibrate pattern: bad entry " + p);
			}
		}
		long[] r = new long[parts.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = parts.get(i);
		return r;
	}

	static Intent settingsComponentIntent(String cls) {
		// Targets the system Settings package with the given class; whether that class exists is
		// not checked here.
		return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.android.settings", cls));
	}

	// ---- wait keys

	static String jsiWaitKey(int id) {
		return "JSI" + id;
	}

	static String getJsiKey(int id) {
		return jsiWaitKey(id);
	}

	static String shellWaitKey(int shellId) {
		return "Shell" + shellId;
	}

	static String pluginWaitKey(long exeId) {
		return "Plugin" + exeId;
	}

	static String makeWaitKey(Context c, Action a, Bundle vars, int exeId) {
		// The key depends only on exeId: run 7 gives "Plugin7".
		return pluginWaitKey(exeId);
	}

	static boolean isPluginKey(String key) {
		// Needs a signed integer after the prefix: "Plugin12" and "Plugin-3" match, while "Plugin"
		// and "Pluginx" do not.
		return key.startsWith("Plugin") && key.length() > 6 && key.substring(6).matches("-?\\d+");
	}

	static String sceneWaitKey(String sceneName, boolean continueEvenIfDupe) {
		// For example, a scene named "Action 550" gives "Scene Group Action 550".
		return "Scene Group " + sceneName;
	}

	static String popupGroup() {
		return sceneWaitKey(SceneFactory.popupSceneName(), false);
	}

	static String menuGroup() {
		return sceneWaitKey(SceneFactory.menuSceneName(), false);
	}

	static String textDialogGroup() {
		return sceneWaitKey(SceneFactory.textDialogSceneName(), false);
	}

	static String listDialogGroup() {
		return sceneWaitKey(SceneFactory.listDialogSceneName(), false);
	}

	static String imageDialogGroup() {
		return sceneWaitKey(SceneFactory.imageDialogSceneName(), false);
	}

	static String inputDialogGroup() {
		return sceneWaitKey(SceneFactory.inputDialogSceneName(), false);
	}

	/**
	 * The name a dialog or overlay action gives its scene: the key dialog (436) shows the built-in input
	 * dialog, whose wait the service ends by that name; the others their action's own name.
	 */
	static String getDefaultSceneName(int code, int sceneNameIndex) {
		// Any code other than 436 gives its action name, so 550 gives "Action 550".
		return code == 436 ? SceneFactory.inputDialogSceneName() : getName(code);
	}

	static String getOverlayWaitKey() {
		// Resolves to "Scene Group Action 15".
		return sceneWaitKey(getDefaultSceneName(OVERLAY_CODE, 6), false);
	}

	/** Wait key of a dialog or overlay action: its scene's group. */
	static String getWaitKey(Context c, Action a, Bundle vars, int exeId) {
		// Depends only on the action's code: 595 gives "Scene Group Action 595", and 436 gives the
		// input-dialog group.
		return sceneWaitKey(getDefaultSceneName(a.getCode(), -1), false);
	}

	/**
	 * The wait key the action will register when it runs in the task with run id exeId, or null
	 * for an action that waits on nothing. The task's variables do not change the group.
	 */
	static String getWaitGroup(Context c, Action a, Object vars, int exeId) {
		int code = a.getCode();
		// Fixed groups are checked before the dialog and plug-in tests. For example, in a run with
		// id 7, code 129 gives "JSI7" and code 123 gives "Shell7".
		switch (code) {
			case 559:
			case 699:
				return "Speech Group";
			case 90:
				return "Fix Group";
			case 903:
				return "Voice Group";
			case 101:
			case 134:
			case 176:
				return "Proxy Group";
			case 123:
				return shellWaitKey(exeId);
			case 129:
			case 131:
				return jsiWaitKey(exeId);
			case 444:
				return "Music";
			case OVERLAY_CODE:
				return getOverlayWaitKey();
		}
		if (indexOf(DIALOG_CODES, code) != -1)
			return getWaitKey(c, a, null, exeId);
		// A code not in CODES gets "Plugin<exeId>". A built-in code matching none of these cases
		// waits on nothing and gets null.
		if (ActionSpecs.isPlugin(code))
			return makeWaitKey(c, a, null, exeId);
		return null;
	}

	// ---- scenes for the dialog actions

	/**
	 * A scene for a dialog that has no stored template: the built-in block scene under that name; the
	 * input dialog also gets the text edit TextEdit1 whose text the service reads when the dialog ends.
	 */
	static Scene buildScene(Context c, String name) {
		Scene s = SceneFactory.buildBlockScene(c);
		s.setName(name);
		// Matched by name, so any scene given the input dialog's name also gets the text field.
		if (name.equals(SceneFactory.inputDialogSceneName()))
			s.addElement(SceneElement.of("TextEdit1", SceneElement.Type.TEXTEDIT, 0, 0,
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return s;
	}

	/** A stored template suits a dialog action only if it can be shown in an activity. */
	static ErrorInfo checkScene(Resources res, int code, int sceneNameIndex, Scene s) {
		// Returns null when the template is acceptable. When it is an overlay, returns an
		// ErrorInfo carrying the code, the scene name and the argument index.
		return s.isOverlay() ? new ErrorInfo(code, s.getName(), sceneNameIndex) : null;
	}

	/**
	 * Gives the scene the action's text arguments before the scene-name argument as the scene's
	 * local variables %par1, %par2, ..., expanded against the task's variables.
	 */
	static void applyActionToScene(Context c, TemplateStore templates, Scene s, Action a, int sceneNameIndex, Bundle vars) {
		// Stops at the scene-name argument or the last argument, whichever comes first. Non-text
		// arguments are skipped but keep their number: with sceneNameIndex 3 and args "a", 5, "b",
		// the scene gets %par1 and %par3.
		for (int i = 0; i < sceneNameIndex && i < a.getArgCount(); i++)
			if (a.getArgType(i) == Action.ARG_STRING)
				s.setVariable("%par" + (i + 1), RingerUtil.expand(c, a.getStringArg(i).value, vars));
	}

	/** A task with one "launch intent" action (877) that asks the clock app to set an alarm. */
	static Task createAlarmTask(Context c, int hour, int minute, String label, String text, int frequency, boolean retry) {
		Task t = ConfigStore.newTask();
		Action a = new Action(877);
		a.setParam(0, AlarmClock.ACTION_SET_ALARM);
		a.setParam(1, 0);
		a.setParam(2, "");
		a.setParam(3, "");
		// the clock app reads hour and minutes as int extras
		a.setParam(4, AlarmClock.EXTRA_HOUR + ":(int) " + hour);
		a.setParam(5, AlarmClock.EXTRA_MINUTES + ":(int) " + minute);
		// The message is the label, plus a space and the text when the text is non-empty; text
		// must not be null.
		a.setParam(6, AlarmClock.EXTRA_MESSAGE + ":" + (text.length() > 0 ? label + " " + text : label));
		a.setParam(7, "");
		a.setParam(8, "");
		// Stored as the enum's ordinal, so reordering IntentTarget would change what a saved task
		// means.
		a.setParam(9, IntentTarget.activity.ordinal());
		t.addAction(a);
		Log.debug("E", "alarm task " + hour + ":" + minute + " freq " + frequency + " retry " + retry);
		return t;
	}
}
