/*
 * An ImageSource that stays an IconSource through resolve and loads its bitmaps with the log label
 * "icon".
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

/** An image argument as the scene and widget actions read it. */
public class IconSource extends ImageSource {
	IconSource(Bundle b) {
		super(b);
	}

	private IconSource(ImageSource src) {
		kind = src.kind;
		pkg = src.pkg;
		name = src.name;
	}

	@Override
	public IconSource resolve(Context context, Bundle vars) {
		ImageSource r = super.resolve(context, vars);
		// Non-manual sources come back unchanged. A resolved copy is wrapped again so callers keep
		// the subclass.
		return r == this ? this : new IconSource(r);
	}

	public Bitmap getBitmap(Context context, int width, int height) {
		return getBitmap(context, width, height, "icon");
	}
}
