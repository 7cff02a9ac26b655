// Stand-in for the pre-2015 Play Services location request (create, setInterval,
// setFastestInterval, setPriority); not served by any registry. Read by LocationClient.
package unnamed;

import android.location.LocationManager;

/**
 * The parameters of a location request. Priority 100 (high accuracy) uses the GPS provider, any
 * other priority (102 = balanced, the default) the network provider.
 */
public class LocationRequest {

	private long interval = 3600000L;
	private int priority = 102;

	/**
	 * A new request on each call.
	 */
	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/**
	 * Kept for the caller; LocationManager has no fastest interval, so it is not used.
	 */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int value) {
		priority = value;
		return this;
	}

	long getInterval() {
		return interval;
	}

	String getProvider() {
		return priority == 100 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}
}
