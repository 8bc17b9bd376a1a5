/*
 * Posts and cancels notifications tagged with an icon pack's package, so one (package, id) pair
 * both shows and removes a notification. notify first makes sure the app channel exists, then
 * rebuilds the given notification with the pack's icon, title, text and tap intent.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * Notifications whose small icon is a resource of an icon pack. They are posted with the pack's
 * package as tag, so the same (package, id) pair cancels them.
 */
public class NotificationUtil {
	private static final String TAG = "NU";

	/** The resource id of a drawable in an icon pack, or -1 when the pack or the name is missing. */
	public static int getIconPackResourceId(PackageManager pm, String pkg, String name) {
		try {
			Resources res = pm.getResourcesForApplication(pkg);
			int id = res.getIdentifier(name, "drawable", pkg);
			// getIdentifier returns 0 for an unknown name, which is mapped to -1 so callers test a
			// single sentinel.
			return id == 0 ? -1 : id;
		} catch (PackageManager.NameNotFoundException e) {
			Log.warn(TAG, "icon pack not installed: " + pkg);
			return -1;
		}
	}

	/** Posts the notification with its small icon taken from pkg (the id in notification.icon). */
	public static void notify(Context ctx, String pkg, int id, Notification notification, String title, String text, PendingIntent intent) {
		// On API 26 and later the channel has to exist before posting, and creating it on every
		// call is harmless.
		createChannel(ctx);
		// recoverBuilder starts from the given notification, so its other settings are kept;
		// notification.icon must be the id of a drawable inside pkg.
		Notification.Builder b = Notification.Builder.recoverBuilder(ctx, notification)
				.setSmallIcon(Icon.createWithResource(pkg, notification.icon))
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent);
		// The notification is posted with pkg as its tag, so cancel(ctx, pkg, id) removes exactly
		// this notification.
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
			Log.error(TAG, "notify: no notification manager");
		else
			nm.notify(pkg, id, NotifHelper.build(b));
	}

	public static void cancel(Context ctx, String pkg, int id) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(pkg, id);
	}

	/** Makes the app's notification channel (API 26+); creating it again changes nothing. */
	static void createChannel(Context ctx) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is named after the app and uses default importance.
			if (nm != null)
				nm.createNotificationChannel(new NotificationChannel(NotifHelper.CHANNEL_ID,
						ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}
