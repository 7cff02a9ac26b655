/*
 * Runs a repeating background location cycle as an Android service. Start and stop requests set or
 * clear a running flag in LocationDatabase, and scheduleLocation arms an alarm, or for short
 * delays an immediate start, that later reaches onStartCommand. That worker thread takes the
 * single-permit serviceSemaphore and runs runLocationCycle. The cycle registers providers through
 * requestLocation, waits on lock objects until a fix arrives or a timeout passes, and removes
 * listeners in stopUpdates. It then schedules the next run and calls finishService.
 * stopLocationService clears the flag and notifies every wait monitor, so a cycle in progress ends
 * early, and it returns only once the cycle has given back its permit.
 */
package com.kl.kitlocate.services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.Semaphore;

import unnamed.LocationDatabase;
import unnamed.FeatureParameters;
import unnamed.LocationUpdater;
import unnamed.SingleLocationListener;
import unnamed.RunDecider;
import unnamed.LocationFilter;
import unnamed.LocationCoordinator;
import unnamed.LocationResult;
import unnamed.RequestType;
import unnamed.LocationCallback;
import unnamed.MotionManager;
import unnamed.Logger;
import unnamed.LockHolder;
import unnamed.WakeLockTimer;
import unnamed.AppUtils;
import unnamed.FeatureDefaults;
import unnamed.GpsTracker;
import unnamed.ConnectivityChecker;
import unnamed.MacAddressProvider;

@KitLocateInterface
public class KLLocationService extends Service {

    private static final String TAG = KLLocationService.class.getSimpleName() + ": ";

    /**
     * Returns the instance set by onCreate and by the start worker, or null after onDestroy, so
     * callers must handle null.
     */
    public static KLLocationService getInstance() {
        return instance;
    }

    /**
     * In this class stateLock is only notified, in stopLocationService, so any thread waiting on
     * it elsewhere wakes when the service is stopped.
     */
    public static final Object stateLock = new Object();
    /**
     * A cycle started by onStartCommand holds the one permit until finishService releases it.
     * Start, stop, reset and receiver-driven sync calls take it too, so they run one at a time
     * with a cycle.
     */
    public static final Semaphore serviceSemaphore = new Semaphore(1);
    /**
     * Held by requestLocation and stopUpdates for their whole body, so registering and removing
     * listeners never interleave.
     */
    public static Semaphore updateSemaphore = new Semaphore(1);
    private static KLLocationService instance = null;
    /**
     * Set by finishService just before stopSelf and cleared when a cycle starts. onDestroy uses it
     * to tell a requested stop from a destroy the service did not ask for.
     */
    private static boolean stopRequested = false;
    /**
     * Wait monitors: gpsWaitLock guards the second, GPS-only wait and locationWaitLock guards the
     * main wait and the pause after it. waitLock is only ever notified.
     */
    private static final Object gpsWaitLock = new Object();
    private static final Object waitLock = new Object();
    private static final Object locationWaitLock = new Object();

    /**
     * Wake-lock timer returned by AppUtils.acquireWakeLockIfNeeded; finishService releases it
     * after one second and sets it back to null.
     */
    private WakeLockTimer timer = null;

    /**
     * The same listener is registered for the network and GPS providers and is handed to the Play
     * Services updater, so each source reaches this callback.
     */
    public SingleLocationListener locationListener = new SingleLocationListener(this, new LocationCallback() {
        @Override
        public void onLocation(Location location) {
            // Wakes both waits only when the history reports a first and a last fix time above
            // zero. Before that, a delivered location does not shorten the wait and the cycle runs
            // to its timeout.
            if (LocationCoordinator.getInstance().getHistory().getFirstFixTime() > 0 && LocationCoordinator.getInstance().getHistory().getLastFixTime() > 0) {
                synchronized (gpsWaitLock) {
                    gpsWaitLock.notifyAll();
                }
                synchronized (locationWaitLock) {
                    locationWaitLock.notifyAll();
                }
            }
        }
    });


