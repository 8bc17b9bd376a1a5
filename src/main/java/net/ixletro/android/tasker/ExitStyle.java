/*
 * Provides the scene exit style values, which equal their positions, zero to seven.
 */
package net.ixletro.android.tasker;

/** Scene exit styles by argument index. The code shows no mapping, so each style value is its index. */
public final class ExitStyle {
	private static final int[] STYLES = { 0, 1, 2, 3, 4, 5, 6, 7 };

	private ExitStyle() {
	}

	static int[] all() {
		return STYLES;
	}
}
