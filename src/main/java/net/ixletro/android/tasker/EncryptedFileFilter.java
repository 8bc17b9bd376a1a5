/*
 * Filters a listing down to plain files whose encryption state, as Crypto reports it, equals the
 * one the filter was built for.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/** Plain files that are encrypted (UnencryptedFileFilter: that are not). */
public class EncryptedFileFilter implements FileFilter {

	private final boolean encrypted;

	public EncryptedFileFilter(Context ctx) {
		this(true);
	}

	/**
	 * Passing false gives the opposite filter, accepting only files Crypto does not report as
	 * encrypted.
	 */
	EncryptedFileFilter(boolean encrypted) {
		this.encrypted = encrypted;
	}

	@Override
	public boolean accept(File f) {
		return f.isFile() && Crypto.isEncryptedFile(f) == encrypted;
	}
}
