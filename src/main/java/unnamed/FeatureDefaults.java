/*
 * Prompts the user when the location providers the app needs are off, clears stored location
 * requests, and picks location timeouts. It also compares two fixes for accuracy and overlap, and
 * fetches a stored location, waiting up to 20 seconds for a new one when none is stored. The
 * provider and permission checks go through ConnectivityChecker and AppUtils. The stored settings
 * and locations go through LocationDatabase.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.location.KLRequestedLocation;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FeatureDefaults {
    /**
     * Codes: 2 both on, 1 GPS off, 0 network off or both off, -1 a location permission missing (no
     * dialog). Returns true only for 1 or 2.
     */
    public static boolean checkLocationPermissions(final Activity activity, final boolean goToBackOnRefusal, final boolean needSatellite) {

        int resultNumberEnabled = 2;
        boolean fineAllowed = AppUtils.checkPermissionState(activity, Manifest.permission.ACCESS_FINE_LOCATION, KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION");
        boolean coarseAllowed = AppUtils.checkPermissionState(activity, Manifest.permission.ACCESS_COARSE_LOCATION, KLConstants.PERMISSION_ACCESS_COARSE_LOCATION, "ACCESS_COARSE_LOCATION");
        boolean networkEnabled = true;
        boolean gpsEnabled = true;

        // GPS is checked only when needSatellite is set. Otherwise it counts as on, and a
        // missing fine permission is ignored.
        if (needSatellite) {
            if (fineAllowed) {
                gpsEnabled = ConnectivityChecker.isGpsProviderEnabled(activity);
            } else {
                resultNumberEnabled = -1;
            }
        }

        if (coarseAllowed) {
            networkEnabled = ConnectivityChecker.isNetworkProviderEnabled(activity);
        } else {
            resultNumberEnabled = -1;
        }

        // A dialog is built only when both permissions are present and a checked provider is off.
        if (resultNumberEnabled >= 0) {
            if (!gpsEnabled || !networkEnabled) {
                if (activity instanceof Activity) {
                    String snackBarText = "Sorry, App requires ";

                    // GPS off with network on gives 1 and "Satellite Location". Network off with
                    // GPS on gives 0 and "Network Location". Both off gives 0 and "Satellite
                    // Location & Network Location".
                    if (!gpsEnabled) {
                        resultNumberEnabled = 1;
                        snackBarText = snackBarText + "Satellite Location";
                    } else {
                        resultNumberEnabled = 0;
                        snackBarText = snackBarText + "Network Location";
                    }
                    if (!gpsEnabled && !networkEnabled) {
                        resultNumberEnabled = 0;
                        snackBarText = snackBarText + " & Network Location";
                    }

                    snackBarText = snackBarText + " to function properly";

                    // the listener below needs a final copy
                    final boolean networkWasEnabled = networkEnabled;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Permission Requires");
                    builder.setMessage(snackBarText)
                            .setCancelable(false)
                            .setPositiveButton("Enable Permission",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                        }
                                    })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    // "No" moves the task to the back only when the network
                                    // provider was on and goToBackOnRefusal is set.
                                    if (networkWasEnabled) {
                                        if (goToBackOnRefusal) {
                                            activity.moveTaskToBack(true);
                                        }
                                    }
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }


        // -1 and 0 both give false.
        if (resultNumberEnabled <= 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns the same codes as checkLocationPermissions except -1: 2 when the needed providers
     * are on, 1 when only GPS is off, and 0 when network is off. It checks no permissions and
     * shows the caller's texts. The value is returned before the user answers the dialog.
     */
    public static int showPermissionDialog(final Activity activity, final boolean goToBackOnRefusal, final boolean needSatellite, String title, String positiveName, String negativeName, String networkMessage, String satelliteMessage, String neitherMessage) {

        int resultNumberEnabled = 2;
        boolean gpsEnabled = true;

        if (needSatellite) {
            gpsEnabled = ConnectivityChecker.isGpsProviderEnabled(activity);
        }

        // Final because the "negative" listener reads it later to decide whether to move the task
        // to the back.
        final boolean networkEnabled = ConnectivityChecker.isNetworkProviderEnabled(activity);

        if (!gpsEnabled || !networkEnabled) {
            if (activity instanceof Activity) {
                String finalAlertMessage;

                if (!gpsEnabled) {
                    resultNumberEnabled = 1;
                    finalAlertMessage = satelliteMessage;
                } else {
                    resultNumberEnabled = 0;
                    finalAlertMessage = networkMessage;
                }
                if (!gpsEnabled && !networkEnabled) {
                    resultNumberEnabled = 0;
                    finalAlertMessage = neitherMessage;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(finalAlertMessage)
                        .setCancelable(false)
                        .setPositiveButton(positiveName,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                    }
                                })
                        .setNegativeButton(negativeName, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                if (networkEnabled) {
                                    if (goToBackOnRefusal) {
                                        activity.moveTaskToBack(true);
                                    }
                                }
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }

        }
        return resultNumberEnabled;
    }

    /**
     * Removes the requested location settings, config and timeout, and calls
     * FeatureManager.applyToAll with false. REQUESTED_LOCATION_STATE is removed only after that.
     */
    public static void resetLocationSettings(LocationDatabase userDB) {
        userDB.removeLcl(KLConstants.REQUESTED_LOCATION_SETTINGS);
        userDB.removeLcl(KLConstants.REQUESTED_LOCATION_CONFIG);
        userDB.removeLcl(KLConstants.REQUESTED_LOCATION_TIMEOUT);
        FeatureManager.applyToAll(userDB, false);
        userDB.removeLcl(KLConstants.REQUESTED_LOCATION_STATE);
    }

    /**
     * Any negative stored timeout falls back to the current ResponseTime, given in seconds and
     * turned into milliseconds; 30 seconds becomes 30000.
     */
    public static long getLocationTimeout(LocationDatabase locationDatabase) {
        long userRequestedTimeout = locationDatabase.getLongSetting(KLConstants.REQUESTED_LOCATION_TIMEOUT);
        if (userRequestedTimeout == -1 || userRequestedTimeout < 0) {
            userRequestedTimeout = TimeUtil.secondsToMillis(KLLocation.ResponseTime.getCurrent(locationDatabase).getTime(locationDatabase));
        }
        return userRequestedTimeout;
    }

    public static long getDefaultInterval(LocationDatabase locationDatabase) {
        return FeatureParameters.getIterationResultWaitingTime(locationDatabase);
    }

    /**
     * True only when both fixes are found, lc2's accuracy plus the offset is below lc1's accuracy,
     * and the overlap exceeds minMeterDistance. The overlap is a ratio from overlapRatio, so
     * minMeterDistance is compared with that ratio. For example, accuracies 50 and 20 with offset
     * 10 pass the accuracy test, since 30 < 50.
     */
    public static boolean isBetterLocation(Context context, KLLocationValue lc1, KLLocationValue lc2, float accuracyoffset, float minMeterDistance) {
        if (KLLocationValue.isLocationFound(lc2) && KLLocationValue.isLocationFound(lc1)) {
            float lc2Accuracy = lc2.getAccuracyInMeters(context, false);
            float lc1Accuracy = lc1.getAccuracyInMeters(context, false);

            float overlapMeter = TimeUtil.locationOverlap(context, lc1, lc2);

            if (lc2Accuracy + accuracyoffset < lc1Accuracy && overlapMeter > minMeterDistance) {
                return true;
            }
        }
        return false;
    }

    public static KLLocationValue fetchLocation(LocationDatabase locationDatabase, boolean addNewIfNotPresent) {
        // The location is looked up under the fixed id 3001.
        KLLocationValue locationConfigValue = locationDatabase.getLocationById(3001L, null);

        if (!KLLocationValue.isLocationFound(locationConfigValue) && addNewIfNotPresent) {
            // When checkServiceRegistered returns false, a single-location request is started and
            // the thread waits for its callback. Otherwise it waits for gpsSemaphore. In both
            // cases the latest stored location is read once the wait ends.
            if (!AppUtils.checkServiceRegistered(locationDatabase.getContext(), KLLocationService.class, KLConstants.PERMISSION_LOCATION_SERVICE, "PER_LOCATION_SERVICE")) {

                final Lock bcastLock = new ReentrantLock();
                final Condition recvCond = bcastLock.newCondition();
                // The lock is taken before the request starts, so a callback cannot signal before
                // await is waiting; await releases the lock while it waits.
                bcastLock.lock();
                try {
                    KLRequestedLocation.getNewSingleLocation(locationDatabase.getContext()).setObjectCallBack(new KLLocationFoundInterface() {
                        @Override
                        public void foundLocation(KLLocationValue kitLocateLocation) {
                            bcastLock.lock();
                            try {
                                recvCond.signal();
                            } finally {
                                bcastLock.unlock();
                            }
                        }

                        @Override
                        public void noLocationFound() {
                            bcastLock.lock();
                            try {
                                recvCond.signal();
                            } finally {
                                bcastLock.unlock();
                            }
                        }
                    }).start();
                    try {
                        // The wait ends on either callback or after 20 seconds, and an interrupt
                        // also ends it. The latest location is read in every case.
                        recvCond.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                } finally {
                    bcastLock.unlock();
                }
                locationConfigValue = locationDatabase.getLatestLocation(null);
            } else {
                try {
                    // The result of tryAcquire is not checked: after a permit is taken or 20
                    // seconds pass, the latest location is read anyway.
                    LockHolder.gpsSemaphore.tryAcquire(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                locationConfigValue = locationDatabase.getLatestLocation(null);
            }
        }
        return locationConfigValue;
    }
}
