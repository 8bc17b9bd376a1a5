/*
 * Builds a ClipData from text and sets it as the primary clip; a missing clipboard service or any
 * failure while setting the clip gives false.
 */
package net.ixletro.android.tasker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;

public class ClipboardUtil {

	/** Puts text on the clipboard; as HTML the plain form is the text with its markup rendered. */
	public static boolean setText(Context ctx, String text, ClipboardType type) {
		ClipboardManager cm = (ClipboardManager) ServiceLocator.getService(ctx, Context.CLIPBOARD_SERVICE, "Clip", "setText");
		if (cm == null)
			return false;
		ClipData clip = type == ClipboardType.HTML ?
				ClipData.newHtmlText("", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
						: Html.fromHtml(text), text) :
				ClipData.newPlainText("", text);
		try {
			cm.setPrimaryClip(clip);
			return true;
		} catch (Exception e) {
			Log.exception("Clip", "setText", e);
			return false;
		}
	}
}
