/*
 * Writes a brightness number as text to a LED's sysfs file, after isValid has checked the name and
 * that the file is writable. Write failures are only logged.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Device LEDs as the kernel shows them: /sys/class/leds/NAME/brightness. */
public class LightController {
	private static File brightnessFile(String name) {
		return new File("/sys/class/leds/" + name, "brightness");
	}

	static boolean isValid(String name) {
		// Rejecting '/' and a leading '.' keeps the name to one directory under /sys/class/leds,
		// so "../x" or "a/b" fail the check.
		return name != null && name.length() > 0 && name.indexOf('/') == -1 && !name.startsWith(".")
				&& brightnessFile(name).canWrite();
	}

	static void setLight(String name, int brightness) {
		try (FileWriter w = new FileWriter(brightnessFile(name))) {
			w.write(Integer.toString(brightness));
		} catch (IOException e) {
			Log.error("LightController", "set " + name + " to " + brightness + ": " + e);
		}
	}
}
