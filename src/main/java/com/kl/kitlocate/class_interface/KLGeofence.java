package com.kl.kitlocate.class_interface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AppUtils;
import unnamed.LocationDatabase;
import unnamed.TimeUtil;

@KitLocateInterface
public class KLGeofence implements Serializable {

    public String[] getValuesAsStrings()
    {
        // The positional order is part of the contract: primary ID, user ID, latitude, longitude,
        // type code, push radius, near radius, in counter, in time, out counter, out time,
        // trigger, default trigger, disposal, expiration, group, additional info. There are 17
        // entries, and the server ID is not included.
        List<String> values = new ArrayList<>();
        values.add(String.valueOf(primaryId));
        values.add(userId);
        values.add(String.valueOf(latitude));
        values.add(String.valueOf(longitude));
        values.add(String.valueOf(type.getCode()));
        values.add(String.valueOf(pushRadiusInMeters));
        values.add(String.valueOf(nearRadiusInMeters));
        values.add(String.valueOf(inVerificationCounter));
        values.add(String.valueOf(inVerificationTimeInSeconds));
        values.add(String.valueOf(outVerificationCounter));
        values.add(String.valueOf(outVerificationTimeInSeconds));
        values.add(String.valueOf(trigger));
        values.add(String.valueOf(triggerDefaultValue));
        values.add(String.valueOf(disposal));
        values.add(String.valueOf(expirationMillis));
        values.add(group);
        values.add(additionalInfo);
        return values.toArray(new String[0]);
    }

    /**
     * Builds the database values of this geofence, either all of them or only the changed ones.
     */
    public ContentValues toContentValues(boolean all)
    {
        // Keys match the column names read by the cursor constructor. _id is never written; the
        // primary ID only comes from the database.
        ContentValues values = new ContentValues();
        if (all || isServerIdChanged())
            values.put("f_txt_ServerUniqueID", serverId);
        if (all || isUserIdChanged())
            values.put("f_txt_UserUniqueID", userId);
        if (all || isGroupChanged())
            values.put("f_txt_Group", group);
        if (all || isTypeChanged())
            values.put("f_int_Type", type.getCode());
        if (all || isLatitudeChanged())
            values.put("f_flt_Latitude", latitude);
        if (all || isLongitudeChanged())
            values.put("f_flt_Longitude", longitude);
        if (all || isPushRadiusChanged())
            values.put("f_flt_RadiusPushInMeters", pushRadiusInMeters);
        if (all || isNearRadiusChanged())
            values.put("f_flt_RadiusNearInMeters", nearRadiusInMeters);
        if (all || isInCounterChanged())
            values.put("f_int_InVerificationsCounter", inVerificationCounter);
        if (all || isInTimeChanged())
            values.put("f_int_InVerificationTimeInSeconds", inVerificationTimeInSeconds);
        if (all || isOutCounterChanged())
            values.put("f_int_OutVerificationsCounter", outVerificationCounter);
        if (all || isOutTimeChanged())
            values.put("f_int_OutVerificationTimeInSeconds", outVerificationTimeInSeconds);
        if (all || isInDateChanged())
            values.put("f_txt_InCounter", TimeUtil.formatDateTime(inDate));
        if (all || isOutDateChanged())
            values.put("f_txt_OutCounter", TimeUtil.formatDateTime(outDate));
        if (all || isIntermediateChanged())
            values.put("f_int_IntermediateCounter", intermediateCounter);
        if (all || isDisposalChanged())
            values.put("f_int_Disposal", disposal);
        if (all || isExpirationChanged())
            values.put("f_int_DateForSelfDisposal", expirationMillis);
        if (all || isTriggerChanged())
            values.put("f_int_Trigger", trigger);
        if (all || isReceivedChanged())
            values.put("f_int_Received", received.getCode());
        if (all || isTriggerDefaultChanged())
            values.put("f_int_TriggerDefaultValue", triggerDefaultValue);
        if (all || isAdditionalInfoChanged())
            values.put("f_txt_AdditionalInfo", additionalInfo);
        return values;
    }

    public enum Type
    {
        NONE(0),
        IN(1),
        OUT(2);

        private int code;

        Type(int nValue)
        {
            code = nValue;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Compares by code. The argument must not be null.
         */
        public boolean matchesType(Type t)
        {
            return (t.getCode() == this.getCode());
        }

        /**
         * Unknown codes, such as an unrecognised value from the database, map to NONE rather than
         * failing.
         */
        public static Type fromCode(int nValue)
        {
            for (Type type: values())
            {
                if (type.getCode() == nValue)
                    return type;
            }
            return NONE;
        }
    }

    public enum ReceivedSource
    {
        NONE(0),
        SERVER(1),
        USER(2);

        private int code;
        ReceivedSource(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public boolean matchesSource(ReceivedSource source)
        {
            return (this.getCode() == source.getCode());
        }

        /**
         * Unknown codes map to NONE rather than failing.
         */
        public static ReceivedSource fromCode(int code)
        {
            for (ReceivedSource source: values())
            {
                if (source.getCode() == code)
                    return source;
            }
            return NONE;
        }
    }


    /**
     * Disposal value meaning the geofence is never disposed.
     */
    @KitLocateInterface
    public static int getDisposalNone() {
        // The same -1 marker is stored as the disposal in resetToDefaults.
        return -1;
    }

    /**
     * Trigger value meaning the geofence triggers every time.
     */
    @KitLocateInterface
    public static int getTriggerAlways() {
        return -1;
    }

    /**
     * Verification value meaning the stored settings are used.
     */
    @KitLocateInterface
    public static int getVerificationDefault() {
        return -1;
    }

    /**
     * Radius value meaning the default radius from the settings is used.
     */
    @KitLocateInterface
    public static float getRadiusDefault() {
        // setPushRadius turns every negative value into this marker.
        return -1f;
    }


    public boolean isCurrentlyActive()
    {
        return isActive();
    }

