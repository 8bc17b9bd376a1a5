/*
 * Lists every GradientDrawable orientation, in enum order, for choosing an element's background
 * gradient.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.GradientDrawable;

/** Gradient directions of an element background, in the order Android defines them. */
public class ElementStyle {
	public static GradientDrawable.Orientation[] all() {
		return GradientDrawable.Orientation.values();
	}
}
