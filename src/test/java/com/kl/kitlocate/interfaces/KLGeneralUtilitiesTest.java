/*
 * Tests KLGeneralUtilities and related helpers under Robolectric, with a fresh TestHost for each
 * test. One test builds the error-code list from the key format, permissions, declared services
 * and provider state. Another checks the names derived from the package given to initKitLocate and
 * the screen receiver that init registers. The rest cover distance and speed math against a
 * hand-computed equatorial distance, time formatting, the provider-alert dialog, wake-lock tasks
 * and WakeLockTimer release, squelch-window arithmetic in AppUtils, and reading back user
 * settings.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.services.KLRescueService;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.AppUtils;
import unnamed.LocationDatabase;
import unnamed.ServerCommunicator;
import unnamed.TestHost;
import unnamed.WakeLockTimer;

@RunWith(RobolectricTestRunner.class)
public class KLGeneralUtilitiesTest {

	// 0.01 degree of latitude at the equator: the WGS84 meridian radius of curvature there,
	// a(1 - e^2) = 6335439 m, times 0.01 * pi / 180
	private static final float METERS = 1105.74f;

	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Switches the shadow LocationManager's GPS and network providers on or off; the error-code
	 * and dialog checks read this state.
	 */
	private void providers(boolean gps, boolean network) {
		LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	/**
	 * Builds a fix on the prime meridian with its fix time and received time both set to the given
	 * instant, so whichever time the code reads, two fixes built 100000 ms apart are 100 s apart.
	 */
	private static KLLocationValue location(float latitude, float accuracy, long time) {
		KLLocationValue value = new KLLocationValue();
		value.setLatitude(latitude);
		value.setLongitude(0f);
		value.setAccuracy(accuracy);
		value.setTime(new Date(time));
		value.setReceivedTime(new Date(time));
		return value;
	}

	@Test
	public void errorCodesListWhatTheSetUpLacks() {
		providers(true, true);
		// With both providers on and the host's own key, the list is empty.
		assertEquals(Collections.emptyList(), KLGeneralUtilities.getAllKitLocateErrorCodes(host.app, host.key));

		shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(host.app.getPackageManager()).removeService(new ComponentName(host.app, KLRescueService.class));
		providers(true, false);
		// The four problems come in this order: key format, missing fine location permission,
		// missing rescue service, network provider off; GPS being on adds no entry.
		assertEquals(Arrays.asList("Developer key is not in the format of UUID not-a-key",
				"Missing permission android.permission.ACCESS_FINE_LOCATION",
				"Missing service com.kl.KLRescueService",
				"User location network is disabled"), KLGeneralUtilities.getAllKitLocateErrorCodes(host.app, "not-a-key"));
	}

	@Test
	public void namesCarryTheInitPackageAndTheScreenStateIsFollowed() throws Exception {
		// Before init the action carries a default package prefix; after init each name is the
		// package passed to initKitLocate plus a fixed kitlocate suffix.
		assertEquals("com.kl.kitlocate.kitlocate.KITLOCATE", KLGeneralUtilities.getBroadcastActionKitLocate(host.app));
		KLGeneralUtilities.initKitLocate(host.app, "com.example.shop", host.key, false);
		// initKitLocate returns before its work is done, so the test waits until the server knows
		// a user and the server traffic goes idle before it reads the stored names.
		assertTrue(TestHost.await(() -> !host.server.getUserIds().isEmpty(), 30000));
		assertTrue(TestHost.await(() -> ServerCommunicator.waitForIdle(100), 30000));
		assertEquals("com.example.shop", KLGeneralUtilities.getPackageName(host.app));
		assertEquals("com.example.shop.kitlocate.KITLOCATE", KLGeneralUtilities.getBroadcastActionKitLocate(host.app));
		assertEquals("com.example.shop.kitlocate.PUSH_RECEIVED", KLGeneralUtilities.getBroadcastActionPushReceived(host.app));
		assertEquals("com.example.shop.kitlocate.BROADCAST", KLGeneralUtilities.getBroadcastPermissions(host.app));

		// Init registered the screen receiver
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before
		// isScreenOff is read.
		ShadowLooper.idleMainLooper();
		assertTrue(KLApplication.isScreenOff(host.app, false));
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertFalse(KLApplication.isScreenOff(host.app, false));
	}

	@Test
	public void distancesAndSpeedsMatchHandComputedValues() {
		// The geofence sits at 0,0 and the two fixes lie 0.01 degree apart on the meridian, so
		// every distance below starts from METERS; the 0.5 m tolerance covers float rounding.
		KLGeofence geofence = new KLGeofence(0f, 0f, 100f, KLGeofence.Type.IN);
		KLLocationValue first = location(0.01f, 50f, 1000000L);
		KLLocationValue second = location(0f, 30f, 1100000L);
		assertEquals(METERS, KLGeneralUtilities.calcDistanceBetweenInMeters(0f, 0f, 0.01f, 0f), 0.5f);
		assertEquals(METERS, KLGeneralUtilities.calcDistanceBetweenInMeters(geofence, new KLGeofence(0.01f, 0f, KLGeofence.Type.OUT)), 0.5f);
		// The accuracy flags take the location's accuracy off the distance
		assertEquals(METERS, KLGeneralUtilities.calcDistanceBetweenInMeters(host.app, geofence, first, false), 0.5f);
		// With the flag true, only the fix's 50 m accuracy is subtracted (1105.74 - 50 = 1055.74);
		// the geofence's 100 m radius is not.
		assertEquals(METERS - 50, KLGeneralUtilities.calcDistanceBetweenInMeters(host.app, geofence, first, true), 0.5f);
		assertEquals(METERS - 50, KLGeneralUtilities.calcDistanceBetweenInMeters(host.app, 0f, 0f, first, true), 0.5f);
		// Between two fixes, the two flags take off both accuracies, 50 + 30 = 80 m, which gives
		// about 1025.74 m.
		assertEquals(METERS - 80, KLGeneralUtilities.calcDistanceBetweenInMeters(host.app, first, second, true, true), 0.5f);
		// 100 s apart
		assertEquals(METERS / 100, KLGeneralUtilities.calcSpeedInMetersPerSecondBetweenLocations(host.app, first, second, false, false), 0.005f);
	}

	@Test
	public void timeStringsEndInTheMilliseconds() {
		// The calendar is built in the default time zone, so the expected strings hold only if the
		// formatter uses that zone too.
		long time = new GregorianCalendar(2023, Calendar.MARCH, 14, 15, 9, 26).getTimeInMillis() + 535;
		assertEquals("14/03/2023 15:09:26.535", KLGeneralUtilities.convertTimeToString(time));
		assertEquals("15:09:26.535", KLGeneralUtilities.timeToHourString(time, true));
		assertEquals("15:09:26", KLGeneralUtilities.timeToHourString(time, false));
		// Subtracting 528 ms leaves 7 ms, which is padded to three digits as 007.
		assertEquals("15:09:26.007", KLGeneralUtilities.timeToHourString(time - 528, true));
	}

	@Test
	public void providerCheckShowsItsDialogWhenAProviderIsOff() {
		// A started activity is needed because the check shows an AlertDialog on it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		providers(true, false);
		// GPS on and network off: the two-boolean overload returns false and shows its built-in
		// network message.
		assertFalse(KLGeneralUtilities.checkLocationProvidersEnabledAndAlertMessageIfNeeded(activity, false, true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Sorry, App requires Network Location to function properly", shadowOf(dialog).getMessage().toString());

		providers(false, true);
		// The string overload returns an int, here 1 with GPS off and network on, and its dialog
		// shows the given title and the GPS text.
		assertEquals(1, KLGeneralUtilities.checkLocationProvidersEnabledAndAlertMessageIfNeeded(activity, false, true,
				"Location", "Settings", "No", "Turn on network", "Turn on GPS", "Turn on both"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location", shadowOf(dialog).getTitle().toString());
		assertEquals("Turn on GPS", shadowOf(dialog).getMessage().toString());

		providers(true, true);
		// With both providers on it returns 2, and assertSame proves that no new dialog was shown.
		assertEquals(2, KLGeneralUtilities.checkLocationProvidersEnabledAndAlertMessageIfNeeded(activity, false, true,
				"Location", "Settings", "No", "Turn on network", "Turn on GPS", "Turn on both"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wakeLockTaskHoldsAndReleasesAWakeLock() throws Exception {
		// startWakeLockTask returns true only when it takes a new lock; a second start while the
		// lock is held returns false, and stop likewise returns true once and then false.
		assertTrue(KLGeneralUtilities.startWakeLockTask(host.app));
		final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertFalse(KLGeneralUtilities.startWakeLockTask(host.app));
		assertTrue(KLGeneralUtilities.stopWakeLockTask(host.app));
		// The release can land after stop returns, so the lock state is polled.
		assertTrue(TestHost.await(() -> !lock.isHeld(), 5000));
		assertFalse(KLGeneralUtilities.stopWakeLockTask(host.app));
	}

	@Test
	public void wakeLockTimersReleasedEarlyLetGoOfTheirLock() throws Exception {
		// Released at once, before the started timer has taken its lock
		WakeLockTimer quick = new WakeLockTimer(host.app, "quick", true, null);
		// The first await only waits for a lock to exist; the second must time out, which proves
		// that this lock is never seen held.
		quick.releaseAfterDelay(host.app, 0, false);
		assertTrue(TestHost.await(() -> ShadowPowerManager.getLatestWakeLock() != null, 5000));
		assertFalse(TestHost.await(() -> ShadowPowerManager.getLatestWakeLock().isHeld(), 1000));
		// Released after 100 ms, long before its 60 s timeout
		new WakeLockTimer(host.app, 60000L, "timed", false, null).releaseAfterDelay(host.app, 100);
		// Read right after the call, so this is the timed timer's lock, and it has to drop within
		// 2 s, far short of its 60 s timeout.
		final PowerManager.WakeLock timed = ShadowPowerManager.getLatestWakeLock();
		assertTrue(TestHost.await(() -> !timed.isHeld(), 2000));
	}

	@Test
	public void squelchLastsUntilTheNextEndFromNow() {
		// computeSquelchTime is given the current time as a Calendar, so its results do not depend
		// on the real clock.
		LocationDatabase db = new LocationDatabase(host.app);
		// Wednesday 10:00
		Calendar now = new GregorianCalendar(2023, Calendar.MARCH, 15, 10, 0);
		// Started Tuesday 22:00, ends today at 12:00: 2 h left
		assertEquals(7200000L, AppUtils.computeSquelchTime(db, true, "-1,-1,2200,-1,-1,-1,-1", "-1,-1,-1,1200,-1,-1,-1", 0, 0, now));
		// Started and ended yesterday: no squelch now
		assertEquals(-1L, AppUtils.computeSquelchTime(db, true, "-1,-1,800,-1,-1,-1,-1", "-1,-1,1800,-1,-1,-1,-1", 0, 0, now));
		// Nightly 22:00 to 06:00, at 23:00: open until 06:00
		now.set(Calendar.HOUR_OF_DAY, 23);
		// Each string holds seven comma-separated HHMM times, with position 0 for Sunday, so
		// position 2 is Tuesday and 3 is Wednesday, and -1 marks a day with no time. The result is
		// the milliseconds left: 23:00 to 06:00 is 7 h = 25200000, and the earlier case gives 2 h
		// = 7200000.
		assertEquals(25200000L, AppUtils.computeSquelchTime(db, true, "2200,2200,2200,2200,2200,2200,2200", "600,600,600,600,600,600,600", 0, 0, now));
	}

	@Test
	public void userSettingsGiveWhatTheAppSet() throws Exception {
		// GPS_USE is a SettingKey, and its long key is what getUserSettings looks up.
		long gpsUse = KLConstants.GPS_USE.getKey();
		assertEquals("unset", KLGeneralUtilities.getUserSettings(host.app, gpsUse, "unset"));
		KLLocation.setKitLocateUseGPS(host.app, KLLocation.GpsUse.NEVER);
		// The setter's value may be stored later, so the test polls until it reads NEVER, the enum
		// constant's name.
		assertTrue(TestHost.await(() -> "NEVER".equals(KLGeneralUtilities.getUserSettings(host.app, gpsUse, "unset")), 5000));
		// A stored setting that is not the user's gives the default
		assertEquals("unset", KLGeneralUtilities.getUserSettings(host.app, KLConstants.PRIMARY_SERVER_URL.getKey(), "unset"));
	}
}
