/*
 * Lists the kinds of plug-in; each constant carries the broadcast action its receivers listen for.
 */
package net.ixletro.android.tasker;

/** Kinds of plug-in, each with the broadcast action its receivers answer to. */
public enum PluginType {
	Action("net.ixletro.android.tasker.ACTION_FIRE_SETTING");

	final String fireAction;

	PluginType(String fireAction) {
		this.fireAction = fireAction;
	}
}
