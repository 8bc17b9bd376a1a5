/*
 * Parses an app spec once, in the constructor, into a package name and an optional class name,
 * both trimmed.
 */
package net.ixletro.android.tasker;

/** An app argument, stored as "package" or "package/class". */
public class AppTarget {
	private final String pkg;
	private final String cls;

	AppTarget(String spec) {
		String s = spec == null ? "" : spec.trim();
		int slash = s.indexOf('/');
		pkg = slash < 0 ? s : s.substring(0, slash).trim();
		// Example: " com.x / .Main " gives package "com.x" and class "com.x.Main". "com.x" alone
		// gives an empty class, which getClassName reports as null. A null spec gives an empty
		// package, so hasPackage is false.
		String c = slash < 0 ? "" : s.substring(slash + 1).trim();
		// "pkg/.Name" is short for "pkg/pkg.Name"
		cls = c.startsWith(".") ? pkg + c : c;
	}

	public boolean hasPackage() {
		return pkg.length() > 0;
	}

	public String getPackageName() {
		return pkg;
	}

	public String getPackage() {
		return getPackageName();
	}

	public String getClassName() {
		return cls.length() > 0 ? cls : null;
	}
}
