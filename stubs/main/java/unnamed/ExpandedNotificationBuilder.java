// Stand-in for the support library's notification helper for platforms with a progress bar but
// no styles (as NotificationHelper's ExpandedImpl calls it); not usable from any registry. Built
// on android.app.Notification.Builder.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

public class ExpandedNotificationBuilder {

	/**
	 * As ExtendedNotificationBuilder.build, plus the progress bar.
	 */
	@SuppressWarnings("deprecation")
	public static Notification build(Context context, Notification notification, CharSequence title, CharSequence text,
			CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress,
			boolean indeterminate) {
		return ExtendedNotificationBuilder.base(context, notification, title, text, contentView, number, contentIntent, fullScreenIntent, largeIcon)
				.setContentInfo(info)
				.setProgress(progressMax, progress, indeterminate)
				.build();
	}
}
