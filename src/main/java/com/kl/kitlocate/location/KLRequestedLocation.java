package com.kl.kitlocate.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.format.DateUtils;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import unnamed.AppUtils;
import unnamed.CallbackDispatcher;
import unnamed.ConnectivityChecker;
import unnamed.FlagState;
import unnamed.LocationCallback;
import unnamed.LocationCoordinator;
import unnamed.LocationDatabase;
import unnamed.LocationFilter;
import unnamed.LocationResult;
import unnamed.LocationUpdater;
import unnamed.RequestType;
import unnamed.SingleLocationListener;
import unnamed.MacAddressProvider;
import unnamed.WakeLockHolder;

/**
 * Interface to request locations from KitLocate.<br> Usage
 * Obtain a request using {@link KLRequestedLocation#getNewSingleLocation(Context)} <code>getNewSingleLocation()</code>,
 * or {@link KLRequestedLocation#getOnGoingLocation(Context)} <code>getOnGoingLocation()</code>,
 * <br>configure it and call <code>start()</code> to launch the location request.<br>For
 * the <code>getNewSingleLocation()</code> call, the request ends once a location has been delivered,
 * while an <code>getOnGoingLocation()</code> request runs until <code>stop()</code> is called explicitly.<br>
 * All single location requests can be ended by calling
 * {@link KLRequestedLocation#stopAllSingleLocation()}.<br><br>
 */
@KitLocateInterface
public class KLRequestedLocation {

    private static final String LOG_TAG = KLRequestedLocation.class.getSimpleName() + ": ";

    /**
     * Binary semaphore that guards the worker field and the permit hand-off between startWorker,
     * stop, deliverLocation and the worker loop. It is not reentrant, so code that holds it must
     * not call another path that acquires it.
     */
    private Semaphore lock = new Semaphore(1);
    private KLLocationFoundInterface callback;
    private Context context;
    /**
     * Raised when a worker starts and lowered by stop() and when the worker finishes; it never
     * goes below 0. isRunning() is runningCount > 0.
     */
    private int runningCount;
    /**
     * A default-state flag means GPS use is decided at run time from the stored GpsUse, not from a
     * value set by the caller.
     */
    private FlagState providerOptions;
    private long timeBarrier;
    private float distanceBarrier;
    private FlagState wifiOptions;
    private long timeOut;
    private float accuracyDestination;
    private boolean useNetwork;
    private boolean usePassive;
    private boolean wifiEnabled;
    private boolean callbackWhenSuitable;
    private LocationType type;
    private boolean stopRequested;
    private boolean stopOnForeground;
    private boolean triggerCallbacks;
    private long minimumTime;
    /**
     * Set when the worker starts and after each delivery; the minimum time is measured from this
     * moment.
     */
    private long lastLocationTime;

    /**
     * Creates a new single location request, which ends once a location has been delivered.
     */
    @KitLocateInterface
    public static KLRequestedLocation getNewSingleLocation(Context context) {

        // The request joins singleLocations only on start(), so stopAllSingleLocation never
        // reaches a request that has not been started.
        return new KLRequestedLocation(context, LocationType.SINGLE);

    }

    /**
     * Returns the shared ongoing location request, which runs until it is stopped.<br>
     * If it already exists, its context is replaced by the given one.
     */
    @KitLocateInterface
    public synchronized static KLRequestedLocation getOnGoingLocation(Context context) {

        // There is one ongoing request per process, so options set by one caller apply to every
        // caller.
        if (ongoingInstance == null) {
            ongoingInstance = new KLRequestedLocation(context, LocationType.ONGOING);
        } else {
            ongoingInstance.setContext(context);
        }

        return ongoingInstance;

    }

    /**
     * Returns true when at least one started single request was found. The loop runs over a
     * snapshot of the list, which a finishing request leaves without taking the class lock.
     */
    @KitLocateInterface
    public synchronized static boolean stopAllSingleLocation() {

        boolean bRet = false;
        for (KLRequestedLocation loc : singleLocations) {
            loc.stop();
            bRet = true;
        }

        return bRet;

    }

