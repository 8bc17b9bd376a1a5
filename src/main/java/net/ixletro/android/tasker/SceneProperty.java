/*
 * A plain enum of five constants with no fields or methods.
 */
package net.ixletro.android.tasker;

/** Scene properties a task can read into a variable. */
public enum SceneProperty {
	STATUS, WIDTH, HEIGHT, X_POS, Y_POS
}
