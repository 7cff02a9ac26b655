// Stand-in for the pre-2015 Play Services LocationClient (connect, disconnect,
// requestLocationUpdates, removeLocationUpdates); not served by any registry. Works over
// android.location.LocationManager.
package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() answers at once: onConnected(null) when the platform has a LocationManager, otherwise
 * failure.onConnectionFailed(this). Fixes arrive on the main looper.
 */
public class LocationClient implements PlayServicesClient {

	private final Context context;
	private final Listeners.BundleCallback connected;
	private final Listeners.ResultCallback failure;
	private final List<ClientCallback> callbacks = new ArrayList<ClientCallback>();
	private LocationManager locationManager = null;

	public LocationClient(Context context, Listeners.BundleCallback connected, Listeners.ResultCallback failure) {
		this.context = context;
		this.connected = connected;
		this.failure = failure;
	}

	public void connect() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			connected.onConnected(null);
		}
		else {
			failure.onConnectionFailed(this);
		}
	}

	/**
	 * Removes every listener still registered through this client.
	 */
	public void disconnect() {
		for (ClientCallback callback : new ArrayList<ClientCallback>(callbacks)) {
			removeLocationUpdates(callback);
		}
		locationManager = null;
	}

	public void requestLocationUpdates(LocationRequest request, ClientCallback callback) {
		locationManager.requestLocationUpdates(request.getProvider(), request.getInterval(), 0f, callback, Looper.getMainLooper());
		callbacks.add(callback);
	}

	public void removeLocationUpdates(ClientCallback callback) {
		if (locationManager != null) {
			locationManager.removeUpdates(callback);
		}
		callbacks.remove(callback);
	}
}
