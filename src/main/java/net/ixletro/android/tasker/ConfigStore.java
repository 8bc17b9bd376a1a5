/*
 * Keeps one lazily loaded ConfigStore per ConfigState in a static array, each slot guarded by its
 * own lock object. The first get for a state reads config.dat into a new store. setState with
 * release drops that store so the next get rereads the file, and setStore installs one directly.
 * An import decodes a Base64 task, adds it under its name and rewrites the whole file from this
 * store.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The stored configuration. The active copy is what tasks run from, the passive one what the UI shows;
 * both are read from config.dat in the app's files dir, a Parcel-marshalled Bundle (SceneRegistry.pack).
 * Imported items are Base64 text of such a Bundle.
 */
public class ConfigStore extends SceneRegistry {
	static final String FILE_NAME = "config.dat";

	/**
	 * One lock per ConfigState, in ordinal order; the array's length has to match the number of
	 * states.
	 */
	static final Object[] locks = { new Object(), new Object() };
	/**
	 * A slot is null until first loaded, and null again after release.
	 */
	private static final ConfigStore[] stores = new ConfigStore[ConfigState.values().length];

	static Task newTask() {
		return new Task(new BundleData(null));
	}

	static Task createTask() {
		return newTask();
	}

	static ConfigStore get(Context ctx) {
		return getActive(ctx);
	}

	static ConfigStore getInstance(Context ctx) {
		return getActive(ctx);
	}

	static SceneRegistry getData(Context ctx) {
		return getActive(ctx);
	}

	static SceneRegistry getDataForUi(Context ctx) {
		return getPassive(ctx);
	}

	static TemplateStore getTemplates(Context ctx) {
		// Makes a new TemplateStore over the active store on each call.
		return new TemplateStore(getActive(ctx));
	}

	static ConfigStore getActive(Context ctx) {
		return load(ctx, ConfigState.Active);
	}

	static ConfigStore getPassive(Context ctx) {
		return load(ctx, ConfigState.Passive);
	}

	/** The UI copy if loaded, otherwise the active one. */
	static ConfigStore peek(Context ctx) {
		// Holds the passive lock while getActive takes the active one, so the locks are taken in
		// the order passive, then active.
		synchronized(locks[ConfigState.Passive.ordinal()]) {
			ConfigStore store = stores[ConfigState.Passive.ordinal()];
			return store != null ? store : getActive(ctx);
		}
	}

	static boolean isLoaded(ConfigState state) {
		synchronized(locks[state.ordinal()]) {
			return stores[state.ordinal()] != null;
		}
	}

	/** With release true the copy is dropped; it is read again from the file when next needed. */
	static void setState(ConfigState state, boolean release) {
		// With release false, the loaded copy stays in place.
		if(release)
			synchronized(locks[state.ordinal()]) {
				stores[state.ordinal()] = null;
			}
	}

	/** Makes store the copy for state. */
	static void setStore(ConfigState state, ConfigStore store) {
		synchronized(locks[state.ordinal()]) {
			stores[state.ordinal()] = store;
		}
	}

	/** Stored tasks with this id may be queued more than once only with collision mode 2; tasks not stored always may. */
	static boolean allowsMultiple(int taskId) {
		ConfigStore store;
		// Reads the slot without loading it, so every id allows multiple before the active copy is
		// loaded.
		synchronized(locks[ConfigState.Active.ordinal()]) {
			store = stores[ConfigState.Active.ordinal()];
		}
		if(store != null)
			synchronized(store) {
				// The first task with a matching id decides.
				for(Task task : store.tasks.values())
					if(task.getTaskId() == taskId)
						return task.getCollisionMode() == 2;
			}
		return true;
	}

	private static ConfigStore load(Context ctx, ConfigState state) {
		synchronized(locks[state.ordinal()]) {
			ConfigStore store = stores[state.ordinal()];
			// The slot is checked and filled under the same lock, so two threads asking at once
			// load the file only once.
			if(store == null) {
				store = new ConfigStore();
				File file = new File(ctx.getFilesDir(), FILE_NAME);
				// A missing file gives an empty store. A file that fails to parse is logged, and
				// the store is still kept, so later calls don't retry.
				if(file.exists() && !store.load(ctx, "load" + state, file.getPath()))
					Log.error("Config", "bad config file " + file);
				stores[state.ordinal()] = store;
			}
			return store;
		}
	}

	/** Reads a config file (path absolute, or in the files dir) into this store. */
	boolean load(Context ctx, String tag, String path) {
		File file = new File(path);
		if(!file.isAbsolute())
			file = new File(ctx.getFilesDir(), path);
		// DocFileAccess.readBytes, as java.nio.file is there only from Android 8
		byte[] data = DocFileAccess.readBytes(ctx, file);
		if(data == null)
			return false;
		try {
			// Parse errors from the Parcel or the Bundle arrive as RuntimeException and end up as
			// false.
			unpack(unmarshall(data));
			return true;
		} catch(RuntimeException e) {
			Log.error("Config", tag + ": " + file + ": " + e);
			return false;
		}
	}

	/** Adds one task (type 0), given as Base64 text of its packed Bundle, and saves the store. */
	ConfigResult importItem(Context ctx, String data, int type) {
		// Only tasks are supported; any other type fails before decoding.
		if(type != 0)
			return new ConfigResult(null, "unknown item type " + type);
		Task task;
		try {
			// Base64.decode throws IllegalArgumentException on bad input; it is caught below along
			// with the parcel errors.
			task = new Task(new BundleData(unmarshall(Base64.decode(data, Base64.DEFAULT))));
		} catch(RuntimeException e) {
			return new ConfigResult(null, e.toString());
		}
		synchronized(this) {
			// Keyed by name, so an imported task whose name is already stored replaces the stored
			// one.
			tasks.put(task.getName(), task);
		}
		// Rewrites the whole store to config.dat, whichever state this store serves.
		save(ctx);
		return new ConfigResult(task, null);
	}

	void save(Context ctx) {
		Parcel parcel = Parcel.obtain();
		// Truncates the file and writes the packed Bundle to it; the parcel is recycled on every
		// path.
		try(FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE_NAME))) {
			parcel.writeBundle(pack());
			out.write(parcel.marshall());
		} catch(IOException e) {
			Log.error("Config", "save: " + e);
		} finally {
			parcel.recycle();
		}
	}

	static Bundle unmarshall(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end, so it is rewound before reading.
			parcel.setDataPosition(0);
			// The app's class loader lets readBundle restore the app's own Parcelable values.
			return parcel.readBundle(ConfigStore.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}

	synchronized boolean hasProfile(String name) {
		return profiles.containsKey(name);
	}

	synchronized boolean isProfileActive(String name) {
		// An unknown name reads as inactive.
		return Boolean.TRUE.equals(profiles.get(name));
	}

	synchronized void setProfileActive(String name, boolean active) {
		// Adds the profile when it isn't stored yet.
		profiles.put(name, active);
	}

	synchronized int getActiveCount() {
		int count = 0;
		for(Map.Entry<String, Boolean> e : profiles.entrySet())
			if(e.getValue())
				count++;
		return count;
	}

	/** A fresh copy of the stored scene, to be made live. */
	Scene loadScene(String name) {
		Scene scene = getScene(name);
		// The stored scene itself is not handed out; callers get what copy returns.
		return scene == null ? null : scene.copy();
	}
}
