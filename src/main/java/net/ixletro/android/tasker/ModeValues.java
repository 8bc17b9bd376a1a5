/*
 * A fixed table of activity action names, read by index.
 */
package net.ixletro.android.tasker;

/** Activity actions that action 568 starts (its first argument indexes DEFAULTS). The code does not show their values. */
public class ModeValues {
	static final String[] DEFAULTS = {};
}
