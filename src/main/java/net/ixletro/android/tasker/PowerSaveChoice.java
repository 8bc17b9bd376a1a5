/*
 * Holds the choice number that turns low-power mode on.
 */
package net.ixletro.android.tasker;

/** Choices of the low-power action, counted from 1 in the off/on order of the other toggles. */
public class PowerSaveChoice {
	static final int ENABLED = 2;
}
