/*
 * Maps the add-widget action's choice to a widget type: 0 gives ICON, and 2 gives ICON_LABEL.
 */
package net.ixletro.android.tasker;

/** Widget types of the add-widget action. */
public class WidgetUtil {
	static final int ICON = 0;
	static final int ICON_LABEL = 1;

	/** Action choice (0 icon only, anything else icon with label) -> widget type. */
	static int typeFromCode(int code) {
		return code == 0 ? ICON : ICON_LABEL;
	}
}
