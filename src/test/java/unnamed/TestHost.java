package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLKitLocateReceiver;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KitLocate;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import stubs.ServerStandIn;

/**
 * Plays the app and the system around the SDK in tests: the server stand-in with a registered key,
 * granted permissions, an app receiver that records what reaches it, and the system's part
 * (started services, fired alarms, fed locations).
 */
public class TestHost {

	public final Application app = RuntimeEnvironment.getApplication();
	public final ServerStandIn server;
	public final String key = UUID.randomUUID().toString();
	/** What the app's receiver got, one line each, e.g. "SUCCESS 0" or "PERIODIC 32.1,34.8". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private int fixes;

	public TestHost() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		// The database connection is shared and opened with the context of its first user: the
		// SDK threads of an earlier test in this process may still hold it on that test's file.
		// The client is pointed at the stand-in once they have let go.
		final Field openCount = LocationDatabase.class.getDeclaredField("dbOpenCount");
		openCount.setAccessible(true);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return (Integer) openCount.get(null) == 0;
			}
		}, 10000);
		server = ServerStandIn.start();
		server.addDeveloperKey(key);
		ServerStandIn.pointClientAt(app, server.getBaseUrl());
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PERIODIC", "SINGLE", "FOREGROUND", "GEOFENCES_IN", "GEOFENCES_OUT", "GEOFENCES_IN_ARM", "GEOFENCES_OUT_ARM", "KITLOCATE"}) {
			filter.addAction(app.getPackageName() + ".kitlocate." + action);
		}
		app.registerReceiver(new Receiver(), filter, KLBroadcastReceiverUtilities.getBroadcastPermissions(app), null);
	}

	/** Inits with this host's key and waits for the result that reaches the app. */
	public String init(boolean startService) throws Exception {
		KitLocate.initKitLocate(app, key, null, startService);
		return awaitReceived("SUCCESS", "FAILED");
	}

	/** Waits up to 60 s for a received line starting with one of the prefixes and returns it. */
	public String awaitReceived(final String... prefixes) throws Exception {
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				synchronized (received) {
					for (String line : received) {
						for (String prefix : prefixes) {
							if (line.startsWith(prefix)) {
								found[0] = line;
								return true;
							}
						}
					}
				}
				return false;
			}
		}, 60000);
		return found[0];
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return condition.call();
	}

	/** Starts each service the SDK asked the system to start; returns how many. */
	public static int runStartedServices() throws Exception {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(intent);
			count++;
		}
		return count;
	}

	/** Fires the next alarm the SDK set, if any, as the system would; returns whether one fired. */
	public boolean fireNextAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		startService(shadowOf(alarm.operation).getSavedIntent());
		return true;
	}

	/** Starts the service the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static void startService(Intent intent) throws Exception {
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Hands a location to every listener registered with the location manager. */
	public static void feedLocation(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
	}

	/**
	 * Plays one cycle of the location service: turns the network provider on, fires the next alarm,
	 * hands the service network locations while it listens and waits until the cycle is over.
	 * Returns false if the service never listened or the cycle did not end.
	 */
	public boolean runLocationCycle(final double latitude, final double longitude) throws Exception {
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A start of the service under way (as after registering a feature) ends first
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LockHolder.serviceSemaphore.availablePermits() > 0;
			}
		}, 30000);
		fireNextAlarm();
		boolean listening = await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty();
			}
		}, 30000);
		if (!listening) {
			return false;
		}
		// The provider keeps sending fixes while the service listens; the cycle holds this permit
		// from its start to its end
		return await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				if (!shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty()) {
					// Each fix a little different, as a provider's are (the SDK skips repeated fixes)
					feedLocation(LocationManager.NETWORK_PROVIDER, latitude, longitude, 20 + (fixes++ % 1000) / 100f);
				}
				return KLLocationService.serviceSemaphore.availablePermits() > 0;
			}
		}, 30000);
	}

	public void stop() {
		server.stop();
	}

	private static String describe(KLLocationValue value) {
		return value == null ? "null" : value.getLatitude() + "," + value.getLongitude();
	}

	private static String describe(ArrayList<KLGeofence> geofences) {
		StringBuilder ids = new StringBuilder();
		for (KLGeofence geofence : geofences) {
			ids.append(geofence.getIDPrimary()).append(' ');
		}
		return ids.toString().trim();
	}

	/** The app's receiver: records each callback. */
	public class Receiver extends KLKitLocateReceiver {
		@Override
		public void onSuccessInitKitLocate(Context ctx, int statuscode) {
			received.add("SUCCESS " + statuscode);
		}

		@Override
		public void onFailInitKitLocate(Context ctx, int statuscode) {
			received.add("FAILED " + statuscode);
		}

		@Override
		public void onChangeKitLocateUserID(Context ctx, String strNewID) {
			received.add("NEW_USER " + strNewID);
		}

		@Override
		public void onKitLocateAlert(Context ctx, String alert) {
			received.add("ALERT " + alert);
		}

		@Override
		public void gotPeriodicLocation(Context ctx, KLLocationValue lv) {
			received.add("PERIODIC " + describe(lv));
		}

		@Override
		public void gotSingleLocation(Context ctx, KLLocationValue lv) {
			received.add("SINGLE " + describe(lv));
		}

		@Override
		public void gotForegroundLocation(Context ctx, KLLocationValue lv) {
			received.add("FOREGROUND " + describe(lv));
		}

		@Override
		public void geofenceIn(Context ctx, ArrayList<KLGeofence> list) {
			received.add("IN " + describe(list));
		}

		@Override
		public void geofenceOut(Context ctx, ArrayList<KLGeofence> list) {
			received.add("OUT " + describe(list));
		}
	}
}
