/*
 * Reads location-provider and network status from Android system services and logs any error it
 * catches. The two provider checks store each value they read successfully through
 * AppUtils.storeState and report false on error. hasActiveNetwork instead reports true whenever it
 * cannot tell, such as a missing permission or an error.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.kl.kitlocate.shared.KLConstants;

public class ConnectivityChecker {

    /**
     * A null LocationManager gives false, and that false is still stored. A thrown error also
     * gives false but is not stored, so the last stored value stays.
     */
    public static boolean isNetworkProviderEnabled(Context context) {
        boolean isNetworkProviderEnabled = false;
        boolean errorRaised = false;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Throwable t) {
            AppUtils.logError(context, "146", t);
            errorRaised = true;
        }
        if (!errorRaised) {
            AppUtils.storeState(context, "PER_USER_ENABLED_NETWORK", KLConstants.USER_ENABLED_NETWORK, isNetworkProviderEnabled);
        }
        return isNetworkProviderEnabled;
    }

    /**
     * Same rules as the network check, applied to the GPS provider and its own stored state.
     */
    public static boolean isGpsProviderEnabled(Context context) {
        boolean isGpsProviderEnabled = false;
        boolean errorRaised = false;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Throwable t) {
            AppUtils.logError(context, "147", t);
            errorRaised = true;
        }

        if (!errorRaised) {
            AppUtils.storeState(context, "PER_USER_ENABLED_GPS", KLConstants.USER_ENABLED_GPS, isGpsProviderEnabled);
        }

        return isGpsProviderEnabled;
    }

    /**
     * Without ACCESS_NETWORK_STATE it returns true unchecked. Without ACCESS_WIFI_STATE it asks
     * only whether the active network is connected.
     */
    public static boolean hasActiveNetwork(Context context) {
        boolean isActiveNetwork = false;
        try {
            if (!AppUtils.checkPermissionState(context, Manifest.permission.ACCESS_NETWORK_STATE, KLConstants.PERMISSION_ACCESS_NETWORK_STATE, "ACCESS_NETWORK_STATE")) {
                return true;
            }
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isWifiPermissionGiven = AppUtils.checkPermissionState(context, Manifest.permission.ACCESS_WIFI_STATE, KLConstants.PERMISSION_ACCESS_WIFI_STATE, "ACCESS_WIFI_STATE");
            if (!isWifiPermissionGiven) {
                NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
                return activeNetwork != null ? activeNetwork.isConnected() : false;
            }

            boolean isWifi = false;
            boolean isMobile = false;

            NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
            // The !isWifi and !isMobile guards stop a later disconnected entry of the same type
            // from overwriting an earlier connected one. For example, WIFI connected followed by
            // WIFI disconnected still counts as connected.
            for (NetworkInfo info : networkInfo) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && !isWifi) {
                    isWifi = info.isConnected() ? true : false;
                }

                if (info.getTypeName().equalsIgnoreCase("MOBILE") && !isMobile) {
                    isMobile = info.isConnected() ? true : false;
                }
            }
            isActiveNetwork = (isWifi == true || isMobile == true);
        } catch (Throwable t) {
            AppUtils.logError(context, "170", t);
            // Errors count as connected, so callers go on as if a network were present.
            isActiveNetwork = true;
        }
        return isActiveNetwork;
    }
}
