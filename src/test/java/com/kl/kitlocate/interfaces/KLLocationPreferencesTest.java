/*
 * Checks that the indicator, response-time, GPS and Wi-Fi preferences set through KLLocation's
 * static setters are stored, and that they change what the location and accelerometer services
 * then do. Each test first sets a preference and polls the LocationDatabase until the value shows.
 * It then drives the SDK through TestHost and inspects Robolectric's shadowed system services:
 * foreground notifications, location requests per provider, and the Wi-Fi state. Each test builds
 * a new TestHost and stops it afterwards.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocationPreferencesTest {

	private TestHost host;
	private LocationDatabase settings;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// Reads the settings the SDK stores for the same application, so tests can wait until a
		// setter's value has landed.
		settings = new LocationDatabase(host.app);
		locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void locationServiceShowsTheSampleIndicatorAndWaitsTheResponseTime() throws Exception {
		// With both turned off, the cycle below must ask for its own fix rather than reuse one.
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		assertEquals("SUCCESS 0", host.init(true));
		KLLocation.setKitLocateIndicatorIcon(host.app, "indicator_icon");
		KLLocation.setKitLocateIndicatorSample(host.app, true, "Sampling", "Finding your place");
		// get() waits on the setter's returned result, so the LONG value is in place before the
		// periodic feature is registered.
		KLLocation.setKitLocateAverageResponseTime(host.app, KLLocation.ResponseTime.LONG).get();
		KLLocation.registerPeriodicLocation(host.app);
		// All three must be stored before a cycle runs, or the cycle could run without the
		// indicator or the periodic flag.
		awaitStored(() -> "indicator_icon".equals(settings.getStringSetting(KLConstants.INDICATOR_ICON))
				&& settings.getStringSetting(KLConstants.INDICATOR_SAMPLE_TEXT) != null
				&& settings.getEnumSetting(KLConstants.PERIODIC_FEATURE).getValue());

		// True when a cycle at these coordinates completes.
		assertTrue(host.runLocationCycle(32.1, 34.8));
		// LONG is 40 s, for one network fix
		assertEquals(40000L, (long) settings.getLongSetting(KLConstants.LAST_LOCATION_TIMEOUT));
		// The next cycle shows the indicator while it runs
		awaitStored(() -> {
			// Each check that finds no foreground notification yet fires the next scheduled alarm,
			// starting another cycle, until one cycle shows the indicator or the 10 s wait runs
			// out.
			boolean shown = KLLocationService.getInstance() != null
					&& shadowOf(KLLocationService.getInstance()).getLastForegroundNotification() != null;
			if (!shown) {
				host.fireNextAlarm();
			}
			return shown;
		});
		// Title and text are the two strings given to setKitLocateIndicatorSample.
		assertNotification(KLLocationService.getInstance(), "Sampling", "Finding your place");
	}

	@Test
	public void idleIndicatorShowsTheAccelerometerServiceNotification() throws Exception {
		assertEquals("SUCCESS 0", host.init(false));
		KLLocation.setKitLocateIndicatorIcon(host.app, "indicator_icon");
		// Of the two idle texts, "Still" and "Waiting for you to move", the assertion below
		// expects the second, longer one in the notification.
		KLLocation.setKitLocateIndicatorIDLE(host.app, true, "Resting", "Still", "Waiting for you to move");
		awaitStored(() -> settings.getStringSetting(KLConstants.INDICATOR_ICON) != null
				&& settings.getStringSetting(KLConstants.INDICATOR_IDLE_TEXT_LONG) != null);

		KLAccelerometerService.scheduleService(host.app, 60000);
		// Runs the start that scheduleService queued, so the service instance exists.
		TestHost.runStartedServices();
		awaitStored(() -> KLAccelerometerService.getInstance() != null
				&& shadowOf(KLAccelerometerService.getInstance()).getLastForegroundNotification() != null);
		assertNotification(KLAccelerometerService.getInstance(), "Resting", "Waiting for you to move");
	}

	@Test
	public void gpsUseDecidesWhetherARequestAsksForGps() throws Exception {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With no feature registered the default is never
		startSingleLocation();
		// For a whole second no GPS request may appear, even with the GPS provider enabled.
		assertFalse(TestHost.await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 1000));
		stopSingleLocation();

		KLLocation.setKitLocateUseGPS(host.app, KLLocation.GpsUse.ALWAYS);
		awaitStored(() -> "ALWAYS".equals(settings.getStringSetting(KLConstants.GPS_USE)));
		startSingleLocation();
		// After ALWAYS is stored, a new request also asks the GPS provider.
		awaitStored(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		stopSingleLocation();
	}

	@Test
	public void openWifiLetsARequestTurnWifiOn() throws Exception {
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so any change comes from the request itself.
		wifi.setWifiEnabled(false);
		startSingleLocation();
		// Without the open-Wi-Fi preference the request leaves Wi-Fi off.
		assertFalse(wifi.isWifiEnabled());
		stopSingleLocation();

		KLLocation.setKitLocateOpenWIFI(host.app, KLLocation.WifiOpen.ALWAYS);
		awaitStored(() -> "ALWAYS".equals(settings.getStringSetting(KLConstants.WIFI_OPEN)));
		startSingleLocation();
		// With ALWAYS stored, starting the request has turned Wi-Fi on by the time it listens to
		// the network provider.
		assertTrue(wifi.isWifiEnabled());
		stopSingleLocation();
	}

	/** Starts a single location request as an app does and waits until it listens to the network provider (after its Wi-Fi scan). */
	private void startSingleLocation() throws Exception {
		KLLocation.startSingleLocation(host.app);
		awaitStored(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	/** Stops it and waits until it has stopped listening. */
	private void stopSingleLocation() throws Exception {
		KLLocation.stopSingleLocation(host.app);
		awaitStored(() -> shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	private void assertNotification(Service service, String title, String text) {
		// Compares the title and text extras of the service's last foreground notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
	}

	private void awaitStored(Callable<Boolean> stored) throws Exception {
		// Fails the test if the condition is not met within 10 s.
		assertTrue(TestHost.await(stored, 10000));
	}
}
