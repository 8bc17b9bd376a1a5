/*
 * Re-exports all four ActionResult2 constants so implementing classes can use them without
 * qualification.
 */
package net.ixletro.android.tasker;

/** The values of ActionResult2 under the name the listeners use. */
public interface ActionStatus {
	ActionResult2 OK = ActionResult2.OK;
	ActionResult2 Err = ActionResult2.Err;
	ActionResult2 ErrIgnore = ActionResult2.ErrIgnore;
	ActionResult2 Exception = ActionResult2.Exception;
}
