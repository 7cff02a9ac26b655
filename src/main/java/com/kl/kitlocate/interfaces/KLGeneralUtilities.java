/*
 * Static entry points of the library, nearly each a one-line pass-through to a helper class with
 * its arguments unchanged. Only sendPushRequest adds logic: it wraps the synchronous push request
 * in a wake lock and a new thread, and turns the result into a callback. getUserSettings is the
 * one method that queries LocationDatabase directly.
 */
package com.kl.kitlocate.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;
import com.kl.kitlocate.utilities.interfaces.KLPushRequestResponse;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.ConfigLoader;
import unnamed.ConnectivityChecker;
import unnamed.FeatureDefaults;
import unnamed.LocationDatabase;
import unnamed.TimeUtil;
import unnamed.MacAddressProvider;

@KitLocateInterface
public class KLGeneralUtilities {

    /**
     * Fixed version string; KLPlacesHistory sends the same literal "4.76" as strAdditionalParams,
     * so the two must change together to stay equal.
     */
    @KitLocateInterface public static String getKitLocateVersion() { return "4.76"; }

    /**
     * The package name, developer key and service-start flag go to ConfigLoader.initKitLocateAsync
     * unchanged, and nothing is returned to report the outcome.
     */
    @KitLocateInterface public static void initKitLocate(Context context, String PackageName, String UserDeveloperKey, boolean isToStartKitLocateService) { ConfigLoader.initKitLocateAsync(context, PackageName, UserDeveloperKey, isToStartKitLocateService); }

    /**
     * The delay is given in seconds as a float and passed on to ConfigLoader.forceCall.
     */
    @KitLocateInterface public static void forceDelayedCallOfKitLocateService(Context context, float fTimeInSeconds) { ConfigLoader.forceCall(context, fTimeInSeconds); }

    /**
     * Returns the list built by AppUtils.collectSetupErrors for the given developer key.
     */
    @KitLocateInterface public static ArrayList<String> getAllKitLocateErrorCodes(Context context, String developerKey) { return AppUtils.collectSetupErrors(context, developerKey); }

    /**
     * Pair with stopWakeLockTask; sendPushRequest calls both around its background request.
     */
    @KitLocateInterface public static boolean	startWakeLockTask(Context context) { return AppUtils.acquireUserWakeLock(context); }
    @KitLocateInterface public static boolean	stopWakeLockTask(Context context) { return AppUtils.releaseUserWakeLock(context); }
    /**
     * Reads the stored package name through AppUtils rather than from the Context.
     */
    @KitLocateInterface public static String	getPackageName(Context context) { return AppUtils.getStoredPackageName(context); }
    /**
     * Names of the extras and actions used in KitLocate broadcasts; the extra names need no
     * Context, while the action names and permissions are looked up with one.
     */
    @KitLocateInterface public static String	getBroadcastExtraKitLocateMessageType() { return KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageType(); }
    @KitLocateInterface public static String	getBroadcastExtraNameForLocationValue() { return KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue(); }
    @KitLocateInterface public static String	getBroadcastExtraNameForArrayListGeofences() { return KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences(); }
    @KitLocateInterface public static String	getBroadcastExtraKitLocateMessageValue() { return KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageValue(); }
    @KitLocateInterface public static String	getBroadcastActionGeofenceOut(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionGeofenceOut(context); }
    @KitLocateInterface public static String	getBroadcastActionGeofenceIn(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionGeofenceIn(context); }
    @KitLocateInterface public static String	getBroadcastActionPeriodicLocation(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionPeriodicLocation(context); }
    @KitLocateInterface public static String	getBroadcastActionSingleLocation(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionSingleLocation(context); }
    @KitLocateInterface public static String	getBroadcastActionForegroundLocation(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionForegroundLocation(context); }
    @KitLocateInterface public static String	getBroadcastActionKitLocate(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionKitLocate(context); }
    @KitLocateInterface public static String	getBroadcastActionPushReceived(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionPushReceived(context); }
    @KitLocateInterface public static String	getBroadcastActionParkingDetected(Context context) { return KLBroadcastReceiverUtilities.getBroadcastActionParkingDetected(context); }
    @KitLocateInterface public static String	getBroadcastPermissions(Context context) { return KLBroadcastReceiverUtilities.getBroadcastPermissions(context); }

