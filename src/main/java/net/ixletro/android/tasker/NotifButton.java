/*
 * Holds a notification or tile button's label, icon and action in final fields; the click methods
 * return the same values as the task methods.
 */
package net.ixletro.android.tasker;

/** One button of a notification or quick-setting tile: its label, icon and the action a tap runs. */
public class NotifButton {
	private final String label;
	private final ImageSource icon;
	private final Action action;

	public NotifButton(String label, ImageSource icon, Action action) {
		this.label = label;
		this.icon = icon;
		this.action = action;
	}

	public String getLabel() {
		return label;
	}

	public boolean hasLabel() {
		// An empty label counts as no label.
		return label != null && label.length() > 0;
	}

	public ImageSource getIcon() {
		return icon;
	}

	public boolean hasTask() {
		return action != null;
	}

	public boolean hasClickTask() {
		return hasTask();
	}

	public Action getTaskAction() {
		return action;
	}

	public Action getClickAction() {
		return getTaskAction();
	}
}