    /** Checks whether geofence is active:
     * it has not expired and its disposal counter is not exhausted.
     */

    @KitLocateInterface
    public boolean isActive()
    {
        // Active means no expiration (-1) or now at or before the expiration, and a disposal other
        // than 0. With expiration 1000, now 1000 is active and now 1001 is not. Disposal -1 (never
        // disposed) keeps it active.
        return (getExpirationDateInMillisecondsSince1970() == -1 /* No disposal date */
                || AppUtils.getTimestamp() <= getExpirationDateInMillisecondsSince1970()) // Still valid
                && getDisposal() != 0;
    }

    /**
     * Number of times to trigger notification
     * 0 = do not trigger.
     * n = the number of positive (triggered) notifications left.
     * -1 = always trigger (never reduced)
     */
    @KitLocateInterface
    public KLGeofence setTrigger(int trigger)
    {
        // Values below -1 are ignored. Setting the current value again leaves the geofence clean.
        if (trigger >= -1) { // -1 = Always trigger.
            if (this.trigger != trigger) {
                this.trigger = trigger;
                dirty = true;
                triggerChanged = true;
            }
        }
        return this;
    }

    @KitLocateInterface
    public int getTrigger()
    {
        return trigger;
    }

    /** Restores the default trigger value once the trigger is exhausted (0).
     * Returns true if it was restored.
     */
    public boolean applyDefaultTrigger()
    {
        // Only a trigger of exactly 0 is restored. If the default is itself 0, this still returns
        // true but the trigger stays at 0.
        if (getTrigger() == 0)
        {
            setTrigger(getTriggerDefaultValue());
            return true;
        }
        return false;
    }

    /** Consume from triggers, both Disposal counter and trigger counters if possible.
     * returns if triggered
     */
    public boolean consumeTrigger()
    {
        // The checks are ordered so that nothing is consumed for an exhausted trigger, an expired
        // or disposed geofence, or one that has never been saved.
        if (this.getTrigger() == 0) {
            return false;
        }
        if (!isActive())
            return false;

        if (!isInDB())
        {
            return false;
        }

        // Only positive counters are decremented; -1 (always / never disposed) is left unchanged.
        // Starting from trigger 1 and disposal 1, one call leaves both at 0, so isActive is false
        // on the next call.
        if (this.getTrigger() > 0) {
            setTrigger(this.getTrigger() - 1);
        }
        if (this.getDisposal() > 0) {
            setDisposal(this.getDisposal() - 1);
        }

        return true;
    }


    private KLGeofence()
    { /* Force use of other constructors */
        resetToDefaults();
    }

