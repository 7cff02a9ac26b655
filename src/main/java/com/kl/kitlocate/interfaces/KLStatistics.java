package com.kl.kitlocate.interfaces;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import unnamed.LocationDatabase;
import unnamed.ServerCommunicator;

/**
 * Interface to send user defined event data to KitLocate and on to the server.
 * An event name is logged together with a text or an array of texts.
 */
@KitLocateInterface
public class KLStatistics {


    /**
     * Logs a user event with a text<br>
     * Example<br>
     * {@code
     * KLStatistics.logUserEvent(getApplicationContext(), "Mood Level", "3.25");
     * }
     */
    @KitLocateInterface
    public static void logUserEvent(final Context context, String strEvent, String strText) {
        logInBackground(context, strEvent, strText, false);
    }

    /**
     * Logs a user event with a text, optionally forcing it to be sent to the server right away.
     */
    @KitLocateInterface
    public static void logUserEvent(final Context context, String strEvent, String strText, boolean bForceSendToServer) {
        logInBackground(context, strEvent, strText, bForceSendToServer);
    }

    /**
     * Logs a user event with several texts.
     */
    @KitLocateInterface
    public static void logUserEvent(final Context context, String strEvent, String[] arrText) {
        logInBackground(context, strEvent, arrText, false);
    }

    /**
     * Logs a user event with several texts, optionally forcing it to be sent to the server right away.
     */
    @KitLocateInterface
    public static void logUserEvent(final Context context, String strEvent, String[] arrText, boolean bForceSendToServer) {
        logInBackground(context, strEvent, arrText, bForceSendToServer);
    }

    /**
     * Logs the event on a background thread.
     */
    private static void logInBackground(final Context context, final String eventName, final Object value, final boolean forceSend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDatabase db = new LocationDatabase(context);
                if (value instanceof String) {
                    String strValue = (String) value;
                    db.logUserEvent(eventName, strValue, forceSend);
                    // Each event is written twice: once as a user event and once as a statistic
                    // under USER_EVENT_STATISTIC.
                    db.logStatistic(eventName, strValue, KLConstants.USER_EVENT_STATISTIC);
                } else if (value instanceof String[]) {
                    String[] arrValue = (String[]) value;
                    db.logEventArgs(eventName, arrValue, forceSend);
                    db.logStatisticArgs(eventName, arrValue, KLConstants.USER_EVENT_STATISTIC);
                }
                if (forceSend) {
                    // The communication is scheduled on the same thread, after the rows above are
                    // written, and only when forceSend is true.
                    new ServerCommunicator(context).logOpen("UserEvent").scheduleCommunication();
                }
            }
        }).start();
    }

}
