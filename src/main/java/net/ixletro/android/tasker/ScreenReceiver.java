/*
 * On screen on or off, re-arms the service's pending wait alarm, with AlarmUtils.shouldWake
 * deciding the wake choice for the new screen state. Any action other than ACTION_SCREEN_ON counts
 * as off.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by ExecuteService for screen on/off: a pending wait alarm is set again, waking or not as the screen now needs. */
public class ScreenReceiver extends BroadcastReceiver {
	private final ExecuteService service;

	ScreenReceiver(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
		Log.debug("E", "screen on: " + screenOn);
		// Nothing is re-armed when no wait alarm is pending.
		if (service.alarmIntent != null)
			ExecuteService.updateWaitAlarmFor(service, (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE),
					AlarmUtils.shouldWake(ctx, screenOn), "screen");
	}
}
