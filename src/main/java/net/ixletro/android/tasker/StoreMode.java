/*
 * Five commands a web element accepts, one per navigation step.
 */
package net.ixletro.android.tasker;

/** Commands for a web element: load content (a URL or raw HTML), stop, reload, go back or forward. */
public enum StoreMode {
	Load, Stop, Reload, Back, Forward
}
