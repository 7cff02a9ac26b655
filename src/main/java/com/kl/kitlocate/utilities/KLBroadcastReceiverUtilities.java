/*
 * Builds the intent extra keys and package-prefixed action names that KitLocate broadcasts use,
 * and sends location, geofence, push and status broadcasts to the host app. Each sender first asks
 * AppUtils.checkPermissionState about the prefixed BROADCAST permission, and skips the broadcast
 * when that check fails. When it passes, the sender builds an intent with the matching action and
 * extras and calls sendBroadcast with that same permission as the receiver permission. The push
 * sender also calls a callback configured in LocationDatabase, and isReceiverEnabled saves each
 * answer it computes.
 */
package com.kl.kitlocate.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CallbackDispatcher;
import unnamed.WakeLockTimer;
import unnamed.LocationDatabase;
import unnamed.Logger;

@KitLocateInterface
public class KLBroadcastReceiverUtilities {

    private static final String logTag = KLBroadcastReceiverUtilities.class.getSimpleName() + ": ";

    // Keys for KitLocate broadcast result extras
    @KitLocateInterface
    public static String getBroadcastExtraKitLocateMessageType() {
        // Extra keys are fixed strings with no package prefix, so every receiver reads the same
        // names; the type and value keys are always sent together by sendKitLocateBroadcast.
        return "com.kl.kitlocate.StringMessageType";
    }
    @KitLocateInterface
    public static String getBroadcastExtraNameForLocationValue() {
        return "com.kl.kitlocate.KLLocationValue";
    }
    @KitLocateInterface
    public static String getBroadcastExtraNameForArrayListGeofences() {
        return "com.kl.kitlocate.ArrayListKLGeofences";
    }
    @KitLocateInterface
    public static String getBroadcastExtraNameForMotionFeature() {
        return "com.kl.kitlocate.MotionFeature";
    }
    @KitLocateInterface
    public static String getBroadcastExtraNameForMotionState() {
        return "com.kl.kitlocate.MotionState";
    }
    @KitLocateInterface
    public static String getBroadcastExtraKitLocateMessageValue() {
        return "com.kl.kitlocate.StringMessageValue";
    }

    /**
     * Action names are built from the package name that AppUtils has stored, read again on each
     * call; for a stored name p this returns p.kitlocate.GEOFENCES_OUT, and every action getter
     * below follows the same pattern.
     */
    @KitLocateInterface
    public static String getBroadcastActionGeofenceOut(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.GEOFENCES_OUT";
    }
    @KitLocateInterface
    public static String getBroadcastActionGeofenceIn(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.GEOFENCES_IN";
    }
    @KitLocateInterface
    public static String getBroadcastActionGeofenceOutArm(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.GEOFENCES_OUT_ARM";
    }
    @KitLocateInterface
    public static String getBroadcastActionGeofenceInArm(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.GEOFENCES_IN_ARM";
    }
    @KitLocateInterface
    public static String getBroadcastActionPeriodicLocation(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.PERIODIC";
    }
    @KitLocateInterface
    public static String getBroadcastActionSingleLocation(Context c) { return AppUtils.getStoredPackageName(c) + ".kitlocate.SINGLE"; }
    @KitLocateInterface
    public static String getBroadcastActionForegroundLocation(Context c) { return AppUtils.getStoredPackageName(c) + ".kitlocate.FOREGROUND"; }
    @KitLocateInterface
    public static String getBroadcastActionKitLocate(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.KITLOCATE";
    }
    @KitLocateInterface
    public static String getBroadcastActionPushReceived(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.PUSH_RECEIVED";
    }
    @KitLocateInterface
    public static String getBroadcastActionMotionDetection(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.MOTION_DETECTION";
    }
    @KitLocateInterface
    public static String getBroadcastActionParkingDetected(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.PARKING_DETECTED";
    }

