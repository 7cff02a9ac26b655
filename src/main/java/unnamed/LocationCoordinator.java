package unnamed;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Pair;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

/**
 * Process-wide singleton that owns the location history, with 15 recent slots and 30 archived.
 */
public class LocationCoordinator {

    private static String TAG = LocationCoordinator.class.getSimpleName() + ": ";
    private final LocationHistory history = new LocationHistory(15);
    private static LocationCoordinator instance = null;
    private final LocationSelector selector = new LocationSelector();

    private LocationCoordinator() {
    }

    public LocationHistory getHistory() {
        return history;
    }

    /**
     * Returns true only when the intent carries a "location" extra, which is then added to the
     * history.
     */
    public boolean handleLocationIntent(Context ctx, Intent intent) {
        boolean handled = false;
        String key = "location";
        if (intent.hasExtra(key)) {
            Location location = (Location) intent.getExtras().get(key);
            handled = true;
            this.getHistory().addLocation(ctx, location, false);
        }

        return handled;
    }

    /**
     * Synchronized so that concurrent first calls still create one instance.
     */
    public static synchronized LocationCoordinator getInstance() {
        if (instance == null) {
            instance = new LocationCoordinator();
        }

        return instance;
    }

    /**
     * The stub counts as active only when both settings are on. If STUB_LOCATION_ACTIVE is set while
     * STUB_LOCATION_ENABLED is off, the stub is cleared here without logging, so this check can
     * change state.
     */
    public synchronized boolean isStubActive(LocationDatabase db) {
        if (db.getBooleanSetting(KLConstants.STUB_LOCATION_ACTIVE)) {
            if (db.getGlbBoolean(KLConstants.STUB_LOCATION_ENABLED)) {
                return true;
            }
            clearStubLocation(db, false);
        }
        return false;
    }

