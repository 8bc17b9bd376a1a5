/*
 * Routes each broadcast by comparing its action with three actions in the app's package; every
 * other action, a null one included, ends in MonitorService.handleIntent.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's broadcasts to itself: wait alarms (WILLYUM) wake ExecuteService, notification and tile buttons
 * (WIDICKYUM) run their bundled action with the passed local variables, SMS send results (SMSEY) are logged;
 * other events (tile and notification taps, grabbed media buttons) go to the monitor.
 */
public class ReceiverStaticInternal extends BroadcastReceiver {
	private static final String PKG = "net.ixletro.android.tasker.";

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// String.valueOf turns a null action into "null", so the comparisons below never throw.
		String action = String.valueOf(intent.getAction());
		Log.debug("R", "receive " + action);
		if (action.equals(PKG + "WILLYUM"))
			ExecuteService.startServiceSafely(ctx, new Intent(ctx, ExecuteService.class).setAction(action));
		else if (action.equals(PKG + "WIDICKYUM")) {
			Bundle a = intent.getBundleExtra("mcro");
			// A button intent without its action bundle does nothing.
			if (a != null)
				ExecuteService.runActionsWithVars(ctx, new Action[] { new Action(a) }, 5, true, null, null,
						intent.getBundleExtra("lvars"), null);
		} else if (action.equals(PKG + "SMSEY")) {
			// The result code is the one the SMS send reported back through this broadcast.
			if (getResultCode() == Activity.RESULT_OK)
				Log.info("R", "SMS sent to " + intent.getData());
			else
				Log.warn("R", "SMS to " + intent.getData() + " failed, code " + getResultCode());
		} else
			MonitorService.handleIntent(ctx, intent);
	}
}