    @KitLocateInterface
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The work runs on a new thread because acquiring serviceSemaphore can block, while
        // onStartCommand returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance = KLLocationService.this;
                // Sets cycleLock back to zero permits on every start, before the cycle and
                // finishService release it again.
                LockHolder.cycleLock.drainPermits();
                boolean useWakelock = false;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    // ACQUIRE is set only by scheduleAlarm's immediate start. With it the thread
                    // blocks for the permit and may hold a wake lock. Alarm intents and sticky
                    // restarts carry no ACQUIRE, so they give up when the permit is busy.
                    if (extras != null && extras.containsKey("ACQUIRE")) {
                        useWakelock = extras.getBoolean("ACQUIRE");
                    }
                }
                LocationDatabase db = new LocationDatabase(KLLocationService.this);

                // Flag is off, so the service stops. No permit was taken, so none is released.
                if (!isActive(db)) finishService(true, false);
                else {
                    // Tries without blocking. If a cycle still holds the permit and ACQUIRE is
                    // false, serviceAquired stays false, nothing is scheduled and this start ends
                    // without stopping the service.
                    boolean serviceAquired = serviceSemaphore.tryAcquire();
                    boolean scheduled = false;

                    if (isActive(db) && !serviceAquired && useWakelock) {
                        try {
                            serviceSemaphore.acquire();
                            serviceAquired = true;
                        } catch (InterruptedException e) {
                        }
                    }

                    if (isActive(db)) {
                        if (!serviceAquired && useWakelock) {
                            try {
                                serviceSemaphore.acquire();
                                serviceAquired = true;
                            } catch (InterruptedException e) {
                            }
                        }

                        if (serviceAquired) {
                            // Only the permit holder gets here. It enters the foreground and
                            // records the start in elapsed realtime before the cycle begins.
                            AppUtils.startSecondaryForeground(KLLocationService.this);

                            db.putLong(KLConstants.LOCATION_SERVICE_LAST_START, AppUtils.getElapsedRealtime());

                            timer = AppUtils.acquireWakeLockIfNeeded(KLLocationService.this, db, timer, "Service", useWakelock);

                            if (isActive(db)) {
                                // Cleared so that a destroy during this cycle is treated as
                                // unrequested and onDestroy reactivates the service.
                                stopRequested = false;
                                new Thread(locationRunnable, TAG).start();
                                scheduled = true;
                            }
                        }
                    }

                    // The permit was taken but the flag was cleared in the meantime, so the
                    // service stops and gives the permit back.
                    if (serviceAquired && !scheduled) {
                        finishService(true, true);
                    }
                }
            }
        }).start();

        // A sticky restart arrives with a null intent, which the worker handles as a start without
        // ACQUIRE.
        return Service.START_STICKY;
    }

    @KitLocateInterface
    @Override
    public void onCreate() {
        instance = this;
    }

    @KitLocateInterface
    @Override
    public void onDestroy() {
        // Cleared first so that stopLocationService no longer calls finishService on this
        // destroyed instance.
        instance = null;
        LocationDatabase db = new LocationDatabase(this);
        // The service is being destroyed without finishService having run. A running cycle still
        // returns its own permit, and the service is started again if the flag read by
        // isServiceRunning is still set.
        if (!stopRequested) {
            if (isActive(db)) {
                db.logStatistic("WARN_MAIN_SERVICE_DOWN", "", KLConstants.STAT_MAIN_SERVICE_DOWN);
                // Restarts with stopFirst and force, using the default interval, and logs the
                // restart as a statistic.
                startLocationService(this, FeatureDefaults.getDefaultInterval(db), true, true, "Reactivate after destroy", false);
            }
        }
    }

    @KitLocateInterface
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * With startFromReceiver the caller is expected to manage serviceLock; otherwise this method
     * holds it throughout. Scheduling happens only if the flag was off. For example, with
     * stopFirst the flag is cleared by the stop, so the service is always rescheduled.
     * scheduleLocation gets needAlarm false here, so a listenInterval of 2000 ms or less starts a
     * cycle at once instead of setting an alarm.
     */
    public static void startLocationService(Context ctx, long listenInterval, boolean stopFirst, boolean force, String reason, boolean startFromReceiver) {
        if (reason != null) {
            Logger.logDebugForVersion(ctx, "Background location services start, reason: " + reason);
        }
        LocationDatabase db = new LocationDatabase(ctx);

        if (!startFromReceiver) {
            try {
                LockHolder.serviceLock.acquire();
            } catch (InterruptedException e) {
            }
        }
        // Passes false so stopLocationService does not try to take serviceLock, which this method
        // already holds.
        if (stopFirst) stopLocationService(ctx, false, null);

        try {
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
        };

        // Also requires AppUtils.checkServiceRegistered to pass. The flag is set before scheduling
        // because scheduleLocation does nothing while it is off.
        if (!isServiceRunning(db, true) && AppUtils.checkServiceRegistered(ctx, KLLocationService.class, KLConstants.PERMISSION_LOCATION_SERVICE, "PER_LOCATION_SERVICE")) {
            db.putBoolean(KLConstants.LOCATION_SERVICE_RUNNING, true);
            scheduleLocation(ctx, listenInterval, force, true, false);
        }

        serviceSemaphore.release();

        if (!startFromReceiver) {
            LockHolder.serviceLock.release();
        }
    }

    /**
     * Here startFromReceiver true means this method takes serviceLock itself, the reverse of
     * startLocationService. The flag is cleared first and every monitor notified, so a waiting
     * cycle wakes, sees isActive false and finishes. The pending alarm is then cancelled and the
     * permit acquired, which blocks until that cycle has released it.
     */
    public static void stopLocationService(Context ctx, boolean startFromReceiver, String reason) {
        if (reason != null) {
            Logger.logDebugForVersion(ctx, "Background location services stopped, reason: " + reason);
        }
        LocationDatabase db = new LocationDatabase(ctx);

        if (startFromReceiver) {
            try {
                LockHolder.serviceLock.acquire();
            } catch (InterruptedException e) {
            }
        }

        KLAccelerometerService.shutdown(ctx, false);

        db.putBoolean(KLConstants.LOCATION_SERVICE_RUNNING, false);

        synchronized (serviceSemaphore) {
            serviceSemaphore.notifyAll();
        }
        synchronized (locationWaitLock) {
            locationWaitLock.notifyAll();
        }
        synchronized (stateLock) {
            stateLock.notifyAll();
        }
        synchronized (gpsWaitLock) {
            gpsWaitLock.notifyAll();
        }
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        // force false only cancels the pending alarm and records the time; no new alarm is set.
        scheduleAlarm(ctx, false, 0);

        try {
            serviceSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        if (startFromReceiver) {
            // Location settings are reset only on the receiver path.
            FeatureDefaults.resetLocationSettings(db);
        }

        if (instance != null) {
            try {
                // Passes releaseSemaphore false because this method holds the permit itself and
                // releases it on the next step.
                instance.finishService(true, false);
            } catch (Throwable t) {
                AppUtils.logError(ctx, "193", t);
            }
        }
        serviceSemaphore.release();

        if (startFromReceiver) {
            LockHolder.serviceLock.release();
        }
    }

    /**
     * Returns scheduleLocation's result: true when the service is not running, otherwise
     * STOP_SERVICE_AFTER_SCHEDULING. If the acquire is interrupted it returns false without
     * scheduling. Only receiver callers take the permit.
     */
    public static boolean startLocationSync(Context ctx, long listenInterval, boolean needForce, boolean allowTransports, boolean needAlarm, boolean startFromReceiver) {
        boolean res = false;
        boolean acquire = false;
        try {
            if (startFromReceiver) {
                serviceSemaphore.acquire();
                acquire = true;
            }

            res = scheduleLocation(ctx, listenInterval, needForce, allowTransports, needAlarm);

            if (acquire) serviceSemaphore.release();
        } catch (InterruptedException e) {
        }
        return res;
    }

    /**
     * Each removal step catches its own errors, so a failure in one still lets the others run and
     * the permit be released. FULL_GPS_REQUESTED is left set here and is cleared at the start of
     * the next requestLocation.
     */
    public void stopUpdates(LocationUpdater playServicesListener) {
        try {
            updateSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        try {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
        } catch (Throwable t) {
            AppUtils.logError(this, "184", t);
        }

        try {
            MacAddressProvider.getInstance().stopScan(this, 5000);
        }  catch (Throwable t) {
            AppUtils.logError(this, "519", t);
        }
        if (playServicesListener != null)
            playServicesListener.stop();

        LocationDatabase db = new LocationDatabase(this);
        db.putBoolean(KLConstants.NETWORK_REQUESTED, false);
        db.putBoolean(KLConstants.GPS_REQUESTED, false);

        updateSemaphore.release();
    }

    /**
     * With scheduling false the flag is read under serviceLock. Callers that already hold that
     * lock, or do not need it, pass true. An interrupted acquire returns false.
     */
    public static boolean isServiceRunning(LocationDatabase db, boolean scheduling) {
        boolean acquire = false;
        boolean res = false;
        try {
            if (!scheduling) {
                LockHolder.serviceLock.acquire();
                acquire = true;
            }

            res = db.getBooleanSetting(KLConstants.LOCATION_SERVICE_RUNNING);

            if (acquire) {
                LockHolder.serviceLock.release();
            }
        } catch (InterruptedException e) {
        }
        return res;
    }

    /**
     * Returns how long the cycle should wait in ms, or -1 when neither GPS nor network was
     * registered. GPS uses GPS_TIMEOUT and network alone uses the default location timeout. For
     * example, a GPS_TIMEOUT of 30000 becomes 60000 with the longer window set, while -1 is never
     * doubled.
     */
    public long requestLocation(LocationUpdater playServicesListener) {
        try {
            updateSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        long requestDuration = -1;
        boolean needToWaitForNetwork = false; //информируем, нужно ли ждать данных о местоположении от сетевых провайдеров
        boolean bestLastKnown = false; //получаем состояние лучшей известной точки

        LocationDatabase db = new LocationDatabase(this);
        boolean hasFinePermission = AppUtils.checkPermissionState(this, Manifest.permission.ACCESS_FINE_LOCATION, KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION");
        boolean hasCoarsePermission = AppUtils.checkPermissionState(this, Manifest.permission.ACCESS_COARSE_LOCATION, KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION");
        boolean fullGps = false;
        boolean networkEnabled = false;

        // Read before refresh, so it reflects the history as it was before this request.
        bestLastKnown = LocationCoordinator.getInstance().getHistory().hasBestLocation();

        LocationCoordinator.getInstance().getHistory().refresh();
        LocationCoordinator.getInstance().getHistory().getGpsFixTime();

        // Clears the previous cycle's request flags, which runLocationCycle reads after this
        // method returns.
        db.removeLcl(KLConstants.GPS_REQUESTED);
        db.removeLcl(KLConstants.NETWORK_REQUESTED);

        db.removeLcl(KLConstants.PLAY_SERVICES_REQUESTED);
        db.removeLcl(KLConstants.FULL_GPS_REQUESTED);

        GpsTracker gpsTracker = new GpsTracker();
        if (hasFinePermission || hasCoarsePermission) {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // The network needs coarse permission and must be enabled both in LocationManager and
            // in ConnectivityChecker. The MAC scan result only counts if the network registration
            // also succeeds.
            if (hasCoarsePermission && locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && ConnectivityChecker.isNetworkProviderEnabled(this)) {
                needToWaitForNetwork = MacAddressProvider.getInstance().startScan(this, 5000, false, true, "LocationService");

                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (long) 0, (float) 0, locationListener, getMainLooper());
                    networkEnabled = true;
                    db.putBoolean(KLConstants.NETWORK_REQUESTED, true);
                } catch (Throwable t) {
                    AppUtils.logError(KLLocationService.this, "187", t);
                }

                needToWaitForNetwork = networkEnabled && needToWaitForNetwork;
            }

            // GPS also needs fine permission and isGpsEnabled, which means the GPS_ENABLED setting
            // plus the current GpsUse policy.
            if (hasFinePermission && locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && ConnectivityChecker.isGpsProviderEnabled(this) && isGpsEnabled(db)) {

                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (long) 0, (float) 0, locationListener, getMainLooper());
                    db.putBoolean(KLConstants.FULL_GPS_REQUESTED, true);
                    fullGps = true;
                    db.logStatistic("FORCE_GPS", "LocationService", KLConstants.STAT_FORCE_GPS);
                } catch (Throwable t) {
                    AppUtils.logError(this, "188", t);
                }
            }
        }

        if (playServicesListener != null) {
            boolean startLocation = false;

            if (db.getGlbBoolean(KLConstants.PLAY_SERVICES_ENABLED)) {
                // && binds tighter than ||. Play Services starts when no platform provider was
                // registered, or when there is no network wait and the fallback is set, or when no
                // best location was known. For example, with network registered, a scan to wait
                // for and a best location known, it does not start.
                startLocation = !fullGps && !networkEnabled || !needToWaitForNetwork && FeatureParameters.usePlayServicesFallback(db) || !bestLastKnown;
            }

            if (startLocation) {
                playServicesListener.start(fullGps, locationListener);
                db.putBoolean(KLConstants.PLAY_SERVICES_REQUESTED, true);
            }

        }

        if (fullGps) {
            //запуск запроса местоположения по gps
            gpsTracker.start(this, true);

            // время ожидания выхода gps провайдера на связь
            requestDuration = db.getLongSetting(KLConstants.GPS_TIMEOUT);
        } else if (networkEnabled) {
            requestDuration = FeatureDefaults.getLocationTimeout(db);
        }

        if (FeatureParameters.isLongerLocationWindowSet(db) && requestDuration > 0) {
            requestDuration = requestDuration * 2;
        }

        updateSemaphore.release();
        return requestDuration;
    }

    /**
     * Stops the service, then sets the flag back to true without scheduling anything. The
     * acquire-and-release pair waits until any holder of serviceSemaphore has let go. All of this
     * runs under serviceLock, so stopLocationService is called with false to avoid taking it
     * again.
     */
    public static void resetLocationService(Context ctx, String reason) {
        if (reason == null) reason = "";
        LocationDatabase db = new LocationDatabase(ctx);
        try {
            LockHolder.serviceLock.acquire();

            if (isServiceRunning(db, true)) {
                stopLocationService(ctx, false, null);
                db.putBoolean(KLConstants.LOCATION_SERVICE_RUNNING, true);

                try {
                    serviceSemaphore.acquire();
                    serviceSemaphore.release();
                } catch (InterruptedException e) {}
            }
            LockHolder.serviceLock.release();
        } catch (InterruptedException e) {}
    }

    /**
     * Re-read between the cycle's steps so that a stop takes effect at the next check.
     */
    private boolean isActive(LocationDatabase db) {
        return isServiceRunning(db, true);
    }

    private Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            runLocationCycle();
        }
    };

    /**
     * When QUICK_LOCATION_ENABLED is set, a recent enough stored location ends the cycle without
     * starting providers. For example, with a max age of 600000, anything from the last ten
     * minutes qualifies.
     */
    private void runLocationCycle() {
        boolean needRun = true;

        LocationDatabase db = new LocationDatabase(this);

        //отключаем слушатель и отключаем сервис активности
        KLAccelerometerService.shutdown(this, false);
        if (AppUtils.isEnabledSetting(db)) {
            //проверяем локацию с timestamp последней полученной локации меньше заданного
            KLLocationValue lastLocation = null;

            if (isActive(db)) {
                long locationTime = AppUtils.getCurrentTimeMillis();

                if (db.getGlbBoolean(KLConstants.QUICK_LOCATION_ENABLED)){
                    long maxLastLocationAge = locationTime - db.getLongSetting(KLConstants.QUICK_LOCATION_MAX_AGE);
                    lastLocation = LocationCoordinator.getInstance().getLocation(this, true, maxLastLocationAge, false, null, RequestType.LOCATION_QUICK);
                }

                if (lastLocation == null && isActive(db)) {
                    boolean providersStarted = false;

                    try {
                        useMotionIfNeeded(db);
                    } catch (Throwable t) {
                        AppUtils.logErrorToStore(db, "n99", t);
                    }

                    //создание инстанции GMS Location Services, в зависимости от возможности работы
                    LocationUpdater playServicesListener = null;
                    if (AppUtils.checkPlayServices(this))
                        playServicesListener = new LocationUpdater(this);

                    //запрос данных о местоположении от провайдера
                    long sleepTime = requestLocation(playServicesListener);

                    // The flags stored by requestLocation are used here, not its local variables:
                    // NETWORK_REQUESTED marks a network registration and FULL_GPS_REQUESTED a GPS registration.
                    boolean needToWaitForNetwork = db.getBooleanSetting(KLConstants.NETWORK_REQUESTED);
                    boolean needToWaitGps = db.getBooleanSetting(KLConstants.FULL_GPS_REQUESTED);

                    //запуск ожидания таймаута локации
                    if (needToWaitForNetwork || needToWaitGps) {
                        boolean interrupted = false;
                        long locTimeOut = sleepTime;
                        db.putLong(KLConstants.LAST_LOCATION_TIMEOUT, locTimeOut);
                        // With a sleepTime of -1 there is no wait, and providersStarted stays
                        // false, so the pause and the final getLocation below are skipped.
                        if (sleepTime > 0) {
                            synchronized (locationWaitLock) {
                                providersStarted = true;
                                try {
                                    // Ends early when the listener callback or stopLocationService
                                    // notifies this lock.
                                    locationWaitLock.wait(sleepTime);
                                } catch (InterruptedException e) {
                                    interrupted = true;
                                }
                            }
                        }

                        //если данных локации все еще нет ждем gps с той же задержкой
                        if (!interrupted && !needToWaitForNetwork && needToWaitGps && !LocationCoordinator.getInstance().getHistory().hasBestLocation()) {

                            //увеличиваем время таймаута на длительность ожидания gps
                            db.putLong(KLConstants.LAST_LOCATION_TIMEOUT, locTimeOut + sleepTime);
                            // With GPS only and still no best location, the wait is repeated once.
                            // LAST_LOCATION_TIMEOUT is set to the sum, for example 30000 + 30000 = 60000 ms.
                            if (sleepTime > 0) {
                                synchronized (gpsWaitLock) {
                                    try {
                                        gpsWaitLock.wait(sleepTime);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                    }

                    // Listeners are removed after the waits in every case, before the result is
                    // read.
                    stopUpdates(playServicesListener);

                    if (providersStarted && isActive(db)) {
                        // An extra pause after removing listeners on the same lock, so a stop
                        // still ends it early.
                        long pause = FeatureParameters.getPauseAfterRequest(db);
                        if (pause > 0) {
                            synchronized (locationWaitLock) {
                                try {
                                    locationWaitLock.wait(pause);
                                } catch (InterruptedException e) {}
                            }
                        }
                    }

                    if (providersStarted && isActive(db)) {
                        // Passes the cycle's start time where the quick path passes now minus the
                        // maximum age. The filter accepts every location and replaces null with an
                        // empty value.
                        lastLocation = LocationCoordinator.getInstance().getLocation(this, true, locationTime, true, new LocationFilter() {
                            @Override
                            public LocationResult filter(Context context, KLLocationValue newLoc) {
                                KLLocationValue loc = newLoc;
                                if (loc == null) {
                                    loc = new KLLocationValue();
                                }
                                return new LocationResult(true, loc);
                            }
                        }, RequestType.LOCATION_INTERVAL);

                        if (!KLLocationValue.isLocationFound(lastLocation) && lastLocation == null) {
                            AppUtils.logError(this, "458", null);
                            lastLocation = new KLLocationValue();
                        }
                    }
                }
            }

            // Released before RunDecider runs; finishService releases it once more.
            LockHolder.cycleLock.release();

            if (isActive(db)) {
                needRun = RunDecider.decide(this, db, false, true, lastLocation);
            }
        }

        // Stops when the flag is off, when RunDecider says no, or when startDelayed returns true.
        // Because || short-circuits, the next run is scheduled only while active and needRun. The
        // permit is always released here.
        finishService(!isActive(db) || !needRun || startDelayed(FeatureDefaults.getDefaultInterval(db)), true);
    }

    private void useMotionIfNeeded(LocationDatabase db) {
        // The motion manager starts only when intensive walking is set.
        boolean needToCheckMotion = FeatureParameters.isIntensiveWalkingSet(db);

        if (needToCheckMotion) {
            MotionManager.getInstance().start(this);
        }
    }

    /**
     * stop false keeps the service alive between runs but still releases the wake lock, the
     * cycleLock permit and the foreground state. releaseSemaphore must be true only when the
     * caller holds the permit from onStartCommand.
     */
    private void finishService(boolean stop, boolean releaseSemaphore) {
        //освобождаем wakelock
        try {
            if (timer != null) {
                timer.releaseAfterDelay(this, 1000L);
                timer = null;
            }
        } catch (Throwable t) {
            AppUtils.logError(this, "182", t);
        }
        LockHolder.cycleLock.release();

        AppUtils.stopForegroundService(this);

        if (stop) {
            // Set before stopSelf so onDestroy does not treat this as an unrequested destroy and
            // restart the service.
            stopRequested = true;
            stopSelf();
        }

        if (releaseSemaphore) serviceSemaphore.release();
    }

    private boolean isGpsEnabled(LocationDatabase db) {
        boolean result = false;

        if (db.getGlbBoolean(KLConstants.GPS_ENABLED)) {
            result = KLLocation.GpsUse.getCurrent(db).isUse(this);
        }
        return result;
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT, plus the cancel, means each call replaces the
     * earlier alarm. With force false it only cancels it. A forced sleepTime above 2000 ms sets an
     * alarm, for example at elapsed time 100000 with 15000 it fires at 115000. A shorter one
     * starts the service at once with ACQUIRE, and that start then blocks on serviceSemaphore
     * until the current holder releases it.
     */
    private static void scheduleAlarm(Context ctx, boolean force, long sleepTime) {
        Intent intent = new Intent(ctx, KLLocationService.class);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            try {
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                AppUtils.logError(ctx, "520", e);
            }

            LocationDatabase db = new LocationDatabase(ctx);
            long last = AppUtils.getElapsedRealtime();
            db.putLong(KLConstants.LOCATION_SERVICE_LAST_START, last);
            if (force) {
                db.putLong(KLConstants.LOCATION_SERVICE_INTERVAL, sleepTime);

                if (sleepTime > 2000) {
                    int workMode = db.getGlbInt(KLConstants.SERVICE_ALARM_WAKEUP_TYPE);

                    // A wakeup alarm is used when SERVICE_ALARM_WAKEUP_TYPE is 1, or when it is 2
                    // and the critical setting is on; otherwise the alarm waits until the device
                    // is awake.
                    if (workMode == 1 || (workMode == 2 && FeatureParameters.isCriticalSet(db))) {
                        db.logStatistic("ALARM_RTC_WAKELOCK", "LOCATION", KLConstants.STAT_ALARM_WAKELOCK);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sleepTime + last, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, sleepTime + last, pendingIntent);
                    }
                } else {
                    LockHolder.cycleLock.drainPermits();

                    Intent startIntent = new Intent(ctx, KLLocationService.class);
                    startIntent.putExtra("ACQUIRE", true);
                    ctx.startService(startIntent);
                }
            }
        }
    }

    /**
     * Schedules with needAlarm true, so the delay is at least 15 s and the result decides whether
     * the service stops.
     */
    private boolean startDelayed(long delay) {
        return scheduleLocation(this, delay, false, true, true);
    }

    /**
     * Returns true without scheduling when the service is not running. Otherwise it returns STOP_SERVICE_AFTER_SCHEDULING
     * setting after scheduling.
     */
    private static boolean scheduleLocation(Context ctx, long retryTime, boolean needForce, boolean allowTransports, boolean needAlarm) {
        LocationDatabase db = new LocationDatabase(ctx);
        if (isServiceRunning(db, true)) {

            // For example, a retryTime of 5000 becomes 15000, which keeps scheduleAlarm on the
            // alarm path instead of an immediate start.
            if (needAlarm) retryTime = Math.max(retryTime, 15000L);

            boolean serviceAlarm = true;

            // When not forced and the motion check passes, the accelerometer service may take over
            // scheduling. In that case scheduleAlarm only cancels the alarm and records the time.
            if (!needForce && AppUtils.checkMotionState(ctx, db, true)) {
                if (KLAccelerometerService.scheduleService(ctx, retryTime)) {
                    serviceAlarm = false;
                }
            }

            if (serviceAlarm && allowTransports)
                KLAccelerometerService.shutdown(ctx, false);

            scheduleAlarm(ctx, serviceAlarm, retryTime);
            return db.getBooleanSetting(KLConstants.STOP_SERVICE_AFTER_SCHEDULING);
        }
        return true;
    }

    /**
     * Uses the default onTransact, so no custom transaction codes are handled.
     */
    private final IBinder binder = new Binder() {
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
}
