/*
 * An EncryptedFileFilter constructed with false, the setting for unencrypted files.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/** Plain files that are not encrypted. */
public class UnencryptedFileFilter extends EncryptedFileFilter {

	public UnencryptedFileFilter(Context ctx) {
		super(false);
	}
}
