/*
 * Wraps a File handed out by DocFileAccess.getDocFile once it exists, and answers type questions
 * by asking the file system afresh each time.
 */
package net.ixletro.android.tasker;

import java.io.File;

/** An existing document of DocFileAccess, as found on the file system. */
public class DocFile {

	private final File file;

	DocFile(File file) {
		this.file = file;
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}
}
