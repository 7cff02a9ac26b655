/*
 * Decides whether a start-up request for location tracking may run, records why it ran, checks the
 * network permission and API key, then starts or shuts down location work while holding the
 * semaphores shared through LockHolder. performInit holds updateSemaphore while it checks and
 * stamps the init settings in LocationDatabase. When the run is granted it also takes
 * serviceSemaphore and calls refresh, then startLocating or shutdown; on those paths it leaves
 * both permits held and releases them itself only on the error paths. refresh runs initialize once
 * per process, then runs or schedules server communication and starts the location service
 * controller. applyResult stores the registration outcome and logs it only when it differs from
 * the last state sent.
 */
package unnamed;

import android.Manifest;
import android.content.Context;

import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

public class ConfigLoader {

    /**
     * Assigned only in performInit and only to true, so the "force" branch can be taken only while
     * no init has yet been granted in this process.
     */
    private static boolean initRunning = false;
    /**
     * Set once by initialize; refresh reads it to tell whether the current call is the first
     * refresh.
     */
    private static boolean initialized = false;

    /**
     * Synchronized on the class, so concurrent callers cannot both run the SIM check and the
     * ServiceManager start; later calls do nothing.
     */
    public synchronized static void initialize(Context context) {
        if (!initialized) {
            AppUtils.getSimStateMessage(context);
            ServiceManager.getInstance().start(context);
            initialized = true;
        }
    }

    /**
     * The resetters run when any of the four flags is set or initialize has not run yet. For
     * example, after start-up, refresh(ctx, false, false, true, false) sets runResetters from
     * ignoreLock, so it communicates with the server at once.
     */
    public synchronized static void refresh(final Context context, final boolean triggerUpdateCheck, boolean everInitiated, boolean ignoreLock, boolean firstTime) {
        final boolean firstRefresh = !initialized;
        boolean runResetters = triggerUpdateCheck || everInitiated || !initialized;
        if (!runResetters) runResetters = firstTime;
        if (!runResetters) runResetters = ignoreLock;

        // Must stay after the capture above, or firstRefresh would always be false.
        initialize(context);

        if (runResetters) {
            // ignoreLock picks an immediate communicate, which is passed firstTime, instead of a
            // scheduled one.
            if (ignoreLock) {
                new ServerCommunicator(context).communicate(firstTime);
            } else {
                new ServerCommunicator(context).scheduleCommunication();
            }

            if (triggerUpdateCheck) {

                // User data is cleared before the features are updated, so the update starts from
                // empty user data.
                AppUtils.clearUserData(context);
                FeatureManager.updateAll(context);
            }
            // firstRefresh tells the controller whether this call was the one that ran initialize.
            LocationServiceController.checkAndStart(context, firstRefresh, triggerUpdateCheck, everInitiated, ignoreLock);
        }
    }

