/*
 * Element properties a variable can receive, with ordinals in declaration order.
 */
package net.ixletro.android.tasker;

/** Which value of an element is read into a variable. */
public enum ValueMode {
	Text, Visible, Width, Height, X, Y;

	public static ValueMode[] all() {
		return values();
	}
}
