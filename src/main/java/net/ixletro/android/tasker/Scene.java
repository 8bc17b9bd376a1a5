/*
 * Holds a scene's definition (size, elements, exit animation) and, once it is live, its views,
 * host and on-screen flags. attach builds a FrameLayout of element views on the main thread and
 * adds it to a host, which is either an activity's layout or an overlay window. removeFromScreen
 * fades the views out and detaches them, then finishes the activity or removes the window. The
 * variables are the showing task's bundle, and values the scene set itself are copied along when
 * that bundle is replaced.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scene: a named screen of elements. A stored scene is a definition; a live one (registered in SceneLookup)
 * is also put on screen, in an overlay window or in a SceneLookup activity.
 */
public class Scene {
	/** Gravity of a scene in its activity when the action names none. */
	public static final int defaultLayout = Gravity.CENTER;

	private String name;
	// size in pixels; 0 or less fills the display
	private final int width, height;
	/**
	 * Copy-on-write, so copy, getElement and attach can iterate while another thread adds an
	 * element.
	 */
	private final List<SceneElement> elements = new CopyOnWriteArrayList<>();
	private Bundle variables;
	// the values the scene set itself, the only ones it carries into the next task's bundle
	private final Bundle own = new Bundle();
	private int priority;
	int exitAnimation;
	boolean animated = true;
	volatile boolean overlay, passive, visible, displayed, foreground;
	long created;
	// the service's context, and the activity while one hosts the scene
	Context context;
	volatile Activity activity;
	private ViewGroup host;
	private FrameLayout root;

