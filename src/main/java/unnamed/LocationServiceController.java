/*
 * Starts, stops and restarts the location and accelerometer services. Instances fix an interval
 * and provider choices at construction and apply them on a background thread in start, which then
 * releases LockHolder permits. The static checkAndStart runs under both the class lock and
 * LockHolder.gate. It checks rescue and running state, runs a feature iteration where a start is
 * requested, and otherwise hands the accelerometer or location service to restartIfNeeded.
 * restartIfNeeded decides from elapsed-time arithmetic whether to relaunch through a
 * ServiceStarter.
 */
package unnamed;

import android.app.Service;
import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.services.KLRescueService;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;

/**
 * Helper class to manage changing requests of service update.
 * 
 */
public class LocationServiceController {
    private long intervalMillis;
    private Context appContext;
    private boolean useGps;
    private boolean useNetwork;
    private boolean oneShot;

    /**
     * The interval is the FeatureDefaults default, capped by FIXED_LOCATION_INTERVAL when that is
     * non-negative. For example, a default of 600000 and a fixed value of 60000 gives 60000. Only
     * when a fixed interval applies can useForcedDistanceGps switch GPS on.
     */
    public LocationServiceController(Context context, boolean _useGps, boolean _useNetwork, boolean useForcedDistanceGps) {
        LocationDatabase settings = new LocationDatabase(context);
        long fixedInterval = settings.getLongSetting(KLConstants.FIXED_LOCATION_INTERVAL);

        long maxInterval = FeatureDefaults.getDefaultInterval(settings);
        long requestedInterval;
        if (fixedInterval < 0) {
            requestedInterval = maxInterval;
        } else {
            requestedInterval = Math.min(maxInterval, fixedInterval);
            if (useForcedDistanceGps) {
                _useGps = true;
            }
        }

        // Both constructors configure one-shot requests.
        configure(context, _useGps, _useNetwork, requestedInterval, true);
    }

    public LocationServiceController(Context context, boolean _useGps, boolean _useNetwork, long requestedInterval) {
        configure(context, _useGps, _useNetwork, requestedInterval, true);
    }

    private void configure(Context context, boolean _useGps, boolean _useNetwork, long requestedInterval,
            boolean _oneShot) {
        intervalMillis = requestedInterval;
        appContext = context.getApplicationContext();
        useGps = _useGps;
        useNetwork = _useNetwork;
        oneShot = _oneShot;
    }

