package com.kl.kitlocate.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

import stubs.ServerStandIn;
import unnamed.TestHost;

/**
 * Runs the example app under Robolectric: starts the server stand-in with the example's key,
 * launches ExampleActivity, then plays the system (permissions, started services, alarms, a walk
 * into the geofence) and prints what ExampleReceiver got. Run: mvn -B -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	// The SDK accepts only a UUID as developer key.
	private static final String KEY = "0e6b1f52-3c1d-4d2a-8f4e-5a7c9b2d1e30";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerStandIn server = ServerStandIn.start();
		server.addDeveloperKey(KEY);
		// Server settings: each location cycle asks for a fresh fix (instead of reusing one up to a
		// minute old) and there is no rescue round with other apps.
		server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		ServerStandIn.pointClientAt(app, server.getBaseUrl());
		System.out.println("server stand-in at " + server.getBaseUrl());

		// What the system does for an installed app: grant its permissions and register its receiver.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"KITLOCATE", "PERIODIC", "SINGLE", "FOREGROUND", "GEOFENCES_IN", "GEOFENCES_OUT", "GEOFENCES_IN_ARM", "GEOFENCES_OUT_ARM"}) {
			filter.addAction(app.getPackageName() + ".kitlocate." + action);
		}
		app.registerReceiver(new ExampleReceiver(), filter, KLBroadcastReceiverUtilities.getBroadcastPermissions(app), null);

		Intent intent = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_KEY, KEY);
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

		// The system's part: start the services the SDK asks for, fire its alarms, and each time it
		// listens hand it a network location of a walk north into the geofence (280 m a step).
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		system(() -> received("init SUCCESS"), 60000);
		int[] step = {0};
		boolean[] fed = {false};
		system(() -> {
			boolean listening = !shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
			if (listening && !fed[0]) {
				double latitude = ExampleActivity.HOME_LATITUDE - Math.max(4 - step[0]++, 0) * 0.0025;
				System.out.println("system: location " + (float) latitude + "," + ExampleActivity.HOME_LONGITUDE);
				TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, latitude, ExampleActivity.HOME_LONGITUDE, 20);
			} else if (!listening && alarms.peekNextScheduledAlarm() != null && KLLocationService.serviceSemaphore.availablePermits() > 0) {
				// The location cycle under way is over: its alarm is due
				TestHost.startService(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
			}
			fed[0] = listening;
			return received("periodic location") && received("geofence IN");
		}, 120000);
		activity.stop();
		server.stop();
		System.out.println("the receiver got " + ExampleReceiver.got.size() + " callbacks: " + ExampleReceiver.got);
		assertTrue("no init SUCCESS", received("init SUCCESS"));
		assertTrue("no periodic location", received("periodic location"));
		assertTrue("no geofence entry", received("geofence IN"));
	}

	/** Whether the receiver printed a line starting with prefix. */
	private static boolean received(String prefix) {
		synchronized (ExampleReceiver.got) {
			for (String line : ExampleReceiver.got) {
				if (line.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the main looper and starts the services asked for until the condition holds or the time is up. */
	private static boolean system(Callable<Boolean> condition, long timeoutMs) throws Exception {
		return TestHost.await(() -> {
			TestHost.runStartedServices();
			return condition.call();
		}, timeoutMs);
	}
}
