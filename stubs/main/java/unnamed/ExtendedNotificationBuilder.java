// Stand-in for the support library's notification helper for platforms with
// Notification.Builder but no progress bar (as NotificationHelper's ExtendedImpl calls it); not
// usable from any registry. Built on android.app.Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class ExtendedNotificationBuilder {

	/**
	 * The third text becomes the content info.
	 */
	@SuppressWarnings("deprecation")
	public static Notification build(Context context, Notification notification, CharSequence title, CharSequence text,
			CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon) {
		return base(context, notification, title, text, contentView, number, contentIntent, fullScreenIntent, largeIcon)
				.setContentInfo(info)
				.build();
	}

	/**
	 * A builder holding what the given notification carries plus the common contents; shared by
	 * the three notification builders.
	 */
	@SuppressWarnings("deprecation")
	static Notification.Builder base(Context context, Notification notification, CharSequence title, CharSequence text,
			RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon) {
		return new Notification.Builder(context)
				.setWhen(notification.when)
				.setSmallIcon(notification.icon, notification.iconLevel)
				.setContent(contentView)
				.setTicker(notification.tickerText)
				.setSound(notification.sound, notification.audioStreamType)
				.setVibrate(notification.vibrate)
				.setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
				.setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				.setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
				.setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				.setDefaults(notification.defaults)
				.setDeleteIntent(notification.deleteIntent)
				.setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(number)
				.setContentIntent(contentIntent)
				.setLargeIcon(largeIcon);
	}
}
