/*
 * Coordinates background exchanges with a server. Callers record requests into static logs and
 * flags, then start or schedule worker threads that end in performCommunication. That method
 * decides whether to sync, send statistics, or both, based on stored settings, timers, counters
 * and location movement. Three single-permit semaphores split the work: communicationLock lets one
 * exchange run at a time, pendingLock is held by a thread waiting before it runs, and stateLock
 * guards the shared logs and flags. Waiting threads sleep on notifyMonitor and are woken early by
 * a new request or by a run that finds a network, while responseMonitor wakes waitForIdle callers
 * after each sync.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ServerCommunicator {
    /**
     * Held for the whole of performCommunication; a caller that acquires it may pass it in with
     * acquired true, and performCommunication then releases it in its finally block.
     */
    private static final Semaphore communicationLock = new Semaphore(1);
    /**
     * Held by a thread that is waiting before it communicates; scheduleDelayedRun and startIfIdle
     * do nothing while it is taken, and communicate waits for it.
     */
    private static final Semaphore pendingLock = new Semaphore(1);
    /**
     * Guards the three logs, the two request flags, isActive and lastUpdateTime in the append
     * methods and isDue.
     */
    private static final Semaphore stateLock = new Semaphore(1);
    /**
     * Notified after each attempted sync so waitForIdle callers can return early.
     */
    private static final Object responseMonitor = new Object();
    /**
     * Waited on by threads delaying a run; notifying it cuts their delay short.
     */
    private static final Object notifyMonitor = new Object();
    /**
     * Set by logSuccess and cleared when performCommunication drains communicationLog; while set,
     * the next run checks ACTIVE_SERVER_UPDATE_INTERVAL instead of SERVER_UPDATE_INTERVAL.
     */
    private static boolean isActive = false;
    /**
     * Time of the latest logSuccess, reset to 0 by a drain; isDue measures from it.
     */
    private static long lastUpdateTime = 0;
    /**
     * Set by logOpen; cleared only when the open log is drained, which happens only when a sync is
     * attempted.
     */
    private static boolean syncRequested = false;
    /**
     * Set by logStatus; cleared only when the status log is drained after statistics are sent.
     */
    private static boolean statisticsRequested = false;
    /**
     * Each log is a chain of {message} entries; performCommunication drains them into its summary
     * line.
     */
    private static String openLog = "";
    private static String statusLog = "";
    private static String communicationLog = "";
    private Context context;

    public ServerCommunicator(Context context) {
        this.context = context;
    }

    /**
     * Appends to communicationLog and marks activity, which switches the next run to the active
     * interval and makes isDue true for a while.
     */
    public ServerCommunicator logSuccess(String message) {
        appendLog(true, message);
        return this;
    }

    /**
     * Appends to the open log and raises syncRequested, so the next performCommunication attempts
     * a sync whatever the triggers say.
     */
    public ServerCommunicator logOpen(String message) {
        appendOpenLog(true, message);
        return this;
    }

    /**
     * Appends to the status log and raises statisticsRequested, asking the next run to send
     * statistics.
     */
    public ServerCommunicator logStatus(String message) {
        appendStatusLog(true, message);
        return this;
    }

    /**
     * Removes the stored timing keys once no exchange holds communicationLock, so the next run
     * sees no stored last update time or interval.
     */
    public static void initialize(Context context) {
        resetConfig(new LocationDatabase(context));
    }

    /**
     * Returns true if communicationLock is free within one second. Otherwise waits up to timeoutMs
     * for a sync and returns false even when woken; a timeoutMs of 0 waits with no limit, as
     * Object.wait does. An interrupt returns true.
     */
    public static boolean waitForIdle(long timeoutMs) {
        try {
            if (communicationLock.tryAcquire(1L, TimeUnit.SECONDS)) {
                // The permit is only a probe, so it goes straight back.
                communicationLock.release();
                return true;
            }
            synchronized (responseMonitor) {
                responseMonitor.wait(timeoutMs);
            }
            return false;
        } catch (InterruptedException e) {
            return true;
        }
    }

    /**
     * Runs a communication about 20 seconds from now, unless a delayed run is already pending, in
     * which case that run covers the request.
     */
    public void scheduleCommunication() {
        scheduleDelayedRun(20000);
    }

    /**
     * Runs a communication on a new thread and reports its outcome through ConfigLoader. A
     * communicationLock permit taken here is passed to performCommunication, so it stays held
     * through the wait below.
     */
    public void communicate(final boolean force) {
        final boolean communicationAcquired = communicationLock.tryAcquire();
        final boolean pendingAcquired = pendingLock.tryAcquire();
        // Another thread is already waiting to run; waking it lets it go ahead now, while this
        // thread waits for pendingLock and then its own turn.
        if (!pendingAcquired) {
            synchronized (notifyMonitor) {
                notifyMonitor.notifyAll();
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until the earlier waiting thread releases pendingLock.
                if (!pendingAcquired) {
                    try {
                        pendingLock.acquire();
                    } catch (InterruptedException e) {
                    }
                }

                // When forced, or when logSuccess ran under a minute ago, a sync is requested for
                // this run.
                if (force || isDue(60000)) {
                    logOpen("Open");
                }

                // Waits up to 10 seconds, ending early when another communicate call or a run that
                // finds a network notifies the monitor.
                try {
                    synchronized (notifyMonitor) {
                        notifyMonitor.wait(10000);
                    }
                } catch (InterruptedException e) {
                }

                // pendingLock is freed before communicating so a new request can queue while this
                // run works.
                pendingLock.release();
                performCommunication(communicationAcquired, true);
            }
        }, "KLNewServerCommunication: ").start();
    }

    /**
     * Starts an immediate run only when nothing is pending and no exchange is running; otherwise
     * returns with no effect. The communicationLock permit taken here is passed to
     * performCommunication.
     */
    public void startIfIdle() {
        if (pendingLock.tryAcquire()) {
            if (communicationLock.tryAcquire()) {
                new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        pendingLock.release();
                        performCommunication(true, false);
                    }
                }).start();
            } else {
                // An exchange is running, so the pending permit is given back untouched.
                pendingLock.release();
            }
        }
    }

    /**
     * With active true, stamps the time and appends; with false, clears isActive and the stamp and
     * returns the drained log.
     */
    private String appendLog(boolean active, String message) {
        try {
            stateLock.acquire();
        } catch (InterruptedException e) {
        }

        isActive = active;
        String previousLog;
        if (active) {
            lastUpdateTime = AppUtils.getCurrentTimeMillis();
            communicationLog = communicationLog + "{" + message + "}";
            previousLog = communicationLog;
        } else {
            lastUpdateTime = 0;
            previousLog = communicationLog;
            communicationLog = "";
        }
        stateLock.release();
        return previousLog;
    }

    /**
     * True only while isActive and less than interval ms have passed since lastUpdateTime; a clock
     * earlier than the stamp also counts. For example stamp 100000, now 130000 and interval 60000
     * give 30000 < 60000, so true.
     */
    private boolean isDue(long interval) {
        boolean due = false;
        try {
            stateLock.acquire();
        } catch (InterruptedException e) {
        }
        if (isActive) {
            long now = AppUtils.getCurrentTimeMillis();
            if (now < lastUpdateTime || now - lastUpdateTime < interval) {
                due = true;
            }
        }
        stateLock.release();
        return due;
    }

    /**
     * Same pattern as appendLog. syncRequested follows active, so draining the log also clears the
     * sync request.
     */
    private String appendOpenLog(boolean active, String message) {
        try {
            stateLock.acquire();
        } catch (InterruptedException e) {
        }
        String previousLog;
        if (active) {
            openLog = openLog + "{" + message + "}";
            previousLog = openLog;
        } else {
            previousLog = openLog;
            openLog = "";
        }
        syncRequested = active;
        stateLock.release();
        return previousLog;
    }

    /**
     * Same pattern as appendOpenLog, driving statisticsRequested.
     */
    private String appendStatusLog(boolean active, String message) {
        try {
            stateLock.acquire();
        } catch (InterruptedException e) {
        }
        String previousLog;
        if (active) {
            statusLog = statusLog + "{" + message + "}";
            previousLog = statusLog;
        } else {
            previousLog = statusLog;
            statusLog = "";
        }
        statisticsRequested = active;
        stateLock.release();
        return previousLog;
    }

    /**
     * Blocks on communicationLock so the keys are not removed in the middle of an exchange.
     */
    private static void resetConfig(LocationDatabase settings) {
        try {
            communicationLock.acquire();
        } catch (InterruptedException e) {
        }
        settings.removeLcl(KLConstants.LAST_SERVER_UPDATE_TIME);
        settings.removeLcl(KLConstants.SERVER_UPDATE_INTERVAL);
        settings.removeLcl(KLConstants.LAST_COMMUNICATION_TIME);
        communicationLock.release();
    }

    private void scheduleDelayedRun(final long delay) {
        // Only one delayed run may wait at a time; if pendingLock is taken the call does nothing.
        if (pendingLock.tryAcquire()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (notifyMonitor) {
                            notifyMonitor.wait(delay);
                        }
                        pendingLock.release();
                        // With acquired false, performCommunication blocks until any running
                        // exchange ends; reportResult false means no outcome is reported.
                        performCommunication(false, false);
                    } catch (InterruptedException e) {
                        // On interrupt the permit is freed and no communication happens.
                        pendingLock.release();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs one exchange while holding communicationLock. Returns false only when a sync was
     * attempted and failed; no network, an interrupt or a statistics-only run return true.
     */
    private boolean performCommunication(boolean acquired, boolean reportResult) {
        boolean success = true;
        boolean sync = acquired;

        // If this blocking acquire is interrupted, sync stays false and the method returns true
        // without touching the lock.
        if (!sync) {
            try {
                communicationLock.acquire();
                sync = true;
            } catch (InterruptedException e) {
            }
        }

        if (sync) {
            LocationDatabase settings = new LocationDatabase(context);
            boolean communicationExpected = false;
            boolean statusRequested = false;
            boolean wasActive = false;
            boolean intervalTrigger = false;
            boolean nothingSent = true;
            boolean statisticsCountTrigger = false;
            boolean noReferenceTrigger = false;
            boolean distanceTrigger = false;
            boolean communicationCountTrigger = false;
            boolean performedCommunication = false;
            boolean performedStatistics = false;
            boolean communicationSucceeded = false;
            boolean statisticsSuccess = false;
            boolean flagged = false;
            String drainedOpenLog = "";
            String drainedStatusLog = "";
            String drainedCommunicationLog = "";
            long nextUpdateInterval = 0L;
            WakeLockTimer timer = null;

            try {
                if (ConnectivityChecker.hasActiveNetwork(context)) {
                    // Wakes threads delaying a run; they then block on communicationLock until
                    // this run ends.
                    synchronized (notifyMonitor) {
                        notifyMonitor.notifyAll();
                    }

                    // Requests raised by logOpen and logStatus seed the plan, and the checks below
                    // may add to it.
                    boolean attemptSend = syncRequested;
                    boolean statusExpected = statisticsRequested;
                    communicationExpected = syncRequested;
                    statusRequested = statisticsRequested;

                    long now = AppUtils.getTimestamp();
                    long lastCommunicationTime = settings.getLongSetting(KLConstants.LAST_SERVER_UPDATE_TIME);
                    // Draining the communication log also clears isActive, so the active interval
                    // applies only to the first run after a logSuccess.
                    if (isActive) {
                        wasActive = true;
                        drainedCommunicationLog = appendLog(false, null);
                        // Both interval checks measure from LAST_SERVER_UPDATE_TIME, which
                        // computeNextTime stores; SERVER_UPDATE_INTERVAL is the random value it
                        // picked last time.
                        if (AppUtils.isIntervalDue(now, lastCommunicationTime, settings.getLongSetting(KLConstants.ACTIVE_SERVER_UPDATE_INTERVAL), false)) {
                            intervalTrigger = true;
                            statusExpected = true;
                            attemptSend = true;
                        }
                    } else if (AppUtils.isIntervalDue(now, lastCommunicationTime, settings.getLongSetting(KLConstants.SERVER_UPDATE_INTERVAL), false)) {
                        intervalTrigger = true;
                        statusExpected = true;
                        attemptSend = true;
                    }

                    long lastOpenTime = settings.getLongSetting(KLConstants.LAST_COMMUNICATION_TIME);
                    // More stored statistics than a positive STATISTICS_COUNT_THRESHOLD ask for
                    // statistics alone, once STATISTICS_SEND_INTERVAL has passed; a threshold of 0
                    // or less turns this off.
                    if (!statusExpected) {
                        long threshold = settings.getLongSetting(KLConstants.STATISTICS_COUNT_THRESHOLD);
                        if (threshold > 0 && settings.countStatistics(false) > threshold
                                && AppUtils.isIntervalDue(now, lastCommunicationTime, settings.getLongSetting(KLConstants.STATISTICS_SEND_INTERVAL), false)) {
                            statisticsCountTrigger = true;
                            statusExpected = true;
                        }
                    }

                    // Likewise, countStatistics(true) above a positive threshold asks for a sync,
                    // timed from LAST_COMMUNICATION_TIME instead.
                    if (!attemptSend) {
                        long communicationThreshold = settings.getLongSetting(KLConstants.COMMUNICATION_COUNT_THRESHOLD);
                        if (communicationThreshold > 0 && settings.countStatistics(true) > communicationThreshold
                                && AppUtils.isIntervalDue(now, lastOpenTime, settings.getLongSetting(KLConstants.COMMUNICATION_COUNT_INTERVAL), false)) {
                            attemptSend = true;
                            communicationCountTrigger = true;
                        }
                    }

                    // With a current location but no reference saved at id 3008, sync. With both,
                    // sync when the distance check is on, the separation exceeds a threshold of 0
                    // or more, and DISTANCE_CHECK_INTERVAL has passed. For example, with threshold
                    // 500 a separation of 620 syncs and 480 does not.
                    if (!attemptSend && AppUtils.isEnabledSetting(settings)) {
                        KLLocationValue currentLocation = FeatureDefaults.fetchLocation(settings, false);
                        KLLocationValue referenceLocation = settings.getLocationById(3008L, null);
                        if (KLLocationValue.isLocationFound(currentLocation)) {
                            if (!KLLocationValue.isLocationFound(referenceLocation)) {
                                noReferenceTrigger = true;
                                attemptSend = true;
                            } else if (settings.getBooleanSetting(KLConstants.DISTANCE_CHECK_ENABLED)) {
                                float distanceThreshold = settings.getFloatSetting(KLConstants.DISTANCE_THRESHOLD);
                                if (distanceThreshold >= 0.0f) {
                                    float distanceMoved = TimeUtil.locationSeparation(context, currentLocation, referenceLocation, true, true);
                                    if (distanceMoved > distanceThreshold && AppUtils.isIntervalDue(now, lastOpenTime, settings.getLongSetting(KLConstants.DISTANCE_CHECK_INTERVAL), false)) {
                                        attemptSend = true;
                                        distanceTrigger = true;
                                    }
                                }
                            }
                        }
                    }

                    boolean performedSuccessfully = false;
                    // A wake lock is taken only when there is work; the finally block releases it.
                    if (attemptSend || statusExpected) {
                        timer = new WakeLockTimer(context, "KLNewServerCommunication", true, KLConstants.COMMUNICATION_WAKE_LOCK);
                    }

                    if (attemptSend) {
                        nothingSent = false;
                        // Draining the open log also clears syncRequested.
                        drainedOpenLog = appendOpenLog(false, null);
                        performedCommunication = true;
                        RegistrationResult syncResult = ServerSync.syncWithServer(context, false);
                        performedSuccessfully = syncResult.isSuccessful();
                        communicationSucceeded = performedSuccessfully;
                        ConfigLoader.applyResult(context, settings, syncResult, reportResult);
                        // The outcome has been reported, so the fallback reports below are
                        // skipped.
                        reportResult = false;
                        if (!statusExpected && settings.getBooleanSetting(KLConstants.ALWAYS_SEND_STATUS)) {
                            statusExpected = true;
                        }
                        // Statistics go out only after a successful sync by a registered client.
                        // Unregistered cancels them, recording success timing if the sync
                        // succeeded; a failed sync cancels them and records failure timing.
                        if (statusExpected) {
                            if (!syncResult.isRegistered()) {
                                statusExpected = false;
                                if (syncResult.isSuccessful()) {
                                    nextUpdateInterval = recordSuccess(settings, now);
                                }
                            } else if (!syncResult.isSuccessful()) {
                                statusExpected = false;
                                nextUpdateInterval = recordFailure(settings, now);
                            }
                        }
                    }

                    if (statusExpected) {
                        nothingSent = false;
                        performedStatistics = true;
                        if (settings.getGlbBoolean(KLConstants.LOG_GEOFENCES)) {
                            settings.logStatistic("GEOFENCES", String.valueOf(settings.getPoiCount()), KLConstants.LOG_GEOFENCES);
                        }
                        boolean statisticsResult = ServerSync.sendStatistics(context, null, null);
                        // Draining after the send clears statisticsRequested, along with any
                        // status messages logged during the send.
                        drainedStatusLog = appendStatusLog(false, null);
                        // Either outcome stores LAST_SERVER_UPDATE_TIME and a new random interval
                        // for the next interval check.
                        if (statisticsResult) {
                            nextUpdateInterval = recordSuccess(settings, now);
                        } else {
                            nextUpdateInterval = recordFailure(settings, now);
                        }
                        statisticsSuccess = statisticsResult;
                    }

                    if (attemptSend) {
                        // Base of the count and distance trigger intervals on later runs.
                        settings.putLong(KLConstants.LAST_COMMUNICATION_TIME, now);
                        success = performedSuccessfully;
                        if (settings.getBooleanSetting(KLConstants.TRACK_COMMUNICATION_RESULT)) {
                            settings.putBoolean(KLConstants.LAST_COMMUNICATION_SUCCEEDED, performedSuccessfully);
                            if (performedSuccessfully) {
                                // A successful tracked sync copies the pending device id to the
                                // confirmed one.
                                String deviceId = settings.getStringSetting(KLConstants.PENDING_DEVICE_ID);
                                if (deviceId != null) {
                                    settings.putString(KLConstants.CONFIRMED_DEVICE_ID, deviceId);
                                }
                            }
                        }
                        // The location at this sync becomes the reference for the next distance
                        // check. With no location, the reference is removed, so the next found
                        // location triggers a sync.
                        KLLocationValue latestLocation = FeatureDefaults.fetchLocation(settings, false);
                        if (KLLocationValue.isLocationFound(latestLocation)) {
                            settings.saveLocationAt(3008L, latestLocation);
                        } else {
                            settings.deleteCatLocation(3008L);
                        }
                        synchronized (responseMonitor) {
                            responseMonitor.notifyAll();
                        }
                    }

                    // Network present but no sync attempted: a reporting caller still gets
                    // SUCCESS.
                    if (reportResult) {
                        ConfigLoader.applyResult(context, settings, new RegistrationResult(RegistrationStatus.SUCCESS, AppUtils.isEnabledSetting(settings)), true);
                        reportResult = false;
                    }
                } else if (reportResult) {
                    ConfigLoader.applyResult(context, settings, new RegistrationResult(RegistrationStatus.NO_INTERNET_CONNECTION, AppUtils.isEnabledSetting(settings)), true);
                    reportResult = false;
                }

                if (reportResult) {
                    ConfigLoader.applyResult(context, settings, new RegistrationResult(RegistrationStatus.SUCCESS_UNKNOWN, AppUtils.isEnabledSetting(settings)), true);
                }

                // Summary of the pending logs, the triggers that fired and what was sent
                if (!nothingSent && settings.getGlbBoolean(KLConstants.LOG_COMMUNICATION)) {
                    // The groups show the requests present at the start with their drained logs,
                    // then tags for the triggers that fired, then what ran and succeeded, ending
                    // with nextUpdateInterval, which stays 0 when no timing was recorded. For
                    // example, an inactive run after logOpen("Open") whose sync succeeds without
                    // statistics, with ALWAYS_SEND_STATUS off, logs (CE{Open})()(),,(EC)(RC)0.
                    StringBuilder summary = new StringBuilder();
                    summary.append(flagged ? "(XXX)" : "");
                    summary.append("(").append(communicationExpected ? "CE" : "").append(drainedOpenLog).append(")");
                    summary.append("(").append(statusRequested ? "SE" : "").append(drainedStatusLog).append(")");
                    summary.append("(").append(wasActive ? "OA" : "").append(drainedCommunicationLog).append(")");
                    summary.append(",");
                    summary.append(intervalTrigger ? "(ST)" : "");
                    summary.append(statisticsCountTrigger ? "(SR)" : "");
                    summary.append(noReferenceTrigger ? "(CN)" : "");
                    summary.append(distanceTrigger ? "(CD)" : "");
                    summary.append(communicationCountTrigger ? "(CI)" : "");
                    summary.append(",");
                    summary.append(performedCommunication ? "(EC)" : "");
                    summary.append(performedStatistics ? "(ES)" : "");
                    summary.append(communicationSucceeded ? "(RC)" : "");
                    summary.append(statisticsSuccess ? "(RS)" : "");
                    summary.append(nextUpdateInterval);
                    settings.logStatistic("COMMUNICATION", summary.toString(), KLConstants.LOG_COMMUNICATION);
                }
            } finally {
                // Released even when the exchange throws, so waiting runs are not left blocked.
                communicationLock.release();
                if (timer != null) {
                    timer.releaseAfterDelay(context, 0L);
                }
            }
        }
        return success;
    }

    private long recordSuccess(LocationDatabase settings, long now) {
        return computeNextTime(settings, now, "Success", KLConstants.SUCCESS_MIN_DELAY, KLConstants.SUCCESS_DELAY_RANGE);
    }

    private long recordFailure(LocationDatabase settings, long now) {
        return computeNextTime(settings, now, "Fail", KLConstants.FAIL_MIN_DELAY, KLConstants.FAIL_DELAY_RANGE);
    }

    // Stores the update time and picks a random interval of at least min, below min + range
    private long computeNextTime(LocationDatabase settings, long now, String tag, GlbSetting<Long> minSetting, GlbSetting<Long> rangeSetting) {
        // The stored time and interval feed the next run's interval check in performCommunication.
        settings.putLong(KLConstants.LAST_SERVER_UPDATE_TIME, now);
        long min = settings.getGlbLong(minSetting);
        long range = settings.getGlbLong(rangeSetting);
        // Returns a value in [min, min + range). For example, min 60000 and range 30000 give 60000
        // to 89999. The remainder's magnitude is below range, so Math.abs cannot overflow. A range
        // of 0 gives min.
        long next = (range == 0 ? 0 : Math.abs(new Random().nextLong() % range)) + min;
        settings.putLong(KLConstants.SERVER_UPDATE_INTERVAL, next);
        return next;
    }
}
