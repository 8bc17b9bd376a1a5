/*
 * Keeps a process-wide map of live scenes by name and carries out every operation on them: create,
 * update from a stored definition, show in an overlay window or in this Activity, hide, destroy,
 * and change elements. Every map access synchronizes on the map. View work goes through onUi to
 * the main thread, while flags such as visible are set at once on the caller's thread. Showing in
 * an activity takes two steps: showInActivity marks the scene visible and starts this class, then
 * onCreate looks the scene up by the "scene" extra and attaches it.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The live scenes by name, and what is done with them: create, show, hide, destroy, change.
 * As an Activity it hosts a scene shown in an activity (the scene named by the extra "scene").
 */
public class SceneLookup extends Activity {
	private static final String TAG = "Scene";
	/**
	 * Static, so it outlives any one activity instance; every read and write locks on the map
	 * itself.
	 */
	private static final Map<String, Scene> scenes = new HashMap<>();
	private static final Handler ui = new Handler(Looper.getMainLooper());

	/**
	 * The scene this activity hosts; it stays null when onCreate finished early, and the lifecycle
	 * callbacks check for that.
	 */
	private Scene scene;

	/** Runs r on the main thread: now if this is it, else later. */
	static void onUi(Runnable r) {
		// Comparing loopers tells whether the caller is on the main thread; running inline there
		// means the work is done before onUi returns.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			ui.post(r);
	}

	/** The `sc` extra: a Bundle marshalled into a Parcel, base 64. Anything else gives null. */
	public static Bundle decodeBundle(String data) {
		// Any RuntimeException from base 64 decoding (bad input gives IllegalArgumentException) or
		// from unmarshalling is caught, logged and turned into null.
		try {
			return ConfigStore.unmarshall(Base64.decode(data, Base64.DEFAULT));
		} catch (RuntimeException e) {
			Log.warn(TAG, "decodeBundle: not a bundle: " + data);
			return null;
		}
	}

	public static Scene get(String name) {
		synchronized (scenes) {
			return scenes.get(name);
		}
	}

	public static Scene getScene(String name) {
		return get(name);
	}

	public static boolean exists(String name) {
		return get(name) != null;
	}

	/** Live scenes, not counting those shown from the UI's data. */
	public static int getCount() {
		// Passive scenes are skipped: for example, three live scenes of which one is passive count
		// as 2.
		int n = 0;
		synchronized (scenes) {
			for (Scene s : scenes.values())
				if (!s.passive)
					n++;
		}
		return n;
	}

	public static boolean isShowing(String name) {
		Scene s = get(name);
		return s != null && s.isVisible();
	}

	public static boolean wasDisplayed(String name) {
		Scene s = get(name);
		return s != null && s.displayed;
	}

	/** Milliseconds since the scene was last made ready to show. */
	public static long getAge(String name) {
		Scene s = get(name);
		// A missing scene gives 0 rather than an error; created is stamped by create.
		return s == null ? 0 : System.currentTimeMillis() - s.created;
	}

	/** The activity showing the scene, else the context it was created with. */
	public static Context getSceneContext(String name) {
		Scene s = get(name);
		// An activity set in onCreate takes precedence; showOverlay clears it again, so this falls
		// back to the creating context.
		return s == null ? null : s.activity != null ? s.activity : s.context;
	}

	/** Makes s the live scene of its name; a different live scene of that name is taken off the screen. */
	public static boolean create(Context c, Scene s) {
		// isEmpty covers both null and "", so an unnamed scene is never stored.
		if (TextUtils.isEmpty(s.getName())) {
			Log.warn(TAG, "create: scene without a name");
			return false;
		}
		Scene old;
		synchronized (scenes) {
			// put returns whatever held the name before, so swapping in the new scene and fetching
			// the old one happen in one locked step.
			old = scenes.put(s.getName(), s);
		}
		// Creating with the same object again changes nothing: its context and timestamp are kept.
		if (old != s) {
			if (old != null && old.isVisible()) {
				// visible is cleared at once, so isShowing reports false before the main thread
				// removes the views.
				old.visible = false;
				onUi(old::removeFromScreen);
			}
			s.context = c;
			s.created = System.currentTimeMillis();
		}
		return true;
	}

	/** Creates the scene from its stored definition, or gives the live one the definition's elements. */
	public static boolean createOrUpdate(Context c, Scene def) {
		if (def == null)
			return false;
		// Without a live scene, the definition object itself becomes the live scene.
		Scene live = get(def.getName());
		if (live == null)
			return create(c, def);
		// Elements are matched by name; only the definition's elements are touched, and elements
		// that exist only in the live scene stay.
		for (SceneElement e : def.getElements()) {
			SceneElement old = live.getElement(e.getName());
			if (old == null) {
				live.addElement(e.copy());
				continue;
			}
			SceneElement n = e.copy();
			// The copy takes over the existing view before update is called, so the shown element
			// keeps its view instead of being replaced.
			n.view = old.view;
			live.getElements().set(live.getElements().indexOf(old), n);
			n.update();
		}
		return true;
	}

