/*
 * Gives the name of SceneFactory's text input dialog scene, which key dialogs use as their layout.
 */
package net.ixletro.android.tasker;

/** Defaults for the dialogs a follow-up action shows. */
public class DialogDefaults {
	/** The scene a key dialog uses: the built-in text input dialog. */
	public static String getLayout() {
		return SceneFactory.inputDialogSceneName();
	}
}
