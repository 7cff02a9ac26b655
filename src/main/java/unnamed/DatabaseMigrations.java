/*
 * Upgrade steps that KitLocateDatabaseHelper.onUpgrade runs on the open database, each one issuing
 * raw SQL against the db it is given. The steps reshape STA content into JSON array text, mark a
 * fixed set of local settings as user settings, rebuild the POI table through a temporary table,
 * drop the CAT table and add columns to the CAT, TUR and Selection tables. None of these methods
 * checks the schema version itself, so the caller decides which steps run and in what order.
 * hasColumn lets the caller test the schema directly instead of relying on the version.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONArray;

/**
 * Collection of methods responsible for upgrading different database versions
 */
public class DatabaseMigrations
{
    //migrate STA content to new format, put everything in JSONArray format
    static void migrateStaContent(SQLiteDatabase db)
    {
        // Reads every STA row, fetching only the id and the raw content, because the id is enough
        // to target each row for update or delete.
        Cursor c = db.query("KitLocateStaTable",new String[]{"_id","f_txt_Content"}, null,null,null,null,null);
        if(c != null)
        {
            // On an empty table getCount() is 0, so the loop body never runs even though
            // moveToFirst found no row.
            c.moveToFirst();
            // The loop is bounded by the row count and also stops early when moveToNext reports no
            // further row.
            for (int i = 0; i < c.getCount(); i++)
            {
                long itemId = c.getLong(c.getColumnIndexOrThrow("_id"));
                String content = c.getString(c.getColumnIndexOrThrow("f_txt_Content"));

                // toJsonArray returns null only when the stored content is null, so every non-null
                // value, even an empty one, is rewritten rather than deleted.
                content = toJsonArray(content);//convert to json format

                // Non-null content replaces the old value in place; the row is matched by its id
                // passed as a bound argument.
                if(content != null)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("f_txt_Content", content);
                    String whereClause = "_id = ?";
                    String [] whereArgs = {String.valueOf(itemId)};
                    db.update("KitLocateStaTable", cv, whereClause, whereArgs);
                }
                else//no content, remove the row
                {
                    String whereClause = "_id = ?";
                    String [] whereArgs = {String.valueOf(itemId)};
                    // A row whose content column is null is removed, so after this step no STA row
                    // holds null content.
                    db.delete("KitLocateStaTable",whereClause,whereArgs);
                }

                if(!c.moveToNext())
                    break;
            }
            // The cursor is closed once the loop finishes.
            c.close();
        }
    }

    //convert string to JSON array format
    private static String toJsonArray(String s)
    {
        // Stays null for null input so the caller can tell a missing value apart from an empty
        // one.
        String ans = null;
        if(s != null)
        {
            JSONArray arr = new JSONArray();

            // The separator is used as a regular expression, and split drops trailing empty
            // pieces. For example "a!==!==b" becomes ["a","b"], "a!==!==" becomes ["a"], and ""
            // becomes [""].
            String[] split = s.split("!==!==");
            for(String splitted : split)
                arr.put(splitted);
            // Pads the array to two entries, so "a" becomes ["a",""] and "" becomes ["",""];
            // inputs with three or more pieces keep all of them.
            while(arr.length() < 2)//always needs to be at least 2 values
                arr.put("");
            ans = arr.toString();
        }

        return ans;
    }

    //add user settings column and initialize important setting values as such
    static void addUserSettingsColumn(SQLiteDatabase db)
    {
        // Existing rows get NULL in the new column; only the rows listed below are set to 1.
        db.execSQL("ALTER TABLE KitLocateLclTable ADD COLUMN f_int_IsUserSettings integer;");

        // Builds a comma-separated list of setting keys for the SQL IN clause. Only the last key
        // has no trailing comma, so the list stays valid.
        StringBuilder string = new StringBuilder();
        string.append(KLConstants.LOCATION_SERVICE_RUNNING.getKey()).append(",");
        string.append(KLConstants.s.getKey()).append(",");
        string.append(KLConstants.v.getKey()).append(",");
        string.append(KLConstants.w.getKey()).append(",");
        string.append(KLConstants.x.getKey()).append(",");
        string.append(KLConstants.G.getKey()).append(",");
        string.append(KLConstants.P.getKey()).append(",");
        string.append(KLConstants.W.getKey()).append(",");
        string.append(KLConstants.X.getKey()).append(",");
        string.append(KLConstants.Y.getKey()).append(",");
        string.append(KLConstants.Z.getKey()).append(",");
        string.append(KLConstants.aa.getKey()).append(",");
        string.append(KLConstants.ad.getKey()).append(",");
        string.append(KLConstants.ae.getKey()).append(",");
        string.append(KLConstants.af.getKey()).append(",");
        string.append(KLConstants.ag.getKey()).append(",");
        string.append(KLConstants.ax.getKey()).append(",");
        string.append(KLConstants.aS.getKey()).append(",");
        string.append(KLConstants.aV.getKey()).append(",");
        string.append(KLConstants.aZ.getKey()).append(",");
        string.append(KLConstants.ba.getKey()).append(",");
        string.append(KLConstants.bb.getKey()).append(",");
        string.append(KLConstants.bc.getKey()).append(",");
        string.append(KLConstants.bd.getKey()).append(",");
        string.append(KLConstants.be.getKey()).append(",");
        string.append(KLConstants.t.getKey()).append(",");
        string.append(KLConstants.u.getKey()).append(",");
        string.append(KLConstants.bF.getKey());

        // Only rows whose _id is one of the listed keys are marked; all other rows keep NULL in
        // the new column.
        db.execSQL("UPDATE KitLocateLclTable SET f_int_IsUserSettings = 1 WHERE _id IN ("+string.toString()+");");
    }

    //create a temp POI table, copy the data into it, drop the old table and rename the temp table
    static void rebuildPoiTable(SQLiteDatabase db)
    {
        // The order matters. The copy needs both tables to exist, the old table must be dropped
        // before the rename because the target name has to be free, and the temporary table must
        // be renamed last.
        createTempPoiTable(db);
        copyPoiToTemp(db);
        dropPoiTable(db);
        renameTempToPoi(db);
    }

    static void dropCatTable(SQLiteDatabase db)
    {
        // Has no IF EXISTS, so this statement fails if the CAT table is already gone.
        db.execSQL("DROP TABLE KitLocateCatTable");
    }

    /**
     * Checks whether a specific column exists within the given table
     * @param db database where table is found
     * @param tableName name of table within
     * @param columnName name of column to search for
     * @return true if column exists in table, false otherwise
     */
    static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName)
    {
        // LIMIT 1 is enough because the cursor's column names are known even when the table has no
        // rows. The table name is placed directly into the SQL string.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 1",null);
        try {
            // getColumnIndex returns -1 when the column is absent. The finally block closes the
            // cursor on both the true and the false result.
            return cursor.getColumnIndex(columnName) != -1;
        } finally {
            cursor.close();
        }
    }

    static void addCatNetworkColumns(SQLiteDatabase db)
    {
        // The three columns are added as nullable with no default, so rows that already exist hold
        // NULL in them.
        db.execSQL("ALTER TABLE KitLocateCatTable ADD COLUMN f_txt_NetworkOperator text;");
        db.execSQL("ALTER TABLE KitLocateCatTable ADD COLUMN f_txt_NetworkType text;");
        db.execSQL("ALTER TABLE KitLocateCatTable ADD COLUMN f_int_SignalStrength integer;");
    }

    static void addWalkingDetectionColumns(SQLiteDatabase db)
    {
        // SQLite only allows adding a NOT NULL column when it has a non-null default, so DEFAULT 0
        // is required here and existing TUR rows become 0.
        db.execSQL("ALTER TABLE KitLocateTurTable ADD COLUMN f_int_IntensiveWalkingDetection integer not null DEFAULT 0;");

        db.execSQL("ALTER TABLE KitLocateSelectionTable ADD COLUMN f_int_WalkingDetectionWindow integer DEFAULT 0;");
    }

    static void addForceIterationColumns(SQLiteDatabase db)
    {
        // Same pattern as the walking detection step: the TUR column is NOT NULL with default 0,
        // and the Selection column is nullable with default 0.
        db.execSQL("ALTER TABLE KitLocateTurTable ADD COLUMN f_int_ForceIteration integer not null DEFAULT 0;");

        db.execSQL("ALTER TABLE KitLocateSelectionTable ADD COLUMN f_int_ForceIteration integer DEFAULT 0;");
    }

    private static void renameTempToPoi(SQLiteDatabase db)
    {
        // The temporary table takes over the POI name, so later code sees the rebuilt schema under
        // the usual table name.
        db.execSQL("ALTER TABLE FEN_TEMP RENAME TO KitLocatePoiTable");
    }

    private static void dropPoiTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE KitLocatePoiTable");
    }

    private static void copyPoiToTemp(SQLiteDatabase db)
    {
        // Copies every column except _id, so AUTOINCREMENT assigns fresh ids. The NOT NULL columns
        // f_txt_InCounter and f_txt_OutCounter are filled with empty strings instead of being
        // copied.
        db.execSQL("INSERT INTO FEN_TEMP (f_txt_ServerUniqueID , f_txt_UserUniqueID , f_txt_Group , f_txt_AdditionalInfo , f_int_Type , f_flt_Latitude , f_flt_Longitude , f_flt_RadiusPushInMeters , f_flt_RadiusNearInMeters , f_int_InVerificationsCounter , f_int_InVerificationTimeInSeconds , f_int_OutVerificationsCounter , f_int_OutVerificationTimeInSeconds , f_txt_InCounter , f_txt_OutCounter , f_int_IntermediateCounter , f_int_Disposal , f_int_DateForSelfDisposal , f_int_Trigger , f_int_TriggerDefaultValue , f_int_Received) SELECT f_txt_ServerUniqueID , f_txt_UserUniqueID , f_txt_Group , f_txt_AdditionalInfo , f_int_Type , f_flt_Latitude , f_flt_Longitude , f_flt_RadiusPushInMeters , f_flt_RadiusNearInMeters , f_int_InVerificationsCounter , f_int_InVerificationTimeInSeconds , f_int_OutVerificationsCounter , f_int_OutVerificationTimeInSeconds , '' , '' , f_int_IntermediateCounter , f_int_Disposal , f_int_DateForSelfDisposal , f_int_Trigger , f_int_TriggerDefaultValue , f_int_Received FROM KitLocatePoiTable");
    }

    //temporary table with the POI table scheme
    private static void createTempPoiTable(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets an existing FEN_TEMP stay as it is. Its columns match the POI table
        // that onCreate defines.
        db.execSQL("create table if not exists FEN_TEMP (" +
                "_id integer primary key autoincrement, " +
                "f_txt_ServerUniqueID text not null, " +
                "f_txt_UserUniqueID text not null, " +
                "f_txt_Group text not null, " +
                "f_txt_AdditionalInfo text not null, " +
                "f_int_Type integer not null, " +

                "f_flt_Latitude float not null, " +
                "f_flt_Longitude float not null, " +

                "f_flt_RadiusPushInMeters float not null, " +
                "f_flt_RadiusNearInMeters float not null, " +

                "f_int_InVerificationsCounter integer not null, " +
                "f_int_InVerificationTimeInSeconds integer not null, " +
                "f_int_OutVerificationsCounter integer not null, " +
                "f_int_OutVerificationTimeInSeconds integer not null, " +
                "f_txt_InCounter text not null, " +
                "f_txt_OutCounter text not null, " +
                "f_int_IntermediateCounter integer not null, " +

                "f_int_Disposal integer not null, " +
                "f_int_DateForSelfDisposal integer not null, " +
                "f_int_Trigger integer not null, " +
                "f_int_TriggerDefaultValue integer not null, " +
                "f_int_Received integer not null" +
                ");");
    }
}
