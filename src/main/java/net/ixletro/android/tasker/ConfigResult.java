/*
 * Pairs an imported item with an error text. failed looks only at error, which importItem sets
 * only together with a null item.
 */
package net.ixletro.android.tasker;

/** Result of importing one item into a store: the item, or an error text. */
public class ConfigResult {
	final Object item;
	final String error;

	ConfigResult(Object item, String error) {
		this.item = item;
		this.error = error;
	}

	boolean failed() {
		return error != null;
	}
}
