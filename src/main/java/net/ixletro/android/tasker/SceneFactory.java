/*
 * Supplies the fixed names of the built-in scenes and builds the block scene, which is one
 * full-size text element painted translucent black. setup prepares any scene before it is shown:
 * it turns fading on or off, and it fills in a context only when the scene has none.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

/** Names of the built-in scenes, the built-in block scene, and preparing a scene to show. */
public class SceneFactory {
	public static String popupSceneName() {
		return "Popup";
	}

	public static String menuSceneName() {
		return "Menu";
	}

	public static String textDialogSceneName() {
		return "Text Dialog";
	}

	public static String listDialogSceneName() {
		return "List Dialog";
	}

	public static String imageDialogSceneName() {
		return "Image Dialog";
	}

	public static String inputDialogSceneName() {
		return "Input Dialog";
	}

	public static String defaultBlockSceneName() {
		return "Block";
	}

	/** Icon name that stands for "no icon". */
	public static String getNoIconName() {
		return "none";
	}

	/** Full-display scene that darkens the screen, for the blocking overlay. */
	public static Scene buildBlockScene(Context c) {
		Scene s = new Scene(defaultBlockSceneName(), 0, 0);
		int all = ViewGroup.LayoutParams.MATCH_PARENT;
		SceneElement back = SceneElement.of("Background", SceneElement.Type.TEXT, 0, 0, all, all);
		// Both background colours get the same value: black with alpha 204 of 255, about 80%
		// opaque.
		back.bgStart = back.bgEnd = Color.argb(204, 0, 0, 0);
		back.hasBackground = true;
		s.addElement(back);
		return s;
	}

	/** keepSimple: show and hide the scene without fading. */
	public static void setup(Context c, boolean keepSimple, Scene s) {
		s.animated = !keepSimple;
		// Only a missing context is filled in, so one already set by SceneLookup.create is kept.
		if (s.context == null)
			s.context = c;
	}
}
