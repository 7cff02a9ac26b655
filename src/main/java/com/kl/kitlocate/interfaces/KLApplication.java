/*
 * Counts started activities in static state to mark app sessions. The first onActivityStart opens
 * a session and, on a background thread, runs SessionStarter, reports any pending immediate-open
 * event and schedules an "Open" communication. The matching last onActivityStop logs the session
 * with its start time and stops all requested locations. The counter methods are synchronized on
 * the class, so the counter and the session start change together. onTerminate and onLowMemory
 * only log warnings, through static methods that take any Context.
 */
package com.kl.kitlocate.interfaces;

import android.app.Application;
import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.location.KLRequestedLocation;
import com.kl.kitlocate.shared.KLConstants;

import java.util.Date;

import unnamed.AppUtils;
import unnamed.LocationDatabase;
import unnamed.ScreenReceiver;
import unnamed.ServerCommunicator;
import unnamed.SessionStarter;
import unnamed.TimeUtil;

@KitLocateInterface
public class KLApplication extends Application {
    /**
     * Starts minus stops; callers must pair each onActivityStart with one onActivityStop so that
     * the checks against 0 mark where sessions begin and end.
     */
    private static int activeCount = 0;
    private static Date sessionStart = new Date();

    /**
     * @see android.app.Application#onCreate()
     */
    @KitLocateInterface
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @KitLocateInterface
    @Override
    public void onTerminate() {
        super.onTerminate();
        onApplicationTerminate(this);
    }

    @KitLocateInterface
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        onApplicationLowMemory(this);
    }

    @KitLocateInterface
    public static void onApplicationTerminate(Context context) {
        LocationDatabase db = new LocationDatabase(context);
        db.logStatistic("WARN_TERMINATE", "", KLConstants.LOG_TYPE_WARNING);
    }

    @KitLocateInterface
    public static void onApplicationLowMemory(Context context) {
        LocationDatabase db = new LocationDatabase(context);
        db.logStatistic("WARN_MEMORY", "", KLConstants.LOG_TYPE_WARNING);
    }

    @KitLocateInterface
    public static synchronized void onActivityStart(final Context context) {
        final LocationDatabase db = new LocationDatabase(context);
        if (activeCount == 0) {
            // Set under the class lock before the count rises, so the onActivityStop that ends
            // this session sees it.
            sessionStart = new Date();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new SessionStarter(context, true);

                    // Check for immediate open
                    ServerCommunicator communicator = new ServerCommunicator(context);
                    long dateStamp = db.getLongSetting(KLConstants.IMMEDIATE_OPEN_TIME);
                    // The setting holds 0 for none, a positive timestamp to report and then clear,
                    // or a negative value meaning report the current time; for example, -1 is
                    // logged as now and left stored.
                    if (dateStamp != 0) {
                        if (dateStamp > 0) {
                            db.putInt(KLConstants.IMMEDIATE_OPEN_TIME, 0);
                        } else {
                            dateStamp = AppUtils.getCurrentTimeMillis();
                        }
                        Date date = new Date(dateStamp);
                        db.logStatistic("IMMOPEN", TimeUtil.formatDateCompact(date), KLConstants.LOG_TYPE_EVENT);
                        db.logInternalEvent(date);
                        communicator.logOpen("IMMOPEN");
                    }
                    // Scheduled at every session start, whether or not an immediate open was
                    // reported.
                    communicator.logSuccess("Open").scheduleCommunication();
                }
            }).start();
        }
        activeCount++;
    }

    @KitLocateInterface
    public static synchronized void onActivityStop(final Context context) {
        activeCount--;
        if (activeCount == 0) {
            // Copied under the lock because a new session may replace sessionStart before the
            // thread runs.
            final Date sessionStamp = new Date(sessionStart.getTime());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new LocationDatabase(context).logAppLaunch(sessionStamp);
                    KLRequestedLocation.stopAllLocations();
                }
            }).start();
        }
    }

    @KitLocateInterface
    public static synchronized boolean isApplicationActive() {
        return (activeCount > 0);
    }

    /**
     * Check whether device screen is off.
     *
     * @param context to use for retrieving relevant service, must be non-null.
     * @param isSoft  selects the way the screen state is checked
     * @return true if the screen is off
     */
    @KitLocateInterface
    public static boolean isScreenOff(Context context, boolean isSoft) {
        return ScreenReceiver.checkScreenOff(context, isSoft);
    }
}
