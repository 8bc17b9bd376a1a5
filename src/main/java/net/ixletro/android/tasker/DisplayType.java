/*
 * Kinds of scene display: the first three are overlays, the rest dialogs or a full activity.
 */
package net.ixletro.android.tasker;

/** How a scene is shown: the overlay kinds go into a window of their own, the others into an activity. */
public enum DisplayType {
	Overlay, OverlayBlocking, OverlayBlockingFullDisplay, Dialog, DialogDimBehind, Activity
}
