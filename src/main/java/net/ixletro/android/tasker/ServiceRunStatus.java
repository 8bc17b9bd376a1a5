/*
 * An enum of two constants with no state or behaviour.
 */
package net.ixletro.android.tasker;

/** Service start and stop, as the run log records them. */
public enum ServiceRunStatus {
	Start, Stop
}
