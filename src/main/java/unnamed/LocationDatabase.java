/*
 * Keeps geofences, two key-value settings tables (Lcl and Glb), statistics rows, a ring of recent
 * locations, feature parameters and selections in one SQLite database reached through a single
 * static handle. openDatabase and closeDatabase count references to that handle, so most methods
 * wrap each query in an open and a close, and beginTransaction holds one extra reference so that
 * nested work joins one transaction. Geofence writes and deletes call updateRadiusSettings, which
 * stores push-radius bounds that getGeofencesToHandle later reads to size its query. Most methods
 * catch their own exceptions and return a default, null, -1 or 0.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;

public class LocationDatabase
{
	private static final String LOG_TAG = LocationDatabase.class.getSimpleName() + " ";
	/**
	 * Used to open the database and passed to the location calls that need a Context.
	 */
	private final Context context;
	/**
	 * Shared by all instances; the handle exists only while this count is above zero.
	 */
	private static int dbOpenCount = 0;
	/**
	 * Nesting level of beginTransaction calls; only the outermost begin and end touch the database
	 * transaction.
	 */
	private static int transactionDepth = 0;
	/**
	 * Read at the outermost endTransaction: when true, the transaction ends without being marked
	 * successful, so SQLite rolls it back. Each outermost begin resets it to false.
	 */
	private static boolean transactionFailed = false;
	/**
	 * Null whenever dbOpenCount is zero, so it may only be used between an openDatabase and its
	 * matching closeDatabase.
	 */
	private static SQLiteDatabase database = null;
	private static KitLocateDatabaseHelper dbHelper = null;

	// Reference counted: the database stays open until the last user closes it.
	private static synchronized void openDatabase(Context context, String sWho)
	{
		// Only the first opener creates the helper and the writable handle; later callers just add
		// a reference.
		if (dbOpenCount == 0)
		{
			dbHelper = new KitLocateDatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		}
		dbOpenCount++;
	}

	/**
	 * A close with no open reference is ignored. The close that brings the count to zero closes
	 * both the handle and the helper and clears them, so the next open builds new ones.
	 */
	private static synchronized void closeDatabase(String sWho)
	{
		if (dbOpenCount > 0)
		{
			dbOpenCount--;
			if (dbOpenCount == 0)
			{
				database.close();
				dbHelper.close();
				database = null;
				dbHelper = null;
			}
		}
	}

	// Nested calls share one transaction, which ends with the outermost call.
	public static synchronized void beginTransaction(Context context, String sWho)
	{
		sWho += "_long";
		// The outermost begin takes a database reference that it holds until the outermost end.
		// Because of it, the open and close pairs inside the transaction never drop the count to
		// zero and never close the handle mid-transaction.
		if (transactionDepth == 0)
		{
			openDatabase(context, sWho);
			transactionFailed = false;
			// openDatabase has to come first, because before it the handle may be null.
			database.beginTransaction();
		}
		transactionDepth++;
	}

	public static synchronized void endTransaction(String sWho)
	{
		sWho += "_long";
		// Surplus end calls at depth zero do nothing, which lets error paths call endTransaction
		// without unbalancing the count.
		if (transactionDepth > 0)
		{
			transactionDepth--;
			if (transactionDepth == 0)
			{
				if (!transactionFailed)
				{
					database.setTransactionSuccessful();
				}
				// The transaction must end before its reference is released; otherwise
				// closeDatabase could close a handle that still has an open transaction.
				database.endTransaction();
				closeDatabase(sWho);
			}
		}
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Opens nothing itself; every instance works through the shared static handle.
	 */
	public LocationDatabase(Context context)
	{
		this.context = context;
	}

	private void logError(String sInfo, Exception e)
	{
	}

	private boolean isNotEmpty(String value)
	{
		// True for any non-null string of length one or more.
		return value != null && !value.equalsIgnoreCase("");
	}

	/**
	 * Builds "SELECT target FROM table WHERE where". Only whereArgs are bound; table, function,
	 * column and where are pasted into the SQL as given. Returns the first column of the first row
	 * as text. If the query fails or returns no rows, defaultValue is returned. A NULL in the
	 * first row is returned as null.
	 */
	public String queryString(String table, String groupFunction,String innerColumn, String where, String[] whereArgs, String defaultValue)
	{
		String sWhere = "";
		if(where != null && !where.equalsIgnoreCase("")){
			sWhere = " WHERE " + where;}

		String stringGetReturn = defaultValue;
		Cursor cursor = null;
		try
		{
			String selectTarget;
			// The target depends on which parts are given. With groupFunction "count" and
			// innerColumn "*" it is "count(*)". With no groupFunction it is the bare column, and
			// with no innerColumn it is the bare function text.
			if (groupFunction == null){
				selectTarget 	= innerColumn;}
			else if (innerColumn == null){
				selectTarget = groupFunction;}
			else{
				selectTarget = groupFunction + "(" + innerColumn + ")";}

			openDatabase(context, "getSelectFromTable");
			try {
				cursor = database.rawQuery("SELECT " + selectTarget + " FROM " + table + sWhere, whereArgs);}
			catch (Exception ex) {}
			if (cursor != null)
			{
				try {
					if (cursor.moveToFirst()){
						stringGetReturn = cursor.getString(0);}}
				catch (Exception ex) {}
				// The cursor is closed before the reference is released, so the handle outlives
				// it.
				cursor.close();
			}
			closeDatabase("getSelectFromTable");
		}
		catch (Exception ex)
		{
			logError("29", ex);
		}
		return stringGetReturn;
	}

	/**
	 * Same query building as queryString, but reads the first column with getLong. Returns
	 * defaultValue when the query fails or yields no row.
	 */
	public long queryLong(String table,String groupFunction, String innerColumn, String where, String[] whereArgs, long defaultValue)
	{
		String sWhere = "";
		if (where != null && !where.equalsIgnoreCase(""))
			sWhere = " WHERE " + where;

		long longGetReturn = defaultValue;
		Cursor cursor = null;
		try
		{
			String selectTarget;
			if (groupFunction == null){
				selectTarget = innerColumn;}
			else if (innerColumn == null){
				selectTarget = groupFunction;}
			else{
				selectTarget = groupFunction + "(" + innerColumn + ")";}

			openDatabase(context, "getSelectFromTable");
			try
			{
				cursor = database.rawQuery("SELECT " + selectTarget + " FROM " + table + sWhere, whereArgs);
			}
			catch (Exception ex) {}
			if (cursor != null)
			{
				try {
					if (cursor.moveToFirst()){
						longGetReturn = cursor.getLong(0);}}
				catch (Exception ex){ logError("30", ex);}
				cursor.close();
			}
			closeDatabase("getSelectFromTable");
		}
		catch (Exception ex)
		{
			logError("31", ex);
		}
		return longGetReturn;
	}

	/**
	 * Counts all geofence rows, with "-1" as the fallback text when the query fails.
	 */
	public long getPoiCount()
	{
		return Long.valueOf(queryString("KitLocatePoiTable","count", "*",null, null,String.valueOf(-1)));

	}

	/**
	 * Imports server geofence rows given as lists of strings. The fields by index are: 0 server
	 * id, 1 user id, 2 type, 3 latitude, 4 longitude, 5 push radius, 6 near radius, 7 and 8
	 * in-verification counter and timeslot, 9 name (stored in f_txt_Group), 10 and 11
	 * out-verification counter and timeslot, 12 trigger, 13 additional info, 14 active flag.
	 * Returns how many rows were stored or skipped as inactive, or -1 if an error escapes.
	 */
	public long importPois(ArrayList<ArrayList<String>> tableData, boolean clearTable)
	{
		try
		{
			long counter = 0;
			// With clearTable set, every server-sourced row is deleted first, which also clears
			// the server POI state setting. Without it, only the rows whose server ids appear in
			// the import are deleted.
			if(clearTable)
				deleteAllFromSource(KLGeofence.ReceivedSource.SERVER);
			else {
				// Without clearing, an empty import returns 0 before any transaction begins. With
				// clearing, an empty import still wipes the server rows and then returns 0.
				if (tableData.size() <= 0){
					return 0;}

				final int PIECES = 1000;
				// Ids are deleted in batches of up to 1000 to keep each IN list bounded. For
				// example, 2500 rows give batches starting at offsets 0, 1000 and 2000, holding
				// 1000, 1000 and 500 ids.
				for(int offset = 0; offset < tableData.size(); offset += PIECES){
				// Each id is quoted with sqlEscapeString because the list is pasted into the
				// clause rather than bound.
				String ids = "(" + DatabaseUtils.sqlEscapeString(String.valueOf(tableData.get(offset).get(0)));
					for(int i = 1; i + offset < tableData.size() && i < PIECES; i++)
					{
						ids += "," + DatabaseUtils.sqlEscapeString(String.valueOf(tableData.get(i + offset).get(0)));
					}
					ids += ")";
					String where = "f_txt_ServerUniqueID" + " IN " + ids;

					// Each batch delete opens and closes the database on its own, before the
					// insert transaction begins.
					openDatabase(context, "FENInsertTable");
					try
					{
						database.delete("KitLocatePoiTable", where, null);
					}
					catch (Exception ex){ logError("32", ex);}
					closeDatabase("FENInsertTable");
				}
			}

			// All inserts share this transaction. The open and close around each replace below
			// only change the reference count.
			beginTransaction(context, "FENInsertTable");
			try
			{
				for(ArrayList<String> line : tableData)
				{
					try
					{
						if(line.size() >= 14)
						{
							if(isNotEmpty(line.get(0)) && isNotEmpty(line.get(14)))
							{
								boolean active = TimeUtil.parseFlag(line.get(14));
								String id = String.valueOf(line.get(0));
								// Rows whose active flag parses false are not inserted. Their old
								// copies were already removed by the id-batch delete or the clear,
								// so leaving them out deletes them.
								if(active)
								{
									try
									{
										// Rows missing a type, latitude or longitude are skipped
										// and not counted.
										if (isNotEmpty(line.get(2)) && isNotEmpty(line.get(3)) && isNotEmpty(line.get(4)))
										{
											String userId = "";
											if (isNotEmpty(line.get(1))){
												userId = String.valueOf(line.get(1));}

											// These three parses have no catch of their own. A bad
											// number falls to the per-row catch, and the row is
											// skipped and not counted.
											int type = Integer.valueOf(line.get(2));
											float latitude = Float.valueOf(line.get(3));
											float longitude = Float.valueOf(line.get(4));

											// Each optional field falls back to its default when
											// it is empty or fails to parse, and the row is still
											// stored.
											float radiusPush = KLGeofence.getRadiusDefault();
											if (isNotEmpty(line.get(5)))
											{
												try{
													radiusPush = Float.valueOf(line.get(5));}
												catch (NumberFormatException ex){ logError("33", ex);}
											}

											float radiusNear = KLGeofence.getRadiusDefault();
											if (isNotEmpty(line.get(6)))
											{try{
												radiusNear = Float.valueOf(line.get(6));}
											catch (NumberFormatException ex){ logError("34", ex);}
											}

											int inVerifiacionCounter = KLGeofence.getVerificationDefault();
											if (isNotEmpty(line.get(7)))
											{
												try{
													inVerifiacionCounter = Integer.valueOf(line.get(7));}
												catch (NumberFormatException ex){ logError("35", ex);}
											}

											int inVerifiacionTimeslot = KLGeofence.getVerificationDefault();
											if (isNotEmpty(line.get(8)))
											{
												try{
													inVerifiacionTimeslot = Integer.valueOf(line.get(8));}
												catch (NumberFormatException ex){ logError("36", ex);}
											}

											String name = "";
											if (isNotEmpty(line.get(9))){
												name = String.valueOf(line.get(9));}

											int outVerifiacionCounter = KLGeofence.getVerificationDefault();
											if (isNotEmpty(line.get(10)))
											{
												try{
													outVerifiacionCounter = Integer.valueOf(line.get(10));}
												catch (NumberFormatException ex){ logError("37", ex);}
											}

											int outVerifiacionTimeslot = KLGeofence.getVerificationDefault();
											if (isNotEmpty(line.get(11)))
											{
												try{
													outVerifiacionTimeslot = Integer.valueOf(line.get(11));}
												catch (NumberFormatException ex){ logError("38", ex);}
											}

											// The trigger defaults to 1 for IN geofences and to 0
											// otherwise, unless column 12 gives a value;
											// geofenceValues then adjusts it by type.
											int trigger = 0;
											if (type == KLGeofence.Type.IN.getCode()){
												trigger = 1;}
											if (isNotEmpty(line.get(12)))
											{
												try {
													trigger = Integer.valueOf(line.get(12));}
												catch (NumberFormatException ex){ logError("39", ex);
												}
											}

											String additionalInfo = "";
											if (isNotEmpty(line.get(13))){
												additionalInfo = String.valueOf(line.get(13));}

											ContentValues initialValues = geofenceValues(id, userId, name, additionalInfo, type, latitude, longitude, radiusPush, radiusNear, inVerifiacionCounter, inVerifiacionTimeslot, outVerifiacionCounter, outVerifiacionTimeslot, trigger);

											openDatabase(context, "FENInsert");
											try{
												// replace inserts the row, or first removes a row
												// that conflicts with it on a unique constraint of
												// the table.
												database.replace("KitLocatePoiTable", null,initialValues);}
											catch (Exception ex){logError("40", ex);}
											closeDatabase("FENInsert");

											counter++;
										}
									}
									catch (Exception ex){ logError("41", ex);}
								}
								else{
									// Inactive rows count toward the result even though nothing is
									// written for them.
									counter++;}
							}
						}
					}
					catch (Exception ex){ logError("42", ex);}
				}
			}
			catch (Exception ex){logError("43",ex);}
			endTransaction("FENInsertTable");
			// The radius bounds are recomputed once, after all inserts, rather than per row.
			updateRadiusSettings();

			return counter;
		}
		catch (Exception ex)
		{
			logError("44",ex);
			return -1;
		}
	}

	/**
	 * Saves all the geofences in one transaction. Returns false if any of them is still dirty
	 * afterwards, which happens on the saveGeofence paths that return early without clearing
	 * change flags.
	 */
	public boolean saveGeofences(ArrayList<KLGeofence> geosToHandle)
	{
		try
		{
			boolean result = true;
			beginTransaction(context,"FENInsert");
			for (KLGeofence geofence : geosToHandle)
			{
				saveGeofence(geofence);
				if (geofence.isDirty()){
					result = false;}
			}
			endTransaction("FENInsert");
			return result;
		}
		catch (Exception ex)
		{
			logError("45", ex);
			// Ends the transaction on failure as well, so the nesting depth stays balanced.
			endTransaction("FENInsert");
			return false;
		}
	}

	private String getPlaceholderClause() {
		return "= ?";
	}

	/**
	 * Sets both counter columns to the formatted timestamp, but only in rows whose value is not
	 * the empty string. Rows holding "" stay "", and rows holding NULL are not matched by != in
	 * SQL. The two updates run outside a transaction unless the caller opened one.
	 */
	public boolean resetCounters(long timeStamp)
	{
		boolean successful = true;
		try
		{
			String date = TimeUtil.formatDateTime(new Date(timeStamp));
			ContentValues inValues = new ContentValues();
			inValues.put("f_txt_InCounter", date);
			ContentValues outValues = new ContentValues();
			outValues.put("f_txt_OutCounter", date);

			openDatabase(context,"FENReset");
			try {
				database.update("KitLocatePoiTable", inValues,"f_txt_InCounter != ?",new String[] { "" });
				database.update("KitLocatePoiTable", outValues, "f_txt_OutCounter != ?", new String[] { "" });
			}
			catch (Exception ex)
			{
				logError("n1", ex);
				successful = false;
			}
			closeDatabase("FENReset");
		}
		catch (Exception ex)
		{
			logError("n2", ex);
			successful = false;
		}
		return successful;
	}

	/**
	 * Finds the stored row for the geofence in a fixed order: by primary id first, then by server
	 * id among server rows, then by user id among user rows. An inactive geofence has its row
	 * deleted. An active one is updated in place or inserted. Returns the row id, or -1 when
	 * nothing was written.
	 */
	public long saveGeofence(KLGeofence geofence)
	{
		if (geofence == null){
			return -1;}
		if (geofence.getReceived().matchesSource(KLGeofence.ReceivedSource.NONE)){
			return -1;}
		if (geofence.getType().matchesType(KLGeofence.Type.NONE)){
			return -1;}

		try
		{
			long idToUpdate = -1;
			if (geofence.hasPrimaryId()){
				idToUpdate = queryLong("KitLocatePoiTable", null,
						"_id", "_id = ?",
						new String[] { String.valueOf(geofence.getIDPrimary()) }, -1);}
			// When the primary id already matched a row, deleteOthers removes any other server row
			// carrying the same server id, so one row survives. Otherwise the server id is used to
			// look up the row.
			if (geofence.hasServerId() && geofence.isFromServer())
			{
				if (idToUpdate == -1){
					idToUpdate = queryLong("KitLocatePoiTable", null,
							"_id", "f_txt_ServerUniqueID" + getPlaceholderClause() + " AND " + "f_int_Received" + " = ?",
							new String[] { String.valueOf(geofence.getIDServer()), String.valueOf(KLGeofence.ReceivedSource.SERVER.getCode()) }, -1);}
				else {
					deleteOthers(idToUpdate, "f_txt_ServerUniqueID = ? AND f_int_Received = ?",
							new String[] { String.valueOf(geofence.getIDServer()), String.valueOf(KLGeofence.ReceivedSource.SERVER.getCode()) });}
			}
			// The same rule for user ids, keyed on the user source code.
			if (geofence.hasUserId() && geofence.isFromUser())
			{
				if (idToUpdate == -1){
					idToUpdate = queryLong("KitLocatePoiTable", null, "_id", "f_txt_UserUniqueID" + getPlaceholderClause() + " AND " + "f_int_Received" + " = ?", new String[] { String.valueOf(geofence.getIDUser()), String.valueOf(KLGeofence.ReceivedSource.USER.getCode()) }, -1);}
				else {
					deleteOthers(idToUpdate, "f_txt_UserUniqueID = ? AND f_int_Received = ?",
							new String[] { String.valueOf(geofence.getIDUser()), String.valueOf(KLGeofence.ReceivedSource.USER.getCode()) });}
			}
			// Inactive geofences are removed instead of saved, and their change flags are cleared
			// so they do not count as dirty.
			if (!geofence.isCurrentlyActive())
			{
				if (idToUpdate != -1)
				{
					deleteGeofenceById(idToUpdate);
				}
				geofence.setAllChanged(false);
				return -1;
			}

			boolean createNew = false;
			long resultId = -1L;
			try
			{
				if (idToUpdate == -1)
				{
					// A geofence that believes it is stored but has no matching row returns -1
					// with its flags still set.
					if (geofence.isInDB()){
						return -1;}
					createNew = true;
				}

				ContentValues initialValues = toContentValues(geofence, createNew);

				if (!createNew)
				{
					// An empty set of values means there is nothing to update, so the found id
					// stands as the result.
					if (initialValues.size() == 0){
						resultId = idToUpdate;}
					else
					{
						try
						{
							openDatabase(context, "FENInsert");
							int rowsUpdated = -1;
							try{
								rowsUpdated = database.update("KitLocatePoiTable", initialValues, "_id = ?",
										new String[] { String.valueOf(idToUpdate) });}
							catch (Exception ex) {AppUtils.logError(context, "473", ex);}
							closeDatabase("FENInsert");
							// Only exactly one updated row counts as success; any other count
							// leaves resultId at -1.
							if (rowsUpdated == 1){
								resultId = idToUpdate;}
						}
						catch (Exception ex){ logError("47", ex);}
					}
				}
				if (createNew)
				{
					try
					{
						openDatabase(context, "FENInsert");
						try {
							// On insert, replace returns the new row id, or -1 on failure.
							resultId = database.replace("KitLocatePoiTable", null,
									initialValues);}
						catch (Exception ex) {logError("48", ex);}

						closeDatabase("FENInsert");
					}
					catch (Exception ex){ logError("49",ex);}
				}
			}
			catch (Exception ex)
			{
				logError("50", ex);
				resultId = -1L;
			}
			// Outside a transaction a failed write returns at once with the change flags kept.
			// Inside one, execution continues and the flags below are cleared.
			if (resultId == -1L && transactionDepth <= 0){
				return resultId;}

			if (resultId != -1L){
				geofence.setPrimaryId(resultId);}

			// The radius range is recomputed for a new row or when a radius changed.
			if (createNew || geofence.isNearRadiusChanged() || geofence.isPushRadiusChanged()){
				updateRadiusSettings();}
			geofence.setAllChanged(false);

			return resultId;
		}
		catch (Exception ex)
		{
			logError("51",ex);
		}
		return -1;
	}


	/**
	 * On a successful delete, the primary id is reset to -1 and every field is marked changed, so
	 * a later saveGeofence writes the geofence as a complete new row.
	 */
	public int deleteGeofence(KLGeofence geofence)
	{
		int result = deleteGeofenceById(geofence.getIDPrimary());
		if (result > 0)
		{
			geofence.setPrimaryId(-1L);
			geofence.setAllChanged(true);
		}
		return result;
	}


	/**
	 * Returns the number of rows deleted. deleteByColumn returns -1 if the delete itself threw,
	 * and this method returns 0 if anything else failed.
	 */
	public int deleteGeofenceById(long idToDelete)
	{
		try{
			return deleteByColumn("_id", String.valueOf(idToDelete), false);}
		catch (Exception ex){logError("52", ex);}
		return 0;
	}


	/**
	 * Deletes the geofence rows that match where, except the row with id idToKeep. For example,
	 * idToKeep 7 with where "f_txt_ServerUniqueID = ? AND f_int_Received = ?" and args {"abc",
	 * code} becomes "_id != ? AND f_txt_ServerUniqueID = ? AND f_int_Received = ?" with args {"7",
	 * "abc", code}.
	 */
	public int deleteOthers(long idToKeep, String where, String[] whereArgs)
	{
		if (idToKeep == -1){
			// With no row to keep, every matching row is deleted.
			return deleteByClause(where, whereArgs);}
		try
		{
			String sWhere = "_id != ?";
			if (where != null && !where.equalsIgnoreCase("")){
				sWhere = sWhere + " AND " + where;}

			openDatabase(context, "FENDeleteOthers");
			int result = -1;
			try
			{
				// The kept id goes first because "_id != ?" is the first placeholder in the
				// combined clause.
				String[] whereArgsWithId = new String[1 + (whereArgs != null ? whereArgs.length : 0)];
				whereArgsWithId[0] = String.valueOf(idToKeep);
				if (whereArgs != null){
					System.arraycopy(whereArgs, 0, whereArgsWithId, 1, whereArgs.length);}

				result = database.delete("KitLocatePoiTable", sWhere, whereArgsWithId);
			}
			catch (Exception ex){ logError("53", ex);}
			closeDatabase("FENDeleteOthers");
			// Recomputes the radius bounds after the rows are removed.
			updateRadiusSettings();
			return result;
		}
		catch (Exception ex) { logError("54",ex);}
		return 0;
	}

	/**
	 * Counts the geofence rows from one source, with "-1" as the fallback text when the query
	 * fails.
	 */
	public long countBySource(KLGeofence.ReceivedSource source){

		return Long.valueOf(queryString("KitLocatePoiTable",
					"count", "*",
					"f_int_Received = ?",
					new String[] { String.valueOf(source.getCode()) }, String.valueOf(-1)));
	}

	/**
	 * Stores the push-radius range over the geofences, widened by 20 on each side; rows with the
	 * default radius count with the global default. With radii 150 and 400 and a global default of
	 * 300, the stored MAX is 420 and the stored MIN is 130. The minimum is never stored below 0.
	 */
	private void updateRadiusSettings()
	{
		try
		{
			// max() and min() over no matching rows still return one NULL row; -1 then stands
			// for no radius of its own.
			String strMax = queryString("KitLocatePoiTable",
					"max", "f_flt_RadiusPushInMeters", "f_flt_RadiusPushInMeters != ?",
					new String[] { String.valueOf(KLGeofence.getRadiusDefault()) }, String.valueOf(-1));
			// A NULL aggregate comes back as null, and -1 then marks that no row has a radius of
			// its own.
			float maxRadius = strMax == null ? -1 : Float.valueOf(strMax);

			String strMin = queryString("KitLocatePoiTable",
					"min", "f_flt_RadiusPushInMeters", "f_flt_RadiusPushInMeters != ?",
					new String[] { String.valueOf(KLGeofence.getRadiusDefault()) }, String.valueOf(-1));
			float minRadius = strMin == null ? -1 : Float.valueOf(strMin);

			String strCount = queryString("KitLocatePoiTable",
					"count", "*", "f_flt_RadiusPushInMeters = ?",
					new String[] { String.valueOf(KLGeofence.getRadiusDefault()) }, String.valueOf(-1));

			// Folds the global default push radius into the range when a row uses it.
			if (Long.valueOf(strCount) > 0)
			{
				float defaultPushRadius = getGlbFloat(KLConstants.DEFAULT_PUSH_RADIUS);
				maxRadius = Math.max(maxRadius, defaultPushRadius);
				minRadius = minRadius < 0 ? defaultPushRadius : Math.min(minRadius, defaultPushRadius);
			}

			// A negative bound means no row supplied a radius, and the stored setting is then left
			// as it was. An empty table therefore keeps the old MAX and MIN.
			if (maxRadius >= 0){
				putFloat(KLConstants.MAX_PUSH_RADIUS, maxRadius + 20);}
			if (minRadius >= 0)
			{
				minRadius = Math.max(0, minRadius - 20);
				putFloat(KLConstants.MIN_PUSH_RADIUS, minRadius);
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Deletes the geofence rows where column equals value, with the value bound, and then
	 * recomputes the radius bounds. Returns the row count, or -1 if the delete threw.
	 */
	private int deleteByColumn(String column, String value, boolean detectNull)
	{
		try
		{
			int result = -1;
			String where;
			if (detectNull) {
				where = column + getPlaceholderClause();}
			else {
				where = column + " = ?";}

			openDatabase(context, "FENDelete");
			try{
				result = database.delete("KitLocatePoiTable", where,new String[] { value });}
			catch (Exception ex){ logError("56", ex);}
			closeDatabase("FENDelete");
			updateRadiusSettings();
			return result;
		}
		catch (Exception ex){logError("57", ex);}
		return 0;
	}

	/**
	 * Same as deleteByColumn, but takes any where clause and arguments; a null where deletes every
	 * geofence row.
	 */
	private int deleteByClause(String where, String[] whereArgs)
	{
		try
		{
			int result = -1;
			openDatabase(context, "FENDelete");
			try{
				result = database.delete("KitLocatePoiTable", where,whereArgs);}
			catch (Exception ex){	logError("56", ex);}
			closeDatabase("FENDelete");
			updateRadiusSettings();
			return result;
		}
		catch (Exception ex){logError("57", ex);}
		return 0;
	}

	/**
	 * Removes every geofence row from one source. An extra database reference is held around the
	 * nested delete. For the server source it also clears the stored server POI state and records
	 * that server POIs were deleted.
	 */
	public int deleteAllFromSource(KLGeofence.ReceivedSource source)
	{
		try
		{
			int result = -1;
			boolean success = false;
			openDatabase(context, "FENDeleteAllFrom");
			try
			{
				result = deleteByColumn("f_int_Received", String.valueOf(source.getCode()), false);
				success = true;
			}
			catch (Exception ex){ logError("58", ex);}
			closeDatabase("FENDeleteAllFrom");

			if (success && source == KLGeofence.ReceivedSource.SERVER)
			{
				removeLcl(KLConstants.SERVER_POI_STATE);
				putBoolean(KLConstants.SERVER_POIS_DELETED, true);
			}
			return result;
		}
		catch (Exception ex){logError("59", ex);	}
		return 0;
	}

	/**
	 * Loads every geofence row. Rows that the KLGeofence constructor rejects with
	 * IllegalArgumentException are skipped. An empty table gives an empty list, because getCount
	 * is 0 and the loop never runs.
	 */
	public ArrayList<KLGeofence> getAllGeofences(){

			ArrayList<KLGeofence> geofences = new ArrayList<KLGeofence>();

			Cursor cursor = null;
			try
			{
				openDatabase(context, "FENGetAll");
				try {
					cursor = database.query(false, "KitLocatePoiTable",geofenceColumns(), null, null, null, null, null, null);}
				catch (Exception ex) {}
				try
				{
					if (cursor != null)
					{
						try
						{
							cursor.moveToFirst();
							// The loop is bounded by getCount and also stops as soon as moveToNext
							// fails, so it never reads past the last row.
							for (int i = 0; i < cursor.getCount(); i++)
							{
								try {
									geofences.add(new KLGeofence(cursor));}
								catch (IllegalArgumentException ex){ logError("62", ex);}
								if (!cursor.moveToNext()){
									break;}
							}
						}
						catch (Exception ex){ logError("63", ex);}
						cursor.close();
					}
					closeDatabase("FENGetAll");
				}
				catch (Exception ex){logError("64", ex);}
			}
			catch (Exception ex){ logError("65", ex);}
			return geofences;
	}


	/**
	 * Loads the geofences whose column equals value, with the value bound; rows that fail to parse
	 * are skipped.
	 */
	public ArrayList<KLGeofence> getGeofencesBy(String column, String value, boolean detectNull)
	{
			ArrayList<KLGeofence> geofences = new ArrayList<KLGeofence>();
			Cursor cursor = null;
			try
			{
				String where;
				if (detectNull) {
					where = column + getPlaceholderClause();}
				else {
					where = column + "= ?";}

				openDatabase(context, "FENGetBy");
				try{
					cursor = database.query(false, "KitLocatePoiTable",geofenceColumns(), where,
							new String[] { value }, null, null, null, null);}
				catch (Exception ex){ }
				try
				{
					if (cursor != null)
					{
						try
						{
							cursor.moveToFirst();
							if (cursor.getCount() > 0)
							{
								for (int i = 0; i < cursor.getCount(); i++)
								{
									try{
										geofences.add(new KLGeofence(cursor));}
									catch (IllegalArgumentException ex){ logError("66", ex);}
									if (!cursor.moveToNext()){
										break;}
								}
							}
						}
						catch (Exception ex){  logError("67", ex);}
						cursor.close();
					}
					closeDatabase("FENGetBy");
				}
				catch (Exception ex){ logError("68", ex);}
			}
			catch (Exception ex){logError("69", ex);}
			return geofences;
	}


	/**
	 * Returns the geofence stored under the given id, or null if there is no such row or any step
	 * fails. If several rows match, the first one is used.
	 */
	public KLGeofence getGeofenceById(long id)
	{
		Cursor cursor = null;
		try
		{
			KLGeofence geofence = null;
			String where = "_id= ?";
			openDatabase(context, "FENGetByID");
			try {
				cursor = database.query(false, "KitLocatePoiTable", geofenceColumns(),where,new String[] { String.valueOf(id) }, null, null, null, null);}
			catch (Exception ex){ }
			try
			{
				if (cursor != null)
				{
					try
					{
						cursor.moveToFirst();
						if (cursor.getCount() > 0)
						{
							if (cursor.getCount() > 1){}

							try{
								geofence = new KLGeofence(cursor);}
							catch (IllegalArgumentException ex){ logError("70", ex);}
						}
					}
					catch (Exception ex){logError("71", ex);}
					cursor.close();
				}
			}
			catch (Exception ex){logError("72", ex);}

			closeDatabase("FENGetByID");
			return geofence;
		}
		catch (Exception ex){logError("73", ex);}
		return null;
	}

	/**
	 * Returns a group with three placeholders. For example, ("T", "C", " != ", "R", " = ") gives
	 * "(T = ? AND (C != ? OR R = ?))".
	 */
	private String buildCondition(String typeColumn, String counterColumn,String counterClause, String triggerColumn, String triggerClause)
	{
		return ("(" + typeColumn + " = ? AND " + "(" + counterColumn + counterClause + "? OR " + triggerColumn + triggerClause + "?" + "))");
	}

	/**
	 * Four placeholders, bound in the order minimum latitude, maximum latitude, minimum longitude,
	 * maximum longitude; both ends are inclusive.
	 */
	private String boundsClause = "f_flt_Latitude >= ? AND " +
			"f_flt_Latitude <= ? AND " +
			"f_flt_Longitude >= ? AND " +
			"f_flt_Longitude <= ? ";

	/**
	 * Selects a row when any of three cases holds. Case one: it lies inside the push box, and it
	 * is an IN geofence whose out counter or trigger is set, or an OUT geofence whose out counter
	 * is set or whose trigger is 0. Case two: it lies outside the near box, with the mirrored
	 * in-counter tests. Case three: its disposal value matches, or its self-disposal date falls
	 * within the bound range. getGeofencesToHandle binds the 23 placeholders by position, so the
	 * argument array must change whenever this order does.
	 */
	private String queryClause = "(" +
			"(" +
			boundsClause +
			")" +
			" AND (" +
			buildCondition("f_int_Type",
					"f_txt_OutCounter", " != ",
					"f_int_Trigger", " != ") +
			" OR " +
			buildCondition("f_int_Type",
					"f_txt_OutCounter", " != ",
					"f_int_Trigger", " = ") +
			")" +
			")" +
			" OR " +
			"(" +
			"(" +
			"(" +
						"f_flt_Latitude" + " < ? OR " +
						"f_flt_Latitude" + " > ? OR " +
						"f_flt_Longitude" + " < ? OR " +
						"f_flt_Longitude" + " > ? " +
			")" +
			")" +
			" AND " +
			"(" +
			buildCondition("f_int_Type",
					"f_txt_InCounter", " != ",
					"f_int_Trigger", " = ") +
			" OR " +
			buildCondition("f_int_Type",
					"f_txt_InCounter", " != ",
					"f_int_Trigger", " != ") +
			")" +
			")" +
			" OR " +
			"(" +
			"f_int_Disposal" + " = ? OR " +
			"(" +
			"f_int_DateForSelfDisposal" + "<= ? AND " +
			"f_int_DateForSelfDisposal" + ">= ?" +
			")" +
			")";

	/**
	 * Returns the geofences inside a box around the location. The radius is first widened by the
	 * location's accuracy; for example, a near radius of 200 with an accuracy of 50 queries a box
	 * for 250. A radius of zero or less returns an empty list without querying.
	 */
	public ArrayList<KLGeofence> getGeofencesNear(KLLocationValue location, float nearRadius)
	{
		Cursor cursor = null;
		ArrayList<KLGeofence> geofences = new ArrayList<KLGeofence>();
		if (nearRadius > 0)
		{
			float accuracy = location.getAccuracyInMeters(context, true);
			nearRadius += accuracy;

			Bounds bounds = TimeUtil.boundingBox(location.getLatitude(), location.getLongitude(), nearRadius);

			openDatabase(context, "FENToHandle");
			try{
				cursor = database.query(false, "KitLocatePoiTable",geofenceColumns(), boundsClause,
						new String[] {
								String.valueOf(bounds.getMinLatitude()),String.valueOf(bounds.getMaxLatitude()),
								String.valueOf(bounds.getMinLongitude()), String.valueOf(bounds.getMaxLongitude())},
								null, null, null, null);}

			catch (Exception ex){}
			if (cursor != null)
			{
				try
				{
					geofences = KLGeofence.listFromCursor(context, cursor, geofences);
				}
				catch (Exception ex){logError("76", ex);}
				cursor.close();
			}
			closeDatabase("FENToHandle");
		}
		return geofences;
	}

	/**
	 * Selects the geofences that may need handling at this location. The push box uses the stored
	 * MAX radius widened by accuracy. The near box uses the stored MIN radius narrowed by
	 * accuracy, with a floor of 0. If the MAX setting is not positive, an empty list is returned.
	 */
	public ArrayList<KLGeofence> getGeofencesToHandle(KLLocationValue location)
	{
		float pushRadius = getFloatSetting(KLConstants.MAX_PUSH_RADIUS);
		float nearRadius = getFloatSetting(KLConstants.MIN_PUSH_RADIUS);

		Cursor cursor = null;
		ArrayList<KLGeofence> results = new ArrayList<KLGeofence>();
		if (pushRadius > 0)
		{
			float accuracy = location.getAccuracyInMeters(context,true);
			pushRadius += accuracy;
			// For example, MAX 420, MIN 130 and accuracy 30 give a push radius of 450 and a near
			// radius of 100. An accuracy of 200 exceeds 130, so the near radius becomes 0.
			nearRadius = accuracy <= nearRadius ? nearRadius - accuracy : 0;
			try
			{
				Bounds pushBounds = TimeUtil.boundingBox(location.getLatitude(), location.getLongitude(), pushRadius);
				// The near radius is divided by √2 first. For example, 100 becomes about 70.7, so
				// the corners of a square of that half-width lie within 100 of the center.
				Bounds nearBounds = TimeUtil.boundingBox(location.getLatitude(), location.getLongitude(), nearRadius / (float) Math.sqrt(2));

				openDatabase(context, "FENToHandle");
				try {
					cursor = database.query(false, "KitLocatePoiTable", geofenceColumns(), queryClause,
						new String[] { String.valueOf(pushBounds.getMinLatitude()), String.valueOf(pushBounds.getMaxLatitude()),
										String.valueOf(pushBounds.getMinLongitude()), String.valueOf(pushBounds.getMaxLongitude()),
										String.valueOf(KLGeofence.Type.IN.getCode()), "", String.valueOf(0),
										String.valueOf(KLGeofence.Type.OUT.getCode()), "", String.valueOf(0),
										String.valueOf(nearBounds.getMinLatitude()), String.valueOf(nearBounds.getMaxLatitude()),
										String.valueOf(nearBounds.getMinLongitude()), String.valueOf(nearBounds.getMaxLongitude()),
										String.valueOf(KLGeofence.Type.IN.getCode()), "", String.valueOf(0),
										String.valueOf(KLGeofence.Type.OUT.getCode()), "", String.valueOf(0), String.valueOf(0),String.valueOf(AppUtils.getTimestamp()), String.valueOf(0) },
								null, null, null,null);
				}catch (Exception e) { }
				if (cursor != null)
				{
					results = KLGeofence.listFromCursor(context, cursor, results);
					cursor.close();
				}
				closeDatabase("FENToHandle");
			}
			catch (Exception ex){logError("76",ex);	}

		}
		return results;
	}

	/**
	 * The columns read by every geofence query; each KLGeofence and listFromCursor call receives a
	 * cursor with these columns.
	 */
	private String[] geofenceColumns()
	{
		return new String[] { "_id",
				"f_txt_ServerUniqueID",
				"f_txt_UserUniqueID",
				"f_txt_Group",
				"f_txt_AdditionalInfo",
				"f_int_Type",
				"f_flt_Latitude",
				"f_flt_Longitude",
				"f_flt_RadiusPushInMeters",
				"f_flt_RadiusNearInMeters",
				"f_int_InVerificationsCounter",
				"f_int_InVerificationTimeInSeconds",
				"f_int_OutVerificationsCounter",
				"f_int_OutVerificationTimeInSeconds",
				"f_txt_InCounter",
				"f_txt_OutCounter",
				"f_int_IntermediateCounter",
				"f_int_Disposal",
				"f_int_DateForSelfDisposal",
				"f_int_Trigger",
				"f_int_TriggerDefaultValue",
				"f_int_Received" };
	}


	/**
	 * Builds a server-sourced geofence row with empty in and out counters, an intermediate counter
	 * of 0, and no disposal. It stores two trigger columns. For OUT, f_int_Trigger is 0 and the
	 * default keeps the given value. For IN with trigger 0, f_int_Trigger is 0 and the default is
	 * 1. For IN with trigger 5, both are 5.
	 */
	private ContentValues geofenceValues(String id, String userId, String name,String additionalInfo, int type, float latitude, float longitude,float radiusPush, float radiusNear, int inVerifiacionCounter, int inVerifiacionTimeslot, int outVerifiacionCounter,int outVerifiacionTimeslot, int trigger)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("f_txt_ServerUniqueID", id);
		initialValues.put("f_txt_UserUniqueID", userId);
		initialValues.put("f_txt_Group", name);
		initialValues.put("f_txt_AdditionalInfo", additionalInfo);
		initialValues.put("f_int_Type", type);
		initialValues.put("f_flt_Latitude", latitude);
		initialValues.put("f_flt_Longitude", longitude);
		initialValues.put("f_flt_RadiusPushInMeters", radiusPush);
		initialValues.put("f_flt_RadiusNearInMeters", radiusNear);
		initialValues.put("f_int_InVerificationsCounter", inVerifiacionCounter);
		initialValues.put("f_int_InVerificationTimeInSeconds", inVerifiacionTimeslot);
		initialValues.put("f_int_OutVerificationsCounter", outVerifiacionCounter);
		initialValues.put("f_int_OutVerificationTimeInSeconds", outVerifiacionTimeslot);


		initialValues.put("f_txt_InCounter", "");
		initialValues.put("f_txt_OutCounter", "");

		initialValues.put("f_int_IntermediateCounter", 0);
		initialValues.put("f_int_Disposal", KLGeofence.getDisposalNone());
		initialValues.put("f_int_DateForSelfDisposal", KLGeofence.getDisposalNone());

		int triggerValue = trigger;
		if (KLGeofence.Type.fromCode(type).matchesType(KLGeofence.Type.OUT)){
			triggerValue = 0;}
		else if (KLGeofence.Type.fromCode(type).matchesType(KLGeofence.Type.IN)){
			if (triggerValue == 0){
				trigger = 1;}
		}

		initialValues.put("f_int_Trigger", triggerValue);
		initialValues.put("f_int_TriggerDefaultValue", trigger);
		initialValues.put("f_int_Received", KLGeofence.ReceivedSource.SERVER.getCode());
		return initialValues;
	}

	private ContentValues toContentValues(KLGeofence geofence, boolean loadAsNew)
	{
		return geofence.toContentValues(loadAsNew);
	}


	public long putString(SettingKey setting, String value)
	{
		// Each put stores its value as text under the setting's key, with the setting's isEnabled
		// value recorded as the user flag.
		return storeLclValue(setting.getKey(), value, setting.isEnabled());
	}

	public long putFloat(SettingKey setting, float value)
	{
		return storeLclValue(setting.getKey(), String.valueOf(value), setting.isEnabled());
	}

	public long putInt(SettingKey setting, int value)
	{
		return storeLclValue(setting.getKey(), String.valueOf(value), setting.isEnabled());
	}

	public long putLong(SettingKey setting, long value)
	{
		return storeLclValue(setting.getKey(), String.valueOf(value), setting.isEnabled());
	}

	public long putBoolean(SettingKey setting, boolean value)
	{
		return storeLclValue(setting.getKey(), String.valueOf(value), setting.isEnabled());
	}

	public long putEnum(SettingKey setting, FlagState value)
	{
		// Enums are stored as their integer code and read back through FlagState.fromCode.
		return putInt(setting, value.getCode());
	}

	/**
	 * A null value deletes the key's row instead of writing one. Otherwise replace writes the row
	 * with the key as _id, overwriting a row that conflicts with it on a unique constraint.
	 * Returns the row id, or -1.
	 */
	private long storeLclValue(long id, String value, boolean isUserValue)
	{
		if (value == null){
			return deleteLclById(id);}
		try
		{
			ContentValues initialValues = lclValues(id, value, isUserValue);
			long resultId = -1;
			openDatabase(context, "LCLInsert");
			try{
				resultId = database.replace("KitLocateLclTable", null,initialValues);}
			catch (Exception ex) {logError("77", ex);}
			closeDatabase("LCLInsert");

			return resultId;
		}
		catch (Exception ex){	logError("78",ex);}
		return -1;
	}

	/**
	 * Deletes the setting's row so that the getters fall back to its default.
	 */
	public int removeLcl(SettingKey setting)
	{
		return deleteLclById(setting.getKey());
	}

	private int deleteLclById(long id)
	{
		try
		{
			int result = -1;
			openDatabase(context, "LCLDelete");
			try
			{
				result = database.delete("KitLocateLclTable", "_id= ?",
						new String[] { String.valueOf(id) });
			}
			catch (Exception ex) {
				logError("81", ex);
			}
			closeDatabase("LCLDelete");
			return result;
		}
		catch (Exception ex){
			logError("82", ex);
		}
		return 0;
	}

	/**
	 * A stored empty string counts as having no value.
	 */
	public boolean hasValue(SettingKey setting)
	{
		String value = getLclValue(setting.getKey());
		return value != null && !value.equalsIgnoreCase("");
	}

	/**
	 * Returns the setting's default when the row is missing, holds an empty string or fails to
	 * parse.
	 */
	public long getLongSetting(LclSetting<Long> setting)
	{
		String stored = getLclValue(setting.getKey());
		long value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Long.valueOf(stored);} catch (Exception ex){ logError("83", ex);}
		}
		return value;
	}

	public float getFloatSetting(LclSetting<Float> setting)
	{
		String stored = getLclValue(setting.getKey());
		float value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Float.valueOf(stored);}catch (Exception ex){	logError("84", ex);}
		}
		return value;
	}

	/**
	 * Unlike the other getters, this one returns a stored empty string as it is; only a missing
	 * row gives the default.
	 */
	public String getStringSetting(LclSetting<String> setting)
	{
		String stored = getLclValue(setting.getKey());
		String value = setting.getDefaultValue();
		if (stored != null){
			try {
				value = stored;}	catch (Exception ex){logError("85", ex);}
		}
		return value;
	}

	public boolean getBooleanSetting(LclSetting<Boolean> setting)
	{
		String stored = getLclValue(setting.getKey());
		boolean value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Boolean.valueOf(stored);}catch (Exception ex){logError("86", ex);}
		}
		return value;
	}

	public FlagState getEnumSetting(LclSetting<FlagState> setting)
	{
		String stored = getLclValue(setting.getKey());
		FlagState value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase(""))
		{
			try{
				// The current default is passed as the fallback for a code that FlagState.fromCode
				// does not know.
				value = FlagState.fromCode(Integer.valueOf(stored), value);}
			catch (Exception ex){logError("87", ex);}
		}
		return value;
	}

	public int getIntSetting(LclSetting<Integer> setting)
	{
		String stored = getLclValue(setting.getKey());
		int value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Integer.valueOf(stored);}catch (Exception ex) { logError("87", ex);}
		}
		return value;
	}

	/**
	 * Returns f_txt_Value of the Lcl row with this _id, using the first row when several match.
	 * Returns null when there is no row or any step fails.
	 */
	private String getLclValue(long id)
	{
		String stringGetReturn = null;
		Cursor cursor = null;
		try
		{
			String where = "_id= ?";

			openDatabase(context, "LCLGetByID");
			try {
				cursor = database.query(false, "KitLocateLclTable", lclColumns(), where,new String[] { String.valueOf(id) }, null, null, null, null);}
			catch (Exception ex){ }
			try
			{
				if (cursor != null)
				{
					try
					{
						cursor.moveToFirst();
						if (cursor.getCount() > 0)
						{
							if (cursor.getCount() > 1){ }
							try{
								stringGetReturn= cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Value"));}
							catch (IllegalArgumentException ex){logError("88", ex);}
						}
					}
					catch (Exception ex){	}
					cursor.close();
				}
			}
			catch (Exception ex){ logError("90", ex);}
			closeDatabase("LCLGetByID");
		}
		catch (Exception ex){logError("91", ex);}
		return stringGetReturn;
	}

	private String[] lclColumns()
	{
		return new String[] { "_id",
				"f_txt_Value",
				"f_int_IsUserSettings" };
	}

	private ContentValues lclValues(long id, String value, boolean isUserValue)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", id);
		initialValues.put("f_txt_Value", value);
		initialValues.put("f_int_IsUserSettings", isUserValue);
		return initialValues;
	}

	private String[] glbColumns(){
		return new String[] {
				"_id",
				"f_txt_Value" };
	}


	/**
	 * Imports Glb rows given as id, value and active flag. Active rows are stored, with a null
	 * value saved as "". Inactive rows delete that id. Both kinds are counted. Rows with fewer
	 * than three fields, an empty id or flag, or a non-numeric id are skipped. With clearTable
	 * set, the whole table is emptied first, outside the transaction.
	 */
	public long importGlbList(ArrayList<ArrayList<String>> table, boolean clearTable)
	{
		try
		{
			if(clearTable){
				deleteAllGlb();}

			long counter = 0;
			beginTransaction(context, "GLBInsert");
			try
			{
				for(ArrayList<String> line : table)
				{
					try
					{
						if(line.size() >= 3)
						{
							if(isNotEmpty(line.get(0)) && isNotEmpty(line.get(2)))
							{
								long id = Long.valueOf(line.get(0));
								String value = line.get(1) == null ? "" : line.get(1);
								boolean active = TimeUtil.parseFlag(line.get(2));
								if(active){
									storeGlbValue(id, value);}
								else{
									deleteGlbById(id);}

								counter++;
							}
						}
					}
					catch (Exception ex){  logError("92", ex);}
				}
			}
			catch (Exception ex){ logError("93", ex);}
			endTransaction("GLBInsert");
			return counter;
		}

		catch (Exception ex){	logError("94", ex);	}
		return -1;
	}


	/**
	 * Writes one Glb row through replace keyed by _id; returns the row id, or -1.
	 */
	private long storeGlbValue(long id, String value)
	{
		try
		{
			ContentValues initialValues = glbValues(id, value);
			long resultId = -1;
			openDatabase(context, "GLBInsert");
			try{
				resultId = database.replace("KitLocateGlbTable", null,
						initialValues);}
			catch (Exception ex) { logError("95", ex);}
			closeDatabase("GLBInsert");
			return resultId;
		}
		catch (Exception ex){	logError("96", ex);}
		return -1;
	}

	/**
	 * Empties the Glb table. Only when at least one row was removed does it also delete the Lcl
	 * global settings state. Returns the row count, or -1 if the delete threw.
	 */
	public int deleteAllGlb()
	{
		try
		{
			int result = -1;
			openDatabase(context, "GLBDeleteAll");
			try{
				result = database.delete("KitLocateGlbTable", null, null);}
			catch (Exception ex){logError("97", ex);}
			closeDatabase("GLBDeleteAll");
			if (result > 0){
				removeLcl(KLConstants.GLOBAL_SETTINGS_STATE);}
			return result;
		}
		catch (Exception ex){ logError("98", ex);}
		return 0;
	}

	private int deleteGlbById(long id)
	{
		try
		{
			int result = -1;
			openDatabase(context, "GLBDelete");
			try{
				result = database.delete("KitLocateGlbTable", "_id= ?",
						new String[] { String.valueOf(id) });}
			catch (Exception ex) {logError("99", ex);}
			closeDatabase("GLBDelete");
			return result;
		}
		catch (Exception ex){logError("100", ex);}
		return 0;
	}

	/**
	 * As with the Lcl getters, a missing, empty or unparsable value gives the setting's default.
	 */
	public long getGlbLong(GlbSetting<Long> setting)
	{
		String stored = getGlbValue(setting.getKey());
		long value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Long.valueOf(stored);} catch (Exception ex){  logError("101", ex);}
		}
		return value;
	}

	public int getGlbInt(GlbSetting<Integer> setting)
	{
		String stored = getGlbValue(setting.getKey());
		int value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Integer.valueOf(stored);}	catch (Exception ex){logError("102", ex);	}
		}
		return value;
	}

	public float getGlbFloat(GlbSetting<Float> setting)
	{
		String stored = getGlbValue(setting.getKey());
		float value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = Float.valueOf(stored);}	catch (Exception ex){logError("103", ex);}
		}
		return value;
	}

	/**
	 * Unlike getStringSetting, a stored empty string here returns the default.
	 */
	public String getGlbString(GlbSetting<String> setting)
	{
		String stored = getGlbValue(setting.getKey());
		String value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				value = stored;}	catch (Exception ex){logError("104", ex); }
		}
		return value;
	}

	public boolean getGlbBoolean(GlbSetting<Boolean> setting)
	{	String stored = getGlbValue(setting.getKey());
		boolean value = setting.getDefaultValue();
		if (stored != null && !stored.equalsIgnoreCase("")){
			try {
				// Booleans are parsed with TimeUtil.parseFlag rather than Boolean.valueOf, so the
				// Glb table's flag format applies here.
				value = TimeUtil.parseFlag(stored);}	catch (Exception ex){ logError("105", ex);
			}
		}
		return value;
	}


	/**
	 * Returns f_txt_Value of the Glb row with this _id, or null when it is missing or on failure.
	 */
	private String getGlbValue(long id)
	{
		String stringGetReturn = null;
		Cursor cursor = null;
		try
		{
			openDatabase(context, "GLBGetByID");
			try {
				cursor = database.query(false, "KitLocateGlbTable",glbColumns(),
						"_id= ?",
						new String[] { String.valueOf(id) }, null, null, null,null);}
			catch (Exception ex){ }
			try
			{
				if (cursor != null)
				{
					try
					{
						cursor.moveToFirst();
						if (cursor.getCount() > 0)
						{
							if (cursor.getCount() > 1){}
							try {
								stringGetReturn = cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Value"));}
							catch (IllegalArgumentException ex){logError("106", ex);}
						}
					}
					catch (Exception ex) { }
					cursor.close();
				}
			}
			catch (Exception ex) {logError("108", ex);}
			closeDatabase("GLBGetByID");
		}
		catch (Exception ex){logError("109", ex);}
		return stringGetReturn;
	}

	private ContentValues glbValues(long id, String value)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", id);
		initialValues.put("f_txt_Value", value);
		return initialValues;
	}

	private String[] staColumns(){
		return new String[] { "_id",	"f_txt_Date", "f_int_Type",	"f_txt_Content" };}

	/**
	 * Static so that logUpgrade can use it without an instance. The type column stores the event's
	 * priority, which countStatistics and getStatistics compare against EventType.getThreshold.
	 */
	private static ContentValues staValues(EventType type, Date date, String content)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("f_txt_Date", TimeUtil.formatDateCompact(date));
		initialValues.put("f_int_Type", type.getPriority());
		initialValues.put("f_txt_Content", content);

		return initialValues;
	}

	/**
	 * With above true, counts the rows whose priority is at least the threshold; otherwise counts
	 * the rows below it. The two bands are capped separately by insertStatistic.
	 */
	public long countStatistics(boolean above)
	{
		String where = " < ?";
		if (above){where = " >= ?";}

		return Long.valueOf(queryString("KitLocateStaTable",
				"count", "*",	"f_int_Type" + where, new String[] { String.valueOf(EventType.getThreshold()) },String.valueOf(-1)));
	}


	/**
	 * Inserts a statistics row only when statistics in general and the given setting are both
	 * enabled. The row cap applies within the event's priority band. A positive cap inserts while
	 * the band count is below it. A negative cap inserts without limit, and a cap of 0 inserts
	 * nothing. Returns the new row id, or -1.
	 */
	private long insertStatistic(EventType type, Date date, String content,GlbSetting<Boolean> setting)
	{
		try
		{
			long rowId = -1;
			if (getGlbBoolean(KLConstants.STATISTICS_ENABLED) && getGlbBoolean(setting))
			{
				int maxRows = getGlbInt(KLConstants.STATISTICS_MAX_ROWS);
				boolean insert;
				if (maxRows > 0)
				{
					long count = countStatistics(type.isHighPriority());
					if (count < maxRows){
						insert = true;}
					else
					{
						insert = false;
						// When the count equals the cap, a single alert row is written instead of
						// the event, which is dropped.
						if (count == maxRows)
						{
							// Records once that the table limit has been reached
							ContentValues alertValues = staValues(EventType.CUSTOM, new Date(),
									toJsonArray(new String[] { "ALERT_DB_STA_MAX_REACHED",
											String.valueOf(count) + "," + String.valueOf(type.getPriority()) }));
							openDatabase(context, "STAInsert");
							try{
								database.insert("KitLocateStaTable", null, alertValues);}
							catch (Exception ex){ logError("111", ex);}
							closeDatabase("STAInsert");
						}
						else
						{
							int extraRows = getGlbInt(KLConstants.STATISTICS_EXTRA_ROWS);
							// For example, with a cap of 100 and 10 extra rows, a band holding 111
							// rows is emptied and the new event is inserted. At 101 to 110 rows,
							// the event is dropped.
							if (extraRows > 0 && count > maxRows + extraRows)
							{
								String where = " < ?";
								if (type.isHighPriority()){
									where = " >= ?";}
								deleteStatistics("f_int_Type" + where, new String[] { String.valueOf(EventType.getThreshold()) });
								insert = true;
							}
						}
					}
				}
				else{
					insert = maxRows != 0;}

				if (insert)
				{
					ContentValues initialValues = staValues(type, date, content);
					openDatabase(context, "STAInsert");
					try{
						rowId = database.insert("KitLocateStaTable", null, initialValues);}
					catch (Exception ex){ logError("110", ex);}
					closeDatabase("STAInsert");
				}
			}
			return rowId;
		}
		catch (Exception ex){	logError("112", ex); }
		return -1;
	}

	private long insertStatisticArgs(EventType type, Date time, String[] args, GlbSetting<Boolean> setting)
	{
		try {
			// The arguments are encoded as a JSON array, padded by toJsonArray to at least two
			// entries.
			return insertStatistic(type, time, toJsonArray(args), setting);}
		catch (Exception ex) {
			logError("113", ex);
		}
		return -1;
	}

	private long insertStatisticAt(Date date, EventType type, String content, GlbSetting<Boolean> setting)
	{
		// A null date is recorded as the current time.
		if (date == null){
			date = new Date();}
		return insertStatistic(type, date, content, setting);
	}

	/**
	 * Records the previous launch date together with the latitude and longitude of the latest
	 * location, loaded just before the insert.
	 */
	public long logAppLaunch(Date lastLaunch)
	{
		KLLocationValue location = new KLLocationValue();
		location.setLatestLocation(context, true);
		return insertStatisticArgs(EventType.APP_LAUNCH, new Date(), new String[] { TimeUtil.formatDateCompact(lastLaunch),
				String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()) }, KLConstants.STATISTICS_APP_LAUNCH);
	}

	public long logLocation(KLLocationValue value, boolean lowBattery)
	{
		// Requires a value and location statistics to be enabled. It also requires either a found
		// location or the setting that records locations that were not found. The row takes the
		// location's received time.
		if ((value != null &&	getGlbBoolean(KLConstants.STATISTICS_LOCATION_ENABLED))	&& (value.isLocationFound() || getGlbBoolean(KLConstants.STATISTICS_LOCATION_NOT_FOUND))){
			return insertStatistic(EventType.LOCATION, value.getReceivedTime(),locationJson(value, lowBattery),	KLConstants.STATISTICS_LOCATION);}
		return -1;
	}

	/**
	 * Joins the arguments with the joinArgs separator and logs them as a user event.
	 */
	public long logEventArgs(String tag, String[] args, boolean forced)
	{
		return logUserEvent(tag, joinArgs(args), forced);
	}

	public long logUserEvent(String tag, String content, boolean forced)
	{
		EventType type = EventType.USER_EVENT;
		// Forced events use a different event type, and so a different priority band; both kinds
		// are gated by the user-event setting.
		if (forced){
			type = EventType.USER_EVENT_FORCE;}
		return logEvent(tag, type, content);
	}

	private long logEvent(String tag, EventType type, String content)
	{
		// A null tag records nothing and returns -1, while a null content is stored as "".
		if (tag != null){
			if (content == null){
				content = "";}
			return insertStatisticRow(new Date(), tag, content, type,KLConstants.STATISTICS_USER_EVENT);
		}
		return -1;
	}


	/**
	 * Returns "" for null or empty arguments. For example, {"a", "b"} gives "a", the separator,
	 * then "b".
	 */
	private static String joinArgs(String[] args)
	{
		String content = "";
		if ((args != null) && (args.length > 0)){
			content = TextUtils.join("±-±-±-", args);}

		return content;
	}

	/**
	 * With no arguments the content is returned unchanged; otherwise the separator and the joined
	 * arguments are appended to it.
	 */
	private String appendArgs(String contentToAppend, String[] args)
	{
		String content = contentToAppend;
		if ((args != null) && (args.length > 0)){
			content = content + "±-±-±-" + TextUtils.join("±-±-±-", args);}

		return content;
	}


	/**
	 * Writes through the handle passed in, not the shared one, and skips the statistics settings
	 * and row caps. The content is the JSON array of the upgrade alert tag and the two version
	 * numbers joined by the separator. Returns the row id, or -1.
	 */
	public static long logUpgrade(SQLiteDatabase database, int oldVersion,int newVersion)
	{
		String content = toJsonArray(new String[] { "ALERT_DB_UPGRADE",joinArgs(new String[] { String.valueOf(oldVersion),String.valueOf(newVersion) }) });
		ContentValues initialValues = staValues(EventType.CUSTOM, new Date(), content);
		try{
			return database.insert("KitLocateStaTable", null,initialValues);}
		catch (Exception ex){	}
		return -1;
	}

	public long logStatisticArgs(String tag, String[] args,GlbSetting<Boolean> setting)
	{
		return logStatistic(tag, joinArgs(args), setting);
	}

	public long logFormattedEvent(String tag, String contentToAppend,String[] args, GlbSetting<Boolean> setting)
	{
		return logStatistic(tag, appendArgs(contentToAppend, args),setting);
	}

	/**
	 * Custom statistics use the CUSTOM event type and are gated by the setting that is passed in.
	 */
	public long logStatistic(String tag, String content, GlbSetting<Boolean> setting)
	{
		return insertStatisticRow(new Date(), tag, content, EventType.CUSTOM,	setting);
	}


	public long insertStatisticRow(Date date, String tag, String content,EventType type, GlbSetting<Boolean> setting)
	{
		if (tag == null){
			tag = "";}
		if (content == null){
			content = "";
		}
		else
		{ int MAX_LEN = getGlbInt(KLConstants.STATISTICS_MAX_CONTENT_LENGTH);
			// Truncation keeps the stored JSON pair of tag and content within MAX_LEN, the most
			// getStatistics uploads; cutting n characters shortens the pair by n or more.
			int excess = toJsonPair(tag, content).length() - MAX_LEN;
			if ((MAX_LEN > 0) && (excess > 0)){
				content = content.substring(0, Math.max(0, content.length() - excess));}
		}
		return insertStatisticAt(date, type,toJsonPair(tag, content), setting);
	}

	/**
	 * Stores only the compact event date as the content, not JSON, while the row's own date is the
	 * current time.
	 */
	public long logInternalEvent(Date eventDate)
	{
		return insertStatistic(EventType.INTERNAL_EVENT_FORCE, new Date(),
				TimeUtil.formatDateCompact(eventDate), KLConstants.STATISTICS_INTERNAL_EVENT);
	}


	public int deleteAllStatistics(){
		// A null where clause deletes every statistics row.
		return deleteStatistics(null, null);}

	public int deleteStatistics(String where, String[] whereArgs)
	{
		try
		{
			int result = -1;
			openDatabase(context, "STADeleteAll");
			try{
				result = database.delete("KitLocateStaTable", where,
						whereArgs);}
			catch (Exception ex){logError("115", ex);}
			closeDatabase("STADeleteAll");
			return result;
		}
		catch (Exception ex){logError("116", ex);	}
		return 0;
	}

	public int deleteStatisticById(long id)
	{
		try
		{
			int result = -1;
			openDatabase(context, "STADelete");
			try{
				result = database.delete("KitLocateStaTable", "_id= ?",
						new String[] { String.valueOf(id) });}
			catch (Exception ex){logError("117", ex);}
			closeDatabase("STADelete");
			return result;
		}
		catch (Exception ex){logError("118", ex);}
		return 0;
	}

	/**
	 * Deletes each listed id inside one transaction and sums the counts returned. A null or empty
	 * list returns 0 without touching the database.
	 */
	public int deleteStatisticsList(ArrayList<Long> statisticsToRemove)
	{
		int counter = 0;
		try
		{
			if ((statisticsToRemove != null) && (!statisticsToRemove.isEmpty()))
			{
				beginTransaction(context, "STADelete");
				try
				{
					for (long id : statisticsToRemove){
						counter += deleteStatisticById(id);}
				}
				catch (Exception ex){ logError("119", ex);}
				endTransaction("STADelete");
			}
		}
		catch (Exception ex) {logError("120", ex);}
		return counter;
	}

	/**
	 * Pads to at least two entries, so {"a"} gives ["a",""]. An empty array gives "" rather than
	 * "[]".
	 */
	private static String toJsonArray(String[] args)
	{
		String result = "";
		if (args.length > 0)
		{
			JSONArray array = new JSONArray();
			for (String arg : args){
				array.put(arg);}
			while (array.length() < 2){
				array.put("");}
			result = array.toString();
		}
		return result;
	}


	private String toJsonPair(String tag, String content){
		return toJsonArray(new String[] { tag, content });}

	private String locationJson(KLLocationValue location, boolean lowBattery)
	{	float acuracy;
		if (lowBattery){
			// In low-battery mode the accuracy keeps its whole part and gains 0.11, so 23.7 is
			// stored as 23.11.
			acuracy = (int) location.getAccuracyInMeters(context, true) + 0.11F;}
		else{
			acuracy = location.getAccuracyInMeters(context, true);}

		return toJsonArray(new String[] {
				String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()),
				String.valueOf(acuracy) });
	}

	/**
	 * Returns rows as [type, date, content] from one priority band, in _id order and limited by
	 * the query-limit setting when it is positive. A non-empty id list restricts the query to
	 * those ids; a null list returns null. Rows with an empty field or content longer than the
	 * length limit are left out of the result. A null cursor also gives null.
	 */
	public ArrayList<ArrayList<String>> getStatistics(ArrayList<Long> listToFill, boolean above)
	{
		if (listToFill == null){
			return null;}
		try
		{
			String where = "(f_int_Type";
			if (above){where += " >= ?)";}
			else {where += " < ?)";}

			String[] whereArgs = new String[] { String.valueOf(EventType.getThreshold()) };

			// Ids are collected only when no id list was given
			boolean collectIds = true;
			if (!listToFill.isEmpty())
			{
				collectIds = false;
				// The ids are Long values, so they are pasted into the IN list as plain numbers.
				String ids = "(" + listToFill.get(0) + "";
				for (int i = 1; i < listToFill.size(); i++){
					ids = ids + "," + listToFill.get(i) + "";}
				ids = ids + ")";
				where = where + " AND (_id IN " + ids + ")";
			}
			long max = getLongSetting(KLConstants.STATISTICS_QUERY_LIMIT);

			String limit = null;
			if (max > 0){
				limit = String.valueOf(max);}
			ArrayList<ArrayList<String>> returnTable = null;
			Cursor cursor = null;

			boolean limitLength = false;
			int maxLength = getGlbInt(KLConstants.STATISTICS_MAX_CONTENT_LENGTH);
			if (maxLength > 0){
				limitLength = true;}

			openDatabase(context, "STAGetAll");

			try {
				cursor = database.query(false, "KitLocateStaTable", staColumns(), where, whereArgs, null, null, "_id", limit);
			}
			catch (Exception ex){
			}
			try
			{
				if (cursor != null)
				{
					returnTable = new ArrayList<ArrayList<String>>();
					try
					{
						cursor.moveToFirst();
						for (int i = 0; i < cursor.getCount(); i++)
						{
							try
							{
								ArrayList<String> line = new ArrayList<String>();
								long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
								String date = cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Date"));
								String type = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("f_int_Type")));
								String content = cursor.getString(cursor.getColumnIndexOrThrow("f_txt_Content"));
								if (isNotEmpty(date) && isNotEmpty(type) && isNotEmpty(content))
								{
									line.add(type);
									line.add(date);
									if ((!limitLength) || (content.length() <= maxLength)){
										line.add(content);
										returnTable.add(line);
									}
								}
								if (collectIds)
								{
									// Ids are added for every row read, including the rows left
									// out of the returned table.
									listToFill.add(id);
								}
							}
							catch (IllegalArgumentException ex){	logError("121", ex);	break;}
							if (!cursor.moveToNext()){
								break;}
						}
					}
					catch (Exception ex){	logError("122", ex);}

					cursor.close();
				}
				closeDatabase("STAGetAll");
			}
			catch (Exception ex){logError("123", ex);	closeDatabase("STAGetAll");	return null;}


			return returnTable;
		}
		catch (Exception ex){	logError("124", ex);	}
		return null;
	}
	private String[] catColumns()
	{
		return new String[] { "_id",
				"f_txt_Time",
				"f_txt_ReceiveTime",
				"f_int_Internet",
				"f_int_Wifi",
				"f_flt_Latitude",
				"f_flt_Longitude",
				"f_flt_Accuracy",
				"f_flt_Speed",
				"f_txt_Provider",
				"f_txt_NetworkOperator",
				"f_txt_NetworkType",
				"f_int_SignalStrength" };
	}

	/**
	 * Empties the location table, including the ring slots; returns the row count, or -1 if the
	 * delete threw.
	 */
	public int deleteAllCatLocations()
	{
		try
		{
			int result = -1;
			openDatabase(context, "CATDeleteAll");
			try{
				result = database.delete("KitLocateCatTable",null, null);}
			catch (Exception ex){logError("n68",ex);}
			closeDatabase("CATDeleteAll");
			return result;
		}
		catch (Exception ex){	logError("n69", ex);}
		return 0;
	}

	public int deleteCatLocation(long idToDelete)
	{
		try
		{
			int result = -1;
			// Ids 0 to 100 are the ring slots and are never deleted here; for them -1 is returned.
			if (idToDelete > 100)
			{
				openDatabase(context, "CATDeleteSpecific");
				try{
					result = database.delete("KitLocateCatTable", "_id= ?",
							new String[] { String.valueOf(idToDelete) });}
				catch (Exception ex){logError("125", ex);}
				closeDatabase("CATDeleteSpecific");
			}
			return result;
		}
		catch (Exception ex){logError("126", ex);}
		return 0;
	}
	/**
	 * Writes the location into the slot after the current index and advances the stored index only
	 * when the row id returned is that slot. For example, a current index of 100 writes slot 0,
	 * overwriting the oldest entry.
	 */
	public long saveLocation(KLLocationValue location)
	{
		long currentId = getCurrentCatIndex();
		long idToInsert = nextCatIndex(currentId);
		long id = insertLocation(idToInsert, location);
		if (idToInsert == id) {
			setCurrentCatIndex(id);
		}
		return id;
	}

	private long getCurrentCatIndex() {
		return getLongSetting(KLConstants.CURRENT_LOCATION_INDEX);
	}

	private void setCurrentCatIndex(long index){
		putLong(KLConstants.CURRENT_LOCATION_INDEX, index);
	}

	// Recent locations are kept in a ring of ids 0..100
	private long nextCatIndex(long index){

		long next = index + 1;
		if (next > 100){
			next = 0;}

		return next;
	}

	/**
	 * replace with an explicit id overwrites whatever the slot held. The location's row id is set
	 * only when the returned id equals the target.
	 */
	private long insertLocation(long targetId, KLLocationValue location)
	{
		try
		{
			long id = -1;
			ContentValues initialValues = location.toContentValues(targetId);
			openDatabase(context, "CATInsert");
			try{
				id = database.replace("KitLocateCatTable", null, initialValues);}
			catch (Exception ex){logError("128", ex);}
			closeDatabase("CATInsert");

			if ((id != -1) && (id == targetId)){
				location.setRowId(targetId);}

			return id;
		}
		catch (Exception ex){logError("129", ex);}
		return -1;
	}

	public long saveLocationAt(long targetId, KLLocationValue location)
	{
		long id = -1;
		try
		{
			// Only ids above 100 are accepted, so the ring slots cannot be overwritten here; other
			// ids return -1.
			if (targetId > 100) {id = insertLocation(targetId, location);}}
		catch (Exception ex){logError("130", ex);}
		return id;
	}

	/**
	 * Fills targetLocation from the row with this id, or creates a new object when it is null. A
	 * negative id, a missing row or a failure returns targetLocation as it was passed, possibly
	 * null.
	 */
	public KLLocationValue getLocationById(long id,KLLocationValue targetLocation)
	{
		if (id >= 0){
			try
			{
				Cursor cursor = null;
				openDatabase(context, "CATGetLocationByID");
				try {
					cursor = database.query(false, "KitLocateCatTable", catColumns(),
							"_id = ?", new String[] { String.valueOf(id) }, null, null, null, null);}
				catch (Exception ex){}
				try
				{
					if (cursor != null)
					{
						cursor.moveToFirst();
						try
						{
							if (cursor.getCount() > 0)
							{
								try
								{
									if (targetLocation == null) {
										targetLocation = new KLLocationValue(cursor);
									}
									else {
										targetLocation.loadFromCursor(cursor);}
								}
								catch (Exception ex) {AppUtils.logError(context, "477", ex);}
							}
						}
						catch (Exception ex) {logError("132", ex);}
					}
					if (cursor != null){cursor.close();}}
				catch (Exception ex) {logError("133", ex);}
				closeDatabase("CATGetLocationByID");
			}
			catch (Exception ex){
				logError("134", ex);}
		}
		return targetLocation;
	}

	public KLLocationValue getLatestLocation(KLLocationValue targetLocation)
	{
		try
		{
			// The slot named by the stored current index is the most recent one saved by
			// saveLocation.
			return getLocationById(getCurrentCatIndex(), targetLocation);
		}
		catch (Exception ex){logError("135", ex);}
		return null;
	}
	/**
	 * Stores one row per feature type, keyed by the type's value, so saving again overwrites it.
	 */
	public void saveTurConfig(FeatureParameters configuration)
	{
		try
		{
			ContentValues initialValues = turValues(configuration);
			openDatabase(context, "TURInsert");
			try{
				database.replace("KitLocateTurTable", null, initialValues);}
			catch (Exception ex){logError("n3", ex);}
			closeDatabase("TURInsert");
		}
		catch (Exception ex){logError("n4", ex);}
	}

	private ContentValues turValues(FeatureParameters config)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", config.getFeatureType().getValue());
		initialValues.put("f_int_AvoidIDLE", config.isAvoidIdle());
		initialValues.put("f_int_Critical", config.isCritical());
		initialValues.put("f_int_HasProblem", config.hasProblem());
		initialValues.put("f_int_LongerLocationWindow", config.isLongerLocationWindow());
		initialValues.put("f_int_OpenGPS", config.isOpenGps());
		initialValues.put("f_int_OpenWifi", config.isOpenWifi());
		initialValues.put("f_int_HasProblem", config.getProblemCounter());
		initialValues.put("f_int_Wait",	config.getResultWaitingTime());
		initialValues.put("f_int_LastRunTime", config.getLastExecutionTime());
		initialValues.put("f_int_IntensiveWalkingDetection", config.isIntensiveWalking());
		initialValues.put("f_int_ForceIteration", config.isForceIteration());
		return initialValues;
	}

	/**
	 * Returns the parameters stored for the feature type, or null when there is no row or reading
	 * fails.
	 */
	public FeatureParameters findFeatureParameters(FeatureParameters.FeatureType type)
	{
		FeatureParameters params = null;
		try
		{
			Cursor cursor = null;
			openDatabase(context, "TURGetByID");
			try {
				cursor = database.query(false, "KitLocateTurTable", turColumns(),"_id = ?", new String[] { String.valueOf(type.getValue()) }, null, null, null, null);}
			catch (Exception ex){}
			try
			{
				if (cursor != null)
				{
					cursor.moveToFirst();
					try
					{
						if (cursor.getCount() > 0)
						{
							try{
								params= FeatureParameters.fromCursor(cursor, type);}
							catch (Exception ex){logError("n77", ex);}
						}
					}
					catch (Exception ex){	logError("n81", ex);	}
				}
				if (cursor != null){cursor.close();}
			}
			catch (Exception ex){logError("n82", ex);}
			closeDatabase("TURGetByID");
		}
		catch (Exception ex){logError("n83", ex);}

		return params;
	}

	private String[] turColumns()
	{
		return new String[] { "_id",
				"f_int_LongerLocationWindow",
				"f_int_Critical",
				"f_int_OpenWifi",
				"f_int_OpenGPS",
				"f_int_AvoidIDLE",
				"f_int_HasProblem",
				"f_int_Wait",
				"f_int_LastRunTime",
				"f_int_IntensiveWalkingDetection",
				"f_int_ForceIteration" };
	}

	/**
	 * Replaces each selection row inside one transaction. The shared handle is used directly,
	 * without an open and close per row; it is valid only because beginTransaction holds a
	 * reference until endTransaction.
	 */
	public void saveSelections(Collection<ExtraParameters> list)
	{
		try
		{
			beginTransaction(context, "SELInsertList");
			for (ExtraParameters next : list)
			{
				ContentValues initialValues = selectionValues(next);
				try{
					database.replace("KitLocateSelectionTable", null, initialValues);}
				catch (Exception ex){ logError("n3",ex); }
			}
			endTransaction("SELInsertList");
		}
		catch (Exception ex){ logError("n4", ex); }
	}

	private ContentValues selectionValues(ExtraParameters selection)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", selection.getId());
		initialValues.put("f_txt_PackageName", selection.getPackageName());

		initialValues.put("f_txt_SdkVersion", selection.getSdkVersion());

		initialValues.put("f_int_Master", selection.isMaster());
		initialValues.put("f_int_ClientScore", selection.getClientScore());
		initialValues.put("f_int_ServerScore", selection.getServerScore());

		FeatureParameters config = selection.getParams();
		// Without parameters the feature columns are left out of the values. REPLACE inserts a
		// fresh row, so those columns then take the table's defaults, and if f_int_Wait has no
		// default, reading the row back leaves params unset.
		if (config != null)
		{
			initialValues.put("f_int_AvoidIDLE", config.isAvoidIdle());
			initialValues.put("f_int_Critical", config.isCritical());
			initialValues.put("f_int_HasProblem", config.hasProblem());
			initialValues.put("f_int_LongerLocationWindow", config.isLongerLocationWindow());
			initialValues.put("f_int_OpenGPS", config.isOpenGps());
			initialValues.put("f_int_OpenWifi", config.isOpenWifi());
			initialValues.put("f_int_HasProblem", config.hasProblem());
			initialValues.put("f_int_Wait", config.getResultWaitingTime());
			initialValues.put("f_int_LastRunTime", config.getLastExecutionTime());
			initialValues.put("f_int_WalkingDetectionWindow", config.isIntensiveWalking());
			initialValues.put("f_int_ForceIteration", config.isForceIteration());
		}
		return initialValues;
	}

	/**
	 * Loads every selection row. A row that throws stops reading the rest, but the selections read
	 * so far are kept.
	 */
	public ArrayList<ExtraParameters> getSelections()
	{
		ArrayList<ExtraParameters> list = new ArrayList<ExtraParameters>();
		try
		{
			Cursor cursor = null;
			openDatabase(context, "SELGetAllApps");
			try {
				cursor = database.query(false, "KitLocateSelectionTable", selectionColumns(), null, null, null, null, null, null);}
			catch (Exception ex){}
			try
			{
				if (cursor != null)
				{
					cursor.moveToFirst();
					try
					{
						if (cursor.getCount() > 0)
						{
							try{
								for (int i = 0; i < cursor.getCount(); i++)
								{
									list.add(selectionFromCursor(cursor));
									if (!cursor.moveToNext()){
										break;}
								}}
							catch (Exception ex){ logError("n76", ex);}
						}
					}
					catch (Exception ex){logError("n78", ex);}
				}
				if (cursor != null){cursor.close();}}
			catch (Exception ex){logError("n79", ex);}
			closeDatabase("SELGetAllApps");
		}
		catch (Exception ex){logError("n80", ex);	}

		return list;
	}

	private String[] selectionColumns()
	{
		return new String[] { "_id",
				"f_txt_PackageName",

				"f_txt_SdkVersion",

				"f_int_Master",
				"f_int_ClientScore",
				"f_int_ServerScore",

				"f_int_LongerLocationWindow",
				"f_int_Critical",
				"f_int_OpenWifi",
				"f_int_OpenGPS",
				"f_int_AvoidIDLE",
				"f_int_HasProblem",
				"f_int_Wait",
				"f_int_LastRunTime",
				"f_int_WalkingDetectionWindow",
				"f_int_ForceIteration" };
	}


	/**
	 * Builds an ExtraParameters from the current row. Feature parameters are restored through
	 * FeatureParameters.fromCursorWalking with the FEATURE_MANAGER type, and only when f_int_Wait
	 * is not NULL. Throws IllegalArgumentException if a column is missing.
	 */
	private ExtraParameters selectionFromCursor(Cursor cursor) throws IllegalArgumentException
	{
		ExtraParameters selection = null;
		if (cursor != null)
		{
			selection = new ExtraParameters(this, null);
			selection.setId(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
			selection.setMaster(cursor.getInt(cursor.getColumnIndexOrThrow("f_int_Master")) != 0);
			selection.setClientScore(cursor.getInt(cursor.getColumnIndexOrThrow("f_int_ClientScore")));

			selection.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("f_txt_PackageName")));

			selection.setSdkVersion(cursor.getString(cursor.getColumnIndexOrThrow("f_txt_SdkVersion")));

			selection.setServerScore(cursor.getInt(cursor.getColumnIndexOrThrow("f_int_ServerScore")));
			if (!isWaitNull(cursor)){
				selection.setParams(FeatureParameters.fromCursorWalking(cursor, FeatureParameters.FeatureType.FEATURE_MANAGER));
			}
		}
		return selection;
	}

	private boolean isWaitNull(Cursor cursor){
		return cursor.isNull(cursor.getColumnIndexOrThrow("f_int_Wait"));}

	/**
	 * Empties the selection table; returns the row count, or -1 if the delete threw.
	 */
	public int deleteAllSelections()
	{
		try
		{
			int result = -1;
			openDatabase(context, "SELDeleteAll");
			try{
				result = database.delete("KitLocateSelectionTable",null, null);}
			catch (Exception ex){logError("n3", ex);}
			closeDatabase("SELDeleteAll");
			return result;
		}
		catch (Exception ex){logError("n3", ex);}
		return 0;
	}
}
