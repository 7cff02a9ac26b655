/*
 * Robolectric tests that build, post and cancel local notifications, then read back what was
 * posted through the notification manager's shadow, looked up by id. Each test uses the default
 * application. The message-icon and push-statistic checks read their results from a
 * LocationDatabase on that application.
 */
package com.kl.kitlocate.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocalNotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void sendPostsTheNotificationAndCancelRemovesIt() {
		// send() returns true here, and the notification is posted under id 7.
		assertTrue(new KLLocalNotification(app, "Your parking ends in 10 minutes", android.R.drawable.ic_dialog_info)
				.setContentTitle("Parking").setSubText("Zone B").setVibrate(true).setDefaultSound(false)
				.setNotificationID(7).send());
		Notification posted = notifications.getNotification(7);
		assertEquals("Parking", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your parking ends in 10 minutes", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Zone B", posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals(android.R.drawable.ic_dialog_info, posted.getSmallIcon().getResId());
		// Vibration on with the default sound off leaves DEFAULT_VIBRATE as the only default flag.
		assertEquals(Notification.DEFAULT_VIBRATE, posted.defaults);

		KLLocalNotification.cancel(app, 7);
		assertNull(notifications.getNotification(7));
	}

	@Test
	public void aMessageGivenNoIconShowsTheAppsMessageIcon() throws Exception {
		KLLocation.setKitLocateMessageIcon(app, "indicator_icon");
		LocationDatabase db = new LocationDatabase(app);
		// The icon name may not be stored at once, so the test polls the database for up to 5 s
		// before sending.
		assertTrue(TestHost.await(() -> db.getStringSetting(KLConstants.MESSAGE_ICON) != null, 5000));
		// Icon 0 is the case of no icon given.
		assertTrue(new KLLocalNotification(app, "Welcome back", 0).setNotificationID(8).send());
		// The expected id is the drawable named "indicator_icon", resolved in the app's own
		// package.
		assertEquals(app.getResources().getIdentifier("indicator_icon", "drawable", app.getPackageName()),
				notifications.getNotification(8).getSmallIcon().getResId());
	}

	@Test
	public void defaultIdAndMonitorOpenRecordThePushStatistic() {
		// No id is set, so the notification is looked up under 100 below.
		assertTrue(new KLLocalNotification(app, "Welcome back", android.R.drawable.ic_dialog_info).setMonitorOpen(true).setVibrate(true).send());
		// The default sound is on unless turned off, and vibration comes with it
		Notification posted = notifications.getNotification(100);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, posted.defaults);
		LocationDatabase db = new LocationDatabase(app);
		// Monitoring the open stores a last push time above zero.
		assertTrue(db.getLongSetting(KLConstants.LAST_PUSH_TIME) > 0);
		ArrayList<ArrayList<String>> statistics = db.getStatistics(new ArrayList<Long>(), false);
		// One statistics row must start with "PUSH_SENT"; the assertion message prints all rows on
		// failure.
		assertTrue(statistics.toString(), statistics.toString().contains("[\"PUSH_SENT\","));

		// Cancel without an id leaves no notification posted, including the one under 100.
		KLLocalNotification.cancel(app);
		assertEquals(0, notifications.size());
	}
}
