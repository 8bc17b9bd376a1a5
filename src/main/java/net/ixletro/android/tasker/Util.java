/*
 * Adds file encryption, setting lookup and soft keyboard toggling to StringUtil's helpers, each
 * passing straight through to Crypto, the inherited getSetting or the input method service.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/** StringUtil under another name, with the file crypt and keyboard helpers. */
public class Util extends StringUtil {
	/** See Crypto.cryptFile: with check, whether the file is one to work on. */
	static boolean cryptFile(File f, String keyName, boolean encrypt, boolean keepSource, boolean check) {
		return Crypto.cryptFile(f, keyName, encrypt, keepSource, check);
	}

	static int getSettingValue(ContentResolver cr, int code) {
		return getSetting(cr, code);
	}

	static boolean toggleSoftKeyboard(Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm == null)
			return false;
		// Toggling with SHOW_FORCED hides a shown keyboard and shows a hidden one; the result is
		// false only when there is no input method service.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		return true;
	}
}