	/** Shows the scene in an overlay window; width and height are percentages of its own size. */
	public static void showOverlay(Context c, String name, DisplayType type, int width, int height) {
		Scene s = get(name);
		if (s == null) {
			Log.warn(TAG, "showOverlay: no scene " + name);
			return;
		}
		// State is set on the caller's thread before the window exists; clearing activity makes
		// getSceneContext fall back to the creating context.
		s.overlay = true;
		s.visible = true;
		s.activity = null;
		onUi(() -> {
			// Only the plain Overlay type is not focusable and lets outside touches pass to
			// windows behind; both blocking types take focus and full size, and the full-display
			// one may also lay out beyond the screen's decor limits.
			boolean block = type != DisplayType.Overlay;
			int flags = block ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			if (type == DisplayType.OverlayBlockingFullDisplay)
				flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			// a blocking overlay covers the screen so that it takes every touch
			int size = block ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			// From Android 8 (API 26) TYPE_PHONE is deprecated for app overlays and
			// TYPE_APPLICATION_OVERLAY is used instead.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				flags, PixelFormat.TRANSLUCENT);
			lp.gravity = Scene.defaultLayout;
			FrameLayout frame = new FrameLayout(c);
			// The scene's views go into the frame before the frame is added to the window manager.
			s.attach(c, frame, width, height, Scene.defaultLayout);
			// addView can throw a RuntimeException, for example BadTokenException when overlay
			// permission is missing; the scene is then marked not visible again.
			try {
				((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).addView(frame, lp);
			} catch (RuntimeException e) {
				Log.error(TAG, "showOverlay: " + name + ": " + e);
				s.visible = false;
			}
		});
	}

	/** Starts the activity that shows the scene; align is a Gravity, width and height percentages. */
	public static void showInActivity(Context c, int flags, String name, DisplayType type, int width, int height, int align, boolean immersive) {
		Scene s = get(name);
		if (s == null) {
			Log.warn(TAG, "showInActivity: no scene " + name);
			return;
		}
		s.overlay = false;
		s.visible = true;
		// Only the name travels in the intent; the activity looks the scene up again. type is sent
		// as an ordinal and turned back with values() in onCreate, so the enum's order must stay
		// the same.
		c.startActivity(new Intent(c, SceneLookup.class).addFlags(flags).putExtra("scene", name)
			.putExtra("type", type.ordinal()).putExtra("w", width).putExtra("h", height)
			.putExtra("align", align).putExtra("immersive", immersive));
	}

	/** exitStyle not 0: the scene fades out (and keeps fading out on later hides). */
	public static boolean hide(Context c, String name, int exitStyle, String caller) {
		Scene s = get(name);
		// Hiding a scene that isn't shown only logs under the caller's name and returns false.
		if (s == null || !s.isVisible()) {
			Log.debug(TAG, caller + ": " + name + ": not showing");
			return false;
		}
		// The style stays on the scene: hiding with style 2 and later with 0 still fades with 2.
		if (exitStyle != 0)
			s.exitAnimation = exitStyle;
		s.visible = false;
		onUi(s::removeFromScreen);
		return true;
	}

	/** Ends the live scene; animate false takes it off the screen without its exit animation. */
	public static boolean destroy(Context c, String name, boolean animate) {
		Scene s;
		synchronized (scenes) {
			// The scene leaves the map first, so lookups fail at once while its views are still
			// coming down.
			s = scenes.remove(name);
		}
		if (s == null)
			return false;
		if (s.isVisible()) {
			// Turning animation off changes the object itself, but the object is no longer
			// reachable by name.
			if (!animate)
				s.animated = false;
			s.visible = false;
			onUi(s::removeFromScreen);
		}
		return true;
	}

	/** Matches value against a pattern (Matcher2's patterns), ignoring case when asked. */
	public static boolean matches(String value, String pattern, boolean caseLess) {
		// Both sides are lower-cased with the default locale; the pattern is passed first and the
		// value second.
		return caseLess ? Matcher2.matches(pattern.toLowerCase(), value.toLowerCase()) : Matcher2.matches(pattern, value);
	}

	static SceneElement element(String scene, String element) {
		Scene s = get(scene);
		SceneElement e = s == null ? null : s.getElement(element);
		// The warning says which lookup failed, scene or element, and null goes back to the
		// caller.
		if (e == null)
			Log.warn(TAG, scene + (s == null ? ": no such scene" : ": no element " + element));
		return e;
	}

	/** Codes 57 (position) and 58 (size) of an element: horizontal (x or width) and vertical (y or height) change only where their flag is set. */
	public static boolean moveOrResize(Context c, int code, String scene, String element, boolean setHorizontal, boolean setVertical, int horizontal, int vertical, long duration) {
		SceneElement e = element(scene, element);
		if (e == null)
			return false;
		// Any code other than 57 counts as a resize. For example, code 57 with only setHorizontal
		// and horizontal 40 makes x 40, while y, width and height keep their values.
		if (code == 57)
			e.setBounds(setHorizontal ? horizontal : e.x, setVertical ? vertical : e.y, e.width, e.height, duration);
		else
			e.setBounds(e.x, e.y, setHorizontal ? horizontal : e.width, setVertical ? vertical : e.height, duration);
		return true;
	}

	/** Runs JavaScript (raw, unexpanded) in the web elements of a shown scene: all of them, or the first. */
	public static boolean runScript(Context c, String scene, String script, boolean all) {
		Scene s = get(scene);
		if (s == null || !s.isVisible()) {
			Log.warn(TAG, "run script: " + scene + ": not showing");
			return false;
		}
		boolean ran = false;
		for (SceneElement e : s.getElements()) {
			// With all false, the ran flag stops after the first WebView; other views are passed
			// over.
			if (e.view instanceof WebView && (all || !ran)) {
				WebView w = (WebView) e.view;
				// With no result callback, the script is only queued for the main thread and its
				// value is dropped.
				onUi(() -> w.evaluateJavascript(script, null));
				ran = true;
			}
		}
		// true means at least one evaluation was queued, not that the script succeeded.
		return ran;
	}

	/** Gives an element of a shown scene the input focus. */
	public static boolean focus(Context c, String scene, String element) {
		SceneElement e = element(scene, element);
		View v = e == null ? null : e.view;
		if (v == null)
			return false;
		onUi(() -> {
			// Without this, requestFocus is refused while the device is in touch mode for a view
			// not focusable in touch mode.
			v.setFocusableInTouchMode(true);
			v.requestFocus();
		});
		return true;
	}

	/** Web element commands. */
	public static boolean webCommand(Context c, String scene, String element, StoreMode mode, String value) {
		SceneElement e = element(scene, element);
		if (e == null || e.getType() != SceneElement.Type.WEB)
			return false;
		// Load only sets the element's text, so it works before the element has a view.
		if (mode == StoreMode.Load) {
			e.setText(value);
			return true;
		}
		// The other commands need the shown WebView; an element without one returns false.
		if (!(e.view instanceof WebView))
			return false;
		WebView w = (WebView) e.view;
		onUi(() -> {
			switch (mode) {
				case Stop: w.stopLoading(); break;
				case Reload: w.reload(); break;
				case Back: w.goBack(); break;
				// Any mode other than Load, Stop, Reload and Back goes forward.
				default: w.goForward(); break;
			}
		});
		return true;
	}

	/** Sets an element's text, or adds the value to / subtracts it from the number it shows. */
	public static boolean changeText(Context c, String scene, String element, SetMode mode, String value) {
		SceneElement e = element(scene, element);
		if (e == null || !e.isText())
			return false;
		if (mode == SetMode.Set) {
			e.setText(value);
			return true;
		}
		try {
			// Both the current text and the value must parse as doubles; otherwise nothing changes
			// and false is returned.
			double v = Double.parseDouble(e.getText().trim()), d = Double.parseDouble(value.trim());
			double r = mode == SetMode.Add ? v + d : v - d;
			// Whole results drop their decimal part: 5 + 2.0 gives "7", and 5 + 0.5 gives "5.5".
			// The infinity check keeps Infinity from being cast to Long.MAX_VALUE.
			e.setText(r == Math.rint(r) && !Double.isInfinite(r) ? String.valueOf((long) r) : String.valueOf(r));
			return true;
		} catch (NumberFormatException x) {
			Log.warn(TAG, scene + "/" + element + ": not a number: " + e.getText() + " " + mode + " " + value);
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Intent i = getIntent();
		// The scene may have been hidden or destroyed after showInActivity; the activity then
		// closes without showing anything.
		scene = get(i.getStringExtra("scene"));
		if (scene == null || !scene.isVisible()) {
			finish();
			return;
		}
		setContentView(R.layout.scene_host);
		// A missing type extra falls back to Activity.
		DisplayType type = DisplayType.values()[i.getIntExtra("type", DisplayType.Activity.ordinal())];
		if (type == DisplayType.DialogDimBehind) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// The windows behind are dimmed by 0.6 on the 0 to 1 scale.
			getWindow().setDimAmount(0.6f);
		} else if (type == DisplayType.Activity)
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		if (i.getBooleanExtra("immersive", false))
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// activity is set before attach, so getSceneContext returns this activity while the scene
		// is attached; a missing w or h extra means 100.
		scene.activity = this;
		scene.attach(this, findViewById(R.id.scene_host), i.getIntExtra("w", 100), i.getIntExtra("h", 100),
			i.getIntExtra("align", Scene.defaultLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// foreground follows whether the hosting activity is resumed.
		if (scene != null)
			scene.foreground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scene != null)
			scene.foreground = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scene is told its host is gone, with this activity passed in; nothing happens when
		// onCreate returned early.
		if (scene != null)
			scene.detached(this);
	}
}
