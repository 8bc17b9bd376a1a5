/*
 * Thin torch helpers over CameraManager. getManager fetches the service, and getCameraIds lists
 * ids to pass to setTorch. Any exception in those two calls becomes a logged empty array or false.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.hardware.camera2.CameraManager;

/** Torch control through CameraManager (held as Object by the caller). */
public class CameraAccess {
	static Object getManager(Context ctx) {
		return ctx.getSystemService(Context.CAMERA_SERVICE);
	}

	static String[] getCameraIds(Object manager) {
		try {
			return ((CameraManager) manager).getCameraIdList();
		} catch (Exception e) {
			Log.warn("CameraAccess", "getCameraIdList: " + e);
			// An empty array lets a caller loop over the ids without a null check.
			return new String[0];
		}
	}

	/** False when the camera refused, e.g. it has no flash or is in use. */
	static boolean setTorch(Object manager, String id, boolean on) {
		try {
			((CameraManager) manager).setTorchMode(id, on);
			return true;
		} catch (Exception e) {
			Log.debug("CameraAccess", "setTorchMode " + id + ": " + e);
			return false;
		}
	}
}