    /**
     * Five overloads give distance in meters and differ by argument types: raw coordinates,
     * geofence to location, geofence to geofence, location to location, and coordinates to
     * location. The boolean flags choose whether accuracy is removed and are passed through as
     * given.
     */
    @KitLocateInterface public static float calcDistanceBetweenInMeters(float fLatitude1, float fLongitude1, float fLatitude2, float fLongitude2) { return TimeUtil.distanceMeters(fLatitude1, fLongitude1, fLatitude2, fLongitude2); }
    @KitLocateInterface public static float calcDistanceBetweenInMeters(Context context, KLGeofence geo, KLLocationValue lvLocation, boolean bRemoveAccuracy) { return TimeUtil.geofenceDistance(context, geo, lvLocation, bRemoveAccuracy); }
    @KitLocateInterface public static float calcDistanceBetweenInMeters(KLGeofence geo1, KLGeofence geo2) { return TimeUtil.geofenceSeparation(geo1, geo2); }
    @KitLocateInterface public static float calcDistanceBetweenInMeters(Context context, KLLocationValue lvFirst, KLLocationValue lvSecond, boolean bRemoveFirstAccuracy, boolean bRemoveSecondAccuracy) { return TimeUtil.locationSeparation(context, lvFirst, lvSecond, bRemoveFirstAccuracy, bRemoveSecondAccuracy); }
    @KitLocateInterface public static float calcDistanceBetweenInMeters(Context context, float fLatitude, float fLongitude, KLLocationValue lvLocation, boolean bRemoveAccuracy) { return TimeUtil.distanceToPoint(context, fLatitude, fLongitude, lvLocation, bRemoveAccuracy); }
    /**
     * Uses the same flag pattern as the distance overloads, one flag for each of the two
     * locations, and returns meters per second.
     */
    @KitLocateInterface public static float calcSpeedInMetersPerSecondBetweenLocations(Context context, KLLocationValue lvFirstLocation, KLLocationValue lvSecondLocation, boolean bDecreaseFirstAccuracy, boolean bDecreaseSecondAccuracy) { return TimeUtil.locationSpeed(context, lvFirstLocation, lvSecondLocation, bDecreaseFirstAccuracy, bDecreaseSecondAccuracy); }
    /**
     * Both format a long timestamp through TimeUtil; the second can include milliseconds.
     */
    @KitLocateInterface public static String	convertTimeToString(long timestamp) { return TimeUtil.formatTime(timestamp); }
    @KitLocateInterface public static String	timeToHourString(long timestamp, boolean bWithMilliseconds) { return TimeUtil.formatTimeOptional(timestamp, bWithMilliseconds); }

    @KitLocateInterface public static void sendDataToServer(Context context) { AppUtils.sendUserEvent(context); }
    /**
     * Runs on the calling thread and returns the response table; sendPushRequest treats a null
     * result as denial.
     */
    @KitLocateInterface public static ArrayList<ArrayList<String>> sendPushRequestAndGetResponse(final Context context, final ArrayList<?> alGeofences) { return AppUtils.fetchListData(context, alGeofences); }
    /**
     * The wake lock is taken on the caller's thread before the worker starts and released only
     * after the callback, so the device stays awake through both request and response. A null
     * response calls denied(); anything else calls approved() with the table.
     */
    @KitLocateInterface public static void sendPushRequest(final Context context, final ArrayList<?> alGeofences, final KLPushRequestResponse response) { startWakeLockTask(context); new Thread(new Runnable(){ public void run(){ ArrayList<ArrayList<String>> arrResponse = sendPushRequestAndGetResponse(context, alGeofences); if(arrResponse != null)response.approved(arrResponse); else response.denied(); stopWakeLockTask(context); } }).start(); }

