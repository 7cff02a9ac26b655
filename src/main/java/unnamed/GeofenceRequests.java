/*
 * Sends delimited requests that come back as tables of strings, and reports geofence
 * acknowledgments to the server. fetchRecords puts the stored API key in front of the caller's
 * parameters and joins them behind the request name and current user. It posts them through
 * RestClient.fetchMatrixByKey and lets checkResponse decide whether the reply's second table is
 * returned. pushGeofenceAcks waits for a stored next-push time and two hour checks, then sends
 * server ids with the last location and saves the flattened reply. Without an ACKACK answer it
 * gives geofences their default trigger. joinRecords writes the format that
 * ServerSync.parseNestedList splits back.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Date;

public class GeofenceRequests
{
    /**
     * Outcome of checkResponse: proceed starts true and is cleared only when the reply's first
     * cell names the request and a second table exists; fetchRecords reads only proceed.
     */
    public static class Flags
    {
        boolean proceed = true;
        boolean hackDetected = false;
    }

    /**
     * A null array gives an empty string; {"a","b"} gives "a!=!=!=b".
     */
    private static String joinParams(String[] params)
    {
        return params == null ? "" : TextUtils.join("!=!=!=", params);
    }

    /**
     * Returns an empty string when no current user is stored, which stops fetchRecords from
     * sending. Because paramsData is already joined with the same separator, the result is one
     * flat list: "PUSHREQUEST", user "u" and "k!=!=!=x" give "PUSHREQUEST!=!=!=u!=!=!=k!=!=!=x".
     */
    private static String buildRequestParams(Context context, String action, String paramsData)
    {
        String result = "";
        String currentUser = AppUtils.getCurrentUser(context);

        if (!currentUser.equalsIgnoreCase(""))
        {
            result = joinParams(new String[]{action, currentUser, paramsData});
        }

        return result;
    }

    /**
     * Returns the second table of the reply, or null when the API key or user is missing, when
     * nothing is sent, or when checkResponse leaves proceed set.
     */
    private static ArrayList<ArrayList<String>> fetchRecords(Context context, String requestName, String[] params)
    {
        LocationDatabase database = new LocationDatabase(context);
        String apiKey = database.getGlbString(KLConstants.API_KEY);

        if (!apiKey.equalsIgnoreCase(""))
        {
            // The key goes first, followed by the request parameters
            if (params != null && params.length != 0)
            {
                // For params {"a","b"} this builds {key,"a","b"}: the copy starts at index 1 so
                // slot 0 is left for the key.
                String[] allParams = new String[params.length + 1];
                System.arraycopy(params, 0, allParams, 1, params.length);
                allParams[0] = apiKey;
                params = allParams;
            } else
            {
                // Null or empty params still send the key alone.
                params = new String[1];
                params[0] = apiKey;
            }

            String requestParams = buildRequestParams(context, requestName, joinParams(params));

            if (requestParams != null && !requestParams.equalsIgnoreCase(""))
            {
                RestClient restClient = new RestClient();
                ArrayList<ArrayList<ArrayList<String>>> list = restClient.fetchMatrixByKey(database, requestParams, KLConstants.FETCH_KEY);

                Flags flags = checkResponse(context, requestName, list);

                // proceed is cleared only when the list holds more than one table, so index 1
                // exists here.
                if (!flags.proceed)
                {
                    return list.get(1);
                }
            }
        }

        return null;
    }

    private static String joinFields(ArrayList<String> fields)
    {
        return fields == null ? "" : TextUtils.join("=-=-=-", fields);
    }

    /**
     * Fields are joined with "=-=-=-" and records with "!!@@!!", and the trailing record separator
     * is cut off: [["a","b"],["c"]] becomes "a=-=-=-b!!@@!!c". A null or empty list gives an empty
     * string.
     */
    private static String joinRecords(ArrayList<ArrayList<String>> records)
    {
        String result = "";

        if (records == null || records.size() == 0)
            return result;

        for (ArrayList<String> record : records)
        {
            result = result.concat(joinFields(record) + "!!@@!!");
        }

        return result.substring(0, result.length() - "!!@@!!".length());
    }

    /**
     * Sends the given data under DEBUGREQUEST and returns the second reply table, or null in the
     * cases fetchRecords returns null.
     */
    public static ArrayList<ArrayList<String>> debugRequest(Context context, String[] debugData)
    {
        return fetchRecords(context, "DEBUGREQUEST", debugData);
    }

    /**
     * Sends the server ids of the given geofences together with the current location.
     * Without an "ACKACK" answer, geofences with a server id get their default trigger
     * when simple triggers are enabled.
     */
    public static ArrayList<ArrayList<String>> pushGeofenceAcks(Context context, ArrayList<?> geofences)
    {
        // Stays true, so default triggers are applied, unless a reply arrives whose first row has
        // at least two cells; an ACKACK reply returns before the fallback, and any other such
        // reply clears this flag.
        boolean fallBack = true;
        LocationDatabase database = new LocationDatabase(context);
        long currentTimestamp = AppUtils.getTimestamp();
        long nextPush = database.getLongSetting(KLConstants.NEXT_PUSH_TIME);
        // The stored time is moved forward from the server's reply below, so this check spaces
        // pushes as the server asks.
        boolean readyToPush = currentTimestamp >= nextPush;
        boolean inActiveHours = AppUtils.isInActiveHours(database);
        boolean inQuietHours = AppUtils.isWithinQuietHours(database);

        // All three time checks must pass, and the first element must be exactly KLGeofence
        // (getClass, so a subclass in that slot blocks the push); later elements are filtered one
        // by one below.
        if (readyToPush && inActiveHours && inQuietHours && geofences != null && geofences.size() > 0 && geofences.get(0).getClass() == KLGeofence.class)
        {
            ArrayList<String> geofenceList = new ArrayList<>();

            for (Object geofenceObj : geofences)
            {
                if (KLGeofence.class.isInstance(geofenceObj))
                {
                    KLGeofence geofence = (KLGeofence) geofenceObj;

                    if (geofence.hasServerId())
                    {
                        geofenceList.add(geofence.getIDServer());
                    }
                }
            }

            // When no geofence has a server id nothing is sent and the fallback below runs.
            if (geofenceList.size() > 0)
            {
                KLLocationValue lastLocation = new KLLocationValue(context, true);
                String trackingID = joinFields(geofenceList);
                // Parameters go as latitude, longitude, accuracy, compact date and the joined ids;
                // fetchRecords adds the API key in front.
                ArrayList<ArrayList<String>> response = fetchRecords(context, "PUSHREQUEST", new String[]{
                        String.valueOf(lastLocation.getLatitude()),
                        String.valueOf(lastLocation.getLongitude()),
                        String.valueOf(lastLocation.getAccuracyInMeters(context, true)),
                        TimeUtil.formatDateCompact(new Date()),
                        trackingID
                });

                // Saved before any check, so a null reply stores an empty string.
                database.putString(KLConstants.LAST_PUSH_RESPONSE, joinRecords(response));

                if (response != null && response.size() > 0 && response.get(0).size() > 1)
                {
                    // The second cell of the first row is a delta added to the current timestamp:
                    // with timestamp 1000 and cell "600", the next push is allowed from 1600.
                    long nextPushDelta = Long.valueOf(response.get(0).get(1));
                    database.putLong(KLConstants.NEXT_PUSH_TIME, AppUtils.getTimestamp() + nextPushDelta);

                    String responseType = response.get(0).get(0);

                    if (responseType.equalsIgnoreCase("ACKACK"))
                    {
                        long lastAckTime = database.getLongSetting(KLConstants.LAST_ACK_TIME);

                        // A negative stored value is left unchanged; any other is replaced with
                        // the current time in milliseconds.
                        if (lastAckTime >= 0)
                        {
                            database.putLong(KLConstants.LAST_ACK_TIME, AppUtils.getCurrentTimeMillis());
                        }

                        return response;
                    }

                    // A well-formed answer other than ACKACK suppresses the default triggers and
                    // the method returns null.
                    fallBack = false;
                }
            }
        }

        if (fallBack)
        {
            boolean simpleTriggers = database.getGlbBoolean(KLConstants.SIMPLE_TRIGGERS);

            // Runs only when the SIMPLE_TRIGGERS global is on; as above, only KLGeofence elements
            // with a server id are touched.
            if (simpleTriggers && geofences != null)
            {
                for (Object geofenceObj : geofences)
                {
                    if (KLGeofence.class.isInstance(geofenceObj))
                    {
                        KLGeofence geofence = (KLGeofence) geofenceObj;

                        if (geofence.hasServerId())
                        {
                            geofence.applyDefaultTrigger();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Expects the first table's first row to hold at least one cell. A "hack" first cell calls
     * checkUserDeleted and leaves proceed set, so fetchRecords returns null.
     */
    private static Flags checkResponse(Context context, String request, ArrayList<ArrayList<ArrayList<String>>> responseList)
    {
        Flags flags = new Flags();

        if (responseList != null && responseList.size() > 0)
        {
            if (responseList.get(0).get(0).get(0).equalsIgnoreCase("hack"))
            {
                AppUtils.checkUserDeleted(context, new LocationDatabase(context), "GotHack");
                flags.hackDetected = false;
            } else if (responseList.size() > 1)
            {
                String type = responseList.get(0).get(0).get(0);

                if (type.equalsIgnoreCase(request))
                {
                    flags.proceed = false;
                }
            }
        }

        return flags;
    }
}
