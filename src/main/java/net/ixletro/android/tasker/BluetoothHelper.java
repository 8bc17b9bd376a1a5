/*
 * Offers two ways to reach the Bluetooth adapter and says which one to use. The static default
 * adapter serves from Android 2.0 up to but not including Android 12; the BluetoothManager service
 * serves otherwise.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

/** The Bluetooth adapter: the static default adapter where the platform has it, else the system service. */
public class BluetoothHelper {
	static boolean usesDefaultAdapter() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
	}

	@SuppressWarnings("deprecation")
	static BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	static BluetoothAdapter getServiceAdapter(Context ctx) {
		BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		// Null when the Bluetooth system service is not available.
		return bm == null ? null : bm.getAdapter();
	}
}
