/*
 * Scans /proc/mounts line by line. The first line naming the mount point decides, and a missing
 * mount or a read error gives false.
 */
package net.ixletro.android.tasker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/** Mount checks read from /proc/mounts. */
public class Validator {
	/** Whether mountPoint is mounted, read-write when writable, else read-only. */
	static boolean isValid(String mountPoint, boolean writable) {
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while((line = r.readLine()) != null) {
					// device, mount point, type, options, ...
					String[] f = line.split(" ");
					// With "/dev/x /system ext4 ro,seclabel 0 0", mount point "/system" and
					// writable false, the options hold "ro", so the result is true.
					if(f.length > 3 && f[1].equals(mountPoint))
						return Arrays.asList(f[3].split(",")).contains(writable ? "rw" : "ro");
				}
			} finally {
				r.close();
			}
		} catch(IOException e) {
			Log.warn("E", "read mounts: " + e.getMessage());
		}
		return false;
	}
}