    /**
     * Runs performInit on a new thread, so the caller does not block on the semaphores, storage or
     * server set-up.
     */
    public static void initKitLocateAsync(final Context context, final String packageName, final String API_Key, final boolean ignoreFlag) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                performInit(context, packageName, API_Key, ignoreFlag);
            }
        }).start();
    }

    public static void performInit(Context context, String packageName, String API_Key, boolean ignoreFlag) {
        LocationDatabase userDB = new LocationDatabase(context);
        boolean granted = false;
        // Chooses the final step: true starts locating and false shuts the service down.
        boolean startLocation = ignoreFlag;
        String initReason = "none";
        // Null key and package become empty strings, so the equalsIgnoreCase checks below do not
        // throw and the stored values are not null.
        API_Key = (API_Key == null ? "" : API_Key);
        packageName = (packageName == null ? "" : packageName);

        try {
            // Held through the grant decision and the stamping of the init settings, so two
            // concurrent inits cannot both pass the cooldown check. It is released at the cooldown
            // exit or, when granted, only on the error paths.
            LockHolder.updateSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        // The first matching case wins and its reason is stored. The order is: restart after a
        // shutdown, forced first init, changed API key, changed package, then the interval rule.
        if (!userDB.getBooleanSetting(KLConstants.INIT_ACTIVE) && userDB.getBooleanSetting(KLConstants.INIT_AFTER_SHUTDOWN)) {
            granted = true;
            initReason = "shut";
        } else if (!initRunning && userDB.getBooleanSetting(KLConstants.INIT_FORCE_FIRST)) {
            granted = true;
            initReason = "force";
        } else if (!API_Key.equalsIgnoreCase(userDB.getStringSetting(KLConstants.LAST_INIT_API_KEY)) && userDB.getBooleanSetting(KLConstants.INIT_ON_KEY_CHANGE)) {
            granted = true;
            initReason = "key";
        } else if (!packageName.equalsIgnoreCase(userDB.getStringSetting(KLConstants.LAST_INIT_PACKAGE)) && userDB.getBooleanSetting(KLConstants.INIT_ON_PACKAGE_CHANGE)) {
            granted = true;
            initReason = "package";
        } else {
            // An interval of 0 always grants and leaves the reason as "none". A negative interval
            // such as -1 never grants here, so the call ends in cooldown. A positive interval
            // grants once isIntervalDue reports that enough time has passed since LAST_INIT_TIME.
            long interval = userDB.getLongSetting(KLConstants.INIT_INTERVAL);
            if (interval == 0) {
                granted = true;
            } else if (interval > 0) {
                long lastInit = userDB.getLongSetting(KLConstants.LAST_INIT_TIME);
                if (AppUtils.isIntervalDue(AppUtils.getCurrentTimeMillis(), lastInit, interval, false)) {
                    granted = true;
                    initReason = "time";
                }
            }
        }

        if (granted) {
            initRunning = true;
            userDB.putString(KLConstants.LAST_INIT_API_KEY, API_Key);
            userDB.putString(KLConstants.LAST_INIT_PACKAGE, packageName);
            // Logs the reason of the previous init, not the current one, so each statistic
            // describes the run before it. The log is skipped when no reason is stored.
            String prevInitReason = userDB.getStringSetting(KLConstants.LAST_INIT_REASON);
            if (prevInitReason != null) {
                userDB.logStatistic("FUN_INIT", prevInitReason, KLConstants.STAT_FUNCTION_INIT);
            }
            userDB.putString(KLConstants.LAST_INIT_REASON, initReason);
            // INIT_ACTIVE is what startLocating checks before it does anything, and LAST_INIT_TIME
            // is the base for the next interval check.
            userDB.putBoolean(KLConstants.INIT_ACTIVE, true);
            userDB.putLong(KLConstants.LAST_INIT_TIME, AppUtils.getCurrentTimeMillis());
        }

        if (!granted) {
            LockHolder.updateSemaphore.release();
            Logger.logMessage("initKitLocate started, initKitLocate in cooldown", true);
        } else {
            Logger.logMessage("initKitLocate started, KL_VERSION - 4.76", false);
            // Stays true unless a service call takes over the service and update permits, which
            // are then left held on purpose.
            boolean committed = true;

            // Keeps the device awake for the rest of the init, bounded by INIT_WAKE_LOCK_TIMEOUT;
            // it is released at the end with no delay.
            WakeLockTimer wakeLock = new WakeLockTimer(context, "initKitLocate", true, KLConstants.INIT_WAKE_LOCK_TIMEOUT);
            AppUtils.checkSetupInBackground(context, API_Key, false);
            try {
                // Taken so that other service calls that acquire serviceSemaphore, such as
                // forceCall or startLocating without ignoreLock, wait or are skipped while the
                // init runs.
                LockHolder.serviceSemaphore.acquire();
            } catch (InterruptedException e) {
            }

            LocationBufferPolicy.apply(userDB);
            // Without the INTERNET permission, registration is recorded as NO_INTERNET_CONNECTION
            // and the failure callback fires at once.
            if (!AppUtils.checkPermissionState(context, Manifest.permission.INTERNET, KLConstants.PERMISSION_INTERNET, "INTERNET")) {
                RegistrationResult res = new RegistrationResult(RegistrationStatus.NO_INTERNET_CONNECTION, false);
                applyResult(context, userDB, res, true);
            } else {
                boolean keyChanged = false;
                String oldAPIKey = userDB.getStringSetting(KLConstants.DEVELOPER_KEY);
                // The key counts as changed when none is stored or it differs ignoring case; the
                // stored registration state is then cleared so registration starts over. Only a
                // real change, not a first key, also runs checkUserDeleted.
                if (oldAPIKey == null) {
                    keyChanged = true;
                    userDB.removeLcl(KLConstants.REGISTRATION_STATE);
                } else if (!oldAPIKey.equalsIgnoreCase(API_Key)) {
                    keyChanged = true;
                    AppUtils.checkUserDeleted(context, userDB, "ApiKeyChanged");
                    userDB.removeLcl(KLConstants.REGISTRATION_STATE);
                }

                // A key that is not a valid UUID is removed from storage and reported as
                // NO_DEVELOPER_KEY; nothing is started or stopped.
                if (!AppUtils.isValidUuid(API_Key)) {
                    userDB.removeLcl(KLConstants.DEVELOPER_KEY);
                    RegistrationResult res = new RegistrationResult(RegistrationStatus.NO_DEVELOPER_KEY, false);
                    applyResult(context, userDB, res, true);
                } else {
                    userDB.putString(KLConstants.DEVELOPER_KEY, API_Key);
                    userDB.putString(KLConstants.PACKAGE_NAME, packageName);
                    String appPackageName = context.getApplicationContext().getPackageName();

                    // A package mismatch is logged and broadcast as an alert, but the init goes
                    // on.
                    if (!packageName.equalsIgnoreCase(appPackageName)) {
                        userDB.logStatisticArgs("ERR_BUNDLE_INVALID", new String[]{packageName, appPackageName}, KLConstants.STAT_ERR_BUNDLE_INVALID);
                        KLBroadcastReceiverUtilities.sendKitLocateBroadcast(context, KLConstants.MessageType.ALERT, "packagename given " + packageName + " not match " + appPackageName);
                    }
                    // Read before refresh runs. When the stored server URL equals the setting's
                    // default value, ignoring case, and locating starts, a server update is marked
                    // pending.
                    boolean isDefaultServer = userDB.getStringSetting(KLConstants.CURRENT_SERVER_URL).equalsIgnoreCase(KLConstants.CURRENT_SERVER_URL.getDefaultValue());
                    // ignoreLock is true here, so the resetters always run and
                    // communicate(keyChanged) runs at once instead of being scheduled.
                    refresh(context, false, false, true, keyChanged);

                    if (startLocation) {
                        if (isDefaultServer) {
                            userDB.putBoolean(KLConstants.SERVER_UPDATE_PENDING, true);
                        }
                        // Passes ignoreLock because this thread already holds serviceSemaphore.
                        // keyChanged asks for the previous location to be removed.
                        startLocating(context, true, keyChanged);
                        committed = false;
                    } else {
                        shutdown(context, true);
                        committed = false;
                    }

                }
            }
            // Reached with committed still true only through the NO_INTERNET_CONNECTION and
            // NO_DEVELOPER_KEY paths.
            if (committed) {
                LockHolder.serviceSemaphore.release();
                LockHolder.updateSemaphore.release();
            }

            wakeLock.releaseAfterDelay(context, 0);
        }
    }

    /**
     * Does nothing unless INIT_ACTIVE is set. Without ignoreLock it only tryAcquires
     * serviceSemaphore and skips silently when the permit is busy. removePreviousLocation is kept
     * only if gpsSemaphore can be taken right away. Permits taken here are not released in this
     * method.
     */
    public static void startLocating(Context context, boolean ignoreLock, boolean removePreviousLocation) {
        LocationDatabase database = new LocationDatabase(context);
        boolean everInitiated = database.getBooleanSetting(KLConstants.INIT_ACTIVE);
        if (!everInitiated) {
            return;
        }

        if (ignoreLock || LockHolder.serviceSemaphore.tryAcquire()) {
            if (removePreviousLocation) {
                removePreviousLocation = LockHolder.gpsSemaphore.tryAcquire();
            }
            LocationServiceController locationService = new LocationServiceController(context, false, true, removePreviousLocation);
            locationService.start();
        }
    }

    /**
     * Blocks for serviceSemaphore unless the caller already holds it and passes ignoreLock, then
     * starts the controller with the flags used for stopping.
     */
    public static void stopService(Context context, boolean ignoreLock) {
        if (!ignoreLock) {
            try {
                LockHolder.serviceSemaphore.acquire();
            } catch (InterruptedException e) {
            }
        }
        LocationServiceController locationService = new LocationServiceController(context, true, false, false);
        locationService.start();
    }

    /**
     * shutdownSemaphore lets only one shutdown run at a time. Clearing INIT_ACTIVE under
     * updateSemaphore makes later startLocating calls return early and opens the "shut" restart
     * case in performInit.
     */
    public static void shutdown(Context context, boolean ignoreLock) {
        try {
            LockHolder.shutdownSemaphore.acquire();
        } catch (InterruptedException e) {
        }

        stopService(context, ignoreLock);

        LocationDatabase database = new LocationDatabase(context);
        try {
            LockHolder.updateSemaphore.acquire();
        } catch (InterruptedException e) {
        }
        database.putBoolean(KLConstants.INIT_ACTIVE, false);
        LockHolder.updateSemaphore.release();

        AppUtils.updateRescueState(context, database);
        database.logStatistic("FUN_SHUT", "", KLConstants.STAT_FUN_SHUT);
        KLLocation.clearStubLocation(context);
        LockHolder.shutdownSemaphore.release();
    }

    /**
     * Runs on a background thread and waits for serviceSemaphore, which is released on every
     * branch. A negative time only logs "Time", and a stopped service only logs "Stopped".
     * Otherwise the seconds become milliseconds, for example 2.5 becomes 2500, for the controller.
     */
    public static void forceCall(final Context context, final float timeInSeconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDatabase database = new LocationDatabase(context);
                try {
                    LockHolder.serviceSemaphore.acquire();
                } catch (InterruptedException e) {
                }

                if (timeInSeconds >= 0) {
                    if (KLLocationService.isServiceRunning(database, false)) {
                        database.logStatisticArgs("FUN_FORCE_CALL", new String[]{"1", String.valueOf(timeInSeconds)}, KLConstants.STAT_FUN_FORCE_CALL);
                        LocationServiceController locationService = new LocationServiceController(context, true, true, TimeUtil.secondsToMillis(timeInSeconds));
                        locationService.start(false);
                    } else {
                        database.logStatisticArgs("FUN_FORCE_CALL", new String[]{"0", String.valueOf(timeInSeconds), "Stopped"}, KLConstants.STAT_FUN_FORCE_CALL);
                    }
                } else {
                    database.logStatisticArgs("FUN_FORCE_CALL", new String[]{"0", String.valueOf(timeInSeconds), "Time"}, KLConstants.STAT_FUN_FORCE_CALL);
                }
                LockHolder.serviceSemaphore.release();
            }
        }).start();
    }

    /**
     * REGISTRATION_STATE is always overwritten, but the statistic is logged and
     * SENT_REGISTRATION_STATE updated only when nothing has been sent yet or the outcome flipped.
     * For example, a sent failure followed by a success logs "1" and stores success as sent; a
     * second success logs nothing. notifyImmediately controls only the callbacks.
     */
    public static void applyResult(Context context, LocationDatabase userDB, RegistrationResult res, boolean notifyImmediately) {
        FlagState alreadySentEvent = userDB.getEnumSetting(KLConstants.SENT_REGISTRATION_STATE);
        userDB.putEnum(KLConstants.REGISTRATION_STATE, FlagState.of(res.isSuccess(), false));
        boolean flagStatusChanged = false;
        if (!alreadySentEvent.isDefaultState()) {
            if (res.isSuccess() != alreadySentEvent.getValue()) {
                flagStatusChanged = true;
            }
        } else {
            flagStatusChanged = true;
        }

        if (res.isSuccess()) {
            if (flagStatusChanged) {
                userDB.logStatistic("KITLOCATE", "1", KLConstants.STAT_KITLOCATE_ENABLED);
            }
            if (notifyImmediately) {
                CallbackDispatcher.notifyInitGranted(context, res.getError().getCode());
            }

        } else {
            if (flagStatusChanged) {
                userDB.logStatistic("KITLOCATE", "0", KLConstants.STAT_KITLOCATE_DISABLED);
            }
            if (notifyImmediately) {
                CallbackDispatcher.notifyInitFailed(context, res.getError().getCode());
            }
            // Only failures refresh the rescue state.
            AppUtils.updateRescueState(context, userDB);
        }

        if (flagStatusChanged) {
            userDB.putEnum(KLConstants.SENT_REGISTRATION_STATE, FlagState.of(res.isSuccess(), false));
        }
    }
}
