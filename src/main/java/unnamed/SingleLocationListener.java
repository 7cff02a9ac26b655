/*
 * Feeds framework location updates and Play services fixes through one synchronized deliver
 * method. deliver records the fix in the coordinator's history when the filter allows, and always
 * passes it on to the callback. Provider and status events are ignored.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.kl.kitlocate.shared.KLConstants;

public class SingleLocationListener implements LocationListener {

	private LocationCallback callback;
	
	private Context context;
	
	public SingleLocationListener(Context context, LocationCallback callback) {
		        
		this.context = context;
		this.callback = callback;
	}

	public void onLocationChanged(Location location) {        
        
		deliver(location, false);
	}
        
    public void onProviderDisabled(String provider) { 
    }
        
    public void onProviderEnabled(String provider) {
    }

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    // Locations arrive both from Google Play services and from this listener,
    // so this method is synchronized to keep the location history consistent.
	public synchronized void deliver(Location location, boolean fromGoogleServices) {
		
		// A framework fix is kept out of the history only while the history is locating and Play
		// services locations are preferred.
		if(fromGoogleServices || ! LocationCoordinator.getInstance().getHistory().isLocating() ||  ! KLConstants.PREFER_PLAY_SERVICES_LOCATIONS) {
            LocationCoordinator.getInstance().getHistory().addLocation(context, location, fromGoogleServices);
        }

		
		callback.onLocation(location);
		
	}		


}
