// Stand-in for the support library's notification helper for platforms with actions, priority
// and big styles (as NotificationHelper's FullImpl calls it); not usable from any registry. Built
// on android.app.Notification.Builder and its BigTextStyle, InboxStyle and BigPictureStyle.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class FullNotificationBuilder {

	private final Notification.Builder builder;

	/**
	 * The third text becomes the sub text; showWhen is passed to setUsesChronometer.
	 */
	@SuppressWarnings("deprecation")
	public FullNotificationBuilder(Context context, Notification notification, CharSequence title, CharSequence text,
			CharSequence subText, RemoteViews contentView, int number, PendingIntent contentIntent,
			PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress,
			boolean indeterminate, boolean showWhen, int priority, CharSequence contentInfo) {
		builder = ExtendedNotificationBuilder.base(context, notification, title, text, contentView, number, contentIntent, fullScreenIntent, largeIcon)
				.setSubText(subText)
				.setProgress(progressMax, progress, indeterminate)
				.setUsesChronometer(showWhen)
				.setPriority(priority)
				.setContentInfo(contentInfo);
	}

	@SuppressWarnings("deprecation")
	public void addAction(int icon, CharSequence title, PendingIntent intent) {
		builder.addAction(icon, title, intent);
	}

	@SuppressWarnings("deprecation")
	public void addBigTextStyle(CharSequence title, boolean summarySet, CharSequence summary, CharSequence bigText) {
		Notification.BigTextStyle style = new Notification.BigTextStyle(builder).setBigContentTitle(title).bigText(bigText);
		if (summarySet) {
			style.setSummaryText(summary);
		}
	}

	@SuppressWarnings("deprecation")
	public void addInboxStyle(CharSequence title, boolean summarySet, CharSequence summary, ArrayList<CharSequence> lines) {
		Notification.InboxStyle style = new Notification.InboxStyle(builder).setBigContentTitle(title);
		if (summarySet) {
			style.setSummaryText(summary);
		}
		for (CharSequence line : lines) {
			style.addLine(line);
		}
	}

	/**
	 * The large icon replaces the notification's one in the expanded view only when showLargeIcon.
	 */
	@SuppressWarnings("deprecation")
	public void addBigPictureStyle(CharSequence title, boolean summarySet, CharSequence summary, Bitmap bigPicture,
			Bitmap largeIcon, boolean showLargeIcon) {
		Notification.BigPictureStyle style = new Notification.BigPictureStyle(builder).setBigContentTitle(title).bigPicture(bigPicture);
		if (showLargeIcon) {
			style.bigLargeIcon(largeIcon);
		}
		if (summarySet) {
			style.setSummaryText(summary);
		}
	}

	public Notification build() {
		return builder.build();
	}
}
