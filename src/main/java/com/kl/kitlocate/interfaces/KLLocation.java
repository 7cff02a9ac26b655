/*
 * Exposes the library's static public calls for WiFi and GPS policy, response time, single and
 * ongoing location requests, geofence storage, periodic and geofencing registration, notification
 * icons and stub locations. Most setters start a new thread that opens a LocationDatabase,
 * compares the stored value with the new one, writes the new value and, in most cases, logs a
 * statistic only when the value changed. Those calls return before the write happens, except where
 * a Future is handed back for the caller to wait on. The WifiOpen and GpsUse enums turn the stored
 * policy, the screen state and feature parameters into a yes/no decision. Their getCurrent methods
 * fall back to global defaults when nothing is stored or a stored name cannot be parsed. The add
 * and delete geofence calls run on the caller's thread and touch only geofences whose source is
 * the user.
 */
package com.kl.kitlocate.interfaces;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.location.KLRequestedLocation;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import unnamed.AppUtils;
import unnamed.FlagState;
import unnamed.FeatureManager;
import unnamed.FeatureParameters;
import unnamed.GeofenceFeature;
import unnamed.LocationCoordinator;
import unnamed.LocationDatabase;
import unnamed.PeriodicFeature;
import unnamed.ServerCommunicator;
import unnamed.TimeUtil;

/**
 * Holds no fields; every call builds a fresh LocationDatabase from the given Context, so the only
 * state shared between calls is what sits in that store.
 */
@KitLocateInterface
public class KLLocation {

