/*
 * Starts the camera's capture intent. In onActivityResult it writes the returned picture before
 * the base proxy handles the result. The target name comes from the "aci" extra, with variables
 * expanded from the "lvars" Bundle, and the image format follows the name's extension.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import java.io.File;

/**
 * Proxy that takes a picture with the camera app; the picture's extras go back with the proxy's exit. The
 * picture the camera hands back (asked with no output, as a file: URI handed to it would be refused) is saved
 * to the file the action's first argument (aci) names.
 */
public class CameraProxy extends ProxyTransparent {
	@Override
	Intent request() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String name = RingerUtil.expandVariables(this, getIntent().getStringExtra("aci"), getIntent().getBundleExtra("lvars"));
		// With no output target, the camera returns a small Bitmap in the "data" extra. A
		// cancelled capture or a missing extra leaves picture null, and then nothing is saved.
		Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
		if (resultCode == RESULT_OK && picture != null && !TextUtils.isEmpty(name)) {
			File file = FileReadAction.resolve(name);
			BitmapUtil.saveToFile(picture, file, BitmapUtil.formatForFile(file), 100);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