    /**
     * Runs on the calling thread and returns the table from AppUtils.fetchArrayData.
     */
    @KitLocateInterface public static ArrayList<ArrayList<String>> sendDebugRequestAndGetResponse(Context context, String[] arrStringParams) { return AppUtils.fetchArrayData(context, arrStringParams); }
    /**
     * Sends no request; returns what AppUtils.getAckResponse holds.
     */
    @KitLocateInterface public static ArrayList<ArrayList<String>> getPushRequestLastResponse(Context context) { return AppUtils.getAckResponse(context); }

    /**
     * The context and all fifteen options pass to AppUtils.showNotification in the same order, and
     * the boolean result comes from it.
     */
    @KitLocateInterface public static boolean sendLocalNotification(Context context, String TickerText, String ContentTitle, String ContentText, Intent ContentIntent, int SmallIconID, Bitmap LargeIcon, boolean Vibrate, boolean MakeDefaultSound, Uri CustomSound, int NotificationID, boolean OpenScreen, long OpenScreenInMilliseconds, long DelayInMilliseconds, boolean MonitorOpen, String SubText) { return AppUtils.showNotification(context, TickerText, ContentTitle, ContentText, ContentIntent, SmallIconID, LargeIcon, Vibrate, MakeDefaultSound, CustomSound, NotificationID, OpenScreen, OpenScreenInMilliseconds, DelayInMilliseconds, MonitorOpen, SubText); }

    /**
     * Each asks ConnectivityChecker about one location provider.
     */
    @KitLocateInterface public static boolean isLocationNetworkProviderEnabled(Context context) { return ConnectivityChecker.isNetworkProviderEnabled(context); }
    @KitLocateInterface public static boolean isLocationGPSProviderEnabled(Context context) { return ConnectivityChecker.isGpsProviderEnabled(context); }
    @KitLocateInterface
    public static boolean isWifiEnabled(Context context) {
        // Uses the shared MacAddressProvider instance rather than a new object per call.
        return MacAddressProvider.getInstance().isWifiEnabled(context);
    }

    /**
     * Two overloads: the boolean one uses FeatureDefaults.checkLocationPermissions, and the int
     * one uses FeatureDefaults.showPermissionDialog with caller-supplied title, button and message
     * texts.
     */
    @KitLocateInterface public static boolean checkLocationProvidersEnabledAndAlertMessageIfNeeded(final Activity context, final boolean goToBackIfNetworkIsntEnable, final boolean isNeedSatellite) { return FeatureDefaults.checkLocationPermissions(context, goToBackIfNetworkIsntEnable, isNeedSatellite); }
    /**
     * Returns an int rather than a boolean; its meaning is set by showPermissionDialog.
     */
    @KitLocateInterface public static int checkLocationProvidersEnabledAndAlertMessageIfNeeded(final Activity context, final boolean goToBackIfNetworkIsntEnable, final boolean isNeedSatellite, final String TitleText, final String ButtonEnableText, final String ButtonRefuseText, final String MessageForNetworkText, final String MessageForSatelliteText, final String MessageForNetworkAndSatelliteText) { return FeatureDefaults.showPermissionDialog(context, goToBackIfNetworkIsntEnable, isNeedSatellite, TitleText, ButtonEnableText, ButtonRefuseText, MessageForNetworkText, MessageForSatelliteText, MessageForNetworkAndSatelliteText); }

    /**
     * The stored value of the local setting with that id when it is one of the user's settings
     * (f_int_IsUserSettings), otherwise defaultValue.
     */
    @KitLocateInterface public static String getUserSettings(Context context, long id, String defaultValue) { return new LocationDatabase(context).queryString("KitLocateLclTable", null, "f_txt_Value", "_id= ? AND f_int_IsUserSettings= 1", new String[] { String.valueOf(id) }, defaultValue); }
}