    /**
     * Runs on its own thread. updateSemaphore is always released after the service call, and
     * serviceSemaphore only when releaseServiceLock is true.
     */
    public void start(final boolean releaseServiceLock) {
        
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Without network use the service is stopped rather than started, whatever
                    // useGps says.
                    if (useNetwork)
                        KLLocationService.startLocationService(appContext, intervalMillis, useGps, oneShot,
                                "User request", false);
                    else
                        KLLocationService.stopLocationService(appContext, true, "User request");

                    if (releaseServiceLock)
                        LockHolder.serviceSemaphore.release();

                    LockHolder.updateSemaphore.release();
                }
            }, "KLLocationServiceController");

            t.start();

    }

    public void start() {
        start(true);
    }

    /**
     * Relaunch strategy, so that restartIfNeeded can treat both services alike.
     */
    interface ServiceStarter {
        void launch(Context context, LocationDatabase settings, long interval, String motive);
    }

    public static synchronized boolean checkAndStart(Context context, boolean checkAndStartExceedingService,
            boolean startLocationService, boolean startAccelerometerService, boolean startLocationServiceOneShot) {
        boolean isLocationServiceStarted = false;
        try {
            // An interruption is ignored, and the checks run regardless.
            LockHolder.gate.acquire();
        } catch (InterruptedException e) {
        }
        LocationDatabase settings = new LocationDatabase(context);
        // When rescue cannot run, a requested start triggers one feature iteration and schedules
        // the rescue service instead of starting a service directly.
        if (!AppUtils.canRunRescue(settings)) {
            if (startAccelerometerService || startLocationService) {
                FeatureManager.runIteration(context, new ProcessPayload(true, false, new KLLocationValue(),
                        new HashMap<String, String>()));
                KLRescueService.scheduleRescue(context, settings);
            }
        } else if (!KLLocationService.isServiceRunning(settings, true)) {
            // do nothing

        } else if (startAccelerometerService || startLocationService) {
            // Reached only when rescue can run and the location service is reported running. It
            // runs an iteration, then launches a one-shot location request at the default
            // interval; this is the only branch that returns true.
            FeatureManager.runIteration(context, new ProcessPayload(true, false, new KLLocationValue(),
                    new HashMap<String, String>()));
            long requestedInterval = FeatureDefaults.getDefaultInterval(settings);

            locationStarter.launch(context, settings, requestedInterval, "boot or time change");

            isLocationServiceStarted = true;
        } else if (KLAccelerometerService.isEnabled(settings)) { // run accelerometer service
            // checkAndStartExceedingService becomes considerTime, and 120000 ms is the idle
            // threshold; the location branch below uses the same values.
            long interval = settings.getLongSetting(KLConstants.ACCELEROMETER_SERVICE_INTERVAL);

            long lastStart = settings.getLongSetting(KLConstants.ACCELEROMETER_SERVICE_LAST_START);
            restartIfNeeded(context, settings, KLAccelerometerService.getInstance(), accelerometerStarter, interval,
                    lastStart, checkAndStartExceedingService, false, false, startLocationServiceOneShot, 120000L);
        } else { // run location service
            long interval = settings.getLongSetting(KLConstants.LOCATION_SERVICE_INTERVAL);
            long lastStart = settings.getLongSetting(KLConstants.LOCATION_SERVICE_LAST_START);
            restartIfNeeded(context, settings, KLLocationService.getInstance(), locationStarter, interval,
                    lastStart, checkAndStartExceedingService, false, false, startLocationServiceOneShot, 120000L);
        }
        // The result does not report relaunches made by restartIfNeeded.
        LockHolder.gate.release();
        return isLocationServiceStarted;
    }

    /**
     * Launching through this starter shuts the accelerometer service down; interval and motive are
     * not used.
     */
    private static ServiceStarter accelerometerStarter = new ServiceStarter() {
        @Override
        public void launch(Context context, LocationDatabase settings, long interval, String motive) {
            KLAccelerometerService.shutdown(context, true);
        }
    };

    private static ServiceStarter locationStarter = new ServiceStarter() {
        @Override
        public void launch(Context context, LocationDatabase settings, long interval, String motive) {
            KLLocationService.startLocationService(context, interval, true, true /* one-shot */,
                    motive, true);
        }
    };

    /**
     * Returns whether launch was called; times are elapsed-realtime milliseconds. With no service
     * instance, it relaunches when lastStart is in the future or when lastStart plus the interval
     * is over 30000 ms overdue. If considerTime is set, it also relaunches when that expected time
     * is at least 30000 ms off either way. For example, lastStart 100000, interval 60000 and now
     * 200000 is 40000 overdue, so it launches. With an instance, it relaunches only when not idle
     * and more than idleThreshold has passed since lastStart.
     */
    private static boolean restartIfNeeded(Context context, LocationDatabase settings, Service service,
            ServiceStarter serviceStarter, long requestedInterval, long lastStart, boolean considerTime,
            boolean ignoreSteadyState, boolean resetDistance, boolean resetTime, long idleThreshold) {
        boolean result = false;

        boolean idle = settings.getBooleanSetting(KLConstants.IDLE_STATE);

        long currentTime = AppUtils.getElapsedRealtime();
        long expectedCallTime = requestedInterval + lastStart;
        long distanceFromExpected = expectedCallTime - currentTime;

        if (service == null) {
            // We have no one running.
            if (lastStart > currentTime) {
                // The last start lies in the future, run the service now
                serviceStarter.launch(context, settings, requestedInterval, "last start in future");
                result = true;
            } else if (expectedCallTime + 30000L < currentTime) {
                serviceStarter.launch(context, settings, requestedInterval, "next time in past");
                result = true;
            } else if (considerTime) {
                // After the previous branch the expected time is at most 30000 ms past, so this
                // mainly catches one still 30000 ms or more ahead, such as a distance of 45000.
                if (Math.abs(distanceFromExpected) >= 30000L) {
                    serviceStarter.launch(context, settings, requestedInterval, "restart next time");
                    result = true;
                }
            }
        } else if (!idle && currentTime - lastStart > idleThreshold) {
            serviceStarter.launch(context, settings, requestedInterval, "idle for too long");
            result = true;
        }
        return result;

    }
}
