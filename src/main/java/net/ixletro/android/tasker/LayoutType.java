/*
 * Maps a layout choice to a Gravity value: index 0 is centre, 1 to 4 are the middles of the top,
 * bottom, left and right edges, and 5 to 8 are the corners.
 */
package net.ixletro.android.tasker;

import android.view.Gravity;

/** Where a scene sits in its activity window. */
public class LayoutType {
	private static final int[] VALUES = {
		Gravity.CENTER, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
		Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.CENTER_VERTICAL,
		Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT
	};

	public static int[] getValues() {
		return VALUES;
	}
}
