/*
 * Broadcasts a slot number to this app's package only, so its slot views can refresh; until
 * Settings.appContext is set it only logs a warning.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

/** Tells the app's slot views (tiles, widgets) that a slot's settings changed. */
public class SlotUpdater {
	static final String ACTION = "net.ixletro.android.tasker.SLOT_CHANGED";

	static void update(int slot) {
		Context ctx = Settings.appContext;
		if(ctx == null)
			Log.warn("Slot", "update " + slot + ": no context yet");
		else
			ctx.sendBroadcast(new Intent(ACTION).setPackage(ctx.getPackageName()).putExtra("slot", slot));
	}
}