    /**
     * Starts the locator.
     *
     * @param force if force is {@code true} the running worker is interrupted first
     * @return this request
     */
    @KitLocateInterface
    public synchronized KLRequestedLocation start(boolean force) {

        // With force, the current worker is interrupted first. A new worker is created only when
        // the worker field is null.
        startWorker(force);

        return this;

    }

    @KitLocateInterface
    public synchronized KLRequestedLocation start() {

        return start(false);

    }

    @KitLocateInterface
    public synchronized KLRequestedLocation stop() {

        // The count is lowered before the interrupt, so the worker loop's isRunning() check fails
        // even if the interrupt arrives between waits.
        adjustRunningCount(false);
        interruptWorkerAndRelease();

        return this;

    }

    /**
     * Called by the worker as it exits; the request lets the worker go, so a later start() creates
     * a new one. onStop runs only once the count reaches 0.
     */
    private synchronized void onWorkerFinished() {

        adjustRunningCount(false);
        worker = null;
        if (!isRunning()) {
            type.onStop(this);
        }

    }

    @KitLocateInterface
    public KLRequestedLocation setObjectCallBack(KLLocationFoundInterface objectCallBack) {

        this.callback = objectCallBack;
        return this;

    }

    @KitLocateInterface
    public boolean isRunning() {

        return runningCount > 0;

    }

    /**
     * Sets whether the GPS provider is used.
     *
     * @param gps
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setLocationProviderGPS(boolean gps) {

        return setProviderOptions(gps, false);

    }

    /**
     * Sets the time barrier. This is the minimum time in milliseconds between location updates requested from the providers.<br>
     *
     * @param timeBarrier
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setTimeBarrier(long timeBarrier) {

        this.timeBarrier = timeBarrier;
        return this;

    }

    @KitLocateInterface
    public KLRequestedLocation setMinimumTimeInMilliseconds(long time) {

        minimumTime = time;

        return this;

    }

    /**
     * Sets the distance barrier in metres. This is the minimum distance between location updates requested from the providers.<br>
     *
     * @param distanceBarrier
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setDistanceBarrier(float distanceBarrier) {

        this.distanceBarrier = distanceBarrier;
        return this;

    }

    /**
     * Sets whether WIFI is opened for the location search.
     *
     * @param open Open wifi for location search.<br>
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setOpenWIFI(boolean open) {

        return setWifiOptions(open, false);

    }

    /**
     * Sets how long to wait for a suitable location before the best available location is delivered.<br>
     * Values below 500 milliseconds are raised to 500.
     * @param timeOut
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setTimeOutInMilliseconds(long timeOut) {

        // For example, 200 becomes 500.
        if (timeOut < 500) {
            timeOut = 500;
        }
        this.timeOut = timeOut;
        return this;

    }

    /**
     * Sets the accuracy in meters that a location needs to be suitable. Values below 3 meters are raised to 3.
     * @param accuracyDestination
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setAccuracyDestinationInMeters(float accuracyDestination) {

        // For example, 1.5 becomes 3.
        if (accuracyDestination < 3) {
            accuracyDestination = 3;
        }
        this.accuracyDestination = accuracyDestination;
        return this;

    }

    /**
     * Sets whether the network provider is used.
     * @param used
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setLocationProviderNetwork(boolean used) {

        this.useNetwork = used;
        return this;

    }

    /**
     * Sets whether the passive provider is used.
     *
     * @param used
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setLocationProviderPassive(boolean used) {

        this.usePassive = used;
        return this;

    }

    /**
     * Returns if the passive provider is allowed to be used while a location is being scanned for<br>
     */
    private boolean isUsePassive() {

        return usePassive;

    }

    /**
     * Sets the request to deliver a location as soon as one within the accuracy destination is found,
     * instead of only when the time out is reached.
     *
     * @param isToCallbackWhenSuitableLocationFound
     * @return KLRequestedLocation
     */
    @KitLocateInterface
    public KLRequestedLocation setToCallbackWhenSuitableLocationFound(boolean isToCallbackWhenSuitableLocationFound) {

        this.callbackWhenSuitable = isToCallbackWhenSuitableLocationFound;
        return this;

    }

