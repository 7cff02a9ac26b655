/*
 * Wraps a LocationClient to stream fixes, at a 1 s interval with 100 ms fastest, to a
 * SingleLocationListener. start builds the request and connects. onConnected subscribes only while
 * started and Play services are available. stop unsubscribes if connected, disconnects and clears
 * the listener. start, stop and onConnected are synchronized, so these transitions do not
 * interleave. Each fix is handed off on its own thread, either to the listener or, when none is
 * set, straight to the coordinator's history.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.kl.kitlocate.shared.KLConstants;

public class LocationUpdater implements Listeners.BundleCallback, Listeners.ResultCallback, ClientCallback {

    private Context context;

    private LocationRequest locationRequest;
    private LocationClient locationClient;

    private boolean started = false;
    private boolean connected = false;

    private SingleLocationListener  listener = null;

    public LocationUpdater(Context context) {
        this.context = context; 
    }

	public LocationUpdater(Context context, boolean useGps,
			SingleLocationListener listener) {

		this.context = context;

		start(useGps, listener);

	}

    public synchronized void start(boolean useGps, SingleLocationListener  listener) {

        try {
            // A second start while running is ignored, and the first listener and request are
            // kept.
            if ( !started ) {
                this.listener = listener;

                locationRequest = LocationRequest.create();

                // set the update interval to 1 second. 
                locationRequest.setInterval(1000l);
                // set the fastest update interval to 100 ms
                locationRequest.setFastestInterval(100l);

                locationClient = new LocationClient(context, this, this);
                // Set before connect() so that onConnected, when it arrives, sees the updater as
                // started.
                started = true;
                
                // Priority is set only when the permission check for the chosen mode passes;
                // otherwise the request keeps whatever priority create gave it.
                if (useGps) {
                	String requestedPermission = "android.permission.ACCESS_FINE_LOCATION";
            		if (AppUtils.checkPermissionState(context,
            				requestedPermission, KLConstants.PERMISSION_ACCESS_FINE_LOCATION,
            				"ACCESS_FINE_LOCATION")) {

            			LocationDatabase db = new LocationDatabase(context);
            			db.logStatistic("FORCE_GPS", "KLGooglePlayLocation", KLConstants.STAT_FORCE_GPS);

            			locationRequest.setPriority(100);

            		}
                } else {
                	String requestedPermission = "android.permission.ACCESS_COARSE_LOCATION";
            		if (AppUtils.checkPermissionState(context,
            				requestedPermission, KLConstants.PERMISSION_ACCESS_COARSE_LOCATION,
            				"ACCESS_COARSE_LOCATION")) {
            		
            			locationRequest.setPriority(102);
            		}                	
                }
                		                
                locationClient.connect();
            }
        } catch (Throwable ex) {
            // Setup failures are logged, not thrown. If one happens after started is set, the
            // updater stays marked started.
            AppUtils.logError(context, "174", ex);
        }
    }

    public synchronized void stop() {

        try {
            if (started) {                
            	// Callbacks are removed only after a successful onConnected while Play services are
            	// available; disconnect runs whenever started.
            	if ( isPlayServicesAvailable(context) && connected) {
            		
            		if(locationClient != null) {
            			locationClient.removeLocationUpdates(this);
                    }
                    connected = false;    
            	}
            	
                if(locationClient != null) {
                    locationClient.disconnect();
                }
            }
            listener = null;
        } catch (Throwable ex) {
            AppUtils.logError(context, "469", ex);
        }

        // started is cleared even when cleanup threw, so a later start builds a fresh client.
        started = false;
    }

    private static boolean isPlayServicesAvailable(Context ctx) {
        return AppUtils.checkPlayServices(ctx);
    }

    @Override
    public synchronized void onConnected(Bundle connectionHint) {
        // A connection completing after stop finds started false and subscribes nothing.
        if(started && isPlayServicesAvailable(context)){
            locationClient.requestLocationUpdates(locationRequest, this);
            connected = true;
        }
    }

    /**
     * Completion and connection-failure callbacks are ignored.
     */
    @Override
    public void onDone(){
    }

    @Override
    public void onConnectionFailed(PlayServicesClient callback){
    }

    /**
     * Each fix gets its own thread, so the callback thread is not blocked and delivery order
     * across fixes is not guaranteed.
     */
    @Override
    public void onLocationChanged(final Location location) {
        // run it in a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once, as stop() may clear the field meanwhile
                SingleLocationListener current = listener;
                if (current != null){
                    current.deliver(location, true);
                } else {
                    LocationCoordinator.getInstance().getHistory().addLocation(context, location, true);
                }

            }
        }).start();

    }



}
