/*
 * Keeps one scene element's state in plain fields and mirrors that state onto an Android view made
 * by inflate. Setters change the fields and call update, which posts apply to the main thread
 * through SceneLookup.onUi; apply then rewrites the whole view from the fields. The textSet flag
 * coordinates text. apply writes text only while the flag is set and clears it only if no newer
 * text arrived, so getText reads back what the user typed in a text edit until code sets the text
 * again.
 */
package net.ixletro.android.tasker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One element of a scene: its state (geometry in pixels, text, colours, image...) and, once the scene is
 * inflated, its view. Changes are made to the state and then applied to the view on the main thread.
 */
public class SceneElement implements Cloneable {
	public enum Type { TEXT, BUTTON, IMAGE, TEXTEDIT, WEB }

	final String name;
	final Type type;
	int x, y, width, height;
	// text of a text element; for a web element the content (URL or HTML) to load
	String text = "";
	String hint;
	Integer textColour, hintColour;
	float textSize;
	Typeface typeface;
	boolean hasBackground;
	int bgStart, bgEnd, borderWidth, borderColour;
	GradientDrawable.Orientation bgStyle = GradientDrawable.Orientation.TOP_BOTTOM;
	boolean visible = true;
	float alpha = 1f, depth;
	Bitmap image;
	String description;
	// text changed since last applied (so typed text in a text edit is not overwritten by other changes)
	volatile boolean textSet = true;
	volatile View view;

	SceneElement(String name, Type type, int x, int y, int width, int height) {
		this.name = name;
		this.type = type;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Width and height may be the LayoutParams constants MATCH_PARENT or WRAP_CONTENT. */
	public static SceneElement of(String name, Type type, int x, int y, int width, int height) {
		// Text edits get the EditTextElement subclass; every other type uses this class.
		return type == Type.TEXTEDIT ? new EditTextElement(name, x, y, width, height) : new SceneElement(name, type, x, y, width, height);
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public View getView() {
		return view;
	}

	boolean isText() {
		return type != Type.IMAGE && type != Type.WEB;
	}

	/** The text shown now: what the user typed for a text edit, unless a text set since is still to be applied. */
	String getText() {
		View v = view;
		// Example: once apply has cleared textSet, a text edit where the user typed abc returns
		// abc; right after setText("x") it returns x until apply runs.
		return v instanceof TextView && !textSet ? ((TextView) v).getText().toString() : text;
	}

	synchronized void setText(String t) {
		text = t;
		textSet = true;
		update();
	}

	SceneElement copy() {
		try {
			// The clone is shallow, so the copy shares the bitmap and typeface; it gets no view
			// and writes its text when it is inflated.
			SceneElement c = (SceneElement) clone();
			c.view = null;
			c.textSet = true;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	View createView(Context c) {
		// TEXT, and any type not listed, becomes a plain TextView.
		switch (type) {
			case BUTTON: return new Button(c);
			case IMAGE: return new ImageView(c);
			case WEB: return new WebView(c);
			default: return new TextView(c);
		}
	}

	/** Main thread: makes the view and gives it the element's state. */
	View inflate(Context c) {
		view = createView(c);
		// Forces the first apply to write the text into the new view.
		textSet = true;
		apply();
		return view;
	}

	FrameLayout.LayoutParams params(int px, int py, int pw, int ph) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph);
		lp.leftMargin = px;
		lp.topMargin = py;
		return lp;
	}

	/** Applies the state to the view, on the main thread. */
	void update() {
		if (view != null)
			SceneLookup.onUi(this::apply);
	}

	void apply() {
		View v = view;
		// Text is captured before applying, so the check at the end can tell whether setText ran
		// in the meantime.
		String shown = text;
		if (v == null)
			return;
		v.setLayoutParams(params(x, y, width, height));
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
		v.setAlpha(alpha);
		v.setElevation(depth);
		// The background is only replaced while one is defined; turning both off leaves the last
		// drawable on the view.
		if (hasBackground || borderWidth > 0) {
			GradientDrawable d = new GradientDrawable(bgStyle, new int[] { bgStart, bgEnd });
			if (borderWidth > 0)
				d.setStroke(borderWidth, borderColour);
			v.setBackground(d);
		}
		if (description != null)
			v.setContentDescription(description);
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (textSet)
				t.setText(shown);
			// On text views the image shows as a left compound drawable, and null removes it.
			t.setCompoundDrawablesWithIntrinsicBounds(image == null ? null : new BitmapDrawable(t.getResources(), image), null, null, null);
			if (textColour != null)
				t.setTextColor(textColour);
			if (textSize > 0)
				t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
			if (typeface != null)
				t.setTypeface(typeface);
			t.setHint(hint);
			if (hintColour != null)
				t.setHintTextColor(hintColour);
		} else if (v instanceof ImageView) {
			((ImageView) v).setImageBitmap(image);
		} else if (v instanceof WebView && textSet && text.length() > 0) {
			WebView w = (WebView) v;
			// Text that contains a scheme separator is loaded as a URL; anything else is loaded as
			// inline HTML.
			if (text.contains("://"))
				w.loadUrl(text);
			else
				w.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
		}
		// a text set while this ran is still to be applied
		synchronized (this) {
			// This is a reference comparison, so a different string stored by a concurrent setText
			// keeps textSet true for the next apply.
			if (text == shown)
				textSet = false;
		}
	}

	/** Moves and/or resizes the element, animated over duration ms when it is on screen. */
	void setBounds(int nx, int ny, int nw, int nh, long duration) {
		// The old bounds are captured before the fields change, so the animation starts from them.
		final int ox = x, oy = y, ow = width, oh = height;
		x = nx;
		y = ny;
		width = nw;
		height = nh;
		if (duration <= 0) {
			update();
			return;
		}
		SceneLookup.onUi(() -> {
			if (view == null)
				return;
			ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
			a.addUpdateListener(an -> {
				// Example: x moving from 0 to 100 at fraction 0.25 gives 25. A size that is
				// MATCH_PARENT or WRAP_CONTENT at either end jumps straight to the new value.
				float f = an.getAnimatedFraction();
				View v = view;
				if (v != null)
					v.setLayoutParams(params(ox + Math.round((nx - ox) * f), oy + Math.round((ny - oy) * f),
						ow < 0 || nw < 0 ? nw : ow + Math.round((nw - ow) * f), oh < 0 || nh < 0 ? nh : oh + Math.round((nh - oh) * f)));
			});
			a.start();
		});
	}

	/** Shows or hides the element, fading over duration ms when it is on screen. */
	void fade(boolean show, long duration) {
		visible = show;
		if (duration <= 0) {
			update();
			return;
		}
		SceneLookup.onUi(() -> {
			View v = view;
			if (v == null)
				return;
			// Fading in goes from 0 up to the alpha field. Fading out ends with apply, which
			// restores that alpha and sets the view GONE, since visible is now false.
			if (show) {
				v.setAlpha(0f);
				v.setVisibility(View.VISIBLE);
				v.animate().alpha(alpha).setDuration(duration);
			} else
				v.animate().alpha(0f).setDuration(duration).withEndAction(this::apply);
		});
	}
}
