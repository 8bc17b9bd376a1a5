/*
 * A single-value enum giving the editor its reason for opening.
 */
package net.ixletro.android.tasker;

/** Why the action editor is opened; Exe: from a running task. */
public enum ActionType {
	Exe
}