    @KitLocateInterface
    public KLRequestedLocation setToTriggerCallbacks(boolean isToTriggerCallbacks) {

        this.triggerCallbacks = isToTriggerCallbacks;
        return this;

    }

    @KitLocateInterface
    public KLRequestedLocation setStopOnForeground(boolean bStopOnForeground) {

        this.stopOnForeground = bStopOnForeground;

        return this;

    }

    /**
     * Stops all requests that are set to stop on foreground.
     */
    public static synchronized void stopAllLocations() {

        // By default the ongoing request stops on foreground and single requests do not.
        if (ongoingInstance != null) {
            if (ongoingInstance.isStopOnForeground()) {
                ongoingInstance.stop();
            }
        }

        for (KLRequestedLocation loc : singleLocations) {
            if (loc.isStopOnForeground()) {
                loc.stop();
            }
        }

    }

    enum LocationType {

        /**
         * Continuous location requests.
         */
        ONGOING {

            @Override
            boolean isContinuous() {
                return true;
            }

            @Override
            void onStart(KLRequestedLocation loc) {
            }

            @Override
            void onStop(KLRequestedLocation loc) {
                // Notifies only when the last pass ended without a delivery, because
                // deliverLocation sets stopRequested to true.
                if (!loc.isStopRequested() && loc.isTriggerCallbacks()) {
                    CallbackDispatcher.notifyForegroundLocation(loc.getContext(), loc.getCallback(), new KLLocationValue());
                }
            }

            @Override
            void onLocationFound(KLRequestedLocation loc, KLLocationValue locToUse) {

                CallbackDispatcher.notifyForegroundLocation(loc.getContext(), loc.getCallback(), locToUse);

            }

        },

        SINGLE {

            @Override
            boolean isContinuous() {
                return false;
            }

            @Override
            void onStart(KLRequestedLocation loc) {
                // Registering the request here is what lets stopAllSingleLocation and
                // stopAllLocations reach it.
                addSingleLocation(loc);
            }

            @Override
            void onStop(KLRequestedLocation loc) {
                removeSingleLocation(loc);
            }

            @Override
            void onLocationFound(KLRequestedLocation loc, KLLocationValue locToUse) {
                CallbackDispatcher.notifySingleLocation(loc.getContext(), loc.getCallback(), locToUse);
            }
        };

        abstract boolean isContinuous();

        abstract void onStart(KLRequestedLocation loc);

        abstract void onStop(KLRequestedLocation loc);

        abstract void onLocationFound(KLRequestedLocation loc, KLLocationValue locToUse);
    }

    private static KLRequestedLocation ongoingInstance = null;
    private static CopyOnWriteArrayList<KLRequestedLocation> singleLocations = new CopyOnWriteArrayList<KLRequestedLocation>();

    private static void addSingleLocation(KLRequestedLocation location) {
        singleLocations.add(location);
    }

    private static void removeSingleLocation(KLRequestedLocation location) {
        singleLocations.remove(location);
        if (!location.isStopRequested() && location.isTriggerCallbacks()) {
            CallbackDispatcher.notifySingleLocation(location.getContext(), location.getCallback(), new KLLocationValue());
        }
    }

