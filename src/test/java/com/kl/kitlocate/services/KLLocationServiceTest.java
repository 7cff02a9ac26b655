package com.kl.kitlocate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;

import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import unnamed.FlagState;
import unnamed.LocationDatabase;
import unnamed.TestHost;

/**
 * The work the system drives on its own: the location service's alarm cycle, the reschedule after
 * a boot, and the hand-over to the accelerometer service on an idle device.
 */
@RunWith(RobolectricTestRunner.class)
public class KLLocationServiceTest {

	private TestHost host;
	private LocationManager locationManager;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		// A still device is idle at the first idle check.
		host.server.setGlobal(KLConstants.IDLE_CHECK_FAIL_LIMIT, "0");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void withTheIdleModeOffEachCycleRearmsItsAlarmAndABootSchedulesTheServiceAgain() throws Exception {
		assertEquals("SUCCESS 0", host.init(true));
		KLLocation.setKitLocateUseAccelerometer(host.app, false);
		LocationDatabase settings = new LocationDatabase(host.app);
		assertTrue(TestHost.await(() -> settings.getEnumSetting(KLConstants.USE_ACCELEROMETER) == FlagState.FALSE, 5000));
		// A cycle with a fix waits the iteration interval (5 min), though the device stands still,
		// and the accelerometer service is not started ...
		assertTrue(host.runLocationCycle(32.0, 34.8));
		assertTrue(TestHost.await(() -> alarms.peekNextScheduledAlarm() != null, 30000));
		assertEquals(300000L, nextLocationAlarmDelay());
		assertEquals(null, shadowOf(host.app).peekNextStartedService());
		// ... one that finds no location (location turned off) tries again after the problem wait.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(host.fireNextAlarm());
		assertTrue(TestHost.await(() -> alarms.peekNextScheduledAlarm() != null, 10000));
		assertEquals(60000L, nextLocationAlarmDelay());

		// A reboot drops the alarms; the boot broadcast arms the service again.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(TestHost.await(() -> alarms.peekNextScheduledAlarm() != null, 10000));
		assertTrue(host.runLocationCycle(32.0, 34.8));

		// The system destroys the service while a cycle listens: once that cycle has ended, the one
		// service permit is still one and the service is armed again.
		assertTrue(host.fireNextAlarm());
		assertTrue(TestHost.await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 30000));
		KLLocationService cycle = KLLocationService.getInstance();
		Robolectric.buildService(KLLocationService.class).create().destroy();
		assertTrue(TestHost.await(() -> shadowOf(cycle).isStoppedBySelf(), 60000));
		assertEquals(1, KLLocationService.serviceSemaphore.availablePermits());
		assertTrue(host.runLocationCycle(32.0, 34.8));
	}

	@Test
	public void anIdleDeviceHandsOverToTheAccelerometerAndMotionRestartsLocating() throws Exception {
		SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		assertEquals("SUCCESS 0", host.init(true));

		// The device stands still: no speed, so the cycle hands over instead of re-arming its alarm.
		assertTrue(host.runLocationCycle(32.0, 34.8));
		assertEquals(null, alarms.peekNextScheduledAlarm());
		Intent started = shadowOf(host.app).peekNextStartedService();
		assertEquals(KLAccelerometerService.class.getName(), started.getComponent().getClassName());
		TestHost.runStartedServices();
		assertTrue(TestHost.await(() -> shadowOf(sensorManager).getListeners().size() == 1, 10000));

		// The device is picked up: the accelerometer service stops listening and locating starts again.
		for (float z : new float[]{9.81f, 12f}) {
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
		assertTrue(TestHost.await(() -> shadowOf(host.app).peekNextStartedService() != null, 10000));
		assertEquals(KLLocationService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		assertEquals(0, shadowOf(sensorManager).getListeners().size());
		// Once the accelerometer service has stopped, the one service permit is free for the restarted cycle
		assertTrue(TestHost.await(() -> shadowOf(host.app).getNextStoppedService() != null, 10000));
		assertEquals(1, KLLocationService.serviceSemaphore.availablePermits());
		// The restarted cycle locates again and ends
		TestHost.runStartedServices();
		assertTrue(host.runLocationCycle(32.0, 34.8));
	}

	/** The delay of the pending location service alarm from now. */
	private long nextLocationAlarmDelay() {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(KLLocationService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm.triggerAtTime - SystemClock.elapsedRealtime();
	}
}
