/*
 * Resolves theme attributes to resource ids and builds Icons from another package's resources;
 * createIcon needs hasIconSupport to be true first.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.TypedValue;

/** Theme attributes and notification icons. */
public class ThemeUtil {
	/** The resource a theme attribute points at in the context's theme, or -1 when the theme has none. */
	static int getAttrResource(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		// resourceId is 0 when the attribute resolves to an inline value such as a literal colour,
		// which also yields -1.
		if(ctx.getTheme().resolveAttribute(attr, value, true) && value.resourceId != 0)
			return value.resourceId;
		return -1;
	}

	/** Icon objects (resources of other packages as icons) exist from Android 6.0. */
	static boolean hasIconSupport() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	static Icon createIcon(String pkg, int resId) {
		return Icon.createWithResource(pkg, resId);
	}
}
