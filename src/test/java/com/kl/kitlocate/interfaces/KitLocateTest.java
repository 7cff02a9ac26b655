package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.AppUtils;
import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KitLocateTest {

	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	/** Lets the SDK's threads of this test end first: the next test shares the SDK's statics. */
	@After
	public void tearDown() throws Exception {
		// The result is ignored: after 60 s the host is stopped even if an SDK thread is still
		// running.
		TestHost.await(() -> !sdkThreadRunning(), 60000);
		host.stop();
	}

	@Test
	public void initWithRegisteredKeyReachesTheAppWithTheServersUserId() throws Exception {
		assertEquals("SUCCESS 0", host.init(false));
		String userId = host.server.getUserIds().get(0);
		// The second message carries the same user id the server created.
		assertEquals("NEW_USER " + userId, host.awaitReceived("NEW_USER"));
		assertEquals(userId, KitLocate.getUniqueKitLocateID(host.app));
	}

	@Test
	public void initFailsWithoutInternetOrWithAMalformedOrRefusedKey() throws Exception {
		shadowOf(host.app).denyPermissions(Manifest.permission.INTERNET);
		// Without the INTERNET permission init fails with code 8.
		assertEquals("FAILED 8", host.init(false));

		// Each failed init gives its permits back, so the next one runs.
		shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
		host.received.clear();
		assertEquals("SUCCESS 0", host.init(false));
		assertTrue(isEnabled());

		host.received.clear();
		// A key that is not a UUID fails with code 1 and leaves the SDK disabled, though the
		// previous init succeeded.
		assertEquals("FAILED 1", init("not-a-uuid", false));
		assertFalse(isEnabled());

		// The stand-in refuses a key it does not know.
		host.received.clear();
		// An unknown key fails with code 9, and the server gains no second user.
		assertEquals("FAILED 9", init(UUID.randomUUID().toString(), false));
		assertFalse(isEnabled());
		assertEquals(1, host.server.getUserIds().size());
	}

	@Test
	public void initWithCallbackClassCallsItAndSchedulesTheLocationService() throws Exception {
		// The callback class takes the place of TestHost's receiver, so results are read from its
		// static list.
		KitLocate.initKitLocate(host.app, host.key, Callbacks.class);
		assertTrue(TestHost.await(() -> Callbacks.calls.contains("SUCCESS 0"), 60000));
		String userId = host.server.getUserIds().get(0);
		assertTrue(TestHost.await(() -> Callbacks.calls.contains("NEW_USER " + userId), 5000));
		// A positive trigger time means an alarm for KLLocationService is set.
		assertTrue(TestHost.await(() -> serviceAlarmTime() > 0, 5000));
	}

	@Test
	public void aCallbackMethodThatNeedsAnInstanceReachesTheFailureMethod() throws Exception {
		// With this off, the test expects the error from calling the instance method to reach
		// onCallbackFailure as a NullPointerException.
		host.server.setGlobal(KLConstants.CATCH_CALLBACK_ERRORS, "false");
		// Debug output is on, and the app's version has a suffix
		host.server.setGlobal(KLConstants.DEBUG_VERSION_ENABLED, "true");
		host.server.setGlobal(KLConstants.DEBUG_VERSION, "1.0");
		// Makes the installed version "1.0-beta", which has a suffix beyond the configured "1.0".
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.0-beta";
		KitLocate.initKitLocate(host.app, host.key, InstanceCallbacks.class);
		assertTrue(TestHost.await(() -> InstanceCallbacks.failures.contains("onSuccessInitKitLocate NullPointerException"), 60000));
	}

	@Test
	public void uniqueUserIdIsKeptAndSentToTheServer() throws Exception {
		assertNull(KitLocate.getUniqueUserID(host.app));
		KitLocate.setUniqueUserID(host.app, "app-user-7");
		assertTrue(TestHost.await(() -> "app-user-7".equals(KitLocate.getUniqueUserID(host.app)), 5000));

		assertEquals("SUCCESS 0", host.init(false));
		// The id set before init is sent to the server under "UniqueID".
		assertEquals("app-user-7", host.server.getLastValue(host.server.getUserIds().get(0), "UniqueID"));

		// Setting an empty string clears the id, so the getter returns null.
		KitLocate.setUniqueUserID(host.app, "");
		assertTrue(TestHost.await(() -> KitLocate.getUniqueUserID(host.app) == null, 5000));
	}

	@Test
	public void forcedCallSchedulesTheLocationServiceAfterTheDelay() throws Exception {
		assertEquals("SUCCESS 0", host.init(true));
		assertTrue(TestHost.await(() -> serviceAlarmTime() > 0, 5000));

		// Taken before the call. For example, with now at 1000 ms the alarm must trigger from
		// 43000 up to, but not including, 44000, which is 42 s later.
		long now = SystemClock.elapsedRealtime();
		KLGeneralUtilities.forceDelayedCallOfKitLocateService(host.app, 42);
		assertTrue(TestHost.await(() -> serviceAlarmTime() >= now + 42000 && serviceAlarmTime() < now + 43000, 5000));
	}

	@Test
	public void shutdownStopsTheServiceAndInitAfterItWorksAgain() throws Exception {
		assertEquals("SUCCESS 0", host.init(true));
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(TestHost.await(() -> serviceAlarmTime() > 0, 5000));
		// Firing the scheduled alarm starts the location service, which then listens to the
		// network provider.
		host.fireNextAlarm();
		assertTrue(TestHost.await(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 10000));

		KitLocate.shutKitLocate(host.app);
		// Shutdown must remove the listeners, make the service stop itself and cancel its alarm;
		// -1 means none is set.
		assertTrue(TestHost.await(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty()
				&& shadowOf(KLLocationService.getInstance()).isStoppedBySelf() && serviceAlarmTime() < 0, 30000));

		host.received.clear();
		assertEquals("SUCCESS 0", host.init(true));
		assertTrue(TestHost.await(() -> serviceAlarmTime() > 0, 5000));
		KitLocate.shutKitLocate(host.app);
		// A second shutdown in a row must also return, and the alarm stays cancelled.
		KitLocate.shutKitLocate(host.app);
		assertTrue(TestHost.await(() -> serviceAlarmTime() < 0, 10000));
		// Both shutdowns returned: no SDK thread is left waiting.
		assertTrue(TestHost.await(() -> !sdkThreadRunning(), 60000));
	}

	/** Inits with the key and returns the result that reached the app. */
	private String init(String key, boolean startService) throws Exception {
		// No callback class: results reach TestHost's receiver, which awaitReceived reads.
		KitLocate.initKitLocate(host.app, key, null, startService);
		return host.awaitReceived("SUCCESS", "FAILED");
	}

	private static boolean sdkThreadRunning() {
		// Scans the stack of every live thread.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// The test thread is skipped because this test class is itself in a
				// com.kl.kitlocate package, so its own frames would always match.
				if (thread.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("unnamed.") || frame.getClassName().startsWith("com.kl.kitlocate."))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isEnabled() {
		return AppUtils.isEnabledSetting(new LocationDatabase(host.app));
	}

	/** The trigger time of the alarm set for KLLocationService, or -1 when there is none. */
	private long serviceAlarmTime() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// Returns the first scheduled alarm whose PendingIntent targets KLLocationService.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (KLLocationService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm.triggerAtTime;
			}
		}
		return -1;
	}

	/** An app's callback class: records the calls the SDK makes on it. */
	public static class Callbacks {
		/**
		 * Synchronized, because the SDK appends from its own threads while the test polls.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Static, and named as the SDK's default callback methods, so they are called without an
		 * instance.
		 */
		public static void onSuccessInitKitLocate(Context context, int code) {
			calls.add("SUCCESS " + code);
		}

		public static void onChangeKitLocateUserID(Context context, String userId) {
			calls.add("NEW_USER " + userId);
		}
	}

	/** An app's callback class whose init method needs an instance, which a class given by name lacks. */
	public static class InstanceCallbacks {
		static final List<String> failures = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * An instance method: called on a class with no instance, it fails and the failure goes to
		 * onCallbackFailure.
		 */
		public void onSuccessInitKitLocate(Context context, int code) {
		}

		/**
		 * Records the failed method's name and the exception's simple name, for example
		 * "onSuccessInitKitLocate NullPointerException".
		 */
		public static void onCallbackFailure(Context context, String method, Throwable error) {
			failures.add(method + " " + error.getClass().getSimpleName());
		}
	}
}
