/*
 * Each public method looks up an element of a running scene through SceneLookup, checks its
 * arguments, writes the new value into the element's fields and calls update so the view reflects
 * it. Colours go through colour, which logs bad input and yields null. Sizes in dp or sp become
 * pixels via the display metrics. readValue works the other way, copying an element value into a
 * variable through RingerUtil.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;

import java.io.File;

/** The scene element actions: each changes (or reads) one element of a live scene; false when it cannot. */
public class ElementActions {
	private static final String TAG = "Element";

	/**
	 * Returns null both for a missing element and for a non-text one; only the latter is logged
	 * here.
	 */
	private static SceneElement findText(String scene, String element) {
		SceneElement e = SceneLookup.element(scene, element);
		if (e != null && !e.isText()) {
			Log.warn(TAG, scene + "/" + element + ": not a text element");
			return null;
		}
		return e;
	}

	private static Integer colour(String c) {
		try {
			// parseColor accepts #RRGGBB, #AARRGGBB and a few colour names; anything else throws
			// IllegalArgumentException, caught here as a RuntimeException.
			return Color.parseColor(c.trim());
		} catch (RuntimeException x) {
			Log.warn(TAG, "bad colour: " + c);
			return null;
		}
	}

	private static float dp(Context c, float v) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
	}

	/** Text size, in sp. */
	public static boolean setTextSize(Context c, String scene, String element, int size) {
		SceneElement e = findText(scene, element);
		if (e == null || size <= 0)
			return false;
		// sp follows the user's font scale: size 14 at density 2 and font scale 1 gives 28 pixels.
		e.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, c.getResources().getDisplayMetrics());
		e.update();
		return true;
	}

	/** Background: from start colour to end colour (empty: the start colour) in the given direction. */
	public static boolean setBackground(Context c, String scene, String element, String start, String end, GradientDrawable.Orientation style) {
		SceneElement e = SceneLookup.element(scene, element);
		Integer from = colour(start);
		// An empty end colour gives a solid background, with both ends set to the start colour.
		Integer to = end.trim().length() == 0 ? from : colour(end);
		if (e == null || from == null || to == null)
			return false;
		e.bgStart = from;
		e.bgEnd = to;
		e.bgStyle = style;
		e.hasBackground = true;
		e.update();
		return true;
	}

	/** Text colour. */
	public static boolean setTextColour(Context c, String scene, String element, String textColour) {
		SceneElement e = findText(scene, element);
		Integer col = colour(textColour);
		if (e == null || col == null)
			return false;
		e.textColour = col;
		e.update();
		return true;
	}

	/** Font: a family name (or the path of a font file) and a style with the words bold and/or italic. */
	public static boolean setFont(Context c, String scene, String element, String family, String style) {
		SceneElement e = findText(scene, element);
		if (e == null)
			return false;
		String st = style.toLowerCase();
		// Style words match as case-insensitive substrings: 'Bold Italic' gives BOLD | ITALIC, the
		// same as BOLD_ITALIC.
		int s = (st.contains("bold") ? Typeface.BOLD : 0) | (st.contains("italic") ? Typeface.ITALIC : 0);
		try {
			// An existing file path loads that font file; otherwise the text is a family name, and
			// an empty name gives the default family.
			Typeface base = new File(family).isFile() ? Typeface.createFromFile(family) : Typeface.create(family.length() == 0 ? null : family, s);
			e.typeface = Typeface.create(base, s);
		} catch (RuntimeException x) {
			Log.warn(TAG, "font " + family + ": " + x);
			return false;
		}
		e.update();
		return true;
	}

	/** Border: width in dp and colour. */
	public static boolean setBorder(Context c, String scene, String element, int width, String borderColour) {
		SceneElement e = SceneLookup.element(scene, element);
		Integer col = colour(borderColour);
		if (e == null || col == null || width < 0)
			return false;
		// Whole pixels: 3 dp at density 2.625 gives 7.875, which rounds to 8.
		e.borderWidth = Math.round(dp(c, width));
		e.borderColour = col;
		e.update();
		return true;
	}

	/** Adds a button (text, text colour, background colour, image, description) at x, y to a live scene. */
	public static boolean addButton(Context c, String scene, String element, String text, String textColour, int x,
			String backColour, int y, String description, Bitmap icon, boolean visible) {
		Scene s = SceneLookup.get(scene);
		if (s == null || s.getElement(element) != null) {
			Log.warn(TAG, scene + (s == null ? ": no such scene" : ": element exists: " + element));
			return false;
		}
		Integer fg = textColour.trim().length() == 0 ? null : colour(textColour);
		Integer bg = backColour.trim().length() == 0 ? null : colour(backColour);
		// An empty colour means the default (no text colour, no background); a non-empty colour
		// that fails to parse fails the whole action.
		if (fg == null && textColour.trim().length() > 0 || bg == null && backColour.trim().length() > 0)
			return false;
		int wrap = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		SceneElement e = SceneElement.of(element, SceneElement.Type.BUTTON, x, y, wrap, wrap);
		e.text = text;
		e.textColour = fg;
		if (bg != null) {
			e.bgStart = e.bgEnd = bg;
			e.hasBackground = true;
		}
		e.image = icon;
		e.visible = visible;
		if (description.length() > 0)
			e.description = description;
		s.addElement(e);
		return true;
	}

	/** Hint of a text element, and its colour (empty: unchanged). */
	public static boolean setHint(String scene, String element, String hint, String hintColour) {
		SceneElement e = findText(scene, element);
		// An empty hintColour keeps the current hint colour; a given colour must parse, or nothing
		// changes.
		Integer col = hintColour.trim().length() == 0 ? e == null ? null : e.hintColour : colour(hintColour);
		if (e == null || col == null && hintColour.trim().length() > 0)
			return false;
		e.hint = hint;
		e.hintColour = col;
		e.update();
		return true;
	}

	/** Text: replaces the element's text, or goes before or after it. */
	public static boolean setText(String scene, String element, PositionMode mode, String text) {
		SceneElement e = findText(scene, element);
		if (e == null)
			return false;
		String now = e.getText();
		// Start puts the new text before the current text, and any other non-Replace mode puts it
		// after: 'b' with Start on 'a' gives 'ba'.
		e.setText(mode == PositionMode.Replace ? text : mode == PositionMode.Start ? text + now : now + text);
		return true;
	}

	/** Shows (show not 0) or hides the element, fading over duration ms. */
	public static boolean setVisible(Context c, String scene, String element, int show, int duration) {
		SceneElement e = SceneLookup.element(scene, element);
		if (e == null)
			return false;
		e.fade(show != 0, duration);
		return true;
	}

	/** Image of an image element or the icon of a button; an empty icon clears it. */
	public static boolean setImage(Context c, String scene, String element, IconSource icon) {
		SceneElement e = SceneLookup.element(scene, element);
		if (e == null)
			return false;
		if (e.getType() != SceneElement.Type.IMAGE && e.getType() != SceneElement.Type.BUTTON) {
			Log.warn(TAG, scene + "/" + element + ": not an image element");
			return false;
		}
		// The bitmap is requested at the element's size, with 72 pixels for any side that isn't
		// positive.
		int w = e.width > 0 ? e.width : 72, h = e.height > 0 ? e.height : 72;
		Bitmap b = icon.isEmpty() ? null : icon.getBitmap(c, w, h);
		if (b == null && !icon.isEmpty())
			return false;
		e.image = b;
		e.update();
		return true;
	}

	/** Alpha, 0 (transparent) to 255 (opaque). */
	public static boolean setAlpha(String scene, String element, int alpha) {
		SceneElement e = SceneLookup.element(scene, element);
		// Integer.MAX_VALUE is refused; other values are clamped to 0..255 and scaled to 0..1, so
		// 300 gives 1.0 and 128 gives about 0.502.
		if (e == null || alpha == Integer.MAX_VALUE)
			return false;
		e.alpha = Math.min(255, Math.max(0, alpha)) / 255f;
		e.update();
		return true;
	}

	/** Depth (elevation) in dp: higher elements are drawn over lower ones. */
	public static boolean setDepth(Context c, String scene, String element, int depth) {
		SceneElement e = SceneLookup.element(scene, element);
		if (e == null)
			return false;
		e.depth = dp(c, depth);
		e.update();
		return true;
	}

	/** Reads a value of the element into the variable varName (cleared when there is none). */
	public static boolean readValue(Context c, String scene, String element, ValueMode mode, String varName, Bundle vars) {
		if (varName == null)
			return false;
		SceneElement e = SceneLookup.element(scene, element);
		String value = null;
		if (e != null) {
			switch (mode) {
				case Text: value = e.isText() ? e.getText() : null; break;
				case Visible: value = String.valueOf(e.visible); break;
				// Width and height come from the laid-out view when it has a positive size,
				// otherwise from the configured value.
				case Width: value = String.valueOf(e.view != null && e.view.getWidth() > 0 ? e.view.getWidth() : e.width); break;
				case Height: value = String.valueOf(e.view != null && e.view.getHeight() > 0 ? e.view.getHeight() : e.height); break;
				case X: value = String.valueOf(e.x); break;
				default: value = String.valueOf(e.y); break;
			}
		}
		// A missing element, or Text on a non-text element, clears the variable and returns false.
		if (value == null) {
			RingerUtil.clearVariable(c, varName, vars);
			return false;
		}
		RingerUtil.setVariable(c, varName, value, true, vars, "element " + element);
		return true;
	}
}
