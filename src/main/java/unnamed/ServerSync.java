/*
 * Keeps device state in step with the server through registration or update, statistics upload and
 * place recognition. syncWithServer registers with the developer key when no user is stored,
 * otherwise sends an Update with the user id. sendRequest takes its body from
 * buildRegistrationParams, which queues the values it sends in updates and collects important
 * statistics. Only after a reply with Status 0 and Data does processSection apply the GLB and GEO
 * sections through ResponseHandler implementations, and commitParams save the queued values.
 * sendStatistics and recognizePlaces post their own requests; parseNestedList splits the format
 * GeofenceRequests.joinRecords writes.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLPlace;
import com.kl.kitlocate.class_interface.KLPlacesHistory;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSync
{
    // Applies one section ("GLB" or "GEO") of the server response to the database
    interface ResponseHandler
    {
        /**
         * Called by processSection before the table when the section Status is above 0 or on
         * registration.
         */
        void clearSection(LocationDatabase database);
        /**
         * Returns whether processSection should then call applyVersion; fullSync carries the
         * registration flag.
         */
        boolean applyTable(LocationDatabase database, ArrayList<ArrayList<String>> table, boolean fullSync);
        /**
         * value is null when the section's Data has no Version.
         */
        void applyVersion(LocationDatabase database, String value);
    }

    /**
     * A null or empty list gives an empty array, which makes sendStatistics return true without
     * posting.
     */
    private static JSONArray toJsonArray(Context context, ArrayList<ArrayList<String>> statisticsList)
    {
        JSONArray result = new JSONArray();

        if (statisticsList != null && statisticsList.size() != 0)
        {
            for (ArrayList<String> statistic : statisticsList)
            {
                result.put(toJsonEvent(context, statistic));
            }
        }

        return result;
    }

    /**
     * Expects type, date and a JSON array text in the first three cells. On a JSONException the
     * object keeps the fields set so far, for example Type and Date without Content, and is still
     * returned.
     */
    private static JSONObject toJsonEvent(Context context, ArrayList<String> event)
    {
        if (event == null)
        {
            return null;
        }

        JSONObject result = new JSONObject();

        try
        {

            result.put("Type", event.get(0));
            result.put("Date", event.get(1));
            // Content must parse as a JSON array text; otherwise the exception is logged and
            // Content is left out.
            result.put("Content", new JSONArray(event.get(2)));
        } catch (JSONException e)
        {
            AppUtils.logError(context, "n59", e);
        }

        return result;
    }

    // Adds the parameter (and remembers it for saving) when forced or when it differs from the last sent value
    private static void putIfChanged(LocationDatabase database, boolean applyAll, LclSetting<String> key, String paramKey, String value, JSONObject params, ArrayList<Pair<LclSetting<String>, String>> updates) throws JSONException
    {
        // With applyAll the stored value is not read and the parameter is always added.
        boolean changed = applyAll;

        if (!applyAll)
        {
            String previous = database.getStringSetting(key);

            if (value != null)
            {
                // Compared case-insensitively, so "1.0A" after "1.0a" is not resent; a value with
                // nothing stored counts as changed.
                changed = previous == null || !value.equalsIgnoreCase(previous);
            } else
            {
                // A null value counts as changed only when something was stored; it is queued as
                // null so commitParams removes the setting.
                changed = previous != null;
            }
        }

        if (changed)
        {

            params.put(paramKey, value);
            // Only queued here; commitParams saves it after a successful sync, so after a failed
            // request the same value is sent again next time.
            updates.add(new Pair<>(key, value));
        }
    }

    /**
     * Returns null on a JSONException, which sendRequest reports as
     * FAILURE_CREATING_CONNECTION_PARAMETERS. It also changes the database before any request is
     * made: server geofences can be deleted here and the delete flag set.
     */
    private static JSONObject buildRegistrationParams(Context context, LocationDatabase database, ArrayList<Pair<LclSetting<String>, String>> updates, ArrayList<Long> importantStatistics, boolean applyAll)
    {
        try
        {
            JSONObject result = new JSONObject();

            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            String appName = AppInfo.getAppName(context, packageManager);
            String appVersion = AppInfo.getAppVersion(context, packageManager);
            String platform = AppInfo.getSpecificPlatform();
            String osVersion = Build.VERSION.RELEASE;
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String appBundle = context.getApplicationContext().getPackageName();
            String macAddress = MacAddressProvider.getInstance().getMacAddress(context, "unknown");
            String platformCode = "2";
            String sdkVersion = "4.76";
            String glbVersion = database.getStringSetting(KLConstants.GLB_VERSION);
            String uniqueId = database.getStringSetting(KLConstants.UNIQUE_USER_ID);
            String pushToken = database.getStringSetting(KLConstants.PUSH_TOKEN);
            boolean sendAll = applyAll;

            // Without applyAll, a negative PARAMS_VERSION sends everything and zero sends only
            // changes. A positive one sends everything until commitParams records it as sent:
            // version 3 with 2 recorded gives sendAll true, then diff mode once 3 is stored.
            if (!sendAll)
            {
                int paramsVersion = database.getGlbInt(KLConstants.PARAMS_VERSION);

                if (paramsVersion < 0)
                {
                    sendAll = true;
                } else if (paramsVersion > 0)
                {
                    int sentParamsVersion = database.getIntSetting(KLConstants.SENT_PARAMS_VERSION);
                    sendAll = sentParamsVersion != paramsVersion;
                }
            }

            putIfChanged(database, sendAll, KLConstants.SENT_APP_NAME, "AppName", appName, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_APP_VERSION, "AppVersion", appVersion, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_SPECIFIC_PLATFORM, "SpecificPlatform", platform, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_OS_VERSION, "OSVersion", osVersion, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_DEVICE_ID, "DeviceID", deviceId, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_MAC_ADDRESS, "MacAddress", macAddress, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_PLATFORM, "Platform", platformCode, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_APP_BUNDLE, "AppBundle", appBundle, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_SDK_VERSION, "SDKVersion", sdkVersion, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_UNIQUE_ID, "UniqueID", uniqueId, result, updates);
            putIfChanged(database, sendAll, KLConstants.SENT_PUSH_TOKEN, "PushToken", pushToken, result, updates);

            // Added on every request, outside the change tracking.
            result.put("GLBVersion", glbVersion);

            String currentVersion = database.getStringSetting(KLConstants.SERVER_DATA_VERSION);

            // A changed data version drops the geofences received from the server
            if (!currentVersion.equalsIgnoreCase(KLConstants.SERVER_DATA_VERSION.getDefaultValue()))
            {
                database.deleteAllFromSource(KLGeofence.ReceivedSource.SERVER);
                database.removeLcl(KLConstants.SERVER_DATA_VERSION);
            }

            boolean removeAllGeofences = database.getBooleanSetting(KLConstants.DELETE_SERVER_GEOFENCES);

            if (!removeAllGeofences)
            {
                // A positive MAX_SERVER_GEOFENCES enables the limit: with a limit of 100, 101
                // server geofences set the flag. Only the GEO handler in syncWithServer clears the
                // flag, so GeofencesDelete keeps being sent until a sync with Status 0 reaches
                // that handler.
                long serverGeofences = database.countBySource(KLGeofence.ReceivedSource.SERVER);
                long geofenceDeleteThreshold = database.getLongSetting(KLConstants.MAX_SERVER_GEOFENCES);
                if (geofenceDeleteThreshold > 0 && serverGeofences > geofenceDeleteThreshold)
                {
                    database.putBoolean(KLConstants.DELETE_SERVER_GEOFENCES, true);
                    removeAllGeofences = true;
                }
            }

            if (removeAllGeofences)
            {
                result.put("GeofencesDelete", true);
            }

            // Location is added only when isLocationFound accepts the value.
            KLLocationValue lastLocation = FeatureDefaults.fetchLocation(database, applyAll);

            if (KLLocationValue.isLocationFound(lastLocation))
            {
                result.put("Location", lastLocation.toJson());
            }

            // The count is checked first so getStatistics is skipped when nothing important is
            // stored. importantStatistics goes to getStatistics here and to deleteStatisticsList
            // in commitParams, so these rows are deleted only after a successful sync.
            long importantUpdatesSize = database.countStatistics(true);

            if (importantUpdatesSize > 0)
            {
                ArrayList<ArrayList<String>> importantUpdates = database.getStatistics(importantStatistics, true);

                if (importantUpdates.size() > 0)
                {
                    JSONArray jsonImportantUpdates = new JSONArray();

                    for (ArrayList<String> importantUpdate : importantUpdates)
                    {
                        JSONObject update = new JSONObject();
                        // Each row gives type, time and content in cells 0 to 2.
                        update.put("EventType", importantUpdate.get(0));
                        update.put("EventTime", importantUpdate.get(1));

                        JSONArray eventParams = new JSONArray();
                        // User events hold a JSON array text, for example ["TAG","a,b"], which is
                        // sent as it is; other content is a comma-separated list, "a,b" becoming
                        // ["a","b"].
                        if (importantUpdate.get(2).startsWith("["))
                        {
                            eventParams = new JSONArray(importantUpdate.get(2));
                        } else
                        {
                            // String.split drops trailing empty parts, so "a,b," gives ["a","b"].
                            for (String param : importantUpdate.get(2).split(","))
                            {
                                eventParams.put(param);
                            }
                        }

                        update.put("EventParams", eventParams);
                        jsonImportantUpdates.put(update);
                    }

                    result.put("ImportantUpdates", jsonImportantUpdates);
                }
            }

            return result;

        } catch (JSONException e)
        {
            AppUtils.logError(context, "487", e);
            return null;
        }
    }

    /**
     * Runs only after a Status 0 reply with Data, once both sections are applied. Queued null
     * values remove their setting and the rest are stored.
     */
    private static void commitParams(LocationDatabase database, ArrayList<Pair<LclSetting<String>, String>> updates, ArrayList<Long> importantStatistics)
    {
        for (Pair<LclSetting<String>, String> update : updates)
        {
            if (update.second == null)
            {
                database.removeLcl(update.first);
            } else
            {
                database.putString(update.first, update.second);
            }
        }

        database.deleteStatisticsList(importantStatistics);
        // Read after the GLB section is imported, so the version recorded as sent is the one in
        // force after this sync; buildRegistrationParams compares against it next time.
        int paramsVersion = database.getGlbInt(KLConstants.PARAMS_VERSION);
        database.putInt(KLConstants.SENT_PARAMS_VERSION, paramsVersion);
    }

    /**
     * synchronized so concurrent syncs run one after another; the retry at the end re-enters on
     * the same thread, which Java monitors allow.
     */
    public static synchronized RegistrationResult syncWithServer(Context context, boolean applyAll)
    {
        boolean hackDetected = false;
        boolean isRegister = false;
        LocationDatabase database = new LocationDatabase(context);
        boolean lastSuccessful = database.getEnumSetting(KLConstants.LAST_SYNC_SUCCESSFUL).getValue();
        // Starts as UNKNOWN carrying the previous sync's stored success.
        RegistrationResult result = new RegistrationResult(RegistrationStatus.UNKNOWN, lastSuccessful);

        try
        {
            ArrayList<Pair<LclSetting<String>, String>> updates = new ArrayList<>();
            ArrayList<Long> importantStatistics = new ArrayList<>();
            JSONObject response = null;

            String currentUser = AppUtils.readStoredUser(database);

            // No user yet: register with the developer key, otherwise send an update
            if (currentUser.equalsIgnoreCase(KLConstants.USER_ID.getDefaultValue()))
            {
                String apiKey = database.getStringSetting(KLConstants.DEVELOPER_KEY);

                // A missing or non-UUID developer key sends nothing and response stays null.
                if (apiKey == null)
                {
                    result.setStatus(RegistrationStatus.NO_DEVELOPER_KEY, false);

                } else if (!AppUtils.isValidUuid(apiKey))
                {

                    result.setStatus(RegistrationStatus.DEVELOPER_KEY_INVALID, false);

                } else
                {
                    isRegister = true;
                    // Registration passes isRegister true, so every parameter is sent and the key
                    // goes as AppKey.
                    response = sendRequest(context, database, true, apiKey, "ComConnection/Register", result, updates, importantStatistics, applyAll);
                }
            } else
            {
                response = sendRequest(context, database, false, currentUser, "ComConnection/Update", result, updates, importantStatistics, applyAll);
            }

            if (response != null)
            {
                try
                {
                    if (!response.isNull("Status"))
                    {
                        // Below 0 gives NO_PERMISSION, above 0 SERVER_UNKNOWN, 0 SUCCESS; a value
                        // of 5 or -5 then becomes USER_HACK below, so -5 goes NO_PERMISSION then
                        // USER_HACK.
                        int status = response.getInt("Status");

                        if (status < 0)
                        {
                            result.setStatus(RegistrationStatus.NO_PERMISSION, false, true);
                        } else if (status > 0)
                        {
                            result.setStatus(RegistrationStatus.SERVER_UNKNOWN, true);
                        } else
                        {
                            result.setStatus(RegistrationStatus.SUCCESS, true, true);

                            if (status == 0 && !response.isNull("Data"))
                            {
                                JSONObject data = response.getJSONObject("Data");

                                // UserID in Data is read only on registration.
                                if (isRegister && !data.isNull("UserID"))
                                {
                                    String uuid = data.getString("UserID");

                                    if (AppUtils.updateUser(context, database, uuid))
                                    {
                                    }
                                }

                                // GLB is applied before GEO and isRegister is passed as the clear
                                // flag, so registration empties both sections before importing.
                                processSection(database, data, "GLB", isRegister, new ResponseHandler()
                                {
                                    @Override
                                    public void clearSection(LocationDatabase database)
                                    {
                                        database.removeLcl(KLConstants.GLB_VERSION);
                                        database.deleteAllGlb();
                                    }

                                    @Override
                                    public boolean applyTable(LocationDatabase database, ArrayList<ArrayList<String>> table, boolean applyAll)
                                    {
                                        return database.importGlbList(table, applyAll) > 0L;
                                    }

                                    @Override
                                    public void applyVersion(LocationDatabase database, String value)
                                    {
                                        database.putString(KLConstants.GLB_VERSION, value);
                                    }
                                });

                                processSection(database, data, "GEO", isRegister, new ResponseHandler()
                                {
                                    @Override
                                    public void clearSection(LocationDatabase database)
                                    {
                                        database.deleteAllFromSource(KLGeofence.ReceivedSource.SERVER);
                                    }

                                    @Override
                                    public boolean applyTable(LocationDatabase database, ArrayList<ArrayList<String>> table, boolean applyAll)
                                    {
                                        // The delete flag set in buildRegistrationParams is
                                        // consumed here: server geofences are removed before the
                                        // import and the flag is cleared.
                                        boolean removeAllGeofences = database.getBooleanSetting(KLConstants.DELETE_SERVER_GEOFENCES);

                                        if (removeAllGeofences)
                                        {
                                            database.deleteAllFromSource(KLGeofence.ReceivedSource.SERVER);
                                            database.putBoolean(KLConstants.DELETE_SERVER_GEOFENCES, false);
                                        }

                                        // While the app has turned geofence sync off, the server's rows stay out
                                        return database.getEnumSetting(KLConstants.SYNC_GEOFENCE).getValue() && database.importPois(table, applyAll) > 0L;
                                    }

                                    @Override
                                    public void applyVersion(LocationDatabase database, String value)
                                    {
                                        // The GEO version value is not stored; reaching this point
                                        // only clears the delete flag.
                                        database.putBoolean(KLConstants.DELETE_SERVER_GEOFENCES, false);
                                    }
                                });

                                // Runs only in this branch, so queued values and important
                                // statistics are committed only when the reply had Status 0 and
                                // Data.
                                commitParams(database, updates, importantStatistics);
                            }
                        }

                        // Checked after the chain above, so it overrides that status.
                        if (Math.abs(status) == 5)
                        {
                            result.setStatus(RegistrationStatus.USER_HACK, true);
                            hackDetected = true;
                        }

                        // Every non-zero status is logged as a statistic.
                        if (status != 0)
                        {
                            database.logStatistic("ERR_COMBINED_FAILED", String.valueOf(status), KLConstants.COMBINED_FAILED_STATISTIC);
                        }
                    } else
                    {
                        AppUtils.logError(context, "357", null);
                        // A reply without Status counts as invalid fields.
                        result.setStatus(RegistrationStatus.INVALID_JSON_FIELDS_FROM_SERVER, true);
                    }
                } catch (JSONException e)
                {
                    AppUtils.logError(context, "347", e);
                    result.setStatus(RegistrationStatus.INVALID_JSON_FIELDS_FROM_SERVER, true);
                }
            } else
            {
                result.setStatus(RegistrationStatus.UNKNOWN, false);
            }

            if (hackDetected)
            {
                AppUtils.checkUserDeleted(context, database, "GotHack");
            }

            boolean successful = result.isSuccessful();

            // Stored even on failure; the next call starts its result from this value.
            database.putEnum(KLConstants.LAST_SYNC_SUCCESSFUL, FlagState.of(successful, false));

            if (!successful)
            {
                // A failed sync calls updateRescueState.
                AppUtils.updateRescueState(context, database);
            }
        } catch (Throwable e)
        {
            AppUtils.logError(context, "344", e);
        }

        // After a hack answer, retry once with all parameters
        if (hackDetected && !applyAll)
        {
            // The retry passes applyAll true, which skips this branch, so there is at most one
            // retry. Its result replaces the current one.
            result = syncWithServer(context, true);
        }

        return result;
    }

    /**
     * Registration sends AppKey and every parameter; an update sends UserID and only changed
     * parameters, or every parameter with applyAll. Returns null on any failure, with the status
     * already set in result.
     */
    private static JSONObject sendRequest(Context context, LocationDatabase database, boolean isRegister, String userID, String requestName, RegistrationResult result, ArrayList<Pair<LclSetting<String>, String>> updates, ArrayList<Long> importantStatistics, boolean applyAll) throws JSONException
    {
        JSONObject response = null;
        // Registration or applyAll makes buildRegistrationParams send every parameter.
        JSONObject registrationParams = buildRegistrationParams(context, database, updates, importantStatistics, isRegister || applyAll);

        if (registrationParams != null)
        {
            if (!isRegister)
            {
                // userID carries either the stored user id or, on registration, the developer key.
                registrationParams.put("UserID", userID);
            } else
            {
                registrationParams.put("AppKey", userID);
            }

            RestClient restClient = new RestClient();
            RestResponse restResponse = restClient.postJson(context, registrationParams, false, requestName);

            // A failed transport gives REST_CLIENT_FAILURE and a null return; a body that is not a
            // JSON object gives INVALID_JSON_OBJECT_FROM_SERVER and also null.
            if (restResponse.getStatus().isSuccess())
            {
                try
                {
                    response = new JSONObject(restResponse.getBody());
                } catch (JSONException e)
                {
                    AppUtils.logError(context, "475", e);
                    result.setStatus(RegistrationStatus.INVALID_JSON_OBJECT_FROM_SERVER, true);
                }
            } else
            {
                result.setStatus(RegistrationStatus.REST_CLIENT_FAILURE, false);
            }
        } else
        {
            result.setStatus(RegistrationStatus.FAILURE_CREATING_CONNECTION_PARAMETERS, false);
        }
        return response;
    }

    /**
     * clearSection runs before the table when the section Status is above 0 or on registration. The
     * version is stored when applyTable reports imported rows, when the table is empty, or when
     * there is no table and Status is below 0. A null row becomes an empty row and a null cell
     * becomes "". A JSON error stops the section, keeping whatever was already applied.
     */
    private static void processSection(LocationDatabase database, JSONObject jsonObject, String section, boolean applyAll, ResponseHandler handler)
    {
        try
        {
            // A missing or null section, or one without Status, is skipped entirely, with nothing
            // cleared.
            if (!jsonObject.isNull(section))
            {
                JSONObject jsonSection = jsonObject.getJSONObject(section);

                if (!jsonSection.isNull("Status"))
                {
                    int status = jsonSection.getInt("Status");

                    // Here applyAll is the registration flag passed by syncWithServer.
                    if (status > 0 || applyAll)
                    {
                        handler.clearSection(database);
                    }

                    if (!jsonSection.isNull("Data"))
                    {
                        JSONObject jsonData = jsonSection.getJSONObject("Data");
                        String version = null;

                        if (!jsonData.isNull("Version"))
                        {
                            version = jsonData.getString("Version");
                        }

                        if (!jsonData.isNull("Table"))
                        {
                            JSONArray jsonTable = jsonData.getJSONArray("Table");
                            ArrayList<ArrayList<String>> table = new ArrayList<>();

                            // An empty table stores the version without calling applyTable.
                            if (jsonTable.length() > 0)
                            {
                                for (int i = 0; i < jsonTable.length(); ++i)
                                {
                                    ArrayList<String> row = new ArrayList<>();

                                    // A null row still adds an empty row, so row positions match
                                    // the server's.
                                    if (!jsonTable.isNull(i))
                                    {
                                        JSONArray jsonRow = jsonTable.getJSONArray(i);

                                        for (int j = 0; j < jsonRow.length(); ++j)
                                        {
                                            String value = "";

                                            if (!jsonRow.isNull(j))
                                            {
                                                value = jsonRow.getString(j);
                                            }

                                            row.add(value);
                                        }
                                    }

                                    table.add(row);
                                }

                                // A false result (for GEO, sync turned off or no rows imported)
                                // leaves the version unstored.
                                if (handler.applyTable(database, table, applyAll))
                                {
                                    handler.applyVersion(database, version);
                                }
                            } else
                            {
                                handler.applyVersion(database, version);
                            }
                        } else
                        {
                            // Without a table, the version is stored only for a negative Status.
                            if (status < 0)
                            {
                                handler.applyVersion(database, version);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e)
        {
            // Logged through the database; steps already done in this section stay applied.
            AppUtils.logErrorToStore(database, "346", e);
        }
    }

    /**
     * Returns an empty object when no user is stored, which sendStatistics takes as nothing to
     * send.
     */
    private static JSONObject buildStatisticsBody(Context context, JSONArray statistics)
    {
        JSONObject result = new JSONObject();

        try
        {
            String currentUser = AppUtils.getCurrentUser(context);

            if (!currentUser.equalsIgnoreCase(""))
            {
                result.put("userid", currentUser);
                result.put("sdkVersion", "4.76");
                result.put("statistics", statistics);
            }
        } catch (JSONException e)
        {
            AppUtils.logError(context, "n61", e);
        }

        return result;
    }

    /**
     * Status is set to FAILED first so a transport failure or unreadable body leaves it there.
     */
    public static void recognizePlaces(Context context, KLPlacesHistory places)
    {
        if (places != null)
        {
            places.setStatus(KLPlacesHistory.PlacesStatus.FAILED);
            RestClient restClient = new RestClient();
            // Posted as a form to Connection/KLPlaceRecognition with the history's own parameters.
            RestResponse response = restClient.postForm(context, places.getParams(), true, "Connection/KLPlaceRecognition");
            JSONObject jsonObject = null;

            if (response.getStatus().isSuccess())
            {
                try
                {
                    jsonObject = new JSONObject(response.getBody());
                } catch (JSONException e)
                {
                    AppUtils.logError(context, "447", e);
                }
            }

            if (jsonObject != null)
            {
                try
                {
                    if (!jsonObject.isNull("Status"))
                    {
                        int status = jsonObject.getInt("Status");
                        // The reply's Status code replaces FAILED through fromCode.
                        KLPlacesHistory.PlacesStatus placesStatus = KLPlacesHistory.PlacesStatus.fromCode(status);
                        places.setStatus(placesStatus);
                    }

                    if (!jsonObject.isNull("Data"))
                    {
                        JSONObject data = jsonObject.getJSONObject("Data");

                        if (data != null && !data.isNull("Result"))
                        {
                            ArrayList<KLPlace> result = new ArrayList<>();
                            JSONArray jsonArray = data.getJSONArray("Result");

                            for (int i = 0; i < jsonArray.length(); ++i)
                            {
                                JSONObject jsonPlace = jsonArray.getJSONObject(i);
                                KLPlace place = new KLPlace(jsonPlace);

                                // An invalid place is skipped and marks the whole result FAILED,
                                // while valid places are still stored.
                                if (place.isValid())
                                {
                                    result.add(place);
                                } else
                                {
                                    places.setStatus(KLPlacesHistory.PlacesStatus.FAILED);
                                }
                            }

                            // Not reached after a JSONException in the loop, so the places are
                            // left as before while the status may already be changed.
                            places.setPlaces(result);
                        }
                    }
                } catch (JSONException e)
                {
                    AppUtils.logError(context, "214", e);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty string. "a=-=-=-b!!@@!!c" gives [["a","b"],["c"]]; as
     * String.split drops trailing empty parts, "a=-=-=-" gives [["a"]].
     */
    public static ArrayList<ArrayList<String>> parseNestedList(String serialized)
    {
        ArrayList<ArrayList<String>> result = null;

        if (serialized != null && !serialized.equalsIgnoreCase(""))
        {
            String[] outerMost = serialized.split("!!@@!!");
            result = new ArrayList<>();

            for (String group : outerMost)
            {
                String[] groupItems = group.split("=-=-=-");
                ArrayList<String> toAdd = new ArrayList<>();
                Collections.addAll(toAdd, groupItems);

                result.add(toAdd);
            }
        }

        return result;
    }

    /**
     * Returns true when there is nothing to send or the server answers Status 0, and false on
     * transport failure, a non-zero or missing Status, or any exception.
     */
    public static boolean sendStatistics(Context context, ArrayList<Long> statisticIDs, ArrayList<ArrayList<String>> statistics)
    {
        try
        {
            LocationDatabase database = new LocationDatabase(context);
            ArrayList<Long> allIDs = statisticIDs != null ? statisticIDs : new ArrayList<Long>();
            // Given statistics are sent as they are; otherwise rows are loaded for allIDs with the
            // non-important flag. Either way only allIDs are deleted on success.
            ArrayList<ArrayList<String>> allStatistics = statistics != null ? statistics : database.getStatistics(allIDs, false);

            if (allStatistics != null && !allStatistics.isEmpty())
            {
                if (allStatistics.size() <= 0)
                {
                    return true;
                }

                JSONArray jsonStatistics = toJsonArray(context, allStatistics);

                if (jsonStatistics.length() == 0)
                {
                    return true;
                }

                JSONObject params = buildStatisticsBody(context, jsonStatistics);

                if (params.length() <= 0)
                {
                    return true;
                }

                RestClient restClient = new RestClient();
                // Posted to ComConnection/Statistics with the user id and SDK version from
                // buildStatisticsBody.
                RestResponse response = restClient.postJson(context, params, true, "ComConnection/Statistics");

                if (!response.getStatus().isSuccess())
                {
                    // On transport failure every stored statistic is deleted when this global flag
                    // is set.
                    boolean clearIfFailed = database.getGlbBoolean(KLConstants.CLEAR_STATISTICS_ON_SEND_FAILURE);

                    if (clearIfFailed)
                    {
                        database.deleteAllStatistics();
                    }

                    return false;
                }

                JSONObject jsonObject = new JSONObject(response.getBody());

                // A reply without Status falls through to return false without deleting anything.
                if (!jsonObject.isNull("Status"))
                {
                    int status = jsonObject.getInt("Status");

                    if (status != 0)
                    {
                        // 5 or -5 calls checkUserDeleted; 2 or -2 deletes all statistics when
                        // CLEAR_STATISTICS_ON_REJECT is set. Every non-zero status is logged and
                        // returns false.
                        if (Math.abs(status) == 5)
                        {
                            AppUtils.checkUserDeleted(context, database, "GotHack");
                        } else if (Math.abs(status) == 2)
                        {
                            boolean removeIfFailed = database.getGlbBoolean(KLConstants.CLEAR_STATISTICS_ON_REJECT);

                            if (removeIfFailed)
                            {
                                database.deleteAllStatistics();
                            }
                        }

                        database.logStatistic("ERR_STA_FAILED", String.valueOf(status), KLConstants.STATISTICS_FAILED_STATISTIC);
                        return false;
                    }

                    // Deletion happens only after Status 0.
                    database.deleteStatisticsList(allIDs);

                    return true;
                }
            } else
            {
                return true;
            }
        } catch (Throwable e)
        {
            AppUtils.logError(context, "513", e);
        }

        return false;
    }
}