    /**
     * Defaults: 10000 ms time barrier, 5 m distance barrier, 6000 ms time out, 100 m accuracy and
     * 0 ms minimum time. Only the stop-on-foreground and early-callback settings differ by type.
     */
    private KLRequestedLocation(Context context, LocationType type) {

        this.type = type;

        switch (type) {
            case SINGLE:
                this.setStopOnForeground(false);
                this.setToCallbackWhenSuitableLocationFound(true);
                break;
            case ONGOING:
                this.setStopOnForeground(true);
                this.setToCallbackWhenSuitableLocationFound(false);
                break;
        }

        this.setWifiEnabled(true);
        this.setLocationProviderPassive(true);
        this.setLocationProviderNetwork(true);

        this.setObjectCallBack(null);
        this.setContext(context);
        this.resetRunningCount();

        // The second argument, true, marks the default state, so GPS use is read from the stored
        // GpsUse. setLocationProviderGPS passes false, which makes the choice explicit.
        this.setProviderOptions(true, true);
        // The default state here is passed on to scanWifi as the "is default" flag.
        this.setWifiOptions(false, true);

        // use defaults for the rest of the options
        this.setTimeBarrier(DateUtils.SECOND_IN_MILLIS * 10);
        this.setDistanceBarrier(5.0f);
        this.setTimeOutInMilliseconds(DateUtils.SECOND_IN_MILLIS * 6);
        this.setAccuracyDestinationInMeters(100.0f);
        this.setToTriggerCallbacks(true);
        this.setMinimumTimeInMilliseconds(0);

    }

    private void interruptWorkerAndRelease() {

        try {
            lock.acquire();
        } catch (InterruptedException e) {
        }
        this.interruptWorker();
        lock.release();

    }

    private void interruptWorker() {

        if (worker != null) {
            worker.interrupt();
        }

    }

    private boolean startWorker(boolean force) {

        boolean ret = false;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
        }

        if (force) {
            this.interruptWorker();
        }

        // Only one worker runs per request. A second start() while a worker is assigned does
        // nothing and returns false.
        if (worker == null) {
            worker = new LocationWorker();
            worker.start();
            this.adjustRunningCount(true);
            type.onStart(this);
            ret = true;
        }

        lock.release();