    /**
     * Reads the row the cursor currently points at and does not move the cursor.
     * getColumnIndexOrThrow raises IllegalArgumentException when a column is missing;
     * listFromCursor catches that per row.
     */
    public KLGeofence(Cursor cGeofence) throws IllegalArgumentException
    {
        resetToDefaults();

        // Fields are assigned directly rather than through the setters. The setters would mark
        // fields as changed, and the latitude, longitude and radius setters would also clear the
        // stored in / out dates and the intermediate counter that this row is loading.
        this.primaryId = cGeofence.getLong(cGeofence.getColumnIndexOrThrow("_id"));
        this.serverId = cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_ServerUniqueID"));
        this.userId = cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_UserUniqueID"));
        this.group = cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_Group"));
        this.additionalInfo = cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_AdditionalInfo"));
        // setTypeCode and setReceivedCode are used here because setType would also overwrite the
        // trigger and clear the in / out tracking loaded from the row. An unknown code maps to
        // NONE.
        this.setTypeCode(cGeofence.getInt(cGeofence.getColumnIndex("f_int_Type")));
        this.latitude = cGeofence.getFloat(cGeofence.getColumnIndexOrThrow("f_flt_Latitude"));
        this.longitude = cGeofence.getFloat(cGeofence.getColumnIndexOrThrow("f_flt_Longitude"));
        this.pushRadiusInMeters = cGeofence.getFloat(cGeofence.getColumnIndexOrThrow("f_flt_RadiusPushInMeters"));
        this.nearRadiusInMeters = cGeofence.getFloat(cGeofence.getColumnIndexOrThrow("f_flt_RadiusNearInMeters"));
        this.inVerificationCounter = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_InVerificationsCounter"));
        this.inVerificationTimeInSeconds = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_InVerificationTimeInSeconds"));
        this.outVerificationCounter = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_OutVerificationsCounter"));
        this.outVerificationTimeInSeconds = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_OutVerificationTimeInSeconds"));
        this.inDate = TimeUtil.parseDateTime(cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_InCounter")));
        this.outDate = TimeUtil.parseDateTime(cGeofence.getString(cGeofence.getColumnIndexOrThrow("f_txt_OutCounter")));
        this.intermediateCounter = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_IntermediateCounter"));
        this.disposal = cGeofence.getInt(cGeofence.getColumnIndexOrThrow("f_int_Disposal"));
        this.expirationMillis = cGeofence.getLong(cGeofence.getColumnIndexOrThrow(("f_int_DateForSelfDisposal")));
        this.trigger = cGeofence.getInt(cGeofence.getColumnIndex("f_int_Trigger"));
        this.triggerDefaultValue = cGeofence.getInt(cGeofence.getColumnIndex("f_int_TriggerDefaultValue"));
        this.setReceivedCode(cGeofence.getInt(cGeofence.getColumnIndex("f_int_Received")));

        // A freshly loaded row counts as unchanged, so toContentValues(false) writes nothing until
        // a setter is called. It is still not dirty because _id gave it a primary ID.
        setAllChanged(false);
    }

    /**
     * Appends the geofences read from the cursor to the given list (or a new one)
     * and closes the cursor.
     */

    public static ArrayList<KLGeofence> listFromCursor(Context context, Cursor cursor, ArrayList<KLGeofence> inTheListAlready)
    {
        // Load existing or create reference if needed.
        ArrayList<KLGeofence> listConverted;
        // The list passed in is the one filled and returned; a new list is made only for null. A
        // null cursor returns the list unchanged.
        listConverted = inTheListAlready != null ? inTheListAlready : (new ArrayList<KLGeofence>());

        try {
            if (cursor != null)
            {
                cursor.moveToFirst();
                if(cursor.getCount()>0)
                {
                    // The loop is bounded both by getCount and by moveToNext, so it stops at
                    // whichever ends first.
                    for (int i = 0; i < cursor.getCount(); i++)
                    {
                        // A row with missing columns is logged and skipped, and reading continues
                        // with the next row.
                        try {
                            listConverted.add(new KLGeofence(cursor));
                        } catch (IllegalArgumentException e) {
                            AppUtils.logError(context, "74", e);
                        }
                        if (!cursor.moveToNext())
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure stops reading; rows already added stay in the list.
            AppUtils.logError(context, "75", e);
        }
        // The cursor is always closed here, even after a failure, so callers must not use it
        // afterwards.
        if (cursor != null) // close here.
            cursor.close();
        return listConverted;
    }


    // ========================================================================================== //
    // ========================== Checks if the geofence has its IDs ============================ //
    // ========================================================================================== //

    /**
     * Check if this geofence has a database ID.
     */
    @KitLocateInterface
    public boolean isInDB()
    {
        return hasPrimaryId();
    }
    public boolean hasPrimaryId()
    {
        // -1 means the geofence has never been saved.
        return (primaryId != -1); // Default value is -1.
    }
    public boolean hasUserId()
    {
        // An empty string means no user ID; resetToDefaults starts with "".
        return (!userId.equalsIgnoreCase(""));
    }
    public boolean hasServerId()
    {
        return (!serverId.equalsIgnoreCase(""));
    }

    /*
    Sets the database ID without marking the geofence as dirty.
    */
    public KLGeofence setPrimaryId(long primaryId)
    {
        // The primary ID is deliberately not tracked: it sets no changed flag, does not make the
        // geofence dirty, and is not written by toContentValues.
        if (primaryId != this.primaryId)
        {
            this.primaryId = primaryId;
        }
        return this;
    }

    // ========================================================================================= //
    // ==================== Counter methods for App / User, use with care ======================== //
    // ========================================================================================== //



    /*
     * Times at which the in / out verification started, used to filter out
     * jumps back and forth across the geofence.
     */
    private Date inDate;
    private boolean inDateChanged;
    private Date outDate;
    private boolean outDateChanged;

    public Date getInDate()
    {
        return inDate;
    }
    public KLGeofence setInDate(Date date)
    {
        // A change from null to a date, from a date to null, or to a different date counts as a
        // change. Two nulls do not.
        if (date == null && inDate == null)
        {
            return this; // No changes
        }
        else if (inDate == null || date == null || !inDate.equals(date))
        {
            inDate = date;
            inDateChanged = true;
            dirty = true;
        }
        return this;
    }
    public Date getOutDate()
    {
        return outDate;
    }
    public KLGeofence setOutDate(Date date)
    {
        // A change from null to a date, from a date to null, or to a different date counts as a
        // change. Two nulls do not.
        if (date == null && outDate == null)
        {
            return this; // No changes
        }
        else if (outDate == null || date == null || !outDate.equals(date))
        {
            outDate = date;
            outDateChanged = true;
            dirty = true;
        }
        return this;
    }


    /**
     * In-between counter.
     */
    public int getIntermediateCounter()
    {
        return intermediateCounter;
    }
    public KLGeofence setIntermediateCounter(int counter)
    {
        if (intermediateCounter != counter)
        {
            intermediateCounter = counter;
            intermediateChanged = true;
            dirty = true;
        }
        return this;
    }


    /**
     * True once the in verification time has passed since the in date, less the jump barrier.
     */
    @KitLocateInterface
    public boolean isIn(Context context, long lTimeNowInMilliseconds, long lBarrierForJumpInMilliseconds)
    {
        // The in date must be set before this is called, or getTime() throws. checkIn guarantees
        // this. For example, with 3 verifications of 10 s and a 5000 ms jump barrier, 30000 - 5000
        // = 25000 ms must have passed since the in date. When the counter resolves to 0, the
        // required time is negative and the check passes at once.
        long counterInMilliseconds = getInDate().getTime();
        // Restart counting if the clock went backwards
        if (lTimeNowInMilliseconds < counterInMilliseconds)
        {
            // After a backward clock jump, the in date restarts at now and this call reports
            // false.
            this.setInDate(new Date(lTimeNowInMilliseconds));
        }
        else if (lTimeNowInMilliseconds - counterInMilliseconds >= (TimeUtil.secondsToMillis(
                this.getInVerificationCounter(context) * this.getInVerificationTimeInSeconds(context)))
                - lBarrierForJumpInMilliseconds)
        {
            return true;
        }
        return false;
    }
    /**
     * True once the out verification time has passed since the out date, less the jump barrier.
     */
    @KitLocateInterface
    public boolean isOut(Context context, long lTimeNowInMilliseconds, long lBarrierForJumpInMilliseconds)
    {
        // The out date must be set before this is called, or getTime() throws. checkOut guarantees
        // this. The required time is counter × seconds per verification in milliseconds, minus the
        // jump barrier.
        long counterOutMilliseconds = getOutDate().getTime();
        // Restart counting if the clock went backwards
        if (lTimeNowInMilliseconds < counterOutMilliseconds)
        {
            // After a backward clock jump, the out date restarts at now and this call reports
            // false.
            this.setOutDate(new Date(lTimeNowInMilliseconds));
        }
        else if (lTimeNowInMilliseconds - counterOutMilliseconds >= (TimeUtil.secondsToMillis(
                this.getOutVerificationCounter(context) * this.getOutVerificationTimeInSeconds(context)))
                - lBarrierForJumpInMilliseconds)
        {
            return true;
        }
        return false;
    }


    // ========================================================================================== //
    // ================================== Methods ============================================ //
    // ========================================================================================== //


    /**
     * Records an in reading; returns true once being in is verified.
     */
    public boolean checkIn(Context context, long lTimeNowInMilliseconds, long lBarrierForJumpInMilliseconds)
    { /* Will reset intermediate counter */
        // The first in reading starts the verification clock. Later readings keep the original in
        // date, so the time required by isIn is measured from the first reading.
        if (getInDate() == null)
        { /* Initialize with zero readings */
            setInDate(new Date(lTimeNowInMilliseconds));
        }
        // Any in reading ends a run of in-between readings.
        setIntermediateCounter(0);
        if (isIn(context, lTimeNowInMilliseconds, lBarrierForJumpInMilliseconds))
        {
            // Once in is verified, the out clock is cleared so that a later out verification
            // starts from zero. The in date is kept.
            setOutDate(null);
            return true;
        }
        return false;
    }
    /**
     * Records an out reading; returns true once being out is verified.
     */
    public boolean checkOut(Context context, long lTimeNowInMilliseconds, long lBarrierForJumpInMilliseconds)
    { /* Will reset intermediate counter */
        // The first out reading starts the verification clock. Later readings keep the original
        // out date.
        if (getOutDate() == null)
        { /* Initialize with zero readings */
            setOutDate(new Date(lTimeNowInMilliseconds));
        }
        setIntermediateCounter(0);
        if (isOut(context, lTimeNowInMilliseconds, lBarrierForJumpInMilliseconds))
        {
            // Once out is verified, the in clock is cleared so that a later in verification starts
            // from zero.
            setInDate(null);
            return true;
        }
        return false;
    }


    /** Counts an in-between reading and returns true while the in-between
     * counter is still below the configured limit.
     */
    public boolean advanceIntermediate(Context context)
    {
        // The counter is raised before the comparison. With a limit of 3, the first and second
        // calls return true and the third returns false.
        setIntermediateCounter(this.getIntermediateCounter() + 1);
        LocationDatabase db = new LocationDatabase(context);
        final int limit = db.getGlbInt(KLConstants.INTERMEDIATE_COUNTER_LIMIT);
        return (this.getIntermediateCounter() < limit);
    }


    // ========================================================================================== //
    // ================================== Constructors ========================================== //
    // ========================================================================================== //



    public KLGeofence setAllChanged(boolean yesOrNo)
    {
        // This includes the dirty flag. Any new changed flag must also be added here, or loading
        // from the database will leave it stale.
        dirty = yesOrNo;
        serverIdChanged = yesOrNo;
        userIdChanged = yesOrNo;
        groupChanged = yesOrNo;
        this.typeChanged = yesOrNo;
        this.latitudeChanged = yesOrNo;
        this.longitudeChanged = yesOrNo;
        this.pushRadiusChanged = yesOrNo;
        this.nearRadiusChanged = yesOrNo;
        this.inCounterChanged = yesOrNo;
        this.inTimeChanged = yesOrNo;

        this.outCounterChanged = yesOrNo;
        this.outTimeChanged = yesOrNo;

        this.inDateChanged = yesOrNo;
        this.outDateChanged = yesOrNo;
        this.intermediateChanged = yesOrNo;
        this.disposalChanged = yesOrNo;
        this.expirationChanged = yesOrNo;
        this.triggerChanged = yesOrNo;

        this.receivedChanged = yesOrNo;
        this.triggerDefaultChanged = yesOrNo;

        this.additionalInfoChanged = yesOrNo;
        return this;
    }

    /**
     * Returns the ID of the geofence assigned by the server.
     * @return The server ID of the geofence, or an empty string if none.
     */
    @KitLocateInterface
    public String getIDServer()
    {
        return serverId;
    }

    /**
     * Location's unique database ID on the device.
     * @return -1 if not set yet
     */
    @KitLocateInterface
    public long getIDPrimary()
    {
        return primaryId;
    }

    /** Create a new empty Geofence and set the radius for geotracking.
     *
     * @param fLatitude
     * @param fLongitude
     * @param fRadius
     * @param geoType - What trigger to use, see KLGeofence.Type
     */
    @KitLocateInterface
    public KLGeofence(float fLatitude, float fLongitude, float fRadius, Type geoType)
    {
        // initLocation resets everything first, so the setters that follow raise the changed flags
        // for the values they set. The received source is USER.
        initLocation(fLatitude, fLongitude, geoType);
        setPushRadius(fRadius);
    }

    /** Create a new empty Geofence.
     * This uses the default radius for geotracking.
     * @param fLatitude
     * @param fLongitude
     * @param geoType - What trigger to use, see KLGeofence.Type
     */
    @KitLocateInterface
    public KLGeofence(float fLatitude, float fLongitude, Type geoType)
    {
        initLocation(fLatitude, fLongitude, geoType);
    }


    private void initLocation(float fLatitude, float fLongitude, Type geoType) {
        // The defaults must be in place before the setters run, because each setter compares
        // against the current field value.
        resetToDefaults();
        setLatitude(fLatitude);
        setLongitude(fLongitude);
        setType(geoType);
        setReceived(ReceivedSource.USER);
    }

    // ========================================================================================== //
    // ==================================== Save and load  ====================================== //
    // ========================================================================================== //
    /**
     * Checks if a save is needed.
     */
    @KitLocateInterface
    public boolean isDirty()
    {
        // A geofence that has never been saved (primary ID -1) always needs a save, whatever the
        // flags say.
        return dirty || (primaryId == -1); // Unsaved geofences count as dirty
    }

    /**
     * Saves this geofence through KLLocation.addGeofence.
     * @param context used for saving.
     * @return false if it could not be saved.
     */
    @KitLocateInterface
    public boolean save(Context context)
    {
        return (KLLocation.addGeofence(context, this));
    }

    // ========================================================================================== //
    //                                        User / Server ID                                    //
    // ========================================================================================== //

    /** The unique ID of the geofence as set by the app developer. */
    private String userId;
    private boolean userIdChanged;


    /**
     * Returns users unique ID set to this location.
     * @return A unique ID from your app.
     */
    @KitLocateInterface
    public String getIDUser()
    {
        return userId;
    }

    /** Set the ID of the location for storage of Geofence in a database that you control on your server.
     *
     * @param strUniqueID
     * @return Chain-able method geofence.
     */
    @KitLocateInterface
    public KLGeofence setIDUser(String strUniqueID)
    {
        if (strUniqueID != null)
        {
            // A null argument is ignored. The comparison ignores case, so an ID that differs only
            // in letter case is not stored.
            if (userId == null || (!strUniqueID.equalsIgnoreCase(this.userId)))
            {
                this.userId = strUniqueID;
                userIdChanged = true;
                dirty = true;
            }
        }
        return this;
    }



    // ========================================================================================== //
    // ================================== Type, IN / OUT ======================================= //
    // ========================================================================================== //
    private Type type;
    private boolean typeChanged;
    /**
     * Returns the current Type of trigger, IN or OUT.
     *
     * @return The Geofence.Type.IN or OUT
     */
    @KitLocateInterface
    public Type getType()
    {
        return type;
    }
    /**
     * Set the geofence type, e.g. (IN) when user enters radius or (OUT) when leaving
     *
     * @param type
     * @return Chain-able method geofence.
     */
    public KLGeofence setType(Type type)
    {
        // The type must not be null. Setting the same type does nothing, so the trigger and the
        // tracking are only reset on a real change.
        if (!type.matchesType(this.type)) {
            this.type = type;
            dirty = true;
            typeChanged = true;
            // 1 - set triggers
            if (type.matchesType(Type.IN))
                setTrigger(1);
            else if (type.matchesType(Type.OUT))
                setTrigger(0);
            // 2 - reset active fields
            resetDependentFields();
        }
        return this;
    }
    public KLGeofence setTypeCode(int dbValue)
    { // Used when reading from the database, so nothing is marked as changed.
        type = Type.fromCode(dbValue);
        return this;
    }

    // ========================================================================================== //
    //                                        User / Server                                       //
    // ========================================================================================== //
    /** The source from which the geofence was received. */
    private ReceivedSource received;
    private boolean receivedChanged;

    public KLGeofence setReceivedCode(int code)
    {
        received = ReceivedSource.fromCode(code);
        return this;
    }

    /**
     * Returns the source of the geofence, either from the server or from the user's app.
     * @return A Geofence.ReceivedSource value whether this geofence is from the user or the server.
     */
    public ReceivedSource getReceived()
    {
        return received;
    }

    /**
     * Checks if the geofence is from the server.
     * @return true if the geofence was received from the server.
     */
    @KitLocateInterface
    public boolean isFromServer()
    {
        return (received.matchesSource(ReceivedSource.SERVER));
    }

    /**
     * Checks if geofence is from user / device
     * @return true if the geofence was created by the user.
     */
    @KitLocateInterface
    public boolean isFromUser()
    {
        return (received.matchesSource(ReceivedSource.USER));
    }

    public KLGeofence setReceived(ReceivedSource received)
    {
        // The argument must not be null. Setting the same source again does nothing.
        if (!received.matchesSource(this.received))
        {
            this.received = received;
            dirty = true;
            receivedChanged = true;
        }
        return this;
    }

    // ========================================================================================= //
    // ================================== Latitude / Longitude ================================= //
    // ========================================================================================= //

    /**
     * Returns the latitude of the geofence.
     * @return latitude coordinate.
     */
    @KitLocateInterface
    public float getLatitude()
    {
        return latitude;
    }
    /**
     * The latitude coordinate for the geofence.
     * @param latitude
     * @return Chain-able method
     */
    @KitLocateInterface
    public KLGeofence setLatitude(float latitude)
    {
        // Any actual move clears the in / out tracking, because it was measured against the old
        // position.
        if (latitude != this.latitude) {
            this.latitude = latitude;
            dirty = true;
            latitudeChanged = true;
            // Moving the geofence resets its in / out tracking
            resetDependentFields();
        }
        return this;
    }

    /**
     * Get the longitude for the geofence.
     * @return the longitude set.
     */
    @KitLocateInterface
    public float getLongitude()
    {
        return longitude;
    }
    /**
     * The longitude coordinate for the geofence.
     * @param longitude
     * @return Chain-able method
     */
    @KitLocateInterface
    public KLGeofence setLongitude(float longitude)
    {
        if (longitude != this.longitude) {
            this.longitude = longitude;
            dirty = true;
            longitudeChanged = true;
            // Moving the geofence resets its in / out tracking
            resetDependentFields();
        }
        return this;
    }

    private float latitude;
    private float longitude;
    private boolean latitudeChanged;
    private boolean longitudeChanged;

    // ========================================================================================== //
    //                                  Radius - default values                                   //
    // ========================================================================================== //
    private float pushRadiusInMeters;
    private boolean pushRadiusChanged;
    /** The push range for the geofence in meters, or the default from the settings. */
    @KitLocateInterface
    public float getPushRadiusInMeters(Context context)
    {
        // -1 is the default marker set by setPushRadius and resetToDefaults. Each call opens the
        // settings database to read the default.
        if (pushRadiusInMeters == -1)
        { /* Get from settings. */
            LocationDatabase locationDB = new LocationDatabase(context);
            return locationDB.getGlbFloat(KLConstants.DEFAULT_PUSH_RADIUS);
        }
        return pushRadiusInMeters;
    }

    /** The push range for the geofence.
     * NOTE: when a new radius value is set - the in / out dates and the intermediate counter are reset.
     *
     * @param radiusPushInMeters the push range, negative values use the default.
     * @return Chain-able method.
     */
    @KitLocateInterface
    public KLGeofence setPushRadius(float radiusPushInMeters)
    { /* Fix false values */
        // Every negative radius is normalised to the single default marker, so -5 and -1 both mean
        // "use DEFAULT_PUSH_RADIUS".
        if (radiusPushInMeters < 0) radiusPushInMeters = -1f; /* Use default */
        if (radiusPushInMeters != pushRadiusInMeters)
        {
            pushRadiusInMeters = radiusPushInMeters;
            dirty = true;
            pushRadiusChanged = true;
            // Changing the radius resets the in / out tracking
            resetDependentFields();
        }
        return this;
    }

    private float nearRadiusInMeters;
    private boolean nearRadiusChanged;

    /**
     * Clears the in / out dates and the intermediate counter.
     * @return Chain-able method.
     */
    private KLGeofence resetDependentFields()
    {
        // These go through the setters, so the changed flags and the dirty flag are raised only
        // when a value actually changes.
        this.setInDate(null);
        this.setOutDate(null);
        setIntermediateCounter(0);
        return this;
    }



    // ======================================= Trigger ========================================== //
    private int triggerDefaultValue;
    private boolean triggerDefaultChanged = false;


    /** Assign the default trigger value, restored once the trigger is exhausted.
     * @param nTriggerValue how many times to allow it to trigger.
     * @return Chain-able method.
     */
    @KitLocateInterface
    public KLGeofence setTriggerDefaultValue (int nTriggerValue) {
        if (nTriggerValue != triggerDefaultValue)
        {
            triggerDefaultValue = nTriggerValue;
            triggerDefaultChanged = true;
            dirty = true;
        }
        return this;
    }

    /** Returns value for automatic reset of trigger once it's exhausted.
     *
     * @return the default trigger value.
     */
    @KitLocateInterface
    public int getTriggerDefaultValue()
    {
        return triggerDefaultValue;
    }


    // ============================ Additional Info ============================================== //

    private String additionalInfo;
    private boolean additionalInfoChanged = false;
    @KitLocateInterface
    public String getAdditionalInfo()
    {
        return this.additionalInfo;
    }
    @KitLocateInterface
    public KLGeofence setAdditionalInfo (String strValue)
    {
        // The argument must not be null. A value that differs only in letter case is not stored.
        if (!strValue.equalsIgnoreCase(this.additionalInfo))
        {
            this.additionalInfo = strValue;
            this.additionalInfoChanged = true;
            this.dirty = true;
        }
        return this;
    }

    // ========================================================================================== //
    // ================================ Verification Settings / Counters ======================== //
    // ========================================================================================== //
    private int outVerificationCounter;	// counter for a geofence
    private boolean outCounterChanged;
    /**
     * Return how many verifications are needed before stamping out, or use 'default' settings
     *
     * @return counter OUT-verification value incl. default value
     */
    @KitLocateInterface
    public int getOutVerificationCounter(Context context)
    {
        if (outVerificationCounter == -1)
        { // Not set, get setting
            LocationDatabase locationDB = new LocationDatabase(context);
            // When the counter is unset, the default applies only if verification in any direction
            // is enabled, the type is IN, or the trigger is exhausted. Otherwise leaving needs no
            // verification (0).
            if (locationDB.getGlbBoolean(KLConstants.VERIFY_ANY_DIRECTION) || this.getType().matchesType(Type.IN) || (this.getTrigger() == 0))
            {
                return locationDB.getGlbInt(KLConstants.DEFAULT_OUT_VERIFICATION_COUNTER);
            }
            else return 0;
        }
        return outVerificationCounter;
    }

    /**
     * Set how many verifications are needed before stamping out, or use -1 to
     * use the default settings.
     *
     * @param verificationNumber the number of verifications.
     * @return Location
     */
    @KitLocateInterface
    public KLGeofence setOutVerificationCounter(int verificationNumber)
    { /* Allow for -1 - auto for easier use. Don't update if same */
        // Accepts 0 and above, or -1 for the stored default. Values below -1 are ignored without
        // any change.
        if (((verificationNumber >= 0) || (verificationNumber == -1)) && (outVerificationCounter != verificationNumber))
        {
            outVerificationCounter = verificationNumber;
            dirty = true;
            outCounterChanged = true;
        }
        return this;
    }

    private int outVerificationTimeInSeconds; // Seconds per out verification.
    private boolean outTimeChanged;
    /**
     * Returns how much time in seconds each out verification takes, or the default setting.
     */
    @KitLocateInterface
    public int getOutVerificationTimeInSeconds(Context context)
    {
        if (outVerificationTimeInSeconds == -1)
        { // Get setting
            LocationDatabase locationDB = new LocationDatabase(context);
            return locationDB.getGlbInt(KLConstants.DEFAULT_OUT_VERIFICATION_TIME);
        }
        return this.outVerificationTimeInSeconds;
    }

    /**
     * Set how much time in seconds each out verification takes.
     *
     * @param verificationTimeInSeconds time per verification, must be positive.
     * @return Location
     */
    @KitLocateInterface
    public KLGeofence setOutVerificationTime(int verificationTimeInSeconds) {
        // Only positive values are taken; zero and -1 are ignored.
        if ((verificationTimeInSeconds > 0) && (this.outVerificationTimeInSeconds != verificationTimeInSeconds))
        {
            this.outVerificationTimeInSeconds = verificationTimeInSeconds;
            dirty = true;
            outTimeChanged = true;
        }
        return this;
    }

    // ============================================================= //

    private int inVerificationCounter; // The number used to verify If the user is inside the trigger radius.
    private boolean inCounterChanged;
    @KitLocateInterface
    public int getInVerificationCounter(Context context)
    {
        if (inVerificationCounter == -1)
        { // Not set, get setting
            LocationDatabase locationDB = new LocationDatabase(context);
            // When the counter is unset, the default applies only if verification in any direction
            // is enabled, the type is OUT, or the trigger is exhausted. Otherwise entering needs
            // no verification (0).
            if (locationDB.getGlbBoolean(KLConstants.VERIFY_ANY_DIRECTION) || this.getType().matchesType(Type.OUT) || (this.getTrigger() == 0))
            {
                return locationDB.getGlbInt(KLConstants.DEFAULT_IN_VERIFICATION_COUNTER);
            }
            else return 0;
        }
        return inVerificationCounter;
    }
    @KitLocateInterface
    public KLGeofence setInVerificationCounter(int verificationNumber) {
        // Accepts 0 and above, or -1 for the stored default. Values below -1 are ignored without
        // any change.
        if (((verificationNumber >= 0) || (verificationNumber == -1)) && (inVerificationCounter != verificationNumber))
        {
            inVerificationCounter = verificationNumber;
            dirty = true;
            inCounterChanged = true;
        }
        return this;
    }

    private int inVerificationTimeInSeconds; // Seconds per in verification.
    private boolean inTimeChanged;
    @KitLocateInterface
    public int getInVerificationTimeInSeconds(Context context)
    {
        if (inVerificationTimeInSeconds == -1)
        { // Get setting
            LocationDatabase locationDB = new LocationDatabase(context);
            return locationDB.getGlbInt(KLConstants.DEFAULT_IN_VERIFICATION_TIME);
        }
        return this.inVerificationTimeInSeconds;
    }
    @KitLocateInterface
    public KLGeofence setInVerificationTime(int verificationTimeInSeconds) {
        // Only positive values are taken; zero and -1 are ignored.
        if ((verificationTimeInSeconds > 0) && (this.inVerificationTimeInSeconds != verificationTimeInSeconds))
        {
            this.inVerificationTimeInSeconds = verificationTimeInSeconds;
            dirty = true;
            inTimeChanged = true;
        }
        return this;
    }

    private int intermediateCounter;
    private boolean intermediateChanged;


    // ========================================================================================== //
    // ======================================== Disposal ======================================== //
    // ========================================================================================== //
    /** Number of triggers left before the geofence is disposed. */
    private int disposal;
    private boolean disposalChanged;
    /**
     * The number of triggers left before the geofence is disposed.
     * @return disposal counter.
     */
    @KitLocateInterface
    public int getDisposal()
    {
        return disposal;
    }

    /** Sets the number of triggers after which the geofence is disposed.
     *
     * @param disposal >0 = number of triggers left, 0 = disposed, -1 = never disposed.
     * @return geofence.
     */
    @KitLocateInterface
    public KLGeofence setDisposal(int disposal)
    {
        if (disposal >= -1)
        {
            if (this.disposal != disposal)
            {
                this.disposal = disposal;
                dirty = true;
                disposalChanged = true;
            }
        }
        return this;
    }

    private long expirationMillis;
    private boolean expirationChanged;
    /**
     * Returns the date of expiration of the geofence, or -1 if none.
     */
    @KitLocateInterface
    public long getExpirationDateInMillisecondsSince1970()
    {
        return expirationMillis;
    }
    /**
     * Returns the date of expiration of the geofence, or null if none.
     */
    @KitLocateInterface
    public Date getExpirationDate()
    {
        // Both -1 and any other negative value give null.
        return expirationMillis != -1 && expirationMillis >= 0
                ? new Date(expirationMillis)
                : null;
    }
    public KLGeofence setExpirationMillis(long timestampInMilliseconds)
    {
        // Accepts -1 (no expiration) or any non-negative timestamp. For example, -5 with a stored
        // value of 1000 leaves 1000 unchanged.
        if (timestampInMilliseconds == -1 || (timestampInMilliseconds >= 0))
        {
            if (timestampInMilliseconds != this.expirationMillis)
            {
                this.expirationMillis = timestampInMilliseconds;
                dirty = true;
                expirationChanged = true;
            }
        }
        else
        {
            // Invalid input only clears an invalid stored value
            if (this.expirationMillis != -1 && this.expirationMillis < 0)
            {
                this.expirationMillis = -1;
                dirty = true;
                expirationChanged = true;
            }
        }
        return this;
    }


    /**
     * Removes the expiration time from the geofence.
     * @return the geofence without expiration date.
     */
    @KitLocateInterface
    public KLGeofence removeExpirationDate()
    {
        setExpirationMillis(-1);
        return this;
    }

    // ========================================================================================== //
    // ================================ Group ID Settings  ====================================== //
    // ========================================================================================== //
    private String group;
    private boolean groupChanged;
    @KitLocateInterface
    public String getGroup()
    {
        return this.group;
    }
    @KitLocateInterface
    public KLGeofence setGroup (String group)
    {
        if (group != null)
        {
            // A null argument is ignored. The comparison ignores case, so a group that differs
            // only in letter case is not stored.
            if (this.group == null || (!group.equalsIgnoreCase(this.group)))
            {
                this.group = group;
                dirty = true;
                groupChanged = true;
            }
        }
        return this;
    }

    private void resetToDefaults() {
        // The flags are cleared first; the direct field writes below do not touch them.
        setAllChanged(false);

        primaryId = -1;
        serverId = "";
        userId = "";
        group = "";

        latitude = -6488.0f;
        longitude = -6488.0f;
        additionalInfo = "";
        type = Type.NONE;

        nearRadiusInMeters = getRadiusDefault();
        pushRadiusInMeters = getRadiusDefault();
        inDate = null;
        outDate = null;
        intermediateCounter = 0;
        inVerificationTimeInSeconds = getVerificationDefault();
        inVerificationCounter = getVerificationDefault();
        outVerificationTimeInSeconds = getVerificationDefault();
        outVerificationCounter = getVerificationDefault();
        disposal = getDisposalNone();
        expirationMillis = -1;
        trigger = 0;
        // A new geofence starts with no trigger (0) and a default of 1. setType(IN) then sets the
        // trigger to 1.
        triggerDefaultValue = 1;
        received = ReceivedSource.NONE;
    }
    @Override
    @KitLocateInterface
    public String toString()
    {
        String toString = "(KLGeofence";
        toString += " Primary=" + this.primaryId;
        toString += " Server=" + this.serverId;
        toString += " User=" + this.userId;
        toString += " Group=" + this.group;
        toString += " Type=" + this.type.toString();
        toString += " Received=" + this.received.toString();
        toString += " Latitude=" + String.valueOf(this.latitude);
        toString += " Longitude=" + String.valueOf(this.longitude);
        toString += " Push=" + String.valueOf(this.pushRadiusInMeters);
        toString += " Near=" + String.valueOf(this.nearRadiusInMeters);
        toString += " InCounter=" + String.valueOf(this.inVerificationCounter);
        toString += " InSeconds=" + String.valueOf(this.inVerificationTimeInSeconds);
        toString += " OutCounter=" + String.valueOf(this.outVerificationCounter);
         toString += " OutSeconds=" + String.valueOf(this.outVerificationTimeInSeconds);
        toString += " CounterIn=" + String.valueOf(this.inDate);
        toString += " CounterOut=" + String.valueOf(this.outDate);
        toString += " CounterIntermediate=" + String.valueOf(this.intermediateCounter);

        toString += " Trigger=" + String.valueOf(this.trigger);
        toString += " TriggerDefault=" + String.valueOf(this.triggerDefaultValue);

        toString += " Disposal=" + String.valueOf(this.disposal);
        toString += " DisposalDate=" + String.valueOf(this.expirationMillis);
        toString += " AdditionalInfo=" + this.additionalInfo;
        return toString + ")";
    }



    private boolean dirty;

    /** The unique server ID of the geofence as set by the server. */
    private String serverId;
    private boolean serverIdChanged;

    /** Main database ID of the Geofence */
    private long primaryId;



    // ========================================================================================== //
    // =============================== Trigger methods, accessible hidden  ====================== //
    // ========================================================================================== //
    private int trigger;
    private boolean triggerChanged = false;


    // ========================================================================================== //
    // ===================================== Changed flags ====================================== //
    // ========================================================================================== //

    public boolean isServerIdChanged()
    {
        return serverIdChanged;
    }

    public boolean isUserIdChanged()
    {
        return userIdChanged;
    }

    public boolean isGroupChanged()
    {
        return groupChanged;
    }

    public boolean isTypeChanged()
    {
        return typeChanged;
    }

    public boolean isLatitudeChanged()
    {
        return latitudeChanged;
    }

    public boolean isLongitudeChanged()
    {
        return longitudeChanged;
    }

    public boolean isPushRadiusChanged()
    {
        return pushRadiusChanged;
    }

    public boolean isNearRadiusChanged()
    {
        return nearRadiusChanged;
    }

    public boolean isInCounterChanged()
    {
        return inCounterChanged;
    }

    public boolean isInTimeChanged()
    {
        return inTimeChanged;
    }

    public boolean isInDateChanged()
    {
        return inDateChanged;
    }

    public boolean isOutDateChanged()
    {
        return outDateChanged;
    }

    public boolean isIntermediateChanged()
    {
        return intermediateChanged;
    }

    public boolean isDisposalChanged()
    {
        return disposalChanged;
    }

    public boolean isExpirationChanged()
    {
        return expirationChanged;
    }

    public boolean isTriggerChanged()
    {
        return triggerChanged;
    }

    public boolean isReceivedChanged()
    {
        return receivedChanged;
    }

    public boolean isAdditionalInfoChanged()
    {
        return additionalInfoChanged;
    }

    public boolean isOutCounterChanged()
    {
        return outCounterChanged;
    }

    public boolean isOutTimeChanged()
    {
        return outTimeChanged;
    }

    public boolean isTriggerDefaultChanged()
    {
        return triggerDefaultChanged;
    }


    // LOGICAL ASYMMETRIC SETUP
    // IN is at or above the sure positive threshold
    // OUT is at or below the sure negative threshold
    // in-between values are intermediate

    public enum Proximity { IN, OUT, INTERMEDIATE_IN, INTERMEDIATE_OUT, NOT_ACTIVE, NONE }

    /**
     * Checks the basic positioning relative to the geofence for IN / OUT. A verification counter is
     * not used so this value can change rapidly.
     */
    public Proximity getProximity(Context context, LocationDatabase locSettings, KLLocationValue lastPositionFix)
    {
        // An inactive geofence returns NOT_ACTIVE before any distance is computed or any setting
        // is read.
        if (!isActive()) return Proximity.NOT_ACTIVE;

        float overlapRatio = TimeUtil.locationGeofenceOverlap(context, lastPositionFix, this);

        float surePositive = locSettings.getGlbFloat(KLConstants.PROXIMITY_IN_THRESHOLD);
        float intermedPositive = locSettings.getGlbFloat(KLConstants.PROXIMITY_INTERMEDIATE_IN_THRESHOLD);
        float intermedNegative = locSettings.getGlbFloat(KLConstants.PROXIMITY_INTERMEDIATE_OUT_THRESHOLD);
        float surelyNegative = locSettings.getGlbFloat(KLConstants.PROXIMITY_OUT_THRESHOLD);

        // The value from TimeUtil.locationGeofenceOverlap is a closeness score, not a distance: higher values
        // count as IN. IN is tested before OUT, so overlapping thresholds resolve to IN. With
        // thresholds 0.8 / 0.6 / 0.4 / 0.2 (in, intermediate in, intermediate out, out), a score
        // of 0.7 gives INTERMEDIATE_IN, 0.5 and exactly 0.6 give NONE, and 0.3 gives
        // INTERMEDIATE_OUT.
        if (overlapRatio >= surePositive) return Proximity.IN;
        else if (overlapRatio <= surelyNegative) return Proximity.OUT;
        else if (overlapRatio > intermedPositive) return Proximity.INTERMEDIATE_IN;
        else if (overlapRatio < intermedNegative) return Proximity.INTERMEDIATE_OUT;
        else return Proximity.NONE;
    }

}
