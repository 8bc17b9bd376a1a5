/*
 * Pixel and file helpers for Bitmap. decodeFile subsamples while it loads, and enlarge and shrink
 * rescale by one factor that keeps the aspect ratio. The filters read all pixels into an int
 * array, change them and build a new ARGB_8888 bitmap, leaving the source untouched. saveToFile
 * compresses in a format that formatForFile picks from the extension.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Loading, scaling, filtering and saving of bitmaps. */
public class BitmapUtil {
	private static final String TAG = "BU";

	/** Decodes the file, subsampled by a power of two while it stays at least width x height. */
	public static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions into o and allocates no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		// Example: a 4000x3000 file with a 1000x700 target. sample goes from 1 to 2 (2000x1500
		// fits), then to 4 (1000x750 is still at least the target). It stops there because 500 is
		// below 1000, so the result is 1000x750.
		while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height)
			sample *= 2;
		// Fresh options, so the bounds-only flag is off for the real decode.
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}

	/** Scaled up, keeping the aspect ratio, until it fills width or height. */
	public static Bitmap enlarge(Bitmap b, int width, int height) {
		float f = fitFactor(b, width, height);
		return f > 1 ? scale(b, f) : b;
	}

	/** Scaled down, keeping the aspect ratio, until it fits in width x height. */
	public static Bitmap shrink(Bitmap b, int width, int height) {
		float f = fitFactor(b, width, height);
		return f < 1 ? scale(b, f) : b;
	}

	private static float fitFactor(Bitmap b, int width, int height) {
		// The smaller of the two ratios, so the result never exceeds either limit. Example:
		// 200x100 into 1000x1000 gives min(5, 10) = 5, and enlarge yields 1000x500. 2000x1000 into
		// 500x500 gives 0.25, and shrink yields 500x250.
		return Math.min((float) width / b.getWidth(), (float) height / b.getHeight());
	}

	private static Bitmap scale(Bitmap b, float f) {
		// Sizes are rounded and kept at least 1, so a tiny factor can't ask for a zero-size
		// bitmap; true turns on filtering.
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)), Math.max(1, Math.round(b.getHeight() * f)), true);
	}

	/** Black and white: pixels brighter than threshold (0-255) become white, the rest black. */
	public static Bitmap blackAndWhite(Bitmap src, int threshold) {
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			// The test is strictly greater, so a pixel exactly at threshold turns black.
			int v = brightness(c) > threshold ? 255 : 0;
			// Alpha is kept from the source pixel.
			px[i] = Color.argb(Color.alpha(c), v, v, v);
		}
		return make(src, px, false);
	}

	/** Grey scale. */
	public static Bitmap greyscale(Bitmap src) {
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int v = brightness(c);
			px[i] = Color.argb(Color.alpha(c), v, v, v);
		}
		return make(src, px, false);
	}

	/**
	 * Caps one ARGB channel (0 alpha, 1 red, 2 green, 3 blue) at max (0-255). alpha: the result
	 * keeps an alpha channel.
	 */
	public static Bitmap capChannel(Bitmap src, int channel, boolean alpha, int max) {
		// Channel 0 is the top byte, so the shifts are 24 for alpha, 16 red, 8 green and 0 blue.
		int shift = (3 - channel) * 8;
		// A max outside 0-255 is clamped into that range.
		int limit = Math.max(0, Math.min(255, max));
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int v = (px[i] >>> shift) & 0xFF;
			if (v > limit)
				px[i] = (px[i] & ~(0xFF << shift)) | (limit << shift);
		}
		return make(src, px, alpha);
	}

	private static int brightness(int c) {
		// The weights 0.299, 0.587 and 0.114 are written in thousandths, with integer division.
		// Example: pure red 255 gives 255*299/1000 = 76.
		return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
	}

	private static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	private static Bitmap make(Bitmap src, int[] px, boolean alpha) {
		// Builds a new bitmap; src is left as it was.
		Bitmap out = Bitmap.createBitmap(px, src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		if (alpha)
			out.setHasAlpha(true);
		return out;
	}

	public static boolean isJpegExtension(String ext) {
		// Accepts the extension with or without its dot, in any case.
		String e = ext.startsWith(".") ? ext.substring(1) : ext;
		return e.equalsIgnoreCase("jpg") || e.equalsIgnoreCase("jpeg");
	}

	/** JPEG or WEBP by the file's extension, else PNG. */
	public static Bitmap.CompressFormat formatForFile(File f) {
		String name = f.getName();
		// Without a dot, lastIndexOf gives -1, so the whole name is taken as the extension; a name
		// such as "photo" therefore falls back to PNG.
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (isJpegExtension(ext))
			return Bitmap.CompressFormat.JPEG;
		if (ext.equalsIgnoreCase("webp"))
			return Bitmap.CompressFormat.WEBP;
		return Bitmap.CompressFormat.PNG;
	}

	public static boolean saveToFile(Bitmap b, File f, Bitmap.CompressFormat format, int quality) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// compress returns false when it can't write the format, and that value is passed back
			// unchanged.
			return b.compress(format, quality, out);
		} catch (IOException e) {
			Log.exception(TAG, "save " + f, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// A close failure is only logged; the result already came from compress.
					Log.warn(TAG, "close " + f + ": " + e.getMessage());
				}
			}
		}
	}
}
