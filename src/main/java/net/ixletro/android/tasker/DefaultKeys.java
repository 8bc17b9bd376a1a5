/*
 * Passes through SceneFactory's no-icon name; the private constructor prevents instances.
 */
package net.ixletro.android.tasker;

/** The icon name that stands for "no icon chosen" (the scenes' no-icon name). */
public final class DefaultKeys {
	static String getDefaultIconName() {
		return SceneFactory.getNoIconName();
	}

	private DefaultKeys() {
	}
}