    /**
     * Stores the WiFi policy by enum name on a background thread, so a getCurrent read right after
     * this call may still see the old value. The write and the FUN_WIFI_OPEN statistic happen only
     * when nothing is stored yet or the stored name parses to a different constant; for example,
     * setting SMART twice writes and logs once.
     */
    @KitLocateInterface
    public static void setKitLocateOpenWIFI(final Context context, final WifiOpen openState)
    {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                boolean save = false;
                String strStoredState = appSettings.getStringSetting(KLConstants.WIFI_OPEN);
                if (strStoredState == null) {
                    save = true;
                } else {
                    if (!WifiOpen.valueOf(strStoredState).equals(openState))
                        save = true;
                }

                // The statistic and the write sit under the same check, so an unchanged policy
                // leaves both the store and the statistics untouched.
                if (save) {
                    appSettings.logStatistic("FUN_WIFI_OPEN", openState.name(), KLConstants.STAT_SETTINGS);
                    appSettings.putString(KLConstants.WIFI_OPEN, openState.name());
                }
            }
        }).start();
    }

    /**
     * Each constant decides through isOpen whether WiFi may be opened right now. NEVER and ALWAYS
     * ignore all state, HIDE needs the screen off, and SMART needs the open-WiFi feature
     * parameter. The two hide variants of SMART need both conditions and differ only in the flag
     * passed to isScreenOff.
     */
    public enum WifiOpen {
        NEVER {
            public boolean isOpen(Context context) {
                return false;
            }
        }, HIDE {
            public boolean isOpen(Context context) {
                // Asking has a side effect: every call that finds the screen off sets
                // WIFI_HIDE_USED before returning true, so isOpen is not a pure query.
                if (KLApplication.isScreenOff(context, false)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    appSettings.putBoolean(KLConstants.WIFI_HIDE_USED, true);
                    return true;
                } else {
                    return false;
                }
            }
        }, SMART_HIDE {
            public boolean isOpen(Context context) {
                if (KLApplication.isScreenOff(context, false)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    // The screen is checked first, so with the screen on the feature parameter is
                    // never read. A second LocationDatabase on the same context is the one that
                    // records the hide flag.
                    if (FeatureParameters.isOpenWifiSet(appSettings)) {
                        LocationDatabase internalSettings = new LocationDatabase(context);
                        internalSettings.putBoolean(KLConstants.WIFI_HIDE_USED, true);
                        return true;
                    }
                }
                return false;
            }
        }, SMART_SOFT_HIDE {
            public boolean isOpen(Context context) {
                // Same as SMART_HIDE except that isScreenOff receives true instead of false; what
                // that argument changes is decided inside KLApplication.
                if (KLApplication.isScreenOff(context, true)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    if (FeatureParameters.isOpenWifiSet(appSettings)) {
                        LocationDatabase internalSettings = new LocationDatabase(context);
                        internalSettings.putBoolean(KLConstants.WIFI_HIDE_USED, true);
                        return true;
                    }
                }
                return false;
            }
        }, SMART {
            public boolean isOpen(Context context) {
                // Unlike the hide variants, SMART ignores the screen and sets no flag; it answers
                // true exactly when the open-WiFi parameter is set.
                LocationDatabase appSettings = new LocationDatabase(context);
                if (FeatureParameters.isOpenWifiSet(appSettings))
                    return true;
                return false;
            }
        }, ALWAYS {
            public boolean isOpen(Context context) {
                return true;
            }
        };

        /**
         * Implemented per constant; screen state and settings are read on every call, so the
         * answer reflects the moment of the call.
         */
        public abstract boolean isOpen(Context context);

        /**
         * Picks the policy used when the user never chose one. With no feature ready it returns
         * NEVER without reading the global setting. Otherwise it parses the global
         * DEFAULT_WIFI_OPEN string. If valueOf throws, because the string is null or names no
         * constant, the failure is logged and the key's built-in default is parsed. If that also
         * fails, the method settles on SMART_SOFT_HIDE, so some constant is always returned.
         */
        private static WifiOpen getDefault(LocationDatabase appSettings) {
            if (!FeatureManager.anyFeatureReady(appSettings))
                return NEVER;
            WifiOpen response;
            try {
                response = WifiOpen.valueOf(appSettings.getGlbString(KLConstants.DEFAULT_WIFI_OPEN));
            } catch (Exception e) {
                AppUtils.logErrorToStore(appSettings, "397", e);
                try {
                    response = WifiOpen.valueOf(KLConstants.DEFAULT_WIFI_OPEN.getDefaultValue());
                } catch (Exception e1) {
                    AppUtils.logErrorToStore(appSettings, "394", e1);
                    response = SMART_SOFT_HIDE;
                }
            }
            return response;
        }

        /**
         * Returns the user's stored choice, or getDefault when nothing is stored. A stored name
         * that matches no constant makes valueOf throw; the catch logs it and also answers with
         * getDefault. For example, a stored "OFTEN" yields the same result as an empty store.
         */
        public static WifiOpen getCurrent(LocationDatabase appSettings) {
            WifiOpen response;
            try {
                String strOpen = appSettings.getStringSetting(KLConstants.WIFI_OPEN);
                if (strOpen == null)
                    response = WifiOpen.getDefault(appSettings);
                else
                    response = WifiOpen.valueOf(strOpen);
            } catch (Exception e) {
                AppUtils.logErrorToStore(appSettings, "349", e);
                response = WifiOpen.getDefault(appSettings);
            }
            return response;
        }
    }

    /**
     * Mirrors setKitLocateOpenWIFI for the GPS policy: a background write under GPS_USE, with the
     * FUN_GPS_USE statistic logged only on the first set or on a change.
     */
    @KitLocateInterface
    public static void setKitLocateUseGPS(final Context context, final GpsUse useState)
    {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                boolean save = false;

                String strStoredState = appSettings.getStringSetting(KLConstants.GPS_USE);
                if (strStoredState == null) {
                    save = true;
                } else {
                    if (!GpsUse.valueOf(strStoredState).equals(useState))
                        save = true;
                }

                if (save) {
                    appSettings.logStatistic("FUN_GPS_USE", useState.name(), KLConstants.STAT_SETTINGS);
                    appSettings.putString(KLConstants.GPS_USE, useState.name());
                }
            }
        }).start();
    }

    /**
     * Same shape as WifiOpen, but SMART and its two hide variants also answer true when the stored
     * NETWORK_AVAILABLE flag is false, even if the GPS feature parameter is off.
     */
    public enum GpsUse {
        NEVER {
            public boolean isUse(Context context) {
                return false;
            }
        }, HIDE {
            public boolean isUse(Context context) {
                // Screen off alone is enough, and GPS_HIDE_USED is written on every true answer.
                if (KLApplication.isScreenOff(context, false)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    appSettings.putBoolean(KLConstants.GPS_HIDE_USED, true);
                    return true;
                } else {
                    return false;
                }
            }
        }, SMART_HIDE {
            public boolean isUse(Context context) {
                if (KLApplication.isScreenOff(context, false)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    // The GPS feature parameter is checked first and the stored network flag
                    // second; either path sets GPS_HIDE_USED. With the screen on, neither is read
                    // and the answer is false.
                    if (FeatureParameters.isOpenGpsSet(appSettings)) {
                        appSettings.putBoolean(KLConstants.GPS_HIDE_USED, true);
                        return true;
                    } else {
                        if (!appSettings.getBooleanSetting(KLConstants.NETWORK_AVAILABLE)) {
                            appSettings.putBoolean(KLConstants.GPS_HIDE_USED, true);
                            return true;
                        }
                    }
                }

                return false;
            }
        }, SMART_SOFT_HIDE {
            public boolean isUse(Context context) {
                if (KLApplication.isScreenOff(context, true)) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    if (FeatureParameters.isOpenGpsSet(appSettings)) {
                        // Only this variant logs a FORCE_GPS statistic. Its text names the branch
                        // that fired, either the requested parameter or the missing network, so
                        // the two reasons can be told apart in the statistics.
                        appSettings.logStatistic("FORCE_GPS", "isUse(SMART_SOFT_HIDE) - Requested", KLConstants.STAT_FORCE_GPS);
                        appSettings.putBoolean(KLConstants.GPS_HIDE_USED, true);

                        return true;
                    } else {
                        if (!appSettings.getBooleanSetting(KLConstants.NETWORK_AVAILABLE)) {
                            appSettings.logStatistic("FORCE_GPS", "isUse(SMART_SOFT_HIDE) - No network", KLConstants.STAT_FORCE_GPS);
                            appSettings.putBoolean(KLConstants.GPS_HIDE_USED, true);
                            return true;
                        }
                    }
                }

                return false;
            }
        }, SMART {
            // Screen state and the hide flag play no part here. The answer is true when the GPS
            // parameter is set or the network flag is false; with the parameter off and the
            // network flag true it is false.
            public boolean isUse(Context context) {
                LocationDatabase appSettings = new LocationDatabase(context);
                if (FeatureParameters.isOpenGpsSet(appSettings)) {
                    return true;
                } else {
                    if (!appSettings.getBooleanSetting(KLConstants.NETWORK_AVAILABLE)) {
                        return true;
                    }
                    return false;
                }
            }
        }, ALWAYS {
            public boolean isUse(Context context) {
                return true;
            }
        };

        public abstract boolean isUse(Context context);

        /**
         * Same fallback chain as WifiOpen.getDefault, using the GPS keys: NEVER when no feature is
         * ready, then the global default, then the key's built-in default, then SMART_SOFT_HIDE.
         */
        private static GpsUse getDefault(LocationDatabase appSettings) {
            if (!FeatureManager.anyFeatureReady(appSettings))
                return NEVER;
            GpsUse response;
            try {
                response = GpsUse.valueOf(appSettings.getGlbString(KLConstants.DEFAULT_GPS_USE));
            } catch (Exception e) {
                AppUtils.logErrorToStore(appSettings, "396", e);
                try {
                    response = GpsUse.valueOf(KLConstants.DEFAULT_GPS_USE.getDefaultValue());
                } catch (Exception e1) {
                    AppUtils.logErrorToStore(appSettings, "395", e1);
                    response = SMART_SOFT_HIDE;
                }
            }
            return response;
        }

        /**
         * Returns the stored GPS_USE name if it is present and parses; otherwise it uses the
         * default chain. A parse failure is logged before falling back.
         */
        public static GpsUse getCurrent(LocationDatabase appSettings) {
            GpsUse response;
            try {
                String strUse = appSettings.getStringSetting(KLConstants.GPS_USE);
                if (strUse == null)
                    response = GpsUse.getDefault(appSettings);
                else
                    response = GpsUse.valueOf(strUse);
            } catch (Exception e) {
                AppUtils.logErrorToStore(appSettings, "353", e);
                response = GpsUse.getDefault(appSettings);
            }
            return response;
        }
    }

    /**
     * Same compare-then-write as the other policy setters, but the work is wrapped in a FutureTask
     * that runs on a new thread and is returned, so a caller can block on get() until the value is
     * stored.
     */
    @KitLocateInterface
    public static Future<Void> setKitLocateAverageResponseTime(final Context context, final ResponseTime responseTime)
    {
        FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call()
            {
                LocationDatabase appSettings = new LocationDatabase(context);
                boolean save = false;
                String strStoredState = appSettings.getStringSetting(KLConstants.RESPONSE_TIME);
                if (strStoredState == null) {
                    save = true;
                } else {
                    if (!ResponseTime.valueOf(strStoredState).equals(responseTime))
                        save = true;
                }

                if (save) {
                    appSettings.logStatistic("FUN_AVERAGE_RESPONSE_TIME", responseTime.name(), KLConstants.STAT_SETTINGS);
                    appSettings.putString(KLConstants.RESPONSE_TIME, responseTime.name());
                }
                // A Callable<Void> can only return null; the Future serves purely to signal
                // completion.
                return null;
            }
        });
        new Thread(future).start();
        return future;
    }

    /**
     * The enum only selects which global key is read. Each constant's getTime reads its float
     * fresh from the global store on every call, so a change there takes effect without any reset
     * here.
     */
    public static enum ResponseTime {

        SHORT {
            public float getTime(LocationDatabase appSettings) {
                return appSettings.getGlbFloat(KLConstants.RESPONSE_TIME_SHORT);
            }
        }, MEDIUM {
            public float getTime(LocationDatabase appSettings) {
                return appSettings.getGlbFloat(KLConstants.RESPONSE_TIME_MEDIUM);
            }
        }, LONG {
            public float getTime(LocationDatabase appSettings) {
                return appSettings.getGlbFloat(KLConstants.RESPONSE_TIME_LONG);
            }
        };

        public abstract float getTime(LocationDatabase appSettings);

        /**
         * Unlike the WiFi and GPS defaults, the response-time default is fixed at MEDIUM and
         * depends on neither feature readiness nor global settings.
         */
        public static ResponseTime getDefault() {
            return MEDIUM;
        }

        /**
         * Returns the stored name if present. When nothing is stored, or when the name fails to
         * parse (which is logged), it returns MEDIUM.
         */
        public static ResponseTime getCurrent(LocationDatabase appSettings)
        {
            ResponseTime response;

            try {

                String strResponseTime = appSettings.getStringSetting(KLConstants.RESPONSE_TIME);
                if (strResponseTime == null)
                    response = ResponseTime.getDefault();
                else
                    response = ResponseTime.valueOf(strResponseTime);

            }catch(Exception e) {
                AppUtils.logErrorToStore(appSettings, "350", e);
                response = ResponseTime.getDefault();
            }

            return response;
        }
    }

    /**
     * Logs the request and starts a new single-location request off the caller's thread with no
     * callback object attached. The ongoing variant passes true to start where this one passes
     * false.
     */
    @KitLocateInterface
    public static void startSingleLocation(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                new LocationDatabase(context).logStatistic("FUN_SINGLE", "1", KLConstants.STAT_SINGLE_LOCATION);
                KLRequestedLocation.getNewSingleLocation(context).start(false);
            }
        }).start();
    }

    /**
     * Same as the one-argument form, but the callback is attached before start; setObjectCallBack
     * returns an object that still accepts start, so the calls chain.
     */
    @KitLocateInterface
    public static void startSingleLocation(final Context context, final KLLocationFoundInterface callbackObject) {
        new Thread(new Runnable() {
            public void run() {
                new LocationDatabase(context).logStatistic("FUN_SINGLE", "1", KLConstants.STAT_SINGLE_LOCATION);
                KLRequestedLocation.getNewSingleLocation(context).setObjectCallBack(callbackObject).start(false);
            }
        }).start();
    }

    /**
     * The statistic is logged only when the ongoing request reports that it is running, but stop()
     * is called either way. Stopping an idle request therefore still calls stop but logs nothing.
     */
    @KitLocateInterface
    public static void stopForegroundOnGoingLocation(final Context context)
    {
        new Thread(new Runnable() {
            public void run() {
                if(KLRequestedLocation.getOnGoingLocation(context).isRunning()) {
                    new LocationDatabase(context).logStatistic("FUN_FOREGROUND", "0", KLConstants.STAT_LOCATION_STOPPED);
                }
                KLRequestedLocation.getOnGoingLocation(context).stop();
            }
        }).start();
    }

    /**
     * Does nothing at all, not even log a statistic, unless AppUtils.isEnabledSetting reports the
     * setting as enabled. Only then is the callback set and the request started with true.
     */
    @KitLocateInterface
    public static void startForegroundOnGoingLocation(final Context context, final KLLocationFoundInterface callbackObject) {

        new Thread(new Runnable() {
            public void run() {
                if (AppUtils.isEnabledSetting(new LocationDatabase(context))) {
                    new LocationDatabase(context).logStatistic("FUN_FOREGROUND", "1", KLConstants.STAT_FOREGROUND_LOCATION);
                    KLRequestedLocation.getOnGoingLocation(context).setObjectCallBack(callbackObject).start(true);
                }
            }
        }).start();
    }

    /**
     * stopAllSingleLocation reports whether anything was stopped, and the FUN_SINGLE "0" statistic
     * is written only in that case. Calling this with nothing running leaves no statistic.
     */
    @KitLocateInterface
    public static void stopSingleLocation(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                boolean bStopped = KLRequestedLocation.stopAllSingleLocation();
                if (bStopped) {
                    LocationDatabase appSettings = new LocationDatabase(context);
                    appSettings.logStatistic("FUN_SINGLE", "0", KLConstants.STAT_LOCATION_STOPPED);
                }
            }
        }).start();
    }

    /**
     * Removes only geofences whose source is USER and leaves server-sent ones in place; it runs on
     * the caller's thread. The returned row count is also the logged value, and zero rows logs
     * nothing.
     */
    @KitLocateInterface
    public static int deleteAllGeofences(Context context) {
        LocationDatabase appSettings = new LocationDatabase(context);
        int numberRows = appSettings.deleteAllFromSource(KLGeofence.ReceivedSource.USER);
        if (numberRows > 0)
            appSettings.logStatistic("GEOFENCING_DELETE_ALL", String.valueOf(numberRows), KLConstants.STAT_GEOFENCE_DELETE);

        return numberRows;
    }

    /**
     * Returns false without touching the store for a null geofence or one whose source is not the
     * user. This covers the id-based overloads: when their lookup finds nothing it returns null.
     * Otherwise the result is whether the store reported a deleted row; success logs the primary
     * id and failure logs -1.
     */
    @KitLocateInterface
    public static boolean deleteGeofence(Context context, KLGeofence geofence)
    {
        if (geofence == null)
            return false;

        if (!geofence.getReceived().matchesSource(KLGeofence.ReceivedSource.USER))
            return false;

        LocationDatabase appSettings = new LocationDatabase(context);
        if (appSettings.deleteGeofence(geofence) != 0) {

            // send geofence delete statistic
            appSettings.logStatistic("GEOFENCING_DELETE_ONE", String.valueOf(geofence.getIDPrimary()), KLConstants.STAT_GEOFENCE_DELETE);
            return true;

        } else {

            // send geofence unable to delete statistic
            appSettings.logStatistic("GEOFENCING_DELETE_ONE", "-1", KLConstants.STAT_GEOFENCE_DELETE);
            return false;
        }
    }

    /**
     * The lookup by primary id writes its own GEOFENCING_RETURN_ONE statistic, so a delete by id
     * logs both a return entry and a delete entry.
     */
    @KitLocateInterface
    public static boolean deleteGeofence(Context context, long geoCroPrimaryId) {
        return deleteGeofence(context, returnGeofenceByID(context, geoCroPrimaryId));
    }

    /**
     * Same as the id overload, but the lookup is by user id, which also logs a return entry before
     * the delete is attempted.
     */
    @KitLocateInterface
    public static boolean deleteGeofence(Context context, String userUniqueID) {
        return deleteGeofence(context, returnGeofenceByUserID(context, userUniqueID));
    }

    /**
     * Returns every stored geofence regardless of source, unlike the delete calls. The statistic
     * holds the count and is skipped for a null or empty result.
     */
    @KitLocateInterface
    public static ArrayList<KLGeofence> returnAllGeofences(Context context) {
        LocationDatabase appSettings = new LocationDatabase(context);
        ArrayList<KLGeofence> response = appSettings.getAllGeofences();
        if ((response != null) && (response.size() > 0))
            appSettings.logStatistic("GEOFENCING_RETURN_ALL", String.valueOf(response.size()), KLConstants.STAT_GEOFENCE_RETURN);
        return response;
    }

    /**
     * A null or empty id returns null without a query. Matching uses the f_txt_ServerUniqueID
     * column, and when several rows match, the first one returned is used. Unlike the other
     * lookups, this one logs no statistic.
     */
    @KitLocateInterface
    public static KLGeofence returnGeofenceByServerID(Context context, String uniqueID) {
        KLGeofence geofence = null;
        if ((uniqueID != null) && (!uniqueID.equalsIgnoreCase(""))) {
            LocationDatabase appSettings = new LocationDatabase(context);
            ArrayList<KLGeofence> results = appSettings.getGeofencesBy("f_txt_ServerUniqueID", uniqueID, true);
            if ((results != null) && (results.size() > 0))
                geofence = results.get(0);
        }
        return geofence;
    }

    /**
     * Always logs, pairing the found primary id (or -1 when nothing is found) with the requested
     * id; a miss for id 42 logs [-1, 42].
     */
    @KitLocateInterface
    public static KLGeofence returnGeofenceByID(Context context, long geoCroPrimaryId) {
        LocationDatabase appSettings = new LocationDatabase(context);
        KLGeofence geofence = appSettings.getGeofenceById(geoCroPrimaryId);
        if (geofence != null)
            appSettings.logStatisticArgs("GEOFENCING_RETURN_ONE", new String[]{String.valueOf(geofence.getIDPrimary()), String.valueOf(geoCroPrimaryId)}, KLConstants.STAT_GEOFENCE_RETURN);
        else
            appSettings.logStatisticArgs("GEOFENCING_RETURN_ONE", new String[]{String.valueOf(-1), String.valueOf(geoCroPrimaryId)}, KLConstants.STAT_GEOFENCE_RETURN);

        return geofence;
    }

    /**
     * Same pattern as the server-id lookup but on f_txt_UserUniqueID, and it always logs, even for
     * a null or empty id. The requested id is prefixed with U so user-id lookups stand apart from
     * primary-id ones. For example, "abc" logs [-1, "Uabc"] on a miss, and a null id logs as
     * "Unull".
     */
    @KitLocateInterface
    public static KLGeofence returnGeofenceByUserID(Context context, String userUniqueID) {

        LocationDatabase appSettings = new LocationDatabase(context);

        KLGeofence geofence = null;
        if ((userUniqueID != null) && (!userUniqueID.equalsIgnoreCase(""))) {
            ArrayList<KLGeofence> results = appSettings.getGeofencesBy("f_txt_UserUniqueID", userUniqueID, true);
            if ((results != null) && (results.size() > 0))
                geofence = results.get(0);
        }
        if (geofence != null)
            appSettings.logStatisticArgs("GEOFENCING_RETURN_ONE", new String[]{String.valueOf(geofence.getIDPrimary()), ("U" + userUniqueID)}, KLConstants.STAT_GEOFENCE_RETURN);
        else
            appSettings.logStatisticArgs("GEOFENCING_RETURN_ONE", new String[]{String.valueOf(-1), ("U" + userUniqueID)}, KLConstants.STAT_GEOFENCE_RETURN);

        return geofence;
    }

    /**
     * Builds a geofence with KLGeofence.getRadiusDefault() and no user id, then defers to the
     * single-geofence add.
     */
    @KitLocateInterface
    public static boolean addGeofence(Context context, float fLatitude, float fLongitude, KLGeofence.Type type) {
        return addGeofence(context, new KLGeofence(fLatitude, fLongitude, KLGeofence.getRadiusDefault(), type));
    }

    /**
     * Uses the same default radius but sets the user id, so the geofence can later be found with
     * returnGeofenceByUserID or removed with deleteGeofence(String).
     */
    @KitLocateInterface
    public static boolean addGeofence(Context context, float fLatitude, float fLongitude, KLGeofence.Type type, String userUniqueID) {
        KLGeofence newGeofence = new KLGeofence(fLatitude, fLongitude, KLGeofence.getRadiusDefault(), type);
        newGeofence.setIDUser(userUniqueID);
        return addGeofence(context, newGeofence);
    }

    /**
     * Takes a caller-chosen radius in addition to the user id.
     */
    @KitLocateInterface
    public static boolean addGeofence(Context context, float fLatitude, float fLongitude, float fRadius, KLGeofence.Type type, String userUniqueID) {
        KLGeofence newGeofence = new KLGeofence(fLatitude, fLongitude, fRadius, type);
        newGeofence.setIDUser(userUniqueID);
        return addGeofence(context, newGeofence);
    }

    /**
     * Saves only geofences for which isFromUser() is true; a saveGeofence result of -1 counts as
     * failure and any other value as success. The GEOFENCING_ADD statistic with the geofence's
     * values is logged for every non-null geofence, including rejected or failed ones. A null
     * geofence returns false with no log.
     */
    @KitLocateInterface
    public static boolean addGeofence(Context context, KLGeofence geofence) {
        boolean responseBool = false;
        long responseLong = -1;
        if (geofence == null)
            responseBool = false;
        else {
            LocationDatabase appSettings = new LocationDatabase(context);
            if (geofence.isFromUser()) {
                responseLong = appSettings.saveGeofence(geofence);
                if (responseLong != -1)
                    responseBool = true;
            }
            appSettings.logStatisticArgs("GEOFENCING_ADD", geofence.getValuesAsStrings(), KLConstants.STAT_GEOFENCE_ADD);
        }

        return responseBool;
    }

    /**
     * A null or empty list counts as success. Each element goes through the single add, so valid
     * ones are stored even when others fail. The result is true only when every element succeeded;
     * for example, 3 of 4 saved returns false with those 3 kept.
     */
    @KitLocateInterface
    public static boolean addGeofence(Context context, ArrayList<KLGeofence> alGeofences) {
        if ((alGeofences == null) || (alGeofences.isEmpty()))
            return true;
        long successfulAdditions = 0;
        for (KLGeofence geofence : alGeofences) {
            if (KLLocation.addGeofence(context, geofence) == true)
                successfulAdditions++;
        }
        return (successfulAdditions == alGeofences.size()) ? true : false;
    }

    /**
     * Logs GEOFENCING_SYNC only when the stored flag is still in its default state or differs from
     * isOn, but always writes the new flag. Turning sync on schedules server communication only
     * while GEOFENCE_SYNC_STATE still equals its built-in default. Turning it off removes that
     * local sync state and deletes every SERVER-source geofence.
     */
    @KitLocateInterface
    public static void setSyncGeofence(final Context context, final boolean isOn)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                LocationDatabase appSettings = new LocationDatabase(context);
                FlagState value = appSettings.getEnumSetting(KLConstants.SYNC_GEOFENCE);
                if (value.isDefaultState() || value.getValue() != isOn) {
                    if (!isOn) {
                        appSettings.logStatistic("GEOFENCING_SYNC", "0", KLConstants.STAT_GEOFENCE_ADD);
                    }else {
                        appSettings.logStatistic("GEOFENCING_SYNC", "1", KLConstants.STAT_GEOFENCE_ADD);
                    }
                }

                // The second argument is false here, while the defaults built elsewhere in this
                // class pass true; isDefaultState on a later call tells the two apart.
                appSettings.putEnum(KLConstants.SYNC_GEOFENCE, FlagState.of(isOn, false));

                if(isOn)
                {
                    // only sync while the stored state is still the default one
                    String strServer = appSettings.getStringSetting(KLConstants.GEOFENCE_SYNC_STATE);
                    if (strServer.equalsIgnoreCase(KLConstants.GEOFENCE_SYNC_STATE.getDefaultValue()))
                    {
                        ServerCommunicator serverCommunicator = new ServerCommunicator(context);
                        serverCommunicator.logOpen("SyncGeo").scheduleCommunication();
                    }
                } else {
                    appSettings.removeLcl(KLConstants.GEOFENCE_SYNC_STATE);
                    appSettings.deleteAllFromSource(KLGeofence.ReceivedSource.SERVER);
                }
            }
        }).start();

    }

    /**
     * Passes the Context to the periodic feature singleton's applyFromContext on a background
     * thread. The unregister call drives the same singleton through applyFromStore with only a
     * store; both pass true.
     */
    @KitLocateInterface
    public static void registerPeriodicLocation(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PeriodicFeature.getInstance().applyFromContext(context, true);
            }
        }).start();

    }

    /**
     * Input is in seconds and is stored in milliseconds via TimeUtil.secondsToMillis. A negative
     * value stores the built-in default instead, which is converted back to seconds for the log,
     * so the logged value is always in seconds.
     */
    @KitLocateInterface
    public static void setPeriodicMinimumTimeInterval(final Context context, final float minimumTimeInSecondsFromUser)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                long minimumTimeInMilliSeconds = 0;
                float logValue = minimumTimeInSecondsFromUser;
                // The current value and its presence are read before putLong, so the change check
                // compares against the old setting rather than the one just written.
                Long currentTimeValue = appSettings.getLongSetting(KLConstants.PERIODIC_MINIMUM_TIME);
                Boolean existingSetting = appSettings.hasValue(KLConstants.PERIODIC_MINIMUM_TIME);
                if (minimumTimeInSecondsFromUser >= 0) {
                    minimumTimeInMilliSeconds = TimeUtil.secondsToMillis(minimumTimeInSecondsFromUser);
                } else {
                    minimumTimeInMilliSeconds = KLConstants.PERIODIC_MINIMUM_TIME.getDefaultValue();
                    logValue = TimeUtil.millisToSeconds(minimumTimeInMilliSeconds);
                }
                appSettings.putLong(KLConstants.PERIODIC_MINIMUM_TIME, minimumTimeInMilliSeconds);

                // log changed statistic
                if ((!existingSetting) || (currentTimeValue.longValue() != minimumTimeInMilliSeconds))
                    appSettings.logStatistic("PERIODIC_MINIMUM_TIME", String.valueOf(logValue), KLConstants.STAT_SETTINGS);
            }
        }).start();
    }

    /**
     * Meters are stored as given, and a negative value stores the built-in default instead.
     * logValue doubles as the stored value, so the log and the store always agree. This setter
     * logs under STAT_PERIODIC, while the time setter uses STAT_SETTINGS.
     */
    @KitLocateInterface
    public static void setPeriodicMinimumDistance(final Context context, final float minimumDistanceInMetersFromUser)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                float logValue = minimumDistanceInMetersFromUser;
                LocationDatabase appSettings = new LocationDatabase(context);
                Float currentDistValue = appSettings.getFloatSetting(KLConstants.PERIODIC_MINIMUM_DISTANCE);
                Boolean existingSetting = appSettings.hasValue(KLConstants.PERIODIC_MINIMUM_DISTANCE);
                if (minimumDistanceInMetersFromUser < 0)
                    logValue = KLConstants.PERIODIC_MINIMUM_DISTANCE.getDefaultValue();

                appSettings.putFloat(KLConstants.PERIODIC_MINIMUM_DISTANCE, logValue);

                // log statistic for the change in this value
                if ((!existingSetting) || (currentDistValue.floatValue() != logValue))
                    appSettings.logStatistic("PERIODIC_MINIMUM_DISTANCE", String.valueOf(logValue), KLConstants.STAT_PERIODIC);
            }
        }).start();
    }

    /**
     * Sets whether both the minimum time interval and the minimum distance are required.
     * @param context The context being used for the setting manipulation.
     * @param bothDistanceAndTimeRequired Value to be stored in the setting.
     */
    @KitLocateInterface
    public static void setPeriodicBothDistanceAndTimeRequired(final Context context, final boolean bothDistanceAndTimeRequired)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                // When nothing is stored, the current value comes from the global
                // DEFAULT_PERIODIC_BOTH_REQUIRED wrapped as a default state. The statistic is
                // logged when matches reports that this state and the new explicit one differ.
                boolean def = appSettings.getGlbBoolean(KLConstants.DEFAULT_PERIODIC_BOTH_REQUIRED);
                FlagState valueCurrent = appSettings.getEnumSetting(KLConstants.PERIODIC_BOTH_REQUIRED.withDefault(FlagState.of(def, true)));
                FlagState valueNew = FlagState.of(bothDistanceAndTimeRequired, false);

                appSettings.putEnum(KLConstants.PERIODIC_BOTH_REQUIRED, FlagState.of(bothDistanceAndTimeRequired, false));

                // log statistic on if the value has changed
                if (!valueCurrent.matches(valueNew))
                    appSettings.logStatistic("PERIODIC_BOTH_TIME_AND_DISTANCE_REQUIRED", String.valueOf(bothDistanceAndTimeRequired), KLConstants.STAT_PERIODIC);
            }
        }).start();
    }

    /**
     * Uses the store-based entry point of the same singleton that registerPeriodicLocation drives
     * from the Context.
     */
    @KitLocateInterface
    public static void unregisterPeriodicLocation(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PeriodicFeature.getInstance().applyFromStore(new LocationDatabase(context), true);
            }
        }).start();
    }

    /**
     * Same pattern as registerPeriodicLocation, applied to the geofence feature singleton.
     */
    @KitLocateInterface
    public static void registerGeofencing(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GeofenceFeature.getInstance().applyFromContext(context, true);
            }
        }).start();

    }

    /**
     * Store-based counterpart of registerGeofencing, again on a background thread.
     */
    @KitLocateInterface
    public static void unregisterGeofencing(final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GeofenceFeature.getInstance().applyFromStore(new LocationDatabase(context), true);
            }
        }).start();
    }

    //Accelerometer Methods

    @KitLocateInterface
    public static void setKitLocateUseAccelerometer(final Context context, final boolean use)
    {
        // When nothing is stored, the flag reads as a default true. The first call therefore
        // always logs FUN_IDLE_MODE, and later calls log only on a change; the new value is
        // written every time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                FlagState value = appSettings.getEnumSetting(KLConstants.USE_ACCELEROMETER.withDefault(FlagState.DEFAULT_TRUE));
                if(value.isDefaultState() || value.getValue() != use)
                {
                    if(use)
                        appSettings.logStatistic("FUN_IDLE_MODE", "1", KLConstants.STAT_SETTINGS);
                    else
                        appSettings.logStatistic("FUN_IDLE_MODE", "0", KLConstants.STAT_SETTINGS);
                }

                appSettings.putEnum(KLConstants.USE_ACCELEROMETER, FlagState.of(use, false));
            }
        }).start();
    }

    /**
     * Stores the name only if getIdentifier resolves it to a drawable in the app's own package,
     * since a result of 0 means no such resource. A null or unknown name removes any stored icon
     * instead of keeping the old one.
     */
    @KitLocateInterface
    public static void setKitLocateIndicatorIcon(final Context context, final String drawableIconName) {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                boolean isValid = false;
                if (drawableIconName != null) {
                    Resources resources = context.getResources();
                    if (resources.getIdentifier(drawableIconName, "drawable", context.getPackageName()) != 0)
                        isValid = true;
                }
                if (isValid)
                    appSettings.putString(KLConstants.INDICATOR_ICON, drawableIconName);
                else
                    appSettings.removeLcl(KLConstants.INDICATOR_ICON);
            }
        }).start();
    }

    /**
     * Same validation as the indicator icon, stored under MESSAGE_ICON.
     */
    @KitLocateInterface
    public static void setKitLocateMessageIcon(final Context context, final String drawableIconName) {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                boolean isValid = false;
                if (drawableIconName != null) {
                    Resources resources = context.getResources();
                    if (resources.getIdentifier(drawableIconName, "drawable", context.getPackageName()) != 0)
                        isValid = true;
                }
                if (isValid)
                    appSettings.putString(KLConstants.MESSAGE_ICON, drawableIconName);
                else
                    appSettings.removeLcl(KLConstants.MESSAGE_ICON);
            }
        }).start();
    }

    /**
     * Delegates with a null title and body, which the four-argument form treats as leaving the
     * stored texts unchanged.
     */
    @KitLocateInterface
    public static void setKitLocateIndicatorSample(final Context context, final boolean isIndicatorForSampleOn)
    {
        setKitLocateIndicatorSample(context, isIndicatorForSampleOn, null, null);
    }

    /**
     * The on/off flag is always written, while the title and body are written only when non-null,
     * so earlier texts survive a call that passes null.
     */
    @KitLocateInterface
    public static void setKitLocateIndicatorSample(final Context context, final boolean isIndicatorForSampleOn, final String notificationTitle, final String notificationBody)
    {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                appSettings.putBoolean(KLConstants.INDICATOR_SAMPLE, isIndicatorForSampleOn);
                if(notificationTitle != null)
                    appSettings.putString(KLConstants.INDICATOR_SAMPLE_TITLE, notificationTitle);
                if(notificationBody != null)
                    appSettings.putString(KLConstants.INDICATOR_SAMPLE_TEXT, notificationBody);
            }
        }).start();
    }

    /**
     * Delegates with all three texts null, so only the on/off flag changes.
     */
    @KitLocateInterface
    public static void setKitLocateIndicatorIDLE(final Context context, final boolean isIndicatorForIDLEOn)
    {
        setKitLocateIndicatorIDLE(context, isIndicatorForIDLEOn, null, null, null);
    }

    /**
     * Writes the flag on every call; the title, short body and long body are each written only
     * when non-null.
     */
    @KitLocateInterface
    public static void setKitLocateIndicatorIDLE(final Context context, final boolean isIndicatorForIDLEOn, final String notificationTitle, final String notificationBody, final String notificationBodyLong)
    {
        new Thread(new Runnable() {
            public void run() {
                LocationDatabase appSettings = new LocationDatabase(context);
                appSettings.putBoolean(KLConstants.INDICATOR_IDLE, isIndicatorForIDLEOn);
                if(notificationTitle != null)
                    appSettings.putString(KLConstants.INDICATOR_IDLE_TITLE, notificationTitle);
                if(notificationBody != null)
                    appSettings.putString(KLConstants.INDICATOR_IDLE_TEXT, notificationBody);
                if(notificationBodyLong != null)
                    appSettings.putString(KLConstants.INDICATOR_IDLE_TEXT_LONG, notificationBodyLong);
            }
        }).start();
    }

    /**
     * Wraps the platform Location in a KLLocationValue on the caller's thread and discards the
     * Future from the other overload, which is null when stubbing is disabled.
     */
    @KitLocateInterface
    public static void setStubLocation(Context context, Location location) {
        KLLocation.setStubLocation(context, new KLLocationValue(context, location));
    }

    /**
     * STUB_LOCATION_ENABLED is checked on the caller's thread. When it is false, nothing is
     * started and null is returned, so callers must null-check before waiting. Otherwise the store
     * built here is shared with the background task that hands the value to LocationCoordinator.
     */
    @KitLocateInterface
    public static Future<Void> setStubLocation(final Context context, final KLLocationValue location) {
        final LocationDatabase settings = new LocationDatabase(context);
        if (settings.getGlbBoolean(KLConstants.STUB_LOCATION_ENABLED)) {
            FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    LocationCoordinator.getInstance().storeStubLocation(context, settings, location);
                    return null;
                }
            });
            new Thread(future).start();
            return future;
        }
        return null;
    }

    /**
     * Unlike setStubLocation, clearing does not check STUB_LOCATION_ENABLED and always returns a
     * Future. The task builds its own store on the background thread.
     */
    @KitLocateInterface
    public static Future<Void> clearStubLocation(final Context context) {
        FutureTask<Void> future = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() {
                LocationCoordinator.getInstance().clearStubLocation(new LocationDatabase(context), true);
                return null;
            }
        });
        new Thread(future).start();
        return future;
    }

}
