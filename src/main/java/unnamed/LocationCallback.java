package unnamed;

import android.location.Location;

/**
 * Receives every fix a SingleLocationListener gets.
 */
public interface LocationCallback {

	void onLocation(Location location);
}
