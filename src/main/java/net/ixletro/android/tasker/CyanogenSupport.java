/*
 * Returns true only when the status bar manager class loads and the ro.cm.version system property,
 * read reflectively through SystemProperties.get, is non-empty; any exception gives false.
 */
package net.ixletro.android.tasker;

/** Whether the device has the platform whose quick-setting tiles CMStatusBarManager publishes. */
public class CyanogenSupport {
	static boolean isAvailable() {
		try {
			Class.forName("cyanogenmod.app.CMStatusBarManager");
			return Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class)
					.invoke(null, "ro.cm.version", "").toString().length() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
