/*
 * Builds 4-byte USB-MIDI event packets for channel messages and writes each one with a blocking
 * bulk transfer on the given output endpoint. This class owns the connection and the claimed
 * interface, so close must be the last call; sends after it fail and are only logged.
 */
package net.ixletro.android.tasker;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Sends MIDI events to a USB MIDI device as 4-byte USB-MIDI event packets (cable number, code
 * index, then the MIDI message). The track is the cable number.
 */
public class MidiOutput {
	private static final String TAG = "MIDI";
	/**
	 * Upper bound for each bulk transfer, so send can block the calling thread for up to this
	 * long.
	 */
	private static final int TIMEOUT_MS = 1000;

	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private final UsbEndpoint endpoint;

	MidiOutput(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint) {
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.endpoint = endpoint;
	}

	public void noteOn(int track, int channel, int note, int velocity) {
		// Example: noteOn(1, 2, 60, 100) sends the bytes 0x19, 0x92, 60, 100.
		send(track, 0x9, 0x90 | (channel & 0x0F), note, velocity);
	}

	public void noteOff(int track, int channel, int note, int velocity) {
		send(track, 0x8, 0x80 | (channel & 0x0F), note, velocity);
	}

	public void controlChange(int track, int channel, int controller, int value) {
		send(track, 0xB, 0xB0 | (channel & 0x0F), controller, value);
	}

	public void programChange(int track, int channel, int program) {
		// A program change has only one data byte, so the last byte of the packet is padded with
		// 0.
		send(track, 0xC, 0xC0 | (channel & 0x0F), program, 0);
	}

	public void close() {
		// The interface is released through the connection, so this has to happen before the
		// connection closes.
		connection.releaseInterface(usbInterface);
		connection.close();
	}

	private void send(int cable, int codeIndex, int status, int data1, int data2) {
		// Every field is masked to its bit width and not range-checked, so track 17 becomes cable
		// 1 and velocity 200 becomes 72.
		byte[] packet = new byte[] {
			(byte) (((cable & 0xF) << 4) | codeIndex),
			(byte) (status & 0xFF),
			(byte) (data1 & 0x7F),
			(byte) (data2 & 0x7F)
		};
		// bulkTransfer returns a negative count on failure or timeout; the failure is only logged
		// and the caller is not told.
		if (connection.bulkTransfer(endpoint, packet, packet.length, TIMEOUT_MS) < 0)
			Log.warn(TAG, "send failed: status " + (status & 0xFF));
	}
}
