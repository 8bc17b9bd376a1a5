/*
 * Chooses plain or HTML clip data in ClipboardUtil.setText.
 */
package net.ixletro.android.tasker;

/** How text goes to the clipboard. */
public enum ClipboardType {
	PLAIN,
	HTML
}