    /**
     * Null locations are ignored, and nothing is stored unless STUB_LOCATION_ENABLED is on and the
     * location differs from the one saved under 3009. An accuracy of 0 or less is stored as 10 m.
     */
    public synchronized void storeStubLocation(Context ctx, LocationDatabase db, KLLocationValue location) {
        if (location != null) {
            // Check if the location is not equal to the stub location obtained
            // by using the getLocationById() method
            if (db.getGlbBoolean(KLConstants.STUB_LOCATION_ENABLED)) {
                if (!location.isEqual(db.getLocationById(3009L, null))) {
                    db.putBoolean(KLConstants.STUB_LOCATION_ACTIVE, true);
                    db.deleteAllCatLocations();

                    if (location.getAccuracyInMeters(ctx, false) <= 0) {
                        location.setAccuracy(10.0F);
                    }
                    db.saveLocationAt(3009L, location);
                    String[] args = new String[]{String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracyInMeters(ctx, false))};
                    db.logStatisticArgs("STUB_LOCATION", args, KLConstants.STAT_STUB_LOCATION);
                }
            }
        }
    }

    /**
     * Does nothing while STUB_LOCATION_ENABLED is off, so STUB_LOCATION_ACTIVE keeps its value then.
     */
    public synchronized void clearStubLocation(LocationDatabase db, boolean log) {
        if (db.getGlbBoolean(KLConstants.STUB_LOCATION_ENABLED)) {
            if (log) {
                db.logStatistic("STUB_LOCATION", "CLEAR", KLConstants.STAT_STUB_LOCATION);
            }
            db.putBoolean(KLConstants.STUB_LOCATION_ACTIVE, false);
            db.deleteAllCatLocations();
        }
    }

    /**
     * The time window starts at the caller's now minus LOCATION_TIME_WINDOW: now 1,000,000 and a window of 300,000
     * give 700,000. A fresh location found directly is returned without running selection, and it
     * also makes collectLocations take the buffer unfiltered.
     */
    public synchronized KLLocationValue getLocation(Context ctx, boolean loc, long now, boolean runOnUIthread, LocationFilter verifier, RequestType request) {
        LocationDatabase db = new LocationDatabase(ctx);
        long earliestAllowed = now - db.getLongSetting(KLConstants.LOCATION_TIME_WINDOW);

        KLLocationValue recentLocation = null;

        boolean foundRecent = false;
        KLLocationValue latest = new KLLocationValue(ctx, true);
        if (KLLocationValue.isLocationFound(latest)
                && latest.getReceivedTimeInMilliseconds() >= earliestAllowed
                && latest.getReceivedTimeInMilliseconds() <= AppUtils.getCurrentTimeMillis()) {
            // Assign latest to recentLocation if the value is proper
            recentLocation = latest;
            foundRecent = true;
        }
        // now is refreshed only after earliestAllowed has been fixed from the caller's value.
        now = System.currentTimeMillis();
        Pair<ArrayList<KLLocationValue>, ArrayList<KLLocationValue>> collected = history.collectLocations(db, now, runOnUIthread, foundRecent
                || !loc, earliestAllowed, (request != null && request != RequestType.REQUESTED_LOCATION));

        ArrayList<KLLocationValue> recentLocations = collected.first;
        ArrayList<KLLocationValue> archivedLocations = collected.second;

        boolean accepted = false;
        boolean isAutomatic = false;
        if (request != null) {
            isAutomatic = request.isAutomatic();
        }

        KLLocationValue presetLocation = null;
        // Selection runs only when no fresh location was found, using the location saved under
        // 3001 as reference.
        if (recentLocation == null) {
            presetLocation = db.getLocationById(3001L, null);
            LocationResult result = selector.selectLocation(ctx, db, presetLocation, recentLocations, archivedLocations, request);

            if (result == null) {
                result = new LocationResult();
            }
            accepted = result.isAccepted();
            recentLocation = result.getValue();
        }

        if (!KLLocationValue.isLocationFound(recentLocation)) {
            recentLocation = null;
        }

        // The verifier overrides both the value and the accepted flag. Returning null discards the
        // location.
        if (verifier != null) {
            LocationResult filtered = verifier.filter(ctx, recentLocation);
            if (filtered == null) {
                recentLocation = null;
                accepted = false;
            } else {
                recentLocation = filtered.getValue();
                accepted = filtered.isAccepted();
            }

        }
        if (accepted && recentLocation == null) accepted = false;

        // Only accepted locations are logged and saved; a found one from an automatic request is
        // also kept under 3001 as the last automatic location.
        if (accepted) {
            db.logLocation(recentLocation, foundRecent);
            if (LocationCoordinator.getInstance().isStorable(db, recentLocation) && isAutomatic && recentLocation.isLocationFound()) {
                db.saveLocationAt(3001L, recentLocation);
            }
        }

        // The collected list is always handed back. When accepted, it becomes the archive.
        history.restoreLocations(recentLocations, accepted);

        return recentLocation;
    }

    /**
     * When Q is set, the received time is raised to the stored stop time if that is later. Without
     * keepFound, an expired location is reset; with it, an unfound one is filled from the location
     * under 3001.
     */
    public synchronized KLLocationValue resolveLocation(Context ctx, KLLocationValue provided, boolean keepFound) {
        LocationDatabase db = new LocationDatabase(ctx);
        KLLocationValue latest = db.getLatestLocation(provided);
        if (latest != null) {
            long lastStop;
            if (db.getBooleanSetting(KLConstants.Q)) {
                lastStop = db.getLongSetting(KLConstants.cF);
                if (lastStop > latest.getReceivedTimeInMilliseconds()) {
                    latest.setReceivedTime(new Date(lastStop));
                }
            }
            if (!keepFound) {
                if (latest.isExpired(db)) {
                    latest.reset();
                }
            } else if (!latest.isLocationFound()) {
                db.getLocationById(3001L, latest);
            }
        }
        return latest;
    }

    /**
     * False when saving returns -1 or the location is expired. An empty location is not saved and
     * can still return true.
     */
    public synchronized boolean isStorable(LocationDatabase db, KLLocationValue location) {
        boolean storable = true;
        if (location.isNotEmpty()) {
            long rowId = db.saveLocation(location);
            if (rowId == -1) {
                storable = false;
            }
        }
        if (location.isExpired(db)) {
            storable = false;
        }
        return storable;
    }

}
