/*
 * Lists the three component kinds an intent can go to; reordering them changes what stored
 * ordinals mean.
 */
package net.ixletro.android.tasker;

/** Where an intent goes; an action argument holds the ordinal. */
public enum IntentTarget implements ComponentType {
	activity, broadcastReceiver, service
}
