/*
 * SceneLookup.changeText branches on these; all() returns a fresh copy of values().
 */
package net.ixletro.android.tasker;

/** How a value is applied to an element's text: set it, or add it to / subtract it from the number there. */
public enum SetMode {
	Set, Add, Subtract;

	public static SetMode[] all() {
		return values();
	}
}
