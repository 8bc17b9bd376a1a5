/*
 * The ordinals index ConfigStore's locks and stores arrays, so the order of the constants matters.
 */
package net.ixletro.android.tasker;

/** The two loaded copies of the configuration: the one tasks run from, and the one the UI looks at. */
public enum ConfigState {
	Active, Passive
}
