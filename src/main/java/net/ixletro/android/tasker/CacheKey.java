/*
 * A slot number with value equality, so a new key for the same slot finds the same map entry; slot
 * 3's file is bitmap3.png.
 */
package net.ixletro.android.tasker;

/** A slot of the bitmap cache, by number. */
public final class CacheKey {
	final int slot;

	CacheKey(int slot) {
		this.slot = slot;
	}

	/** Name of the slot's stored copy in the app's files. */
	String fileName() {
		return "bitmap" + slot + ".png";
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CacheKey && ((CacheKey) o).slot == slot;
	}

	@Override
	public int hashCode() {
		return slot;
	}
}
