package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import unnamed.FlagState;
import unnamed.LclSetting;
import unnamed.LocationDatabase;
import unnamed.MotionManager;
import unnamed.TestHost;

/**
 * Driving and parking detection as an app uses them: the callback class's static methods and the
 * MOTION_DETECTION / PARKING_DETECTED broadcasts, while the test plays the system (alarms, fixes,
 * accelerometer).
 */
@RunWith(RobolectricTestRunner.class)
public class KLMotionDetectionTest {

	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** The app's callback class methods, found by their default names. */
	public static void onDrivingStateChanged(Context context, KLMotionDetection.MotionFeature feature, KLMotionDetection.MotionState state) {
		calls.add(feature + " " + state);
	}

	public static void onParkingDetected(Context context, KLLocationValue location) {
		calls.add("PARKED " + location.getLatitude());
	}

	private TestHost host;
	private LocationManager locationManager;
	private SensorManager sensorManager;
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		calls.clear();
		host = new TestHost();
		locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(accelerometer);
		IntentFilter filter = new IntentFilter(KLBroadcastReceiverUtilities.getBroadcastActionMotionDetection(host.app));
		filter.addAction(KLBroadcastReceiverUtilities.getBroadcastActionParkingDetected(host.app));
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().endsWith(".MOTION_DETECTION")) {
					broadcasts.add(intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForMotionFeature()) + " "
							+ intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForMotionState()));
				} else {
					KLLocationValue location = (KLLocationValue) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue());
					broadcasts.add("PARKED " + location.getLatitude());
				}
			}
		}, filter, KLBroadcastReceiverUtilities.getBroadcastPermissions(host.app), null);
		// One app alone does its own locating; the quick reuse of a recent fix is off so each cycle asks for one.
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		KitLocate.initKitLocate(host.app, host.key, KLMotionDetectionTest.class, true);
		assertEquals("SUCCESS 0", host.awaitReceived("SUCCESS", "FAILED"));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void drivingStateChangesReachTheAppUntilUnregistered() throws Exception {
		KLMotionDetection.registerDrivingDetection(host.app);
		awaitFlag(KLConstants.DRIVING_FEATURE, true);
		// Fixes 220 m apart: above 10 km/h the state is only suspected, above 25 km/h it is driving.
		locate(32.000);
		locate(32.002);
		assertEquals(Collections.emptyList(), calls);
		locate(32.004);
		assertEquals(Arrays.asList("DRIVING ACTIVE"), calls);
		// Stopped: below 7 km/h it is suspected to end, and it ends after three more such fixes.
		for (int i = 1; i <= 4; i++) {
			locate(32.004 + i * 0.00001);
		}
		assertEquals(Arrays.asList("DRIVING ACTIVE", "DRIVING NOT_ACTIVE"), calls);
		assertTrue(TestHost.await(() -> broadcasts.size() == 2, 5000));
		assertEquals(calls, broadcasts);

		KLMotionDetection.unregisterDrivingDetection(host.app);
		awaitFlag(KLConstants.DRIVING_FEATURE, false);
		locate(32.006);
		locate(32.008);
		locate(32.010);
		assertEquals(2, calls.size());
	}

	@Test
	public void parkingInsideAGeofenceReachesTheAppWithItsLocation() throws Exception {
		assertTrue(KLLocation.addGeofence(host.app, 32.006f, 34.8f, 150f, KLGeofence.Type.IN, "lot"));
		KLMotionDetection.registerParkingDetection(host.app);
		awaitFlag(KLConstants.PARKING_FEATURE, true);
		// Driving towards the lot: near a geofence the SDK starts listening for walking.
		locate(32.002);
		locate(32.004);
		locate(32.006);
		assertTrue(TestHost.await(() -> shadowOf(sensorManager).getListeners().size() == 1, 5000));
		walkAt(32.006);
		assertEquals(Arrays.asList("PARKED 32.006"), calls);
		assertTrue(TestHost.await(() -> broadcasts.contains("PARKED 32.006"), 5000));

		KLMotionDetection.unregisterParkingDetection(host.app);
		awaitFlag(KLConstants.PARKING_FEATURE, false);
		locate(32.002);
		locate(32.004);
		locate(32.006);
		assertEquals(0, shadowOf(sensorManager).getListeners().size());
		assertEquals(1, calls.size());
	}

	@Test
	public void stoppedMotionDetectionStopsListeningForGood() throws Exception {
		// Samples are classified only after 10 min, so the stop finds the motion thread waiting
		new LocationDatabase(host.app).putLong(KLConstants.MOTION_INTERVAL_MS, 600000L);
		MotionManager.getInstance().start(host.app);
		assertTrue(TestHost.await(() -> shadowOf(sensorManager).getListeners().size() == 1, 5000));
		MotionManager.getInstance().stop();
		assertTrue(TestHost.await(() -> shadowOf(sensorManager).getListeners().isEmpty(), 5000));
		assertFalse(TestHost.await(() -> !shadowOf(sensorManager).getListeners().isEmpty(), 2000));
	}

	@Test
	public void speedIsMeasuredOverTheTimeSinceTheFixItIsMeasuredFrom() throws Exception {
		LocationDatabase db = new LocationDatabase(host.app);
		long now = System.currentTimeMillis();
		// Standing at one spot for 100 s, then 1 km further 10 s later: 1 km in 110 s, not in 10 s
		double[][] fixes = {{32.000, now - 110000}, {32.000, now - 10000}, {32.009, now}};
		for (double[] fix : fixes) {
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(fix[0]);
			location.setLongitude(34.8);
			location.setAccuracy(20f);
			KLLocationValue value = new KLLocationValue(host.app, location);
			value.setReceivedTime(new Date((long) fix[1]));
			KLSpeedsPackage.updateFromLocation(host.app, db, value);
		}
		KLSpeedsPackage speeds = KLSpeedsPackage.getCurrentSpeedPackage(host.app);
		assertTrue(speeds.isValid());
		assertEquals(1000 / 110f * 3.6f, speeds.getSpeedInKmPerHour(), 3f);
	}

	/** One cycle of the location service with the device at the given latitude. */
	private void locate(double latitude) throws Exception {
		assertTrue(host.runLocationCycle(latitude, 34.8));
	}

	/**
	 * The user walks away from the car: a step rhythm on the accelerometer (3 m/s² every 16
	 * samples), while the system runs the location cycles the SDK asks for, until the parking arrives.
	 */
	private void walkAt(double latitude) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		long nextAlarm = 0;
		for (int sample = 0; !calls.contains("PARKED " + latitude) && System.currentTimeMillis() < end; ) {
			for (int i = 0; i < 20; i++, sample++) {
				float z = 9.81f + 3f * (float) Math.sin(2 * Math.PI * sample / 16);
				shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
						.setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).setTimestamp(sample).build());
			}
			if (!shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
				TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, latitude, 34.8, 10 + sample % 1000 / 1000f);
			} else if (TestHost.runStartedServices() == 0 && System.currentTimeMillis() > nextAlarm
					&& KLLocationService.serviceSemaphore.availablePermits() > 0 && host.fireNextAlarm()) {
				nextAlarm = System.currentTimeMillis() + 2000;
			}
			TestHost.await(() -> false, 50);
		}
	}

	private void awaitFlag(final LclSetting<FlagState> key, final boolean value) throws Exception {
		assertTrue(TestHost.await(() -> new LocationDatabase(host.app).getEnumSetting(key).getValue() == value, 5000));
	}
}
