/*
 * Keeps the latest incoming fixes in a bounded buffer, with an archive twice its size, and counts
 * how many fixes arrived and how accurate they were. addLocation turns each Android Location into
 * a KLLocationValue, pushes it into the buffer and passes the value that push returns into the
 * archive. collectLocations then empties the buffer into a list of usable fixes and returns it
 * with the archive's contents, and restoreLocations must follow with that list: it goes into the
 * archive after an accepted selection, or back into the buffer otherwise. refresh clears the
 * counters and fix times before a new request.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

public class LocationHistory {

    private static String TAG = LocationHistory.class.getSimpleName() + ": ";
    /**
     * Receives entries that the buffer returns on push, found fixes outside the time window, and
     * after an accepted selection the list that was selected from.
     */
    private final BoundedLocationBuffer archive;
    private final BoundedLocationBuffer buffer;
    /**
     * Both flags are volatile because isLocating and isReady read them without taking the object's
     * lock.
     */
    private volatile boolean locating = false;
    private volatile boolean ready = true;
    /**
     * Counts reset by resetCounters; the fix times reset only in refresh.
     */
    private long receivedCount = 0;
    private long lowAccuracyCount = 0;
    private long highAccuracyCount = 0;
    private long firstFixTime = 0;
    private long lastFixTime = 0;
    private long gpsFixTime = 0;

    /**
     * With avgLocations 15, the buffer holds 15 entries and the archive holds 30.
     */
    public LocationHistory(int avgLocations) {
        archive = new BoundedLocationBuffer(avgLocations * 2);
        buffer = new BoundedLocationBuffer(avgLocations);
    }

    public boolean isLocating() {
        return this.locating;
    }

    public void stopLocating() {
        this.locating = false;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void markNotReady() {
        this.ready = false;
    }

    public long getHighAccuracyCount() {
        return this.highAccuracyCount;
    }

    public long getLowAccuracyCount() {
        return this.lowAccuracyCount;
    }

    public long getFirstFixTime() {
        return this.firstFixTime;
    }

    public long getLastFixTime() {
        return this.lastFixTime;
    }

    /**
     * Time of the latest fix from the GPS provider since the last refresh, 0 if none.
     */
    public long getGpsFixTime() {
        return this.gpsFixTime;
    }

    /**
     * True when a high-accuracy fix arrived since the counters were last reset.
     */
    public boolean hasBestLocation() {
        return this.highAccuracyCount > 0;
    }

    /**
     * Starts a new request: the counters and the fix times start again from zero.
     */
    public synchronized void refresh() {
        resetCounters();
        firstFixTime = 0;
        lastFixTime = 0;
        gpsFixTime = 0;
    }

    /**
     * Not synchronized; restoreLocations calls it after an accepted selection, which leaves the
     * fix times as they are.
     */
    public void resetCounters() {
        receivedCount = 0;
        highAccuracyCount = 0;
        lowAccuracyCount = 0;
    }

    /**
     * A null location still raises receivedCount and the fix times before the conversion is tried;
     * if the conversion or a push throws, the error is logged with code "14" and the accuracy
     * counters are left unchanged.
     */
    public synchronized void addLocation(final Context ctx, Location location, boolean calledFromReceiver) {
        ready = true;
        locating = true;
        lastFixTime = System.currentTimeMillis();
        // A value of 0 marks that no fix has arrived since the last refresh.
        if (firstFixTime == 0) {
            firstFixTime = lastFixTime;
        }
        if (location != null && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            gpsFixTime = lastFixTime;
        }
        receivedCount++;
        KLLocationValue
                kitlocateLocation;
        try {
            kitlocateLocation = new KLLocationValue(ctx, location);
            KLLocationValue removed = buffer.push(kitlocateLocation);
            archive.push(removed);
            // The accuracy bands are above 100 m for low and below 30 m for high; a 50 m fix
            // counts in neither.
            if (kitlocateLocation.getAccuracyInMeters(ctx, false) > 100.0F) {
                lowAccuracyCount++;
            } else if (kitlocateLocation.getAccuracyInMeters(ctx, false) < 30.0F) {
                highAccuracyCount++;
            }
        } catch (Exception e) {
            AppUtils.logError(ctx, "14", e);
        }
    }

    /**
     * performingSmartQuerry takes the whole buffer unfiltered; otherwise only found fixes whose
     * received time lies between earliestAllowed and now are returned. logLocation only controls
     * the background statistics logging.
     */
    protected synchronized Pair<ArrayList<KLLocationValue>, ArrayList<KLLocationValue>> collectLocations(
            final LocationDatabase database, long now, boolean disableBuffer, boolean performingSmartQuerry, long earliestAllowed, boolean logLocation) {
        if (logLocation) {
            final ArrayList<KLLocationValue> snapshot = buffer.toList();

            // Logging runs on its own thread, so collection does not wait for the database writes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (database.getGlbBoolean(KLConstants.LOG_BUFFERED_LOCATIONS)) {
                        database.logStatistic("LOCATION", "Received: " + receivedCount + ", array: " + snapshot.size(), KLConstants.STAT_BUFFERED_LOCATION);

                        // A count of -1 logs every entry. Logging goes from the newest end: with
                        // 10 entries and a count of 3, indexes 9, 8 and 7 are logged.
                        int num = database.getGlbInt(KLConstants.LOG_BUFFERED_LOCATIONS_COUNT);
                        if (num == -1) {
                            num = snapshot.size();
                        }
                        int i;
                        KLLocationValue loc;
                        for (i = snapshot.size() - 1; i >= 0 && i >= snapshot.size() - num; i--) {
                            loc = snapshot.get(i);
                            database.logStatistic("LOCATION", loc.describe(), KLConstants.STAT_BUFFERED_LOCATION);
                        }
                    }
                    snapshot.clear();
                }
            }).start();
        }

        LocationBufferPolicy.applyPolicy(database,
                disableBuffer, buffer);
        // When the stub is active, the buffer holds only the stored stub, stamped with the current
        // time so that it passes the window check. With the archive cleared, the stub cannot match
        // an archived fix in selection and so counts as new.
        if (LocationCoordinator.getInstance().isStubActive(database)) {
            KLLocationValue stub = database.getLocationById(3009L, null);
            if (stub != null) {
                stub.setReceivedTime(new Date(AppUtils.getCurrentTimeMillis()));
                stub.setTime(new Date(AppUtils.getCurrentTimeMillis()));
                buffer.reset();
                buffer.push(stub);
                archive.reset();
            }
        }

        ArrayList<KLLocationValue> buffState = new ArrayList<KLLocationValue>();
        if (performingSmartQuerry) {
            buffState = buffer.toList();
            buffer.reset();
        } else {
            for (KLLocationValue location : buffer.getBuffer()) {
                if (KLLocationValue.isLocationFound(location)) {
                    // With earliestAllowed 700,000, a fix received at 650,000 goes to the archive;
                    // a fix that is not found is dropped.
                    if (location.getReceivedTimeInMilliseconds() >= earliestAllowed && location.getReceivedTimeInMilliseconds() <= AppUtils.getCurrentTimeMillis()) {
                        buffState.add(location);
                    } else {
                        archive.push(location);
                    }
                }
            }
            // The buffer is emptied on both paths; its entries come back only through
            // restoreLocations.
            buffer.reset();
        }

        ArrayList<KLLocationValue> archState = archive.toList();
        return new Pair<ArrayList<KLLocationValue>, ArrayList<KLLocationValue>>(buffState, archState);
    }

    /**
     * Fixes that arrived between collection and this call are appended after the returned list.
     * The whole list is then pushed back, so the buffer's bound applies again. The caller's list
     * is changed in place.
     */
    public synchronized void restoreLocations(ArrayList<KLLocationValue> locations, boolean selected) {
        if (selected) {
            archive.reset();
            archive.pushAll(locations);
        } else {
            locations.addAll(buffer.toList());
            buffer.reset();
            buffer.pushAll(locations);
        }
        if (selected) {
            resetCounters();
        }
    }
}
