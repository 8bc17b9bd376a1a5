/*
 * Looks through a USB device's interfaces for audio class subclass 3 and takes the first OUT bulk
 * endpoint of the first such interface. It then opens the device, claims that interface with
 * force, and wraps the connection, interface and endpoint in a MidiOutput. The caller owns the
 * returned output. On every failure the connection is either never opened or closed again, and
 * null is returned.
 */
package net.ixletro.android.tasker;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/** Opens the MIDI streaming interface (USB audio class 1, subclass 3) of a USB device for output. */
public class MIDIHandler {
	private static final String TAG = "MIDI";

	/** The output, or null without permission, a MIDI interface or an OUT bulk endpoint. */
	public static MidiOutput openOutput(UsbManager um, UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || intf.getInterfaceSubclass() != 3)
				continue;
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint ep = intf.getEndpoint(e);
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					// The device is opened only once a matching endpoint exists, so a device
					// without one is never opened.
					UsbDeviceConnection connection = um.openDevice(device);
					if (connection == null) {
						Log.error(TAG, "can't open " + device.getDeviceName());
						return null;
					}
					// Passing true detaches any kernel driver bound to the interface so the claim
					// can succeed.
					if (!connection.claimInterface(intf, true)) {
						Log.error(TAG, "can't claim MIDI interface of " + device.getDeviceName());
						connection.close();
						return null;
					}
					// Returns at the first matching endpoint; later endpoints and interfaces are
					// not examined.
					return new MidiOutput(connection, intf, ep);
				}
			}
		}
		// Reached only when no MIDI streaming interface has an OUT bulk endpoint.
		Log.error(TAG, "no MIDI output endpoint on " + device.getDeviceName());
		return null;
	}
}
