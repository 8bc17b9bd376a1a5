/*
 * Holds the stored configuration in maps that keep insertion order, and turns it to and from a
 * Bundle. All map access synchronizes on the registry; sceneHasElement goes through the
 * synchronized getScene. Locking has two layers: the locked set names single scenes, and
 * checkLocks recomputes lockAll from whether lockPackage is installed. isSceneLocked therefore
 * reflects the package only after checkLocks has run.
 */
package net.ixletro.android.tasker;

import android.content.pm.PackageManager;
import android.os.Bundle;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The user's named tasks, scenes and profiles. Locks: names under "locked" are locked; with a lock
 * package set, everything is locked while that package is not installed (implicit lock).
 */
public class SceneRegistry {
	/**
	 * Iteration follows insertion order, and pack relies on this when walking the maps.
	 */
	final Map<String, Task> tasks = new LinkedHashMap<>();
	final Map<String, Scene> scenes = new LinkedHashMap<>();
	final Map<String, Boolean> profiles = new LinkedHashMap<>();
	final Set<String> locked = new HashSet<>();
	/**
	 * null means there is no lock package, and checkLocks then leaves lockAll false.
	 */
	String lockPackage = null;
	/**
	 * Starts false and is changed only by checkLocks.
	 */
	private boolean lockAll = false;

	synchronized boolean hasTask(String name) {
		return tasks.containsKey(name);
	}

	synchronized Task getTask(String name) {
		return tasks.get(name);
	}

	synchronized boolean hasScene(String name) {
		return scenes.containsKey(name);
	}

	synchronized Scene getScene(String name) {
		return scenes.get(name);
	}

	synchronized void checkLocks(PackageManager pm) {
		// Reset first, so a lock package that has since been installed clears the lock.
		lockAll = false;
		if(lockPackage != null) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that isn't installed;
				// that is the only case that sets lockAll.
				pm.getPackageInfo(lockPackage, 0);
			} catch(PackageManager.NameNotFoundException e) {
				lockAll = true;
			}
		}
	}

	synchronized boolean isSceneLocked(String name) {
		return lockAll || locked.contains(name);
	}

	boolean sceneHasElement(String sceneName, String elementName, boolean quiet) {
		Scene stored = getScene(sceneName);
		// Reads the stored definition, not a live scene from SceneLookup.
		boolean has = stored != null && stored.getElement(elementName) != null;
		if(!has && !quiet)
			Log.debug("Config", "scene " + sceneName + ": no element " + elementName);
		return has;
	}

	/** Fills this registry from a packed configuration (see ConfigStore.pack). */
	synchronized void unpack(Bundle data) {
		// Entries are added to what is already here: an entry with the same name is overwritten,
		// others stay, and nothing is cleared first.
		Bundle t = data.getBundle("tasks");
		if(t != null)
			for(String name : t.keySet())
				tasks.put(name, new Task(new BundleData(t.getBundle(name))));
		Bundle s = data.getBundle("scenes");
		if(s != null)
			for(String name : s.keySet()) {
				Bundle size = s.getBundle(name);
				// Each scene's bundle holds its size, its overlay flag and a list of elements.
				Scene scene = new Scene(name, size.getInt("w"), size.getInt("h"));
				scene.overlay = size.getBoolean("ov");
				java.util.ArrayList<Bundle> els = size.getParcelableArrayList("els");
				if(els != null)
					for(Bundle e : els) {
						// The type is rebuilt from its ordinal, so SceneElement.Type must keep the
						// order pack wrote; only name, type, bounds and text come back.
						SceneElement el = SceneElement.of(e.getString("n"), SceneElement.Type.values()[e.getInt("t")],
							e.getInt("x"), e.getInt("y"), e.getInt("w"), e.getInt("h"));
						el.text = e.getString("tx");
						scene.addElement(el);
					}
				scenes.put(name, scene);
			}
		Bundle p = data.getBundle("profiles");
		if(p != null)
			for(String name : p.keySet())
				profiles.put(name, p.getBoolean(name));
		// locked is merged with what is already there, while lockPackage is replaced and becomes
		// null when the key is missing.
		if(data.getStringArrayList("locked") != null)
			locked.addAll(data.getStringArrayList("locked"));
		lockPackage = data.getString("lockpkg");
	}

	synchronized Bundle pack() {
		Bundle data = new Bundle();
		Bundle t = new Bundle();
		for(Map.Entry<String, Task> e : tasks.entrySet())
			t.putBundle(e.getKey(), e.getValue().pack(0).toBundle());
		data.putBundle("tasks", t);
		Bundle s = new Bundle();
		for(Scene scene : scenes.values()) {
			Bundle size = new Bundle();
			size.putInt("w", scene.getWidth());
			size.putInt("h", scene.getHeight());
			size.putBoolean("ov", scene.isOverlay());
			java.util.ArrayList<Bundle> els = new java.util.ArrayList<>();
			for(SceneElement el : scene.getElements()) {
				Bundle e = new Bundle();
				e.putString("n", el.getName());
				e.putInt("t", el.getType().ordinal());
				e.putInt("x", el.x);
				e.putInt("y", el.y);
				e.putInt("w", el.width);
				e.putInt("h", el.height);
				// Only these six element fields are written; any other element state is not
				// stored.
				e.putString("tx", el.text);
				els.add(e);
			}
			size.putParcelableArrayList("els", els);
			s.putBundle(scene.getName(), size);
		}
		data.putBundle("scenes", s);
		Bundle p = new Bundle();
		for(Map.Entry<String, Boolean> e : profiles.entrySet())
			p.putBoolean(e.getKey(), e.getValue());
		data.putBundle("profiles", p);
		// The set is copied into an ArrayList because Bundle holds string lists, not sets.
		data.putStringArrayList("locked", new java.util.ArrayList<>(locked));
		data.putString("lockpkg", lockPackage);
		return data;
	}
}
