package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import unnamed.AppUtils;
import unnamed.CallbackDispatcher;
import unnamed.ConfigLoader;
import unnamed.LocationDatabase;
import unnamed.PushTokenManager;

/**
 * Interface to KitLocate. Programs that use the kl location system should import this class and call it's
 * static initKitLocate(context, developerAPIKey) method in an onCreate Activity or Service method.<br><br>
 * An option is also available to override the package name used:<br><br>
 * {@code KitLocate.initKitLocate(this, "My API key", "com.example.Name");}
 */
@KitLocateInterface
public class KitLocate {


    /**
     * Initialises KitLocate using the application's package name and starts the KitLocate service.
     */
    @KitLocateInterface
    public static void initKitLocate(Context context, String apiKey) {
        // The package name comes from the application context, and true always starts the service.
        ConfigLoader.initKitLocateAsync(context, context.getApplicationContext().getPackageName(), apiKey, true);
    }

    /**
     * Initialises KitLocate using the supplied package name instead of the application's one.
     * {@link #initKitLocate(Context, String)} uses the application's package name.
     */
    @KitLocateInterface
    public static void initKitLocate(Context context, String apiKey, String packageName) {
        // The given package name is used as passed, with no fallback to the application's own, and
        // the service is always started.
        ConfigLoader.initKitLocateAsync(context, packageName, apiKey, true);
    }

    /**
     * Initialises KitLocate with a callback class and starts the KitLocate service.
     * @param context
     * @param apiKey
     * @param aCallbackClass
     */
    @KitLocateInterface
    public static void initKitLocate(Context context, String apiKey, Class<?> aCallbackClass) {

        initKitLocate(context, apiKey, aCallbackClass, true);

    }

    /**
     * Initialises KitLocate with a callback class.<br>
     * The KitLocate service is started only if requested.
     * @param context
     * @param apiKey
     * @param aCallbackClass
     * @param isToStartKitLocateService
     */
    @KitLocateInterface
    public static void initKitLocate(Context context, String apiKey, Class<?> aCallbackClass, boolean isToStartKitLocateService) {

        // The callback class is registered before initKitLocateAsync, so it is in place by the
        // time the service may be started.
        CallbackDispatcher.registerCallbackClass(context, aCallbackClass);
        ConfigLoader.initKitLocateAsync(context, context.getApplicationContext().getPackageName(), apiKey, isToStartKitLocateService);

    }

    /**
     * Returns the kl unique id allotted to the device.
     */
    @KitLocateInterface
    public static String getUniqueKitLocateID(Context context) {
        // This runs on the caller's thread, unlike setUniqueUserID.
        return AppUtils.getCurrentUser(context);
    }

    /**
     * Allows the developer to set their own unique user id.
     */
    @KitLocateInterface
    public static void setUniqueUserID(final Context context, final String id) {

        // The id is stored on a background thread. A getUniqueUserID call made right after this
        // may still return the previous value or null.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AppUtils.storeUniqueId(context, id, false);
            }

        }).start();

    }

    /**
     * Returns the user's unique identifier, or null when only the default value is stored.
     */
    @KitLocateInterface
    public static String getUniqueUserID(Context context) {

        String strRet = new LocationDatabase(context).getStringSetting(KLConstants.UNIQUE_USER_ID);
        // The match is case-insensitive, so an id that equals the default value apart from case is
        // also reported as null.
        if (strRet != null && strRet.equalsIgnoreCase(KLConstants.UNIQUE_USER_ID.getDefaultValue())) {
            strRet = null;
        }

        return strRet;

    }

    /**
     * Shuts KitLocate down.
     */
    @KitLocateInterface
    public static void shutKitLocate(final Context context) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Shutdown is asynchronous. It only marks the service inactive; running
                // KLRequestedLocation requests are not stopped here.
                ConfigLoader.shutdown(context, false);
            }

        }).start();

    }

    /**
     * Registers the passed gcmSenderId with KitLocate.<br>
     */
    @KitLocateInterface
    public static void registerForRemotePush(final Context context, final String gcmSenderId) {

        // This runs on the caller's thread, unlike the other setters in this class.
        PushTokenManager.saveSenderId(context, gcmSenderId);

    }

}
