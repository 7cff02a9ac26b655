package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.receivers.KLBroadcastReceiver;
import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.services.KLRescueService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Utility methods used by the services.
 */
public class AppUtils {

    /**
     * Remove the stored user and report it if a user other than the default was set.
     * <p>
     * @param context
     * @param db
     * @param errCode reason for the removal
     */
    public static void checkUserDeleted(Context context, LocationDatabase db, String errCode) {
        // The user is read before removal so the removed name can be reported. The server log is
        // scheduled even for the default user.
        String user = getCurrentUser(context);
        db.removeLcl(KLConstants.USER_ID);
        new ServerCommunicator(context).logOpen("UserHack").logStatus("UserHack").scheduleCommunication();
        // The match is case-insensitive. The default user is removed without a statistic or alert.
        if (!KLConstants.USER_ID.getDefaultValue().equalsIgnoreCase(user)) {
            db.logStatisticArgs("ERR_USER_DELETED", new String[] { errCode, user }, KLConstants.STAT_USER_DELETED);
            KLBroadcastReceiverUtilities.sendKitLocateBroadcast(context, KLConstants.MessageType.ALERT, "User deleted due to " + errCode);
        }
    }

    /**
     * Validate if a given string represents a UUID key.
     * <p>
     * @param key
     * @return true if the key is a UUID
     */
    public static boolean isValidUuid(String key) {
        try {
            // Null gives false, and malformed text makes fromString throw, which is caught and
            // turned into false.
            if ((key != null) && (UUID.fromString(key) != null)) {
                return true;
            }
        } catch (RuntimeException e) {
        }
        return false;
    }

    /**
     * Update the state of rescue in the app depending on permissions, rescue service registration, etc.
     * <p>
     * This state is used in canRunRescue() below.
     * <p>
     * @param db
     * @return true if the app can be in rescue
     */
    public static boolean refreshRescueState(LocationDatabase db) {
        boolean ok = false;
        // The conditions are checked in order with short-circuiting. The permission and service
        // checks also store and log their state, so a failing earlier condition leaves the later
        // states unrefreshed.
        if ((db.getGlbBoolean(KLConstants.RESCUE_ENABLED) == true) &&
            (checkPermissionState(db.getContext(), "com.kl.kitlocate.KITLOCATE", KLConstants.PERMISSION_KITLOCATE, "com.kl.kitlocate.KITLOCATE")) &&
            (KLBroadcastReceiverUtilities.isReceiverEnabled(db.getContext(), KLBroadcastReceiver.class)) &&
            (checkServiceRegistered(db.getContext(), KLRescueService.class, KLConstants.PERMISSION_RESCUE_SERVICE, "PER_RESCUE_SERVICE")) &&
            (LocationCoordinator.getInstance().isStubActive(db) == false)) {
            db.putBoolean(KLConstants.IN_RESCUE, true);
            ok = true;
        }
        if (ok == false) {
            // Leaving rescue is acted on only once, when the stored flag is still set. The
            // selections are then cleared, and a master, if one is present, is told the package
            // can no longer run.
            if (db.getBooleanSetting(KLConstants.IN_RESCUE) == true) {
                db.removeLcl(KLConstants.IN_RESCUE);
                ExtraSelection selections = ExtraSelection.loadSelection(db);
                if (selections.getMaster() != null) {
                    db.deleteAllSelections();
                    PackageCommand command = new PackageCommand(ExtraBaseObject.getPackageName(db.getContext()), RunDecider.RunReason.PACKAGE_REMOVE_OR_CHANGED_OR_SHUTDOWN_OR_NO_PERMISSIONS.getCode());
                    MasterSlaveReceiver.getInstance().getController().broadcastEvent(db.getContext(), command, 5);
                }
            }
        }
        return ok;
    }

    /**
     * Determine if we can run the rescue method.
     * <p>
     * @param db
     */
    public static boolean canRunRescue(LocationDatabase db) {
        // The result defaults to true. Only an app in rescue with a master selection defers to
        // that master.
        boolean ok = true;

        if (refreshRescueState(db) == true) {
            ExtraSelection selections = ExtraSelection.loadSelection(db);
            if ((selections != null) && (selections.getMaster() != null)) {
                ok = selections.getMaster().matchesPackage(db);
            }
        }

        return ok;
    }

