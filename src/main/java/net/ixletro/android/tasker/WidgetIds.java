/*
 * Holds BOUNDS, a configure type kept apart from WidgetUtil's types 0 and 1.
 */
package net.ixletro.android.tasker;

/** Configuration kinds of TaskerAppWidgetConfigure.configure beside the widget types of WidgetUtil. */
public class WidgetIds {
	static final int BOUNDS = 100;
}
