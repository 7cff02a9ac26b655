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
	public static Notification build(Context context, Notification n, CharSequence title, CharSequence text,
			CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon) {
		return base(context, n, title, text, contentView, number, contentIntent, fullScreenIntent, largeIcon)
				.setContentInfo(info)
				.build();
	}

	/**
	 * A builder holding what the given notification carries plus the common contents; shared by
	 * the three notification builders.
	 */
	@SuppressWarnings("deprecation")
	static Notification.Builder base(Context context, Notification n, CharSequence title, CharSequence text,
			RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon) {
		return new Notification.Builder(context)
				.setWhen(n.when)
				.setSmallIcon(n.icon, n.iconLevel)
				.setContent(contentView)
				.setTicker(n.tickerText)
				.setSound(n.sound, n.audioStreamType)
				.setVibrate(n.vibrate)
				.setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
				.setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				.setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
				.setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				.setDefaults(n.defaults)
				.setDeleteIntent(n.deleteIntent)
				.setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(number)
				.setContentIntent(contentIntent)
				.setLargeIcon(largeIcon);
	}
}