    /**
     * Collect a list of errors that prevent the library from successfully registering.
     * <p>
     *
     * Use this method to determine potential configuration problems.
     * <p>
     * @param context
     * @param devKey key for client account in the server
     * @return list of errors
     */
    public static ArrayList<String> collectSetupErrors(Context context, String devKey) {
        ArrayList<String> errs = new ArrayList<String>();
        // Each check below also stores and logs its state, so running this updates the stored
        // permission and service flags.
        LocationDatabase db = new LocationDatabase(context);
        boolean uuidValid = isValidUuid(devKey);
        if (uuidValid == false) {
            errs.add("Developer key is not in the format of UUID " + devKey);
        }
        // A stored broadcast permission override skips the broadcast permission check entirely.
        if ((db.getStringSetting(KLConstants.BROADCAST_PERMISSION_OVERRIDE) == null) && (checkPermissionState(context, KLBroadcastReceiverUtilities.getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST") == false)) {
            errs.add("Missing permission " + KLBroadcastReceiverUtilities.getBroadcastPermissions(context));
        }
        String simError = getSimStateMessage(context);
        if (simError != null) {
            errs.add("Missing sim in Device, error: " + simError);
        }
        if (checkPermissionState(context, "android.permission.INTERNET", KLConstants.PERMISSION_INTERNET, "INTERNET") == false) {
            errs.add("Missing permission android.permission.INTERNET");
        }
        if (checkPermissionState(context, "android.permission.READ_PHONE_STATE", KLConstants.PERMISSION_READ_PHONE_STATE, "READ_PHONE_STATE") == false) {
            errs.add("Missing permission android.permission.READ_PHONE_STATE");
        }
        if (checkPermissionState(db.getContext(), "com.kl.kitlocate.KITLOCATE", KLConstants.PERMISSION_KITLOCATE, "com.kl.kitlocate.KITLOCATE") == false) {
            errs.add("Missing permission com.kl.kitlocate.KITLOCATE");
        }
        if (checkPermissionState(context, "android.permission.RECEIVE_BOOT_COMPLETED", KLConstants.PERMISSION_RECEIVE_BOOT_COMPLETED, "RECEIVE_BOOT_COMPLETED") == false) {
            errs.add("Missing permission android.permission.RECEIVE_BOOT_COMPLETED");
        }
        if (checkPermissionState(context, "android.permission.ACCESS_COARSE_LOCATION", KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION") == false) {
            errs.add("Missing permission android.permission.ACCESS_COARSE_LOCATION");
        }
        if (checkPermissionState(context, "android.permission.ACCESS_FINE_LOCATION", KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION") == false) {
            errs.add("Missing permission android.permission.ACCESS_FINE_LOCATION");
        }
        if (KLBroadcastReceiverUtilities.isReceiverEnabled(context, KLBroadcastReceiver.class) == false) {
            errs.add("Missing receiver com.kl.KLBroadcastReceiver");
        }
        if (checkPermissionState(context, "android.permission.CHANGE_WIFI_STATE", KLConstants.PERMISSION_CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE") == false) {
            errs.add("Missing permission android.permission.CHANGE_WIFI_STATE");
        }
        if (checkPermissionState(context, "android.permission.ACCESS_WIFI_STATE", KLConstants.PERMISSION_ACCESS_WIFI_STATE, "ACCESS_WIFI_STATE") == false) {
            errs.add("Missing permission android.permission.ACCESS_WIFI_STATE");
        }
        if (checkPermissionState(context, "android.permission.ACCESS_NETWORK_STATE", KLConstants.PERMISSION_ACCESS_NETWORK_STATE, "ACCESS_NETWORK_STATE") == false) {
            errs.add("Missing permission android.permission.ACCESS_NETWORK_STATE");
        }
        if (checkPermissionState(context, "android.permission.WAKE_LOCK", KLConstants.PERMISSION_WAKE_LOCK, "WAKE_LOCK") == false) {
            errs.add("Missing permission android.permission.WAKE_LOCK");
        }
        if (checkServiceRegistered(context, KLRescueService.class, KLConstants.PERMISSION_RESCUE_SERVICE, "PER_RESCUE_SERVICE") == false) {
            errs.add("Missing service com.kl.KLRescueService");
        }
        if (checkServiceRegistered(context, KLLocationService.class, KLConstants.PERMISSION_LOCATION_SERVICE, "PER_LOCATION_SERVICE") == false) {
            errs.add("Missing service com.kl.KLLocationService");
        }
        if (checkServiceRegistered(context, KLAccelerometerService.class, KLConstants.PERMISSION_ACCELEROMETER_SERVICE, "PER_ACCELEROMETER_SERVICE") == false) {
            errs.add("Missing service com.kl.KLAccelerometerService");
        }
        if (ConnectivityChecker.isGpsProviderEnabled(context) == false) {
            errs.add("User location satellites is disabled");
        }
        if (ConnectivityChecker.isNetworkProviderEnabled(context) == false) {
            errs.add("User location network is disabled");
        }
        return errs;
    }

    /**
     * Run the setup check and log each error found.
     * <p>
     * @param context
     * @param devKey key for client account in the server
     * @param isEvent true to run in a new thread, false to run in the calling thread
     */
    public static void checkSetupInBackground(final Context context, final String devKey, boolean isEvent) {
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> errs = AppUtils.collectSetupErrors(context, devKey);
                for (String err : errs) {
                    Logger.logMessage(err, true);
                }
            }
        });
        // If isEvent is false, run() executes on the calling thread and blocks until all checks
        // finish.
        if (isEvent == true) {
            task.start();
        } else {
            task.run();
        }
    }

    /**
     * Translate telephony getSimState() to a String message.
     * <p>
     * @param context
     * @return message, or null if the SIM is ready
     */
    public static String getSimStateMessage(Context context) {
        LocationDatabase db = new LocationDatabase(context);
        String message = null;
        boolean ok = false;
        int state = -1;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            state = telephonyManager.getSimState();
            switch (state) {
                case TelephonyManager.SIM_STATE_ABSENT: {
                    message = "ABSENT";
                    break;
                }
                // The default case may sit anywhere in the switch. Any state not listed, including
                // unknown, maps to UNKNOWN.
                default: {
                    message = "UNKNOWN";
                    break;
                }
                case TelephonyManager.SIM_STATE_PIN_REQUIRED: {
                    message = "PIN_REQUIRED";
                    break;
                }
                case TelephonyManager.SIM_STATE_PUK_REQUIRED: {
                    message = "PUK_REQUIRED";
                    break;
                }
                case TelephonyManager.SIM_STATE_NETWORK_LOCKED: {
                    message = "NETWORK_LOCKED";
                    break;
                }
                case TelephonyManager.SIM_STATE_READY: {
                    message = "READY";
                    ok = true;
                    break;
                }
            }
        }
        // The SIM state statistic is written only when the state differs from the stored one.
        // Without a TelephonyManager, -1 is stored and null is returned as if ready.
        int actual = db.getIntSetting(KLConstants.SIM_STATE);
        if ((actual == -1) || (actual != state)) {
            db.putInt(KLConstants.SIM_STATE, state);
            if (ok == true) {
                db.logStatistic("PER_SIM_STATE", message, KLConstants.STAT_STATE_GOOD);
            } else {
                db.logStatistic("PER_SIM_STATE", message, KLConstants.STAT_STATE_BAD);
            }
        }
        // A ready SIM is logged as READY but returns null, which callers read as no error.
        if (ok == true) {
            message = null;
        }
        return message;
    }

    /**
     * Acquire the user wake lock.
     * <p>
     * @param context of the Activity or Service that is running
     * @return true if the lock was acquired
     */
    public static boolean acquireUserWakeLock(Context context) {
        boolean done = false;
        // No reference counting is done. A second acquire while a lock is held returns false and
        // creates nothing.
        if (LockHolder.userWakeLock == null) {
            LockHolder.userWakeLock = new WakeLockTimer(context, "UserWakeLock", false, KLConstants.USER_WAKE_LOCK);
            done = true;
        }
        return done;
    }

    /**
     * Release the user wake lock.
     * <p>
     * @param context of the Activity or Service that is running
     * @return true if the lock was released
     */
    public static boolean releaseUserWakeLock(Context context) {
        boolean done = false;
        if (LockHolder.userWakeLock != null) {
            // The field is cleared at once, so a new acquire can create a lock while the old one
            // is still releasing after its 1 s delay.
            LockHolder.userWakeLock.releaseAfterDelay(context, 1 * 1000L);
            LockHolder.userWakeLock = null;
            done = true;
        }
        return done;
    }

    /**
     * Get the package name given at init from the persistence store.
     * <p>
     * @param context of the Activity or Service that is running
     * @return the stored package name, or the application's own when none is stored
     */
    public static String getStoredPackageName(Context context) {
        LocationDatabase db = new LocationDatabase(context);
        return db.getStringSetting(KLConstants.PACKAGE_NAME.withDefault(context.getApplicationContext().getPackageName()));
    }

    /**
     * Send a user event to the server.
     * <p>
     * @param context of the Activity or Service that is running
     */
    public static void sendUserEvent(Context context) {
        new ServerCommunicator(context).logOpen("User").logStatus("User").scheduleCommunication();
    }

    /**
     * Private interface to list based server module.
     * <p>
     * @param context of the Activity or Service that is running
     * @param list
     * @return the response, or null if there are no stored credentials
     */
    public static ArrayList<ArrayList<String>> fetchListData(Context context, ArrayList<?> list) {
        ArrayList<ArrayList<String>> response = null;
        // Without stored credentials no request is made and the result is null.
        if (hasStoredCredentials(context) == true) {
            response = GeofenceRequests.pushGeofenceAcks(context, list);
        }
        return response;
    }

    /**
     * Private interface to array based server module.
     * <p>
     * @param context of the Activity or Service that is running
     * @param values
     * @return the response, or null if there are no stored credentials
     */
    public static ArrayList<ArrayList<String>> fetchArrayData(Context context, String[] values) {
        ArrayList<ArrayList<String>> response = null;
        if (hasStoredCredentials(context) == true) {
            response = GeofenceRequests.debugRequest(context, values);
        }
        return response;
    }

    /**
     * Determine if the interval is zero, has not started yet or has already passed.
     * <p>
     * @param currentTime in milliseconds
     * @param startTime in milliseconds
     * @param schedInterval in milliseconds
     * @param forward - treat a negative schedInterval as zero
     * @return true if the interval is zero, the current time is before the start or the interval has passed
     */
    public static boolean isIntervalDue(long currentTime, long startTime, long schedInterval, boolean forward) {
        // The result is true when the interval is due, not while it is running. For start 1000 and
        // interval 500: current 900 or 1500 gives true, and 1200 gives false. A negative interval
        // without forward always gives false.
        if ((forward == true) && (schedInterval < 0)) {
            schedInterval = 0;
        }
        if (schedInterval == 0) {
            return true;
        } else if (schedInterval > 0) {
            if (currentTime < startTime) {
                return true;
            } else if (startTime + schedInterval <= currentTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the ACK response for a stored list of responses received from the server.
     * <p>
     * @param context of the Activity or Service that is running
     * @return null for errors or if no ack response
     */
    public static ArrayList<ArrayList<String>> getAckResponse(Context context) {
        ArrayList<ArrayList<String>> response = null;
        LocationDatabase db = new LocationDatabase(context);
        String pushData = db.getStringSetting(KLConstants.LAST_PUSH_RESPONSE);
        response = ServerSync.parseNestedList(pushData);
        // The first row must have at least two entries and start with ACKACK (case-insensitive).
        // Anything else, including unparsable data, gives null.
        if ((response != null) && (response.size() > 0) && (response.get(0).size() > 1) && (response.get(0).get(0).equalsIgnoreCase("ACKACK") == true)) {
            return response;
        }
        return null;
    }

    /**
     * Create a notification and add it to the NotificationManager.
     * <p>
     * @param context of the Activity or Service that is running
     * @param tickerText text sent to the status bar
     * @param contentTitle title for notification panel
     * @param contentText text for notification panel
     * @param homeScreen Intent to run when the user clicks the notification
     * @param iconId
     * @param customIcon
     * @param vibrate
     * @param regSound
     * @param soundPath
     * @param notificationId
     * @param wakeLock
     * @param wakeUnlock
     * @param forDelay
     * @param storePush
     * @param summary summary if string
     * @return true if notification shown
     */
    public static boolean showNotification(

            Context context,
            String tickerText,
            String contentTitle,
            String contentText,
            Intent homeScreen,
            int iconId,
            Bitmap customIcon,
            boolean vibrate,
            boolean regSound,
            Uri soundPath,
            int notificationId,
            boolean wakeLock,
            long wakeUnlock,
            long forDelay,
            boolean storePush,
            String summary
            ) {

        boolean ok = false;
        try {
            PendingIntent contentIntent;
            // The shown time is moved by forDelay milliseconds from now.
            long when = getCurrentTimeMillis() + forDelay;
            // A message given no icon shows the one the app set with setKitLocateMessageIcon.
            if (iconId == 0) {
                iconId = getDrawableId(context, new LocationDatabase(context).getStringSetting(KLConstants.MESSAGE_ICON));
            }
            if (contentTitle == null) {
                PackageManager pm = context.getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(context.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    ai = null;
                }
                contentTitle = (String)(ai != null ? pm.getApplicationLabel(ai) : "unknown");
            }
            if (storePush == true) {
                LocationDatabase db = new LocationDatabase(context);
                db.logStatistic("PUSH_SENT", TimeUtil.formatDateCompact(new Date()), KLConstants.STAT_PUSH_SENT);
                // A negative stored push time is kept as is and is never overwritten here.
                if (db.getLongSetting(KLConstants.LAST_PUSH_TIME) >= 0) {
                    db.putLong(KLConstants.LAST_PUSH_TIME, getCurrentTimeMillis());
                }
            }
            if (wakeLock == true) {
                new WakeLockTimer(context, WakeLockTimer.wakeLockFlags(context, true), wakeUnlock, "Notification", false, KLConstants.NOTIFICATION_WAKE_LOCK);
            }
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty Intent is used when none is given, so the PendingIntent can always be
            // built. FLAG_UPDATE_CURRENT with request code 0 updates the extras of any matching
            // pending intent.
            if (homeScreen == null) {
                homeScreen = new Intent();
            }
            contentIntent = PendingIntent.getActivity(context, 0, homeScreen, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification;
            if (KLConstants.SUPPORTS_NOTIFICATION_BUILDER == true) {
                boolean playSound = false;
                NotificationHelper.Builder mBuilder = new NotificationHelper.Builder(context);
                mBuilder.setContentIntent(contentIntent);
                mBuilder.setSmallIcon(iconId);
                if (customIcon != null) {
                    mBuilder.setLargeIcon(customIcon);
                }
                if (tickerText != null) {
                    mBuilder.setTicker(tickerText);
                }
                mBuilder.setWhen(when);
                mBuilder.setAutoCancel(true);
                mBuilder.setContentTitle(contentTitle);
                if (summary != null) {
                    mBuilder.setSubText(summary);
                }
                if (soundPath != null) {
                    mBuilder.setSound(soundPath);
                    playSound = true;
                }
                if (vibrate == true) {
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
                // An explicit sound path takes precedence over the default sound.
                if ((regSound == true) && (playSound == false)) {
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | (vibrate == true ? Notification.DEFAULT_VIBRATE : 0));
                }
                mBuilder.setContentText(contentText);
                if (KLConstants.SUPPORTS_BIG_TEXT_STYLE == true) {
                    mBuilder.setStyle(new NotificationHelper.BigTextStyle().bigText(contentText));
                    notification = mBuilder.build();
                } else {
                    notification = mBuilder.getNotification();
                }
            } else {
                boolean playSound = false;
                notification = new Notification();
                notification.icon = iconId;
                if (tickerText != null) {
                    notification.tickerText = tickerText;
                }
                notification.when = when;
                if (soundPath != null) {
                    notification.sound = soundPath;
                    playSound = true;
                }
                if ((regSound == true) && (playSound == false)) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                if (vibrate == true) {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                }
                notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }
            mNotificationManager.notify(notificationId, notification);
            ok = true;
        } catch (Throwable t) {
            logError(context, "145", t);
        }
        return ok;
    }

    /**
     * Return true if today is in the active days range.
     * <p>
     * @param db
     * @return true if today is in the active days range
     */
    public static boolean isInActiveHours(LocationDatabase db) {
        int start = db.getGlbInt(KLConstants.ACTIVE_DAYS_START);
        int end = db.getGlbInt(KLConstants.ACTIVE_DAYS_END);
        return isWithinDayRange(start, end, Calendar.getInstance());
    }

    /**
     * Return true if we are in this day range.
     * <p>
     * @param start
     * @param end
     * @param currentTime
     * @return true if we are in the specified day range
     */
    public static boolean isWithinDayRange(int start, int end, Calendar currentTime) {
        int day = currentTime.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). No wrap is handled, so start greater than
        // end never matches unless one of them is -1.
        return isInRange(day, start, end, -1);
    }

    /**
     * Return true if we are in the quiet hours range.
     * <p>
     * @param db
     * @return true if we are in the quiet hours range
     */
    public static boolean isWithinQuietHours(LocationDatabase db) {
        int start = db.getGlbInt(KLConstants.QUIET_HOURS_START);
        int end = db.getGlbInt(KLConstants.QUIET_HOURS_END);
        return isWithinTimeRange(start, end, Calendar.getInstance());
    }

    /**
     * Return true if we are in this time range.
     * <p>
     * @param start
     * @param end
     * @param currentTime
     * @return true if we are in the specified time range
     */
    public static boolean isWithinTimeRange(int start, int end, Calendar currentTime) {
        // Equal start and end means the range covers the whole day. Times are HHMM, so 9:30 is
        // 930.
        if (start == end) {
            return true;
        }
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);
        int tm = hour * 100 + minute;
        // A range that wraps past midnight is shifted by 2400. For start 2200 and end 0600: at
        // 0130, 130 becomes 2530 and 2200..3000 matches. At 2300 the value stays 2300 and matches
        // too. At 1200 it does not match. An end of -1 (any) is not shifted.
        if ((start > end) && (end != -1)) {
            if (start > tm) {
                tm = tm + 2400;
            }
            end = end + 2400;
        }
        // Both ends are inclusive. A start or end of -1 matches any time.
        return isInRange(tm, start, end, -1);
    }

    /**
     * Determine if value is in the range of start to end inclusive unless one of them is the any value.
     * <p>
     * @param value in range
     * @param start
     * @param end
     * @param any specifies any match
     * @return true if value is in range
     */
    private static boolean isInRange(int value, int start, int end, int any) {
        boolean ok = false;
        if ((start == any) || (end == any)) {
            ok = true;
        } else if ((start <= value) && (value <= end)) {
            ok = true;
        }
        return ok;
    }

    /**
     * Check if application has stored credentials.
     * <p>
     * @param context of the Activity or Service that is running
     * @return true if the app has stored credentials
     */
    public static boolean hasStoredCredentials(Context context) {
        boolean ok = true;
        // The result is false only when both the key and the password are empty. Either one alone
        // counts as credentials.
        if (new LocationDatabase(context).getGlbString(KLConstants.STORED_KEY).equalsIgnoreCase("") &&
            new LocationDatabase(context).getGlbString(KLConstants.STORED_PASSWORD).equalsIgnoreCase("")) {
            ok = false;
        }
        return ok;
    }

    /**
     * Clear out user specific data.
     * <p>
     * @param context of the Activity or Service that is running
     */
    public static void clearUserData(Context context) {
        new LocationDatabase(context).removeLcl(KLConstants.USER_DATA);
        ServerCommunicator.initialize(context);
    }

    /**
     * Check if the app has a specific permission and store the result.
     * <p>
     * @param context of the Activity or Service that is running
     * @param permission
     * @param prefId
     * @param permissionName
     * @return true if the app has the requested permission
     */
    public static boolean checkPermissionState(Context context, String permission, LclSetting<FlagState> prefId, String permissionName) {
        boolean ok = false;
        try {
            ok = (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            storeState(context, "PER_" + permissionName, prefId, ok);
        } catch (Throwable t) {
            logError(context, "314", t);
        }
        return ok;
    }

    /**
     * Store boolean state.
     * <p>
     * @param context of the Activity or Service that is running
     * @param statName
     * @param prefId
     * @param state
     */
    public static void storeState(Context context, String statName, LclSetting<FlagState> prefId, boolean state) {
        storeState(context, statName, prefId, state, KLConstants.STAT_STATE_GOOD, KLConstants.STAT_STATE_BAD);
    }

    /**
     * Store boolean state with a given option setup.
     * <p>
     * The statistic is logged only when the state changes or was never stored.
     * <p>
     * @param context of the Activity or Service that is running
     * @param statName
     * @param prefId
     * @param state
     * @param goodOption
     * @param badOption
     */
    public static void storeState(Context context, String statName, LclSetting<FlagState> prefId, boolean state, GlbSetting<Boolean> goodOption, GlbSetting<Boolean> badOption) {
        LocationDatabase db = new LocationDatabase(context);
        FlagState prefState = db.getEnumSetting(prefId);
        // The statistic is written only on the first store or when the value changes, so repeated
        // checks with the same result log nothing.
        if ((prefState.isDefaultState() == true) ||
            (prefState.getValue() != state)) {
            if (state == true) {
                db.logStatistic(statName, "1", goodOption);
            } else {
                db.logStatistic(statName, "0", badOption);
            }
            db.putEnum(prefId, FlagState.of(state, false));
        }
    }

    /**
     * Get a timestamp for the current time.
     * <p>
     * @return a timestamp
     */
    public static long getTimestamp() {
        return TimeUtil.toTimestamp(getCurrentTimeMillis());
    }

    /**
     * Get the current time.
     * <p>
     *
     * This is a wrapper for System.currentTimeMillis() which is the time since epoch.
     * <p>
     * @return timestamp in milliseconds
     */
    public static long getCurrentTimeMillis() {
        // This is wall-clock time and can jump when the user changes the clock. Use
        // getElapsedRealtime for durations.
        return System.currentTimeMillis();
    }

    /**
     * Get elapsed time from startup.
     * <p>
     *
     * This is a wrapper for SystemClock.elapsedRealtime() which is the time since startup.
     * <p>
     * @return time elapsed in milliseconds
     */
    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Check if a service is registered.
     * <p>
     * @param context of the Activity or Service that is running
     * @param serviceClass
     * @param prefId
     * @param permissionName
     * @return true is registered
     */
    public static boolean checkServiceRegistered(Context context, Class<?> serviceClass, LclSetting<FlagState> prefId, String permissionName) {
        boolean ok = false;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            Intent serviceIntent = new Intent(context, serviceClass);
            // A service resolves only if it is declared for this package. The state is stored as
            // false when the PackageManager is missing.
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if ((resolveInfo != null) && (resolveInfo.size() > 0)) {
                ok = true;
            }
        }
        storeState(context, permissionName, prefId, ok);
        return ok;
    }

    /**
     * Log function initialization, clear the stored function and release the function lock.
     * <p>
     * @param db
     * @param outcome
     * @param reason
     */
    public static void logFunctionInit(LocationDatabase db, String outcome, String reason) {
        String functionName = db.getStringSetting(KLConstants.FUNCTION_INIT);
        // A missing function name is logged as the text "null".
        if (functionName == null) {
            functionName = "null";
        }
        db.logStatisticArgs("FUN_INIT", new String[] { functionName, outcome, reason }, KLConstants.STAT_FUNCTION_INIT);
        db.removeLcl(KLConstants.FUNCTION_INIT);
        // Callers must hold the function lock, because it is released here unconditionally.
        LockHolder.functionLock.release();
    }

    /**
     * Refresh the location update requests depending on the stored request flags.
     * <p>
     * @param context of the Activity or Service that is running
     */
    public static void refreshLocationUpdates(Context context) {
        try {
            KLLocationService.updateSemaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        LocationDatabase db = new LocationDatabase(context);
        boolean gpsReq = db.getBooleanSetting(KLConstants.GPS_REQUESTED);
        if ((KLLocationService.getInstance() != null) && (gpsReq == true)) {
            // The order matters: clearing the flag, then removing the listener, drops the GPS
            // updates. Network updates are then requested again only if they were requested. Time
            // and distance 0 ask for every update, delivered on the service's main looper.
            LocationManager locManager = (LocationManager)KLLocationService.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            db.putBoolean(KLConstants.GPS_REQUESTED, false);
            boolean netReq = db.getBooleanSetting(KLConstants.NETWORK_REQUESTED);
            locManager.removeUpdates(KLLocationService.getInstance().locationListener);
            if (netReq == true) {
                locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, KLLocationService.getInstance().locationListener, KLLocationService.getInstance().getMainLooper());
            }
        }
        // Reached only after the acquire above succeeded, so the release stays paired with it.
        KLLocationService.updateSemaphore.release();
    }

    /**
     * Handle update of the unique ID.
     * <p>
     * If the key changes or a reset is requested, a log is written and the new identifier is sent to the server.
     * <p>
     * @param context of the Activity or Service that is running
     * @param uuid stored as empty when null
     * @param reset forces the update
     */
    public static void storeUniqueId(Context context, String uuid, boolean reset) {
        LocationDatabase db = new LocationDatabase(context);
        String prev = db.getStringSetting(KLConstants.UNIQUE_USER_ID);
        if (uuid == null) {
            uuid = "";
        }
        // The comparison ignores case, so a change only in letter case is not stored unless reset
        // is true.
        if ((reset == true) || ((prev == null) || (prev.equalsIgnoreCase(uuid) == false))) {
            db.logStatistic("UUSID", uuid, KLConstants.STAT_UNIQUE_ID);
            db.putString(KLConstants.UNIQUE_USER_ID, uuid);
            new ServerCommunicator(context).logOpen("UniqueID").scheduleCommunication();
        }
    }

    /**
     * Get the stored user.
     * <p>
     * @param context of the Activity or Service that is running
     * @return user name
     */
    public static String getCurrentUser(Context context) {
        return readStoredUser(new LocationDatabase(context));
    }

    /**
     * Read the current user.
     * <p>
     * @param db
     * @return user name
     */
    public static String readStoredUser(LocationDatabase db) {
        return db.getStringSetting(KLConstants.USER_ID);
    }

    /**
     * Update the user when a new user is set.
     * <p>
     * @param context of the Activity or Service that is running
     * @param db
     * @param user
     * @return true if the stored user was changed
     */
    public static boolean updateUser(Context context, LocationDatabase db, String user) {
        boolean ok = false;
        // Null or the default user is never stored.
        if ((user != null) && (user.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue()) == false)) {
            String storedUser = readStoredUser(db);
            // A stored user differing only in case is not replaced, and no callback is sent.
            if ((storedUser.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue()) == true) || (storedUser.equalsIgnoreCase(user) == false)) {
                db.putString(KLConstants.USER_ID, user);
                CallbackDispatcher.notifyUserChange(context, user);
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Stop running in a foreground service.
     * <p>
     * @param service to remove from foreground
     */
    public static void stopForegroundService(Service service) {
        service.stopForeground(true);
    }

    /**
     * Does nothing.
     */
    private static void ignoreStart(Context context, boolean isPrimary, boolean userPrivileges) {
    }

    /**
     * Does nothing.
     */
    public static void ignoreStop(Context context, String reason) {
    }

    /**
     * Does nothing.
     */
    public static void ignoreStateChange(Context context, boolean forEnable, ExtraSelection muteState) {
    }

    /**
     * Start running in a foreground service if the primary foreground notification is enabled.
     * <p>
     * @param service to run in foreground
     * @param isPrimary selects which notification text is shown
     */
    public static void startForegroundNotification(Service service, boolean isPrimary) {
        ignoreStart(service, true, false);
        LocationDatabase db = new LocationDatabase(service);
        if (db.getBooleanSetting(KLConstants.INDICATOR_IDLE) == true) {
            if (isPrimary == true) {
                // Both texts use the same notification id, so starting one replaces the other.
                startForegroundWithIcon(service, db.getStringSetting(KLConstants.INDICATOR_IDLE_TITLE), db.getStringSetting(KLConstants.INDICATOR_IDLE_TEXT), false, 156211);
            } else {
                startForegroundWithIcon(service, db.getStringSetting(KLConstants.INDICATOR_IDLE_TITLE), db.getStringSetting(KLConstants.INDICATOR_IDLE_TEXT_LONG), false, 156211);
            }
        }
    }

    /**
     * Start running in a secondary foreground service.
     * <p>
     * @param service to run in foreground
     */
    public static void startSecondaryForeground(Service service) {
        ignoreStart(service, false, true);
        LocationDatabase db = new LocationDatabase(service);
        if (db.getBooleanSetting(KLConstants.INDICATOR_SAMPLE) == true) {
            startForegroundWithIcon(service, db.getStringSetting(KLConstants.INDICATOR_SAMPLE_TITLE), db.getStringSetting(KLConstants.INDICATOR_SAMPLE_TEXT), false, 156212);
        }
    }

    /**
     * Get the application version code.
     * <p>
     * @param context
     * @return application version code, or -1 if not found
     */
    public static int getAppVersionCode(Context context) {
        int version = -1;

        try {
            // Returns -1 if the package cannot be found.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Read the sticky ACTION_BATTERY_CHANGED intent and log the battery status, at most once per
     *    configured interval.
     * <p>
     * @param context
     * @param pDb
     */
    public static void logBatteryStatus(Context context, LocationDatabase pDb) {
        if (pDb.getGlbBoolean(KLConstants.STAT_BATTERY) == true) {
            boolean log = false;
            float timeLimit = pDb.getGlbFloat(KLConstants.BATTERY_LOG_INTERVAL);
            if (timeLimit > 0.0F) {
                long time = getCurrentTimeMillis();
                // With a positive interval, the battery is logged once the interval since the last
                // log has passed. A zero interval logs on every call, and a negative one never
                // logs.
                if (AppUtils.isIntervalDue(time, pDb.getLongSetting(KLConstants.LAST_BATTERY_LOG), TimeUtil.secondsToMillis(timeLimit), true) == true) {
                    log = true;
                    pDb.putLong(KLConstants.LAST_BATTERY_LOG, time);
                }
            } else if (timeLimit == 0.0F) {
                log = true;
            }
            try {
                if (log == true) {
                    // A null receiver only returns the current sticky battery intent; nothing is
                    // registered, so nothing needs unregistering. Missing extras are logged as -1,
                    // e.g. "45/100, 2, 2, 3".
                    Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (batteryIntent != null) {
                        int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        int rawLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                        pDb.logStatistic("BATTERY", rawLevel + "/" + batteryScale + ", " + plugged + ", " + health + ", " + status, KLConstants.STAT_BATTERY);
                    }
                }
            } catch (Throwable t) {
                logErrorToStore(pDb, "390", t);
            }
        }
    }

    /**
     * Acquire the wake lock if we are in critical mode, release it otherwise.
     * <p>
     * @param context of the Activity or Service that is running
     * @param pDb a reference to the persistent access methods
     * @param wakeLockTimer
     * @param source where the method was called from
     * @param timerRequest - true if executed as part of timer request
     * @return the WakeLockTimer if we hold the lock
     */
    public static WakeLockTimer acquireWakeLockIfNeeded(Context context, LocationDatabase pDb, WakeLockTimer wakeLockTimer, String source, boolean timerRequest) {
        // Initialize system
        ConfigLoader.initialize(context);
        ServiceManager.getInstance().initialize(context);
        // Battery logging is skipped for timer requests.
        if (timerRequest == false) {
            logBatteryStatus(context, pDb);
        }
        if (pDb.getGlbBoolean(KLConstants.AUTO_COMMUNICATION) == true) {
            new ServerCommunicator(context).startIfIdle();
        }
        // Process info
        if (wakeLockTimer == null) {
            // The caller passes the timer back in on each call. A lock is created when critical
            // mode turns on, and a held lock is released 5 s later when it turns off.
            if (FeatureParameters.isCriticalSet(pDb) == true) {
                wakeLockTimer = new WakeLockTimer(context, source, true, KLConstants.CRITICAL_WAKE_LOCK);
            }
        } else if (FeatureParameters.isCriticalSet(pDb) == false) {
            wakeLockTimer.releaseAfterDelay(context, 5 * 1000L);
            wakeLockTimer = null;
        }
        return wakeLockTimer;
    }

    /**
     * Get a drawable ID from the string identifier.
     * <p>
     * @param context of the Activity or Service that is running
     * @param str
     * @return the drawable ID, or 0 if not found
     */
    private static int getDrawableId(Context context, String str) {
        int id = 0;
        // Null or empty names give 0, and so do names with no matching drawable.
        if ((str != null) && (str.equalsIgnoreCase("") == false)) {
            id = context.getResources().getIdentifier(str, "drawable", context.getPackageName());
        }
        return id;
    }

    /**
     * Start a foreground service with the given title and message.
     * <p>
     * @param service to run in foreground
     * @param title of the notification
     * @param msg of the notification
     * @param acquireWakeLock on the notification appearance
     * @param notificationId integer identifying the notification
     * @return true if the notification is shown
     */
    private static boolean startForegroundWithIcon(Service service, String title, String msg, boolean acquireWakeLock, int notificationId) {
        LocationDatabase db = new LocationDatabase(service);
        boolean ok = false;
        int iconId = getDrawableId(service, db.getStringSetting(KLConstants.INDICATOR_ICON));
        // Without a valid foreground icon the service is not moved to the foreground, and false is
        // returned.
        if (iconId != 0) {
            if (acquireWakeLock == true) {
                new WakeLockTimer(service, WakeLockTimer.wakeLockFlags(service, true), 5000, "Notification", false, KLConstants.NOTIFICATION_WAKE_LOCK);
            }
            Notification notification;
            PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            if (KLConstants.SUPPORTS_NOTIFICATION_BUILDER == true) {
                NotificationHelper.Builder builder = new NotificationHelper.Builder(service);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(iconId);
                builder.setAutoCancel(false);
                builder.setContentTitle(title);
                builder.setOngoing(true);
                builder.setContentText(msg);
                if (KLConstants.SUPPORTS_BIG_TEXT_STYLE == true) {
                    notification = builder.build();
                } else {
                    notification = builder.getNotification();
                }
            } else {
                notification = new Notification();
                notification.icon = iconId;
                notification.setLatestEventInfo(service, title, msg, pendingIntent);
                notification.flags = Notification.FLAG_ONGOING_EVENT;
            }
            service.startForeground(notificationId, notification);
            ok = true;
        }
        return ok;
    }

    /**
     * Check if the Google Play Services are available.
     * <p>
     * Requires a location permission and the presence of the services class.
     * <p>
     * @param context of the Activity or Service that is running
     * @return true if the Google Play Services are available
     */
    public static boolean checkPlayServices(Context context) {
        final String CLASS_NAME = "u";
        boolean ok = false;
        // If fine location is granted, coarse is not checked, so its stored state is not refreshed
        // here.
        if ((checkPermissionState(context, "android.permission.ACCESS_FINE_LOCATION", KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION") == true) ||
            (checkPermissionState(context, "android.permission.ACCESS_COARSE_LOCATION", KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION") == true)) {
            try {
                // If the class cannot be loaded, the result is false; linkage errors are caught as
                // well.
                Class.forName(CLASS_NAME);
                ok = true;
            } catch (LinkageError e) {
            } catch (Exception e) {
            }
        }
        // The result is stored and logged only when it changes.
        storeState(context, "PER_GOOGLE_PLAY_SERVICES", KLConstants.PERMISSION_GOOGLE_PLAY_SERVICES, ok);
        return ok;
    }

    /**
     * Get the current value of the squelch time.
     * <p>
     * @param db
     * @return duration until end of squelch in milliseconds, or -1
     */
    public static long getSquelchTime(LocationDatabase db) {
        return computeSquelchTime(db, db.getGlbBoolean(KLConstants.SQUELCH_ENABLED), db.getGlbString(KLConstants.SQUELCH_RUN_AT), db.getGlbString(KLConstants.SQUELCH_DO_NOT_RUN_AT), db.getLongSetting(KLConstants.SQUELCH_RUN_FOR), db.getLongSetting(KLConstants.SQUELCH_RANDOM_RANGE), Calendar.getInstance());
    }

    /**
     * Compute the squelch time from the provided squelch settings.
     * <p>
     * @param db
     * @param enabled we should only run if this is set
     * @param runAt times comma separated list by day of week or a single daily run at time
     * @param doNotRunAt times comma separated list by day of week or a single daily don't run at time
     * @param runFor time in seconds to run
     * @param randomRange range in seconds of a random time added to runFor
     * @param currentTime
     * @return duration until end of squelch in milliseconds, or -1
     */
    public static long computeSquelchTime(LocationDatabase db, boolean enabled, String runAt, String doNotRunAt, long runFor, long randomRange, Calendar currentTime) {
        long runAfter = -1;
        // Both lists must be non-null, because equalsIgnoreCase is called on them. Every entry
        // must parse with Integer.valueOf, which does not trim spaces, or a NumberFormatException
        // is thrown. Empty lists mean no squelch (-1).
        if ((enabled == true) && runAt.equalsIgnoreCase("") == false && doNotRunAt.equalsIgnoreCase("") == false) {
            boolean run = true;
            int endDayTm;
            int endTm = -1;
            int startTm = -1;
            int startDayTm = -1;
            // today is 0 for Sunday through 6 for Saturday, which indexes the 7-entry lists. now
            // is the time as HHMM, e.g. 14:05 gives 1405.
            int today = currentTime.get(Calendar.DAY_OF_WEEK) - 1;
            int now = currentTime.get(Calendar.HOUR_OF_DAY) * 100 + currentTime.get(Calendar.MINUTE);
            String[] runAtTimes = runAt.split(",");
            String[] doNotRunAtTimes = doNotRunAt.split(",");
            // Index of the search step back to the last start day, -1 if no search was done
            int daysBack = -1;
            // A single value is a daily start time. A negative value disables running.
            if (runAtTimes.length == 1) {
                run = true;
                startDayTm = today;
                startTm = Integer.valueOf(runAtTimes[0]);
                if (startTm < 0) {
                    run = false;
                }
            } else if (runAtTimes.length == 7) {
                startDayTm = today;
                startTm = Integer.valueOf(runAtTimes[startDayTm]);
                // If today has no start (negative) or its start is still ahead, go back up to 6
                // days. The most recent day with a start time at or after 0 becomes the start day.
                if ((startTm < 0) || (startTm > now)) {
                    run = false;
                    for (daysBack = 0; daysBack < 6; daysBack++) {
                        --startDayTm;
                        if (startDayTm < 0) {
                            startDayTm = 6;
                        }
                        startTm = Integer.valueOf(runAtTimes[startDayTm]);
                        if (startTm >= 0) {
                            run = true;
                            break;
                        }
                    }
                    // If none of the previous 6 days has a start, today's start is used even if it
                    // is later than now.
                    if (run == false) {
                        startDayTm = today;
                        startTm = Integer.valueOf(runAtTimes[startDayTm]);
                        if (startTm >= 0) {
                            run = true;
                        }
                    }
                } else {
                    run = true;
                }
            }
            if (run == true) {
                // A single end time makes a daily window [startTm, endTm) that may wrap past
                // midnight. For start 2200, end 0600 and now 0130: 0130 becomes 2530 and the end
                // becomes 3000, so the window is open. A negative end time skips this test.
                if (doNotRunAtTimes.length == 1) {
                    if ((endTm = Integer.valueOf(doNotRunAtTimes[0])) >= 0) {
                        int endTime = endTm;
                        int testTime = now;
                        if (endTm < startTm) {
                            if (testTime < startTm) {
                                testTime = testTime + 2400;
                            }
                            endTime = endTime + 2400;
                        }
                        if (startTm > testTime || testTime >= endTime) {
                            run = false;
                        }
                    }
                } else if (doNotRunAtTimes.length == 7) {
                    endDayTm = today;
                    // Today's end time, if set and already reached, closes the window. With the
                    // start today, an end before that start closed the previous window instead.
                    if ((endTm = Integer.valueOf(doNotRunAtTimes[endDayTm])) >= 0 && endTm <= now && (daysBack >= 0 || endTm >= startTm)) {
                        run = false;
                    } else {
                        if (daysBack >= 0) {
                            // Any end time on the days strictly between the start day and today
                            // means the window already closed.
                            for (int n = 0; (n < daysBack) && (run == true); n++) {
                                --endDayTm;
                                if (endDayTm < 0) {
                                    endDayTm = 6;
                                }
                                if (Integer.valueOf(doNotRunAtTimes[endDayTm]) >= 0) {
                                    run = false;
                                }
                            }
                        }
                        // This step points endDayTm at the start day itself. An end time there at
                        // or after the start time means the window closed on that day.
                        if ((run == true) && (daysBack >= 0)) {
                            --endDayTm;
                            if (endDayTm < 0) {
                                endDayTm = 6;
                            }
                            if (Integer.valueOf(doNotRunAtTimes[endDayTm]) >= startTm) {
                                run = false;
                            }
                        }
                    }
                }
            }
            if (run == true) {
                int daysWait = 0;
                endTm = -1;
                endDayTm = today;
                // This step finds the next end from today, as untilEnd counts from now. A single
                // daily end already passed today falls on tomorrow (daysWait 1).
                if (doNotRunAtTimes.length == 1) {
                    endTm = Integer.valueOf(doNotRunAtTimes[0]);
                    if (now > endTm) {
                        daysWait++;
                    }
                } else if (doNotRunAtTimes.length == 7) {
                    endTm = Integer.valueOf(doNotRunAtTimes[endDayTm]);
                    if ((endTm < 0) || (endTm < now)) {
                        // Walk forward at most 7 days, counting each day in daysWait, until a day
                        // with an end time at or after 0 is found.
                        for (int n = 0; n < 7; n++) {
                            endDayTm++;
                            if (endDayTm > 6) {
                                endDayTm = 0;
                            }
                            daysWait++;
                            endTm = Integer.valueOf(doNotRunAtTimes[endDayTm]);
                            if (endTm >= 0) {
                                break;
                            }
                        }
                    }
                }
                int endHr = endTm / 100;
                int endMin = endTm % 100;
                int startHr = now / 100;
                int startMin = now % 100;
                // Minutes until the end, converted to seconds, since runFor and randomRange are
                // in seconds. For now 2230, endTm 0600 and daysWait 1: ((6 + 24 - 22) * 60 + (0 -
                // 30)) * 60 = 27000 s, or 7.5 h.
                long untilEnd = ((endHr + daysWait * 24 - startHr) * 60L + (endMin - startMin)) * 60L;
                // A positive runFor is capped at the time left until the end. A zero or negative
                // runFor takes the whole remaining time. When untilEnd is zero or negative, runFor
                // is left as given.
                if (untilEnd > 0L) {
                    if (runFor > 0L) {
                        runFor = Math.min(runFor, untilEnd);
                    } else {
                        runFor = untilEnd;
                    }
                }
                if (runFor > 0L) {
                    // A positive range adds a random value in [0, randomRange) seconds. A
                    // negative range adds one in (-|range|, |range|), so the run may also be
                    // shortened. For -60 that is -59..59 seconds.
                    if (randomRange != 0L) {
                        if (randomRange > 0L) {
                            runFor = runFor + Math.abs(new Random().nextLong() % randomRange);
                        } else {
                            runFor = runFor + new Random().nextLong() % Math.abs(randomRange);
                        }
                    }
                    // The result stays -1 when runFor ended up zero or negative, so callers see
                    // "no squelch" in that case.
                    runAfter = TimeUtil.secondsToMillis(runFor);
                }
                db.logStatisticArgs("SQUELCH", new String[] { String.valueOf(startDayTm), String.valueOf(startTm), String.valueOf(endDayTm), String.valueOf(endTm), String.valueOf(daysWait), String.valueOf(now), String.valueOf(runFor), String.valueOf(runAfter) }, KLConstants.STAT_SQUELCH);
            }
        }
        return runAfter;
    }

    /**
     * Logs an error code and, if enabled and not excluded, the exception message.
     * <p>
     * @param context
     * @param errCode
     * @param t
     */
    public static void logError(Context context, String errCode, Throwable t) {
        if (context != null) {
            logErrorToStore(new LocationDatabase(context), errCode, t);
        }
    }

    public static void logErrorToStore(LocationDatabase db, String errCode, Throwable t) {
        // A null errCode skips the error count but may still log the detail.
        if (errCode != null) {
            db.logStatistic("ERROR", errCode, KLConstants.STAT_ERROR);
        }
        String log = "";
        if (t != null) {
            String msg = t.getMessage();
            // Detail messages are stored only when the detail statistic is enabled.
            if (db.getGlbBoolean(KLConstants.STAT_ERROR_DETAIL) == true) {
                boolean update = true;
                String excList = db.getGlbString(KLConstants.ERROR_EXCLUDE_LIST);
                if ((excList != null) && (excList.equalsIgnoreCase("") == false)) {
                    update = false;
                    // The exclude list needs a comma on both sides of each code, e.g. ",12,34,".
                    // When a list is set, a null errCode gets no detail.
                    if ((errCode != null) && (excList.contains("," + errCode + ",") == false)) {
                        update = true;
                    }
                }
                if (update == true) {
                    db.logStatistic("ERROR" + errCode, msg, KLConstants.STAT_ERROR_DETAIL);
                }
            }
        }
    }

    /**
     * Check if the enabled feature is set.
     * <p>
     * @param db
     * @return the stored value of the feature flag
     */
    public static boolean isEnabledSetting(LocationDatabase db) {
        FlagState feature = db.getEnumSetting(KLConstants.REGISTRATION_STATE);
        return feature.getValue();
    }

    /**
     * Checks if the device is idle, based on the stored speeds and the location provider and screen states.
     * <p>
     * @param context
     * @param db
     * @param passiveMode
     * @return true if the device is idle
     */
    public static boolean checkMotionState(Context context, LocationDatabase db, boolean passiveMode) {
        boolean idled = false;
        boolean isGpsUp = false;
        boolean isNetworkUp = false;
        boolean isOff = (ScreenReceiver.checkScreenOff(context, true) == false);
        if (AppUtils.checkServiceRegistered(context, KLAccelerometerService.class, KLConstants.PERMISSION_ACCELEROMETER_SERVICE, "PER_ACCELEROMETER_SERVICE") == true) {
            if (KLAccelerometerService.isAllowed(context, db) == true) {
                int idleCheckFailLimit = db.getGlbInt(KLConstants.IDLE_CHECK_FAIL_LIMIT);
                // A negative limit skips the whole idle check, so the device is never reported
                // idle.
                if (idleCheckFailLimit >= 0) {
                    boolean geofenceEnabled = db.getGlbBoolean(KLConstants.GEOFENCE_ENABLED);
                    FlagState enableLocation = db.getEnumSetting(KLConstants.LOCATION_ENABLED.withDefault(FlagState.of(geofenceEnabled, true)));
                    if ((enableLocation.getValue() == true) && (FeatureParameters.isAvoidIdleSet(db) == false)) {
                        isNetworkUp = ConnectivityChecker.isNetworkProviderEnabled(db.getContext());
                        isGpsUp = ConnectivityChecker.isGpsProviderEnabled(db.getContext());
                        boolean check = true;
                        // In active mode the state stored at the last idle is compared with now. A
                        // provider that was off and is now up, or a changed screen state, counts
                        // as movement, so the check is skipped.
                        if (passiveMode == false) {
                            if ((db.getBooleanSetting(KLConstants.IDLE_NETWORK_OFF) == true) && (isNetworkUp == true)) {
                                check = false;
                            } else if ((db.getBooleanSetting(KLConstants.IDLE_GPS_OFF) == true) && (isGpsUp == true)) {
                                check = false;
                            } else if (db.getBooleanSetting(KLConstants.IDLE_SCREEN_OFF) != isOff) {
                                check = false;
                            }
                        }
                        if (check == true) {
                            KLSpeedsPackage speeds = KLSpeedsPackage.fromStorage(db);
                            float speedLimit = db.getGlbFloat(KLConstants.IDLE_SPEED_LIMIT);
                            // Idle means a zero main speed with the optional speed under the
                            // limit, or more failed speed readings than allowed.
                            if (((speeds.getSpeedInKmPerHour() == 0.0) && (speeds.getOptionalSpeedInKmPerHour() < speedLimit)) ||
                                (speeds.getFailCount() > db.getGlbInt(KLConstants.IDLE_MAX_FAIL_COUNT))) {
                                idled = true;
                            }
                        }
                    }
                    // In passive mode an idle result is held back until enough consecutive idle
                    // checks pile up. With limit 3, the stored counts go 1, 2, 3 with false
                    // returned each time, and the fourth consecutive idle returns true. Any
                    // non-idle result resets the count to 0. A limit of 0 disables this delay.
                    if ((passiveMode == true) && (idleCheckFailLimit > 0)) {
                        int failCount = db.getIntSetting(KLConstants.IDLE_FAIL_COUNT);
                        if (idled == true) {
                            db.putInt(KLConstants.IDLE_FAIL_COUNT, failCount + 1);
                            if (failCount < idleCheckFailLimit) {
                                idled = false;
                            }
                        } else {
                            db.putInt(KLConstants.IDLE_FAIL_COUNT, 0);
                        }
                    }
                }
            }
        }
        // Only passive mode records which providers were off, and these flags drive the
        // active-mode comparison above. Any non-idle result clears all three flags.
        if (idled == true) {
            if (passiveMode == true) {
                if (isGpsUp == false) {
                    db.putBoolean(KLConstants.IDLE_GPS_OFF, true);
                }
                if (isNetworkUp == false) {
                    db.putBoolean(KLConstants.IDLE_NETWORK_OFF, true);
                }
            }
            db.putBoolean(KLConstants.IDLE_SCREEN_OFF, isOff);
        } else {
            db.removeLcl(KLConstants.IDLE_SCREEN_OFF);
            db.removeLcl(KLConstants.IDLE_NETWORK_OFF);
            db.removeLcl(KLConstants.IDLE_GPS_OFF);
        }
        return idled;
    }

    /**
     * If the app can be in rescue, clear the selections and send the package command.
     * <p>
     * @param context
     * @param db
     */
    public static void updateRescueState(Context context, LocationDatabase db) {
        // This runs while rescue is possible, unlike the cleanup in refreshRescueState, which runs
        // when rescue has just been lost.
        if (refreshRescueState(db) == true) {
            db.deleteAllSelections();
            PackageCommand command = new PackageCommand(ExtraBaseObject.getPackageName(context), RunDecider.RunReason.PACKAGE_REMOVE_OR_CHANGED_OR_SHUTDOWN_OR_NO_PERMISSIONS.getCode());
            MasterSlaveReceiver.getInstance().getController().broadcastEvent(context, command, 5);
        }
    }
}
