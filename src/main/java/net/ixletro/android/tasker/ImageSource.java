/*
 * Describes where an image comes from and loads it. kind decides how pkg and name are read: a
 * RESOURCE name is a drawable of this app, an ICON_PACK pair names a drawable in another package,
 * and a MANUAL name is a path or URI. Sources travel as Bundles through toBundle and the Bundle
 * constructor. Manual ones are expanded with resolve before use. getBitmap loads any kind through
 * getIconId or getUri.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.InputStream;

/**
 * An image argument: none, a drawable of this app (by name), an icon of another package (icon
 * pack), or a manual file path or URI, which may hold variables.
 */
public class ImageSource {
	/**
	 * The kind codes. NONE is also the kind of a new instance, since an int field starts at 0.
	 */
	static final int NONE = 0, RESOURCE = 1, ICON_PACK = 2, MANUAL = 3;

	int kind;
	String pkg;
	String name;

	public ImageSource() {
	}

	/** A drawable of this app. */
	public ImageSource(String resourceName) {
		setSource(resourceName, true);
	}

	/** Unpacks the form toBundle() writes. */
	ImageSource(Bundle b) {
		// The keys k, p and n must match toBundle. A missing k reads as 0, which is NONE.
		kind = b.getInt("k");
		pkg = b.getString("p");
		name = b.getString("n");
	}

	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putInt("k", kind);
		b.putString("p", pkg);
		b.putString("n", name);
		return b;
	}

	public void setSource(String source, boolean isResource) {
		// An empty or null source is always NONE, whatever isResource says. pkg is cleared because
		// only icon packs use it.
		kind = android.text.TextUtils.isEmpty(source) ? NONE : isResource ? RESOURCE : MANUAL;
		pkg = null;
		name = source;
	}

	public void setIconPack(String pkg, String name) {
		kind = ICON_PACK;
		this.pkg = pkg;
		this.name = name;
	}

	public boolean isEmpty() {
		return kind == NONE;
	}

	public boolean isResource() {
		return kind == RESOURCE;
	}

	public boolean isIconPack() {
		return kind == ICON_PACK;
	}

	public boolean isManual() {
		return kind == MANUAL;
	}

	public String getName() {
		return name;
	}

	public String getPackage() {
		return pkg;
	}

	/** Describes the source: the resource name, "package:name" for an icon pack, the path or URI. */
	public String getSourceName() {
		return isIconPack() ? pkg + ":" + name : name;
	}

	/** A manual source with its variables expanded; other sources as they are. */
	public ImageSource resolve(Context context, Bundle vars) {
		if (!isManual())
			return this;
		ImageSource r = new ImageSource();
		// Returns a new object, so this one keeps its unexpanded text for later runs. An expansion
		// that yields empty text gives NONE.
		r.setSource(RingerUtil.expand(context, name, vars), false);
		return r;
	}

	public Uri getUri(Context context) {
		switch (kind) {
			case RESOURCE:
				return Uri.parse("android.resource://" + context.getPackageName() + "/drawable/" + name);
			case ICON_PACK:
				return Uri.parse("android.resource://" + pkg + "/drawable/" + name);
			case MANUAL:
				return name.contains("://") ? Uri.parse(name) : Uri.fromFile(new File(name));
			default:
				return null;
		}
	}

	/** The id of the drawable called name in package pkg, 0 if there is none. */
	public int getResourceId(Context context, String pkg) {
		try {
			// The app's own package uses its own Resources. Another package goes through the
			// package manager, which throws if that package is not installed.
			Resources res = pkg == null || pkg.equals(context.getPackageName()) ? context.getResources()
					: context.getPackageManager().getResourcesForApplication(pkg);
			// getIdentifier returns 0 when no drawable has that name.
			return res.getIdentifier(name, "drawable", pkg == null ? context.getPackageName() : pkg);
		} catch (Exception e) {
			Log.warn("ImageSource", "no resources for " + pkg + ": " + e.getMessage());
			return 0;
		}
	}

	public int getResourceIdByName(Context context) {
		return getResourceId(context, context.getPackageName());
	}

	/** The drawable id of a resource or icon-pack source, else 0. */
	public int getIconId(Context context) {
		if (isResource())
			return getResourceIdByName(context);
		return isIconPack() ? getResourceId(context, pkg) : 0;
	}

	/** The image shrunk to fit within width x height, keeping its aspect ratio (not scaled if either is <= 0); null if it cannot be read. */
	public Bitmap getBitmap(Context context, int width, int height, String label) {
		Bitmap b = null;
		try {
			// Both drawable kinds decode from their own package's resources. An id of 0 leaves b
			// null.
			if (isResource() || isIconPack()) {
				int id = getIconId(context);
				if (id != 0) {
					Resources res = isIconPack() ? context.getPackageManager().getResourcesForApplication(pkg)
							: context.getResources();
					b = BitmapFactory.decodeResource(res, id);
				}
			} else if (isManual()) {
				Uri u = getUri(context);
				// File URIs are decoded by path. Content and other URIs are read through the
				// content resolver.
				if ("file".equals(u.getScheme()))
					b = BitmapFactory.decodeFile(u.getPath());
				else {
					InputStream in = context.getContentResolver().openInputStream(u);
					try {
						b = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing package or an unreadable stream, is logged with the
			// label and leaves b null.
			Log.warn("ImageSource", label + ": " + getSourceName() + ": " + e.getMessage());
		}
		// Scaling happens only when both bounds are positive. E.g. a 400x200 image within 100x100
		// becomes 100x50.
		if (b != null && width > 0 && height > 0)
			b = BitmapUtil.shrink(b, width, height);
		return b;
	}

	public Bitmap load(Context context, int width, int height, String label) {
		return getBitmap(context, width, height, label);
	}

	public Bitmap loadBitmap(Context context, int width, int height, String label) {
		return getBitmap(context, width, height, label);
	}
}
