package com.kl.kitlocate.class_interface;

import android.content.Context;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unnamed.AppUtils;
import unnamed.CallbackDispatcher;
import unnamed.LocationDatabase;
import unnamed.ServerCommunicator;
import unnamed.ServerSync;
import unnamed.TimeUtil;

/**
 * Represent the result of the places data request.
 */
@KitLocateInterface
public class KLPlacesHistory {

    /**
     * The enum describing the possible statuses of the places data result
     */
    public enum PlacesStatus {
        /**
         * Codes are matched by fromCode; each code must stay unique or the first match in
         * declaration order wins.
         */
        UNKNOWN(-2),
        FAILED(-1),
        SUCCESS(0);

        private int code;

        PlacesStatus(int code) {
            this.code = code;
        }

        int getCode() {
            return this.code;
        }

        /**
         * Any code with no matching constant maps to UNKNOWN, so an unexpected value from storage
         * or a response never throws.
         */
        public static PlacesStatus fromCode(int code) {
            for (PlacesStatus status : PlacesStatus.values()) {
                if (status.getCode() == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    private PlacesStatus status;
    private ArrayList<KLPlace> places;
    private ArrayList<NameValuePair> params;

    /**
     * Create the new places history instance.
     *
     * @param startDate to request the places data from
     * @param endDate   to request the places data with
     */
    @KitLocateInterface
    public KLPlacesHistory(Date startDate, Date endDate) {
        // The list must exist before the setters below run, because every setter appends to it.
        this.params = new ArrayList<>();
        this.setEndDate(endDate);
        this.setStartDate(startDate);
        // A new instance starts with no places and UNKNOWN status until getPlaces runs.
        this.resetState();
    }

    private void resetState() {
        this.places = null;
        this.status = PlacesStatus.UNKNOWN;
    }

    /**
     * Returns the live list, not a copy, so entries added through it become part of the request.
     */
    public ArrayList<NameValuePair> getParams() {
        return this.params;
    }

    public void setPlaces(ArrayList<KLPlace> places) {
        this.places = places;
    }

    public void setStatus(PlacesStatus status) {
        this.status = status;
    }

    /**
     * @param date the last date you wish to request places
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setEndDate(Date date) {
        // Setters append and never replace, so calling one twice leaves two pairs with the same
        // name in params.
        this.params.add(new BasicNameValuePair("endTime", String.valueOf(TimeUtil.formatDateCompact(date))));
        return this;
    }

    /**
     * @param date the first date you wish to request places
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setStartDate(Date date) {
        this.params.add(new BasicNameValuePair("startTime", String.valueOf(TimeUtil.formatDateCompact(date))));
        return this;
    }

    /**
     * @param number minimum amount of detections necessary to consider as a place.
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setMinChecks(int number) {
        this.params.add(new BasicNameValuePair("minVerifications", String.valueOf(number)));
        return this;
    }

    /**
     * @param numberInSeconds minimum amount of time in a place of detections necessary to consider a
     *                        place as such.
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setMinSeconds(int numberInSeconds) {
        this.params.add(new BasicNameValuePair("minTimeInPlace", String.valueOf(numberInSeconds)));
        return this;
    }

    /**
     * @param radius size of area around a detection for considering a place
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setPlaceRadius(float radius) {
        this.params.add(new BasicNameValuePair("placeRadius", String.valueOf(radius)));
        return this;
    }

    /**
     * @param factor the factor in which accuracy is considered in places algorithms
     * @return the instance of the places history request for your convenience
     */
    @KitLocateInterface
    public KLPlacesHistory setAccuracyFactor(float factor) {
        this.params.add(new BasicNameValuePair("accuracyFactor", String.valueOf(factor)));
        return this;
    }

    /**
     * Requests the places history and stores the result in this instance.
     *
     * @param context to use for obtaining places list, must be not null
     * @return this instance, holding the received places and status
     */
    @KitLocateInterface
    public KLPlacesHistory getPlaces(Context context) {
        // Cleared first, so if the request is skipped below the caller gets UNKNOWN status and
        // null places rather than a previous result.
        this.resetState();

        ServerCommunicator communicator = new ServerCommunicator(context);
        // Blocks the calling thread for the wait below, so call this overload off the main thread
        // or use the callback overload.
        communicator.logStatus("Places").scheduleCommunication();

        // Wait
        ServerCommunicator.waitForIdle(60000L);

        // Send the request only when an app key and a user ID are stored
        LocationDatabase ld = new LocationDatabase(context);
        String validate = ld.getStringSetting(KLConstants.DEVELOPER_KEY);
        String userName = AppUtils.readStoredUser(ld);
        // The request is sent only when an app key is stored and the user differs, ignoring case,
        // from the default user ID; otherwise this returns with the reset state.
        if (validate != null && !userName.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue())) {
            int size = this.params.size();
            // This is the same literal that getKitLocateVersion returns; changing one does not
            // change the other.
            this.params.add(new BasicNameValuePair("strAdditionalParams", "4.76"));
            this.params.add(new BasicNameValuePair("UserID", userName));
            this.params.add(new BasicNameValuePair("AppKey", validate));

            ServerSync.recognizePlaces(context, this);
            // The pairs added here are dropped again, so a later call sends them only once.
            this.params.subList(size, this.params.size()).clear();
        }
        return this;
    }

    /**
     * Requests the places history on a new thread and passes the result to the given callback object.
     *
     * @param context              to use for obtaining places list, must be not null
     * @param receiveCallbackClass the object to be called with the result
     */
    @KitLocateInterface
    public void getPlaces(final Context context, final Object receiveCallbackClass) {
        // The callback runs on this worker thread, not the caller's thread, and receives this same
        // instance.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallbackDispatcher.notifyPlacesHistory(context,receiveCallbackClass, KLPlacesHistory.this.getPlaces(context));
            }
        }).start();
    }

    /**
     * @return list of detected places, or null if none were received
     */
    @KitLocateInterface
    public ArrayList<KLPlace> getPlaces() {
        return places;
    }

    /**
     * @return the status of the places history result you are holding
     */
    @KitLocateInterface
    public PlacesStatus getStatus() {
        return this.status;
    }

}
