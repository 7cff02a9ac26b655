/*
 * Opens the KitLocateDatabase file at schema version 10 and creates or upgrades its seven tables.
 * onUpgrade runs version-gated steps from DatabaseMigrations, and after each upgrade it calls
 * onCreate, whose IF NOT EXISTS statements recreate any table that is missing. The upgrade is then
 * logged through LocationDatabase.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
Helper for creating and updating the database tables.
 */
public class KitLocateDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this value with the version stored in the database file and calls
     * onUpgrade when the stored version is lower.
     */
    private static final int s_ciVersion = 10; //update when updating DB scheme

    public KitLocateDatabaseHelper(Context context) {
        // Passing null as the factory makes SQLite use its default cursor.
        super(context, "KitLocateDatabase", null, s_ciVersion);
    }

    //drop SQL statement for single table
    private String dropTableSql(String tableName) {
        // IF EXISTS means dropping a table that is not there causes no error.
        return "DROP TABLE IF EXISTS " + tableName;
    }

    //drops all the tables
    public void dropAllTables(SQLiteDatabase db) {
        // Drops all seven tables. Tables that are missing are skipped because of IF EXISTS.
        db.execSQL(dropTableSql("KitLocatePoiTable"));
        db.execSQL(dropTableSql("KitLocateStaTable"));
        db.execSQL(dropTableSql("KitLocateCatTable"));
        db.execSQL(dropTableSql("KitLocateGlbTable"));
        db.execSQL(dropTableSql("KitLocateLclTable"));
        db.execSQL(dropTableSql("KitLocateTurTable"));
        db.execSQL(dropTableSql("KitLocateSelectionTable"));
    }

    //creates all tables that do not exist yet
    @Override
    public void onCreate(SQLiteDatabase db)
    {

        //POI TABLE
        db.execSQL("create table if not exists KitLocatePoiTable (" +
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

        //STA TABLE
        db.execSQL("create table if not exists KitLocateStaTable (" +
                "_id integer primary key autoincrement, " +
                "f_int_Type integer not null, " +
                "f_txt_Content text, " +
                "f_txt_Date text not null" +
                ");");

        //CAT TABLE
        db.execSQL("create table if not exists KitLocateCatTable (_id integer primary key, " +
                "f_txt_Time text not null, " +
                "f_txt_ReceiveTime text not null, " +
                "f_int_Internet integer not null, "+
                "f_int_Wifi integer not null, "+

                "f_flt_Latitude float not null, " +
                "f_flt_Longitude float not null, " +
                "f_flt_Accuracy float not null, " +
                "f_flt_Speed float not null, " +
                "f_txt_Provider text not null, " +

                "f_txt_NetworkOperator text not null, " +
                "f_txt_NetworkType text not null, " +
                "f_int_SignalStrength integer not null" +
                ");");

        //GLOBAL SETTINGS TABLE
        db.execSQL("create table if not exists KitLocateGlbTable ("+
                "_id integer primary key, " +
                "f_txt_Value text not null" +
                ");");

        //LOCAL SETTINGS TABLE
        db.execSQL("create table if not exists KitLocateLclTable ("+
                "_id integer primary key, " +
                "f_txt_Value text not null, "+
                "f_int_IsUserSettings integer"+
                ");");

        //TUR TABLE
        db.execSQL("create table if not exists KitLocateTurTable ("+
                "_id integer primary key, " +
                "f_int_LongerLocationWindow integer not null, "+
                "f_int_Critical integer not null, "+
                "f_int_OpenWifi integer not null, "+
                "f_int_OpenGPS integer not null, "+
                "f_int_AvoidIDLE integer not null, "+
                "f_int_HasProblem integer not null, "+
                "f_int_Wait integer not null, "+
                "f_int_LastRunTime integer not null, "+
                "f_int_IntensiveWalkingDetection integer not null, "+ //Added in database version 9
                "f_int_ForceIteration integer not null"+ //Added in database version 10
                ")");

        //SELECTION TABLE
        db.execSQL("create table if not exists KitLocateSelectionTable ("+
                "_id text primary key, " +
                "f_txt_PackageName text not null, "+
                "f_txt_SdkVersion text not null, "+
                "f_int_Master integer not null, "+
                "f_int_ClientScore integer not null, "+
                "f_int_ServerScore integer not null, "+
                "f_int_LongerLocationWindow integer, "+
                "f_int_Critical integer, "+
                "f_int_OpenWifi integer, "+
                "f_int_OpenGPS integer, "+
                "f_int_AvoidIDLE integer, "+
                "f_int_HasProblem integer, "+
                "f_int_Wait integer, "+
                "f_int_LastRunTime integer, "+
                "f_int_WalkingDetectionWindow integer, "+ //Added in database version 9
                "f_int_ForceIteration integer" + //Added in database version 10
                ")");
    }

    //called when updates version without completely destroying the data.
    //procedure for changing previous version data schemes to the new ones, reached from deepest version to highest.

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When the two versions are equal, no migration runs, but onCreate and the upgrade log
        // below still run.
        if(oldVersion != newVersion)
        {
            //if version 1, don't even bother copying, just drop the tables and recreate
            if(oldVersion == 1)
            {
                // Data stored at version 1 is thrown away, and onCreate below rebuilds the tables
                // empty.
                dropAllTables(db);
            }
            else {//version was greater than 1, copy and update values
                if (newVersion >= 3 && oldVersion < 3)
                    dropTableSql("KitLocatePoiTable");//only builds the statement, it is not executed
                if (newVersion >= 5 && oldVersion < 5) {
                    // For versions before 5, the POI table is rebuilt with empty in/out counters.
                    DatabaseMigrations.rebuildPoiTable(db);
                    DatabaseMigrations.dropCatTable(db);
                }
                // This step checks for the column itself rather than the version, so it runs on
                // any upgrade path where the column is still missing.
                if (!DatabaseMigrations.hasColumn(db, "KitLocateLclTable", "f_int_IsUserSettings"))
                    DatabaseMigrations.addUserSettingsColumn(db);
                // Turns each STA content value into JSON array text, and deletes rows whose
                // content is null.
                if (newVersion >= 7 && oldVersion < 7) {
                    //convert STA content to JSON arrays
                    DatabaseMigrations.migrateStaContent(db);
                }
                if (newVersion >= 8 && oldVersion < 8) {
                    // The three network columns are added as nullable, while onCreate declares
                    // them NOT NULL for new installs.
                    DatabaseMigrations.addCatNetworkColumns(db);
                }
                if (newVersion >= 9 && oldVersion < 9) {
                    // Adds the columns that onCreate already includes, as its version 9 notes
                    // show.
                    DatabaseMigrations.addWalkingDetectionColumns(db);
                }
                if (newVersion >= 10 && oldVersion < 10) {
                    // Same as the version 9 step, for the force iteration columns.
                    DatabaseMigrations.addForceIterationColumns(db);
                }
            }
        }
        // Runs after every upgrade. It recreates any dropped table with the current schema, for
        // example all tables on the version 1 path, and leaves existing tables as they are.
        onCreate(db);


        // newVersion is passed before oldVersion.
        LocationDatabase.logUpgrade(db,newVersion,oldVersion);

    }




}
