// Stand-in for the pre-2015 Play Services location listener (one method, onLocationChanged);
// not served by any registry. Backed by android.location.LocationListener.
package unnamed;

/**
 * Receives the fixes requested through LocationClient.requestLocationUpdates.
 */
public interface ClientCallback extends android.location.LocationListener {
}
