/*
 * Re-exports two enum constants so implementing classes can name them without qualification.
 */
package net.ixletro.android.tasker;

/** The values of ActionResult2 under the name Task.actionFinished uses. */
public interface ActionOutcome {
	ActionResult2 OK = ActionResult2.OK;
	ActionResult2 Err = ActionResult2.Err;
}
