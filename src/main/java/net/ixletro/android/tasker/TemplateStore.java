/*
 * Wraps a ConfigStore: hasScene and getScene pass the name straight to hasScene and loadScene.
 */
package net.ixletro.android.tasker;

/** Stored scenes used as templates for dialogs: each one handed out is a fresh copy to change. */
public class TemplateStore {
	private final ConfigStore store;

	public TemplateStore(ConfigStore store) {
		this.store = store;
	}

	public boolean hasScene(String name) {
		return store.hasScene(name);
	}

	public Scene getScene(String name) {
		return store.loadScene(name);
	}
}