	public Scene(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public static boolean isOverlayType(DisplayType type) {
		return type == DisplayType.Overlay || type == DisplayType.OverlayBlocking || type == DisplayType.OverlayBlockingFullDisplay;
	}

	/** Adds an element; on a scene that has views it gets its view at once. */
	public void addElement(SceneElement e) {
		elements.add(e);
		// Root is read once, so a rebuild on another thread cannot swap it between the check and
		// the posted addView.
		FrameLayout r = root;
		if (r != null)
			SceneLookup.onUi(() -> r.addView(e.inflate(r.getContext())));
	}

	public SceneElement getElement(String elementName) {
		// Names match ignoring case; the first match is returned, or null when there is none.
		for (SceneElement e : elements)
			if (e.getName().equalsIgnoreCase(elementName))
				return e;
		return null;
	}

	List<SceneElement> getElements() {
		return elements;
	}

	/** A fresh copy of the definition, without views or live state. */
	public Scene copy() {
		// Only the name, size, overlay flag, exit animation and element copies carry over;
		// variables, priority and live flags start fresh.
		Scene c = new Scene(name, width, height);
		c.overlay = overlay;
		c.exitAnimation = exitAnimation;
		for (SceneElement e : elements)
			c.addElement(e.copy());
		return c;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOverlay() {
		return overlay;
	}

	/** A text edit needs the keyboard, which an overlay window does not get. */
	public boolean supportsOverlay() {
		for (SceneElement e : elements)
			if (e.getType() == SceneElement.Type.TEXTEDIT)
				return false;
		return true;
	}

	public boolean isInflated() {
		return root != null;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isForeground() {
		// An overlay always counts as foreground.
		return overlay || foreground;
	}

	public boolean hasExitAnimation() {
		return animated && exitAnimation != 0;
	}

	/** Shown from the UI's stored data: not counted as a live scene that keeps the monitor running. */
	public void markPassive() {
		passive = true;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The scene's variables are the bundle of the task that shows it, so values set here reach that task;
	 * values the scene had set itself are kept in it.
	 */
	public void setVariables(Bundle vars) {
		// When a different task bundle replaces the current one, the scene's own values are copied
		// into it so they survive. The first bundle, a null bundle or the same bundle gets nothing
		// added.
		if (variables != null && vars != null && variables != vars)
			vars.putAll(own);
		variables = vars;
	}

	public Bundle getVariables() {
		return variables;
	}

	public void setVariable(String varName, String value) {
		if (variables == null)
			variables = new Bundle();
		RingerUtil.setVariable(context, varName, value, true, variables, "scene " + name);
		// Also recorded in own, so setVariables can carry the value into a later bundle.
		own.putString(varName, value);
		// the key typed into the key dialog of the encrypt actions (436) is kept under the key name it shows (%par2)
		if (varName.equals("%value") && name.equals(SceneFactory.inputDialogSceneName()) && variables.getString("%par2") != null)
			Crypto.setKey(variables.getString("%par2"), value);
	}

	public void setVar(String varName, String value) {
		setVariable(varName, value);
	}

	/** Starts a new showing: not yet displayed, age counted from now. */
	public void prepareShow() {
		displayed = false;
		created = System.currentTimeMillis();
	}

	/** Waits (off the main thread) until the scene is on screen, at most timeout ms, checking every step ms. */
	public void waitUntilShown(long timeout, long step) {
		// Stops at the timeout, on interrupt, or once the attach listener sets displayed, and does
		// not report which.
		long end = System.currentTimeMillis() + timeout;
		while (!displayed && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public int getWidth() {
		FrameLayout r = root;
		// Uses the measured size once the scene is laid out, otherwise the defined size, which may
		// be 0 or less.
		return r != null && r.getWidth() > 0 ? r.getWidth() : width;
	}

	public int getHeight() {
		FrameLayout r = root;
		return r != null && r.getHeight() > 0 ? r.getHeight() : height;
	}

	/** Left edge as a percentage of the display width, plus 100 (so 100 = at the left edge). */
	public int getPosX() {
		FrameLayout r = root;
		int w = r == null ? 0 : r.getResources().getDisplayMetrics().widthPixels;
		// Example: on a 1080-pixel display, a window at left 270 with root left 0 gives 100 +
		// 270*100/1080 = 125.
		return 100 + (w == 0 ? 0 : (r.getLeft() + window().left) * 100 / w);
	}

	/** Top edge as a percentage of the display height, plus 100. */
	public int getPosY() {
		FrameLayout r = root;
		int h = r == null ? 0 : r.getResources().getDisplayMetrics().heightPixels;
		return 100 + (h == 0 ? 0 : (r.getTop() + window().top) * 100 / h);
	}

	/** Where the window of an overlay lies on the display, placed by its gravity as WindowManager does; empty in an activity. */
	private Rect window() {
		Rect at = new Rect();
		ViewGroup h = host;
		if (h != null && h.getLayoutParams() instanceof WindowManager.LayoutParams) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) h.getLayoutParams();
			DisplayMetrics d = h.getResources().getDisplayMetrics();
			// Gravity.apply fills at with the window's rectangle inside the full display, from the
			// window's own size and x, y offsets.
			Gravity.apply(lp.gravity, h.getWidth(), h.getHeight(), new Rect(0, 0, d.widthPixels, d.heightPixels), lp.x, lp.y, at);
		}
		return at;
	}

	private static int scale(int size, int percent) {
		// Example: a width of 400 at 50 percent gives 200, and a width of 0 fills the host.
		return size <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : size * percent / 100;
	}

	/** Main thread: builds the views (again, for another context) and puts them into the host. */
	void attach(Context c, ViewGroup into, int widthPercent, int heightPercent, int gravity) {
		// A root that already has a parent is detached first, because a view can have only one
		// parent.
		if (root != null && root.getParent() != null)
			((ViewGroup) root.getParent()).removeView(root);
		// Views are reused for the same context and rebuilt for another one, so each activity gets
		// views bound to itself.
		if (root == null || root.getContext() != c) {
			root = new FrameLayout(c);
			for (SceneElement e : elements)
				root.addView(e.inflate(c));
			root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					displayed = true;
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
				}
			});
		}
		host = into;
		// The scene starts transparent and fades in over 200 ms when animated.
		root.setAlpha(animated ? 0f : 1f);
		into.addView(root, new FrameLayout.LayoutParams(scale(width, widthPercent), scale(height, heightPercent), gravity));
		if (animated)
			root.animate().alpha(1f).setDuration(200);
	}

	/** Main thread: takes the scene off the screen, fading first if it has an exit animation. */
	void removeFromScreen() {
		final ViewGroup h = host;
		final FrameLayout r = root;
		if (h == null || r == null)
			return;
		// Host is cleared before the end action runs, so a second call returns early.
		host = null;
		Runnable done = () -> {
			// An activity host is finished; otherwise the host is the overlay window, which is
			// removed from the WindowManager if it is still attached.
			Activity a = activity;
			if (a != null)
				a.finish();
			else if (h.getParent() != null)
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(h);
			h.removeView(r);
		};
		if (hasExitAnimation())
			r.animate().alpha(0f).setDuration(200).withEndAction(done);
		else
			done.run();
	}

	/** Its activity has gone. */
	void detached(Activity a) {
		// A stale activity is ignored, so an old activity that finishes after a new one took over
		// does not clear the new host.
		if (activity != a)
			return;
		activity = null;
		host = null;
		visible = false;
		foreground = false;
	}
}
