package net.ixletro.android.tasker;

import android.content.Intent;
import android.provider.MediaStore;

/** Proxy that takes a picture with the camera app; the picture's extras go back with the proxy's exit. */
public class CameraProxy extends ProxyTransparent {
	@Override
	Intent request() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}
}