    /**
     * The same prefixed string is both the name checked by checkPermissionState and the receiver
     * permission passed to sendBroadcast, so only receivers that hold it get these intents.
     */
    @KitLocateInterface
    public static String getBroadcastPermissions(Context c) {
        return AppUtils.getStoredPackageName(c) + ".kitlocate.BROADCAST";
    }
    /**
     * The message is logged before the permission check, so it is recorded even when nothing is
     * broadcast; the type travels as the enum's name string.
     */
    public static void sendKitLocateBroadcast(Context context, KLConstants.MessageType msgType, String message) {
        // Send KitLocate message broadcast to the app
        Logger.logMessage(msgType.name() + " " + message, false);
        if (!AppUtils.checkPermissionState(context, getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
            return;
        }
        Intent broadcastIntent = new Intent(getBroadcastActionKitLocate(context));
        broadcastIntent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageType(), msgType.name());
        broadcastIntent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageValue(), message);
        context.sendBroadcast(broadcastIntent, getBroadcastPermissions(context));
    }
    /**
     * Reads this receiver's manifest entry and returns its enabled flag; a null package manager, a
     * null entry or NameNotFoundException all leave the answer false. The answer is stored either
     * way, so the saved state always matches the latest call.
     */
    public static boolean isReceiverEnabled(Context context, final Class<?> receiverClass) {
        boolean answer = false;
        PackageManager pm;
        try {
            pm = context.getPackageManager();
            if (pm != null) {
                final ComponentName componentName = new ComponentName(context, receiverClass);
                final ActivityInfo activityInfo = pm.getReceiverInfo(componentName, PackageManager.GET_RECEIVERS);
                if (activityInfo != null) {
                    answer = activityInfo.enabled;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppUtils.storeState(context, "PER_KITLOCATE_BROADCAST_RECEIVER", KLConstants.BROADCAST_RECEIVER_STATE, answer);
        return answer;

    }
    /**
     * Sends the list under the caller's action, usually one of the GEOFENCES_* actions, as a
     * serializable extra under the ArrayListKLGeofences key. A WakeLockTimer tagged with the
     * action and BROADCAST_SESSION is created before the send.
     */
    public static void sendGeofenceBroadcast(Context context, String action, ArrayList<KLGeofence> arrayListGeofences) {
        if (!AppUtils.checkPermissionState(context, getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
            return;
        }
        new WakeLockTimer(context, 10000L, action, false, KLConstants.BROADCAST_SESSION);
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.putExtra(
                KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences(),
                arrayListGeofences);
        context.sendBroadcast(broadcastIntent, getBroadcastPermissions(context));
    }
    /**
     * Only the broadcast depends on the permission check; the callback below runs whether or not
     * the check passes.
     */
    public static void sendPushReceivedBroadcast(Context context, Bundle messageData) {
        if (AppUtils.checkPermissionState(context, getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
            new WakeLockTimer(context, 10000L, getBroadcastActionPushReceived(context), false, KLConstants.BROADCAST_SESSION);
            Intent broadcastIntent = new Intent(getBroadcastActionPushReceived(context));
            broadcastIntent.putExtras(messageData);
            context.sendBroadcast(broadcastIntent, getBroadcastPermissions(context));
        }
        // The callback class comes from the push-specific setting, with the general callback class
        // setting as its default, and the push bundle is passed as the single Bundle argument.
        LocationDatabase locSettings = new LocationDatabase(context);
        CallbackDispatcher.invokeCallback(
                context,
                locSettings.getStringSetting(KLConstants.PUSH_CALLBACK_CLASS_KEYS.withDefault(locSettings.getStringSetting(KLConstants.CALLBACK_CLASS))),
                locSettings.getStringSetting(KLConstants.PUSH_CALLBACK_METHOD),
                messageData, Bundle.class, null, "CB_PUSH_RECEIVED", null, KLConstants.PUSH_CALLBACK_EVENT);
    }
    /**
     * sendOnlyToRegisteredReceivers only chooses the WakeLockTimer session
     * (LOCATION_BROADCAST_SESSION when true, BROADCAST_SESSION otherwise); the intent, its extra
     * and its permission are the same in both cases.
     */
    public static void sendLocationBroadcast(Context context, String action, KLLocationValue locValue, boolean sendOnlyToRegisteredReceivers) {
        if (AppUtils.checkPermissionState(context, getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
            if (sendOnlyToRegisteredReceivers) {
                new WakeLockTimer(context, 10000L, action, false, KLConstants.LOCATION_BROADCAST_SESSION);
            } else {
                new WakeLockTimer(context, 10000L, action, false, KLConstants.BROADCAST_SESSION);
            }
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue(), locValue);
            context.sendBroadcast(broadcastIntent, getBroadcastPermissions(context));
        }
    }
}
