/*
 * Adapts the service's file-name matching to the FilenameFilter interface. The recursion and match
 * settings stay fixed for one listing.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Names for the file listing: hidden names (starting with '.') only when recursing, and, when
 * matching, only names the match pattern accepts.
 */
public class FileNameFilter implements FilenameFilter {

	private final ExecuteService service;
	private final boolean recurse;
	private final boolean matchNames;
	private final String match;

	public FileNameFilter(ExecuteService service, boolean recurse, boolean matchNames, String match) {
		this.service = service;
		this.recurse = recurse;
		this.matchNames = matchNames;
		this.match = match;
	}

	public boolean recurse() {
		return recurse;
	}

	@Override
	public boolean accept(File dir, String name) {
		// The directory argument is not used; only the name decides.
		return ExecuteService.matchesFileNameFor(service, name, recurse, matchNames, match);
	}
}
