/*
 * Gives DocFileAccess's access check and file copy other names. Both pass their arguments through
 * unchanged.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

/** Another name for DocFileAccess. */
public class FileIo extends DocFileAccess {

	public static boolean needsHelper(Context ctx, File f, boolean root, boolean read, boolean write) {
		return needsAccess(ctx, f, root, read, write);
	}

	public static boolean copy(Context ctx, File from, File to, boolean sync) {
		return copyFile(ctx, from, to, sync);
	}
}
