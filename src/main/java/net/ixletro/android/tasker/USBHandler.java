/*
 * Looks up the USB service and scans its attached devices for an interface of a given class and
 * subclass.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Finds attached USB devices by interface class. */
public class USBHandler {
	static UsbManager getManager(Context ctx) {
		return (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
	}

	/** The first device with an interface of this class and subclass (1, 3: audio, MIDI streaming), or null. */
	static UsbDevice findDevice(UsbManager um, int interfaceClass, int interfaceSubclass) {
		// Checks every interface of each device and returns a device that matches on any one; with
		// several matches, the map's iteration order decides which.
		for (UsbDevice d : um.getDeviceList().values())
			for (int i = 0; i < d.getInterfaceCount(); i++)
				if (d.getInterface(i).getInterfaceClass() == interfaceClass
						&& d.getInterface(i).getInterfaceSubclass() == interfaceSubclass)
					return d;
		return null;
	}
}
