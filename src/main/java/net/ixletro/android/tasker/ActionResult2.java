/*
 * Four outcomes; the two interfaces it implements re-export these same constants.
 */
package net.ixletro.android.tasker;

/** How an action ended. ActionStatus and ActionOutcome are the same values under other names. */
public enum ActionResult2 implements ActionStatus, ActionOutcome {
	OK, Err, ErrIgnore, Exception
}