        return ret;
    }

    private LocationWorker worker = null;

    private boolean isTimeBarrierPassed() {
        // The absolute value is used, so a clock that moved backwards still counts as elapsed
        // time. For example, last 10000, now 10250 and minimum 300: 250 is not above 300, so the
        // barrier has not passed. With the default minimum of 0, any positive gap passes.
        long elapsedTime = Math.abs(AppUtils.getCurrentTimeMillis() - lastLocationTime);
        return elapsedTime > getMinimumTime();
    }

    /**
     * Requests updates from the enabled location providers with a single listener and waits for a location
     * while the request is running.<br>
     * When the time out passes without a suitable location, the best available location is delivered.<br>
     * A single request ends after its first pass, an ongoing request keeps waiting until it is stopped.
     *
     * @see LocationManager
     */
    class LocationWorker extends Thread {

        /**
         * Starts with no permits. deliverLocation releases one to end the current wait before the
         * time out.
         */
        Semaphore permits = new Semaphore(0);

        private LocationWorker() {
        }

        @Override
        public void run() {
            if (!this.interrupted()) {
                LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                lastLocationTime = AppUtils.getCurrentTimeMillis();
                SingleLocationListener listener = new SingleLocationListener(getContext(), new LocationCallback() {

                    /**
                     * Delivers the location once it is accurate enough, if the request is set to do so.
                     */
                    @KitLocateInterface
                    @Override
                    public void onLocation(Location location) {
                        // The listener only triggers an early delivery. The location that is
                        // delivered is fetched again from LocationCoordinator.
                        if (isCallbackWhenSuitable()) {
                            if (isTimeBarrierPassed()) {
                                if (location.hasAccuracy() && (location.getAccuracy() <= getAccuracyDestination())) {
                                    deliverLocation(false);
                                }
                            }
                        }
                    }
                });

                LocationUpdater updater = null;

                LocationDatabase db = new LocationDatabase(getContext());
                boolean hasFineLocationPermission = AppUtils.checkPermissionState(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION, KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION");
                boolean hasCoarseLocationPermission = AppUtils.checkPermissionState(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION, KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION");

                boolean gpsRequested = false;
                boolean networkRequested = false;

                FlagState useGPS = getProviderOptions();
                boolean bUseGPS = false;
                // In the default state the stored GpsUse decides, using the current context.
                if (useGPS.isDefaultState()) {
                    KLLocation.GpsUse gpsUse = KLLocation.GpsUse.getCurrent(db);
                    bUseGPS = gpsUse.isUse(getContext());
                } else {
                    bUseGPS = useGPS.getValue();
                }

                // Cleared before any provider is requested, so the first pass is able to deliver.
                setStopRequested(false);
                if (ConnectivityChecker.hasActiveNetwork(context)) {

                    // Network updates need connectivity, coarse permission and the network option
                    // all at once.
                    if (hasCoarseLocationPermission && isUseNetwork()) {
                        // The wifi scan result is ignored; network updates are requested either
                        // way.
                        if (MacAddressProvider.getInstance().startScan(getContext(), 5 * DateUtils.SECOND_IN_MILLIS, getWifiOptions().getValue(), getWifiOptions().isDefaultState(), "KLNewSingleLocation")) {
                        }
                        // Updates arrive on the main looper, so the listener runs on the main
                        // thread, not on this worker.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getTimeBarrier(), getDistanceBarrier(), listener, Looper.getMainLooper());
                        networkRequested = true;
                    }
                }

                WakeLockHolder wakeLock = new WakeLockHolder();

                // Both the passive and GPS providers require fine location permission.
                if (hasFineLocationPermission) {

                    if (isUsePassive()) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, getTimeBarrier(), getDistanceBarrier(), listener, Looper.getMainLooper());
                    }

                    if (ConnectivityChecker.isGpsProviderEnabled(getContext()) && bUseGPS) {
                        db.logStatistic("FORCE_GPS", "KLRequstedLocation", KLConstants.STAT_FORCE_GPS);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getTimeBarrier(), getDistanceBarrier(), listener, Looper.getMainLooper());
                        gpsRequested = true;
                    }

                }

                //
                // Additional location updates through Google Play services, when enabled in the settings.
                //
                boolean useGoogleCode = false;
                // wifiEnabled is set to true in the constructor and has no public setter. Fused
                // updates are used alone when neither GPS nor network was requested; otherwise
                // they are used only when the coordinator history is not in its default state.
                if (isWifiEnabled() && AppUtils.checkPlayServices(getContext())) {

                    if (db.getBooleanSetting(KLConstants.FUSED_LOCATION_ENABLED)) {
                        if (!gpsRequested && !networkRequested) {
                            useGoogleCode = true;
                        } else {
                            useGoogleCode = !LocationCoordinator.getInstance().getHistory().isReady();
                        }
                    }
                    if (useGoogleCode) {
                        updater = new LocationUpdater(getContext(), bUseGPS, listener);
                    }

                }
                wakeLock.setHeld(getContext(), true);

                while (isRunning() && !isInterrupted()) {
                    // wait for a suitable location or the time out
                    try {
                        // Each pass waits up to timeOut for a permit. If the wait times out, the
                        // best available location is delivered whatever its accuracy.
                        if (!permits.tryAcquire(1, getTimeOut(), TimeUnit.MILLISECONDS)) {

                            // timed out: deliver the best location available
                            deliverLocation(true);

                        }

                        // only check if location requester is a continuous type
                        if (type.isContinuous()) {
                            // Draining the permits stops a surplus release from ending the next
                            // wait at once. Resetting stopRequested lets the next pass deliver
                            // again.
                            // stop() may interrupt this wait; the interrupt is kept and the
                            // permit is still taken before it is released below.
                            lock.acquireUninterruptibly();
                            if (worker != null) {
                                setStopRequested(false);
                                worker.permits.drainPermits();
                            }
                            lock.release();
                            // if LocationRequester is not continuous then exit
                            // this effectively will stop the worker
                        } else {
                            // A single request makes only one pass.
                            break;
                        }

                    } catch (InterruptedException e) {
                    }
                }

                if (locationManager != null) {
                    locationManager.removeUpdates(listener);
                }
                if (updater != null) {
                    updater.stop();
                }
                MacAddressProvider.getInstance().stopScan(getContext(), 5 * DateUtils.SECOND_IN_MILLIS);
                wakeLock.setHeld(getContext(), false);
            }

            // This also runs when the worker was interrupted before setup, so the count raised in
            // startWorker is always lowered.
            onWorkerFinished();

        }

    }

    private void deliverLocation(final boolean force) {

        // Nothing is delivered after stop(), after a delivery in this pass, or when the delivery
        // is not forced and early delivery is off.
        if (isRunning()) {
            if (!isStopRequested()) {

                if (force || isCallbackWhenSuitable()) {

                    KLLocationValue loc = LocationCoordinator.getInstance().getLocation(context, true, lastLocationTime, true, new LocationFilter() {

                        @Override
                        public LocationResult filter(Context context, KLLocationValue location) {

                            if (KLLocationValue.isLocationFound(location)) {

                                // A forced delivery accepts any found location; otherwise its
                                // accuracy must be strictly below the destination.
                                if (force || (isCallbackWhenSuitable() && location.getAccuracyInMeters(context, false) < getAccuracyDestination())) {

                                    return new LocationResult(true, location);

                                }
                            }

                            return new LocationResult(false, null);
                        }

                    }, RequestType.REQUESTED_LOCATION);

                    if (loc != null) {

                        lock.acquireUninterruptibly();
                        if (worker != null) {
                            if (isTriggerCallbacks()) {
                                type.onLocationFound(this, loc);
                            }
                            // This blocks further deliveries until the continuous loop clears it.
                            // The release wakes the worker.
                            setStopRequested(true);
                            worker.permits.release();
                            // The minimum time is now measured from this delivery.
                            lastLocationTime = AppUtils.getCurrentTimeMillis();
                        }
                        lock.release();

                    }
                }
            }
        }

    }

    private KLLocationFoundInterface getCallback() {

        return callback;

    }

    private Context getContext() {
        return context;
    }

    private KLRequestedLocation setContext(Context context) {
        this.context = context;
        return this;
    }

    private KLRequestedLocation resetRunningCount() {
        this.runningCount = 0;
        return this;
    }

    private KLRequestedLocation adjustRunningCount(boolean start) {

        if (start) {
            runningCount++;
        } else {
            runningCount--;
        }

        // The count is clamped so that extra stop() calls cannot push it below 0. For example,
        // stop() followed by the worker finishing gives 1, then 0, then 0.
        if (runningCount < 0) {
            runningCount = 0;
        }
        return this;
    }

    private KLRequestedLocation setProviderOptions(boolean gps, boolean isDefault) {

        this.providerOptions = FlagState.of(gps, isDefault);
        return this;

    }

    private FlagState getProviderOptions() {
        return this.providerOptions;
    }

    private long getTimeBarrier() {

        return timeBarrier;

    }

    private float getDistanceBarrier() {

        return distanceBarrier;

    }

    private KLRequestedLocation setWifiOptions(boolean enabled, boolean isDefault) {

        this.wifiOptions = FlagState.of(enabled, isDefault);
        return this;

    }

    private FlagState getWifiOptions() {

        return wifiOptions;

    }

    private long getTimeOut() {
        return timeOut;
    }

    private float getAccuracyDestination() {

        return accuracyDestination;

    }

    private boolean isUseNetwork() {

        return useNetwork;

    }

    private boolean isWifiEnabled() {
        return wifiEnabled;
    }

    private KLRequestedLocation setWifiEnabled(boolean wifiEnabled) {

        this.wifiEnabled = wifiEnabled;
        return this;

    }

    private boolean isCallbackWhenSuitable() {

        return callbackWhenSuitable;

    }

    private boolean isTriggerCallbacks() {

        return triggerCallbacks;

    }

    private boolean isStopRequested() {

        return stopRequested;

    }

    private void setStopRequested(boolean stopRequested) {

        this.stopRequested = stopRequested;

    }

    private boolean isStopOnForeground() {

        return stopOnForeground;

    }

    private long getMinimumTime() {
        return minimumTime;
    }

}
