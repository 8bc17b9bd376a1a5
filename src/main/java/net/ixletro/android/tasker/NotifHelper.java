/*
 * Static checks of the platform level, plus thin wrappers that apply builder settings: they clamp
 * the priority and attach the app channel.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;

/** Notification.Builder calls that depend on the platform level. */
public class NotifHelper {
	/** The channel every notification of the app is posted on (API 26+). */
	static final String CHANNEL_ID = "tasks";

	public static boolean canUseIconObjects() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean supportsActions() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean supportsPriority() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static void setSmallIcon(Notification.Builder builder, Icon icon) {
		builder.setSmallIcon(icon);
	}

	/** Priority from -2 (min) to 2 (max); values outside are clamped. */
	public static void setPriority(Notification.Builder builder, int priority) {
		// Example: 5 becomes 2 and -7 becomes -2.
		builder.setPriority(Math.max(Notification.PRIORITY_MIN, Math.min(Notification.PRIORITY_MAX, priority)));
	}

	public static void addAction(Notification.Builder builder, int icon, String title, PendingIntent intent) {
		// the icon is a resource of this app (0 = none)
		builder.addAction(icon, title, intent);
	}

	/** On API 26+ the notification goes on the app channel (NotificationUtil.createChannel makes it). */
	public static Notification build(Notification.Builder builder) {
		// On API 26 and later a notification without a channel is not shown, so the channel id is
		// set before build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setChannelId(CHANNEL_ID);
		return builder.build();
	}
}
