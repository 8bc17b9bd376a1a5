/*
 * Wraps Context.getSystemService so that a failure or a missing service is logged with a tag and
 * the caller's name, and null is returned instead of an exception. getSystemService also creates
 * the notification channel whenever the notification manager is asked for. sendMediaKey builds one
 * KeyEvent and sends it either to a single package or to the audio system.
 */
package net.ixletro.android.tasker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/** System service lookups with logging of who asked when one is missing. */
public class ServiceLocator {

	public static Object getService(Context ctx, String name, String tag, String caller) {
		Object service = null;
		// A thrown exception is logged, and the null check below also warns, so a failure produces
		// two log lines.
		try {
			service = ctx.getSystemService(name);
		} catch (Exception e) {
			Log.exception(tag, caller + ": get service " + name, e);
		}
		if (service == null)
			Log.warn(tag, caller + ": no service " + name);
		return service;
	}

	public static Object getSystemService(Context ctx, String name, String tag, String caller) {
		Object service = getService(ctx, name, tag, caller);
		// notifications are posted through this manager: their channel must exist (API 26+)
		if (service instanceof NotificationManager)
			NotificationUtil.createChannel(ctx);
		return service;
	}

	/**
	 * Sends one media key event: to the given package as a media button broadcast, otherwise
	 * to the audio system, which hands it to the active media session.
	 */
	public static void sendMediaKey(Context ctx, String pkg, long downTime, long eventTime, int action, int keyCode, int repeat) {
		KeyEvent event = new KeyEvent(downTime, eventTime, action, keyCode, repeat);
		if (pkg != null) {
			Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
			i.setPackage(pkg);
			i.putExtra(Intent.EXTRA_KEY_EVENT, event);
			// As an ordered broadcast it reaches the package's receivers one after another, and
			// any of them may abort it.
			ctx.sendOrderedBroadcast(i, null);
		} else {
			// Without an AudioManager, the key is dropped after the warning.
			AudioManager am = (AudioManager) getService(ctx, Context.AUDIO_SERVICE, "SL", "sendMediaKey");
			if (am != null)
				am.dispatchMediaKeyEvent(event);
		}
	}
}
