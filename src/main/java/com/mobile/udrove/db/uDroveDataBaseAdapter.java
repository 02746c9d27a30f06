/*
 * Keeps the driver's sign-in record, duty statuses, HOS summaries, daily logs, log info, loads,
 * PODs and their items, stored photos and the reference lists in one SQLite database behind a
 * single SQLiteOpenHelper. Every method reaches the database through db(), and every read goes
 * through query(). Data arrives as JSON objects and is stored in one of three ways: appended,
 * replaced by key (loads by load_id, PODs by pod_id, photos by uri), or wiped and refilled
 * (reference lists, one day's duty statuses, one POD's items). All load readers share
 * LOAD_DETAILS_QUERY, so every load screen gets the same column order.
 */
package com.mobile.udrove.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.model.MetaDataModel_DutyStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's main SQLite store (file udrove.db; the older uDroveDbAdapter keeps its own file).
 *
 * open() may be called on an open adapter and close() any number of times; every method opens the
 * database itself if needed. Cursors are returned on their first row with their rows already read,
 * so callers can go on reading them after close(); callers close the cursors.
 *
 * Loads are told apart by load_status_type_id: LOAD_STATUS_CURRENT (in progress),
 * LOAD_STATUS_COMPLETED, LOAD_STATUS_ASSIGNED and LOAD_STATUS_ACCEPTED (both listed as assigned).
 * Dates are "MM-dd-yyyy", date-times start with it; "newest first" orders by that.
 */
public class uDroveDataBaseAdapter {

	/**
	 * Stored as text and bound as query arguments, so status comparisons are text against text.
	 */
	public static final String LOAD_STATUS_CURRENT = "1";
	public static final String LOAD_STATUS_COMPLETED = "2";
	public static final String LOAD_STATUS_ASSIGNED = "4";
	public static final String LOAD_STATUS_ACCEPTED = "5";

	private static final String DATABASE_NAME = "udrove.db";
	/**
	 * onUpgrade drops and recreates every table, so raising this number discards all data stored
	 * on the device.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DRIVER_DETAILS = "DRIVER_DETAILS";
	private static final String TABLE_DUTY_STATUSES = "DUTY_STATUSES";
	private static final String TABLE_HOS_DETAILS = "HOS_DETAILS";
	private static final String TABLE_LOGS = "LOGS";
	private static final String TABLE_LOG_INFO = "LOG_INFO";
	private static final String TABLE_LOADS = "DRIVER_LOADS";
	private static final String TABLE_POD = "POD";
	private static final String TABLE_POD_ITEMS = "POD_ITEMS";
	private static final String TABLE_GALLERY = "GALLERY";
	private static final String TABLE_STATES = "STATES";
	private static final String TABLE_DUTY_STATUS_TYPES = "DUTY_STATUS_TYPES";
	private static final String TABLE_POWER_UNITS = "POWER_UNITS";
	private static final String TABLE_POD_TYPES = "POD_TYPES";
	private static final String TABLE_PERSONAL_CONVEYANCE = "PERSONAL_CONVEYANCE";

	/**
	 * dropAndCreate drops exactly these tables before running CREATE_TABLES. A table added there
	 * must be added here as well, or its create statement meets the existing table and fails.
	 */
	private static final String[] TABLES = { TABLE_DRIVER_DETAILS, TABLE_DUTY_STATUSES, TABLE_HOS_DETAILS, TABLE_LOGS,
			TABLE_LOG_INFO, TABLE_LOADS, TABLE_POD, TABLE_POD_ITEMS, TABLE_GALLERY, TABLE_STATES,
			TABLE_DUTY_STATUS_TYPES, TABLE_POWER_UNITS, TABLE_POD_TYPES, TABLE_PERSONAL_CONVEYANCE };

	/**
	 * Run in this order by onCreate. Ids, dates and flags are text columns, so they compare and
	 * sort as text unless a query casts them. The unique load_id and pod_id columns and the
	 * image_uri key are what the replace-by-key writes rely on. PERSONAL_CONVEYANCE has no key;
	 * updatePersonalConveyance keeps it to one row.
	 */
	private static final String[] CREATE_TABLES = {
			"create table " + TABLE_DRIVER_DETAILS + " (_id integer primary key autoincrement, userid text, password text,"
					+ " signature_url text, subscription_info text, fuel_receipt_required text,"
					+ " expense_receipt_required text, logged_in integer default 0);",
			"create table " + TABLE_DUTY_STATUSES + " (_id integer primary key autoincrement, duty_date text,"
					+ " duty_status_type_id text, duty_date_time text, duty_hours text, remarks text);",
			"create table " + TABLE_HOS_DETAILS + " (_id integer primary key autoincrement, summary text, fetched_at text);",
			"create table " + TABLE_LOGS + " (_id integer primary key autoincrement, paper_log_id text, log_date text,"
					+ " oilfield_exemption_line text, approved text, paper_log_url text);",
			"create table " + TABLE_LOG_INFO + " (_id integer primary key autoincrement, log_info_id text,"
					+ " log_date_time text, commodity text, log_date text, co_driver text, pro_shipping_no text,"
					+ " shipper text, power_unit text, trailer text, oilfield_exemption_line text, in_driving text);",
			"create table " + TABLE_LOADS + " (_id integer primary key autoincrement, load_id text unique,"
					+ " load_status_type_id text, tracking_number text, load_start_date text, load_end_date text,"
					+ " origin_city text, origin_state_id text, dest_city text, dest_state_id text,"
					+ " start_odometer_reading text, end_odometer_reading text, shipper text, commodity text,"
					+ " pro_ship text, is_posted text, pod_id integer);",
			"create table " + TABLE_POD + " (_id integer primary key autoincrement, pod_id integer unique, consignee text,"
					+ " broker text, recieved_by text, reference_no text, pod_date text, load_id text, shipper text,"
					+ " email_to text);",
			"create table " + TABLE_POD_ITEMS + " (_id integer primary key autoincrement, pod_id integer,"
					+ " pod_type_id integer, pod_image_name text, is_posted text);",
			"create table " + TABLE_GALLERY + " (image_uri text primary key, image blob);",
			"create table " + TABLE_STATES + " (id integer primary key, name text, code text);",
			"create table " + TABLE_DUTY_STATUS_TYPES + " (_id integer primary key autoincrement, id integer, name text);",
			"create table " + TABLE_POWER_UNITS + " (_id integer primary key autoincrement, id integer, name text);",
			"create table " + TABLE_POD_TYPES + " (_id integer primary key autoincrement, id integer, name text);",
			"create table " + TABLE_PERSONAL_CONVEYANCE + " (flag text);" };

	/** Sort key of a text starting with "MM-dd-yyyy": yyyyMMdd followed by the rest (the time). */
	private static String dateKey(String column) {
		// Takes characters 7–10 (year), 1–2 (month), 4–5 (day) and then everything from character
		// 11 on. So "MM-dd-yyyy hh:mm" becomes "yyyyMMdd hh:mm", which sorts as text by year,
		// month, day and time. The raw text would sort by month first, putting January of a later
		// year before December of an earlier one.
		return "substr(" + column + ",7,4)||substr(" + column + ",1,2)||substr(" + column + ",4,2)||substr(" + column
				+ ",11)";
	}

	/**
	 * Load columns as the load screens read them: 0 start date, 1 origin state id, 2 origin city, 3
	 * start odometer, 4 shipper, 5 commodity, 6 pro/ship, 7 dest state id, 8 dest city, 9 end date, 10
	 * load id, 11 status type, 12 tracking number, 13 POD id (-1 when none), 14 end odometer, 15 posted.
	 * The POD id comes from the load's own "pod" object, else from a POD row naming the load.
	 */
	private static final String LOAD_DETAILS_QUERY = "select ifnull(l.load_start_date,''), ifnull(l.origin_state_id,''),"
			+ " ifnull(l.origin_city,''), ifnull(l.start_odometer_reading,''), ifnull(l.shipper,''),"
			+ " ifnull(l.commodity,''), ifnull(l.pro_ship,''), ifnull(l.dest_state_id,''), ifnull(l.dest_city,''),"
			+ " ifnull(l.load_end_date,''), l.load_id, l.load_status_type_id, ifnull(l.tracking_number,''),"
			+ " coalesce(l.pod_id, (select p.pod_id from " + TABLE_POD + " p where p.load_id = l.load_id limit 1), -1),"
			+ " ifnull(l.end_odometer_reading,''), ifnull(l.is_posted,'') from " + TABLE_LOADS + " l";

	private DatabaseHelper dbHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			dropAndCreate(db);
		}

		/**
		 * Leaves an empty database with the full schema; both onUpgrade and dropAllTables use it.
		 */
		void dropAndCreate(SQLiteDatabase db) {
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	public uDroveDataBaseAdapter(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/** Opens the database; on an open adapter it returns the same open database. */
	public uDroveDataBaseAdapter open() {
		// getWritableDatabase returns the cached connection when one is open, so repeated open()
		// calls never open a second one.
		dbHelper.getWritableDatabase();
		return this;
	}

	/** Closes the database; repeats do nothing. Cursors already returned stay readable. */
	public void close() {
		// Closes the helper's cached connection; the next db() call opens a new one.
		dbHelper.close();
	}

	/**
	 * Every method gets its connection here, which is why methods still work after close() without
	 * a new open().
	 */
	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	/** Runs a query and returns it on its first row, its rows already read. */
	private Cursor query(String sql, String... args) {
		// The arguments bind to the "?" marks in order, so values never become part of the SQL
		// text.
		Cursor cursor = db().rawQuery(sql, args);
		// moveToFirst returns false on an empty result and the cursor then has no row to read. The
		// methods here check getCount() before reading values.
		cursor.moveToFirst();
		return cursor;
	}

	public void dropAllTables() {
		// Wipes everything, driver row included, so didAlreadyLoggedIn returns false afterwards.
		dbHelper.dropAndCreate(db());
	}

	/**
	 * The key must match exactly, including "DRIVER_lOADS" as written. Any other key throws
	 * IllegalArgumentException instead of deleting nothing; that includes the duty status, log and
	 * gallery tables.
	 */
	public void deleteAllRecords(String key) {
		String table;
		if (key.equals("DRIVER_DETAILS")) {
			table = TABLE_DRIVER_DETAILS;
		} else if (key.equals("HOS_DETAILS")) {
			table = TABLE_HOS_DETAILS;
		} else if (key.equals("LOG_INFO")) {
			table = TABLE_LOG_INFO;
		} else if (key.equals("DRIVER_lOADS")) {
			table = TABLE_LOADS;
		} else if (key.equals("POD")) {
			table = TABLE_POD;
		} else if (key.equals("POD_ITEMS")) {
			table = TABLE_POD_ITEMS;
		} else {
			throw new IllegalArgumentException("Unknown table key " + key);
		}
		db().delete(table, null, null);
	}

	/* ---------------- driver ---------------- */

	public void insertDriverDetails(String userid, String password, String signature_url, String subscription_info,
			String fuel_receipt_required, String expense_receipt_required) {
		// Appends a row on every call; logged_in takes its default of 0. Older rows stay and still
		// count for checkDriverExists and authenticateUserFromDB.
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("password", password);
		values.put("signature_url", signature_url);
		values.put("subscription_info", subscription_info);
		values.put("fuel_receipt_required", fuel_receipt_required);
		values.put("expense_receipt_required", expense_receipt_required);
		db().insert(TABLE_DRIVER_DETAILS, null, values);
	}

	/** Columns: 0 userid, 1 password, 2 signature url, 3 subscription info, 4 fuel, 5 expense receipt flags. */
	public Cursor getDriverDetails() {
		// The highest _id is the row inserted last, so a second sign-in's details win over the
		// first.
		return query("select userid, password, signature_url, subscription_info, fuel_receipt_required,"
				+ " expense_receipt_required from " + TABLE_DRIVER_DETAILS + " order by _id desc limit 1");
	}

	/** True when the stored driver has this user id and password; marks the driver as logged in. */
	public boolean authenticateUserFromDB(String userid, String password) {
		ContentValues values = new ContentValues();
		values.put("logged_in", 1);
		// The number of rows updated doubles as the check: no matching row changes nothing and
		// returns false. Every matching row is flagged, not only the newest.
		return db().update(TABLE_DRIVER_DETAILS, values, "userid = ? and password = ?",
				new String[] { userid, password }) > 0;
	}

	public boolean checkDriverExists(String userid) {
		Cursor cursor = query("select 1 from " + TABLE_DRIVER_DETAILS + " where userid = ?", userid);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		return exists;
	}

	public boolean didAlreadyLoggedIn() {
		// No method here sets logged_in back to 0; only deleting or dropping the driver rows makes
		// this false again.
		Cursor cursor = query("select 1 from " + TABLE_DRIVER_DETAILS + " where logged_in = 1");
		boolean loggedIn = cursor.getCount() > 0;
		cursor.close();
		return loggedIn;
	}

	public void updatePersonalConveyance(String flag) {
		ContentValues values = new ContentValues();
		values.put("flag", flag);
		// Delete then insert keeps the table at a single row holding the latest flag.
		db().delete(TABLE_PERSONAL_CONVEYANCE, null, null);
		db().insert(TABLE_PERSONAL_CONVEYANCE, null, values);
	}

	/* ---------------- duty statuses and HOS ---------------- */

	public void insertDutyStatuses(JSONObject status, String date) {
		// duty_date is the caller's date key, separate from the status's own duty_date_time, so
		// one day's rows can be found and deleted by an exact text match. Missing JSON keys are
		// stored as "".
		ContentValues values = new ContentValues();
		values.put("duty_date", date);
		values.put("duty_status_type_id", status.optString("duty_status_type_id", ""));
		values.put("duty_date_time", status.optString("duty_date_time", ""));
		values.put("duty_hours", status.optString("duty_hours", ""));
		values.put("remarks", status.optString("remarks", ""));
		db().insert(TABLE_DUTY_STATUSES, null, values);
	}

	public void deleteCurrentDayDutyStatuses(String date) {
		// Removes every status stored under exactly this date text; other spellings of the same
		// day are not matched.
		db().delete(TABLE_DUTY_STATUSES, "duty_date = ?", new String[] { date });
	}

	/** Columns: 0 duty status type id, 1 duty hours; in the order they were stored. */
	public Cursor getDutyStatusesForDate(String date) {
		return query("select ifnull(duty_status_type_id,''), ifnull(duty_hours,'') from " + TABLE_DUTY_STATUSES
				+ " where duty_date = ? order by _id", date);
	}

	/** The type id of the last stored duty status, 0 when none. */
	public int getCurrentDutyStatus() {
		// The column is text, so the cast turns "3" into 3; text that is not a number casts to 0.
		Cursor cursor = query("select cast(duty_status_type_id as integer) from " + TABLE_DUTY_STATUSES
				+ " order by _id desc limit 1");
		// With no stored status there is no row to read, so 0 is returned.
		int status = cursor.getCount() > 0 ? cursor.getInt(0) : 0;
		cursor.close();
		return status;
	}

	public void insertHosInfo(JSONObject summary, String fetchedAt) {
		ContentValues values = new ContentValues();
		// The whole summary object is stored as one JSON string; readers parse it back.
		values.put("summary", summary.toString());
		values.put("fetched_at", fetchedAt);
		db().insert(TABLE_HOS_DETAILS, null, values);
	}

	/** Columns: 0 the HOS summary JSON, 1 the time it was fetched. */
	public Cursor getHosInfo() {
		// Only the newest summary is read; earlier rows are kept.
		return query("select summary, fetched_at from " + TABLE_HOS_DETAILS + " order by _id desc limit 1");
	}

	/* ---------------- daily logs and log info ---------------- */

	public void insertLogsForCurrentDay(String paper_log_id, String log_date, String oilfield_exemption_line) {
		ContentValues values = new ContentValues();
		values.put("paper_log_id", paper_log_id);
		values.put("log_date", log_date);
		values.put("oilfield_exemption_line", oilfield_exemption_line);
		// A new log starts unapproved with an empty paper log url; the two update methods below
		// fill these in later.
		values.put("approved", "0");
		values.put("paper_log_url", "");
		db().insert(TABLE_LOGS, null, values);
	}

	public void deleteCurrentDayLog(String logDate) {
		db().delete(TABLE_LOGS, "log_date = ?", new String[] { logDate });
	}

	/** Up to 7 logs, newest first. Columns: 0 log id, 1 log date, 2 approved, 3 paper log url. */
	public Cursor getLastSevenLogDetails() {
		// Nulls come back as '0' and ''. Logs on the same date fall back to _id, so the one stored
		// later comes first.
		return query("select paper_log_id, log_date, ifnull(approved,'0'), ifnull(paper_log_url,'') from " + TABLE_LOGS
				+ " order by " + dateKey("log_date") + " desc, _id desc limit 7");
	}

	/** Marks the log as approved. */
	public void upDatePaperLogUrl(String logId) {
		// Only approved changes, for every row with this log id; the url is set by
		// upDateLogsPaperLogUrl.
		ContentValues values = new ContentValues();
		values.put("approved", "1");
		db().update(TABLE_LOGS, values, "paper_log_id = ?", new String[] { logId });
	}

	public void upDateLogsPaperLogUrl(String paper_log_id, String paper_log_url) {
		ContentValues values = new ContentValues();
		values.put("paper_log_url", paper_log_url);
		db().update(TABLE_LOGS, values, "paper_log_id = ?", new String[] { paper_log_id });
	}

	public Cursor getTodaysExemptionLineStatus() {
		// Formats today with the device's default time zone and locale, so it matches only logs
		// whose log_date is stored in that exact form.
		return getTodaysExemptionLineStatus(new SimpleDateFormat("MM-dd-yyyy").format(new Date()));
	}

	/** Column 0: the log's oilfield_exemption_line ("true"/"false") for that date. */
	public Cursor getTodaysExemptionLineStatus(String date) {
		// A date with no log gives an empty cursor, not 'false'; ifnull covers only a stored row
		// whose value is null.
		return query("select ifnull(oilfield_exemption_line,'false') from " + TABLE_LOGS
				+ " where log_date = ? order by _id desc limit 1", date);
	}

	public void insertLogInfo(JSONObject logInfo) throws JSONException {
		ContentValues values = new ContentValues();
		for (String key : new String[] { "log_info_id", "log_date_time", "commodity", "log_date", "co_driver",
				"pro_shipping_no", "shipper", "power_unit", "trailer", "oilfield_exemption_line", "in_driving" }) {
			// optString with a default means a missing key is stored as "" rather than as null.
			values.put(key, logInfo.optString(key, ""));
		}
		db().insert(TABLE_LOG_INFO, null, values);
	}

	/**
	 * The stored log info. Columns: 0 row id, 1 log info id, 2 log date time, 3 commodity, 4 log date, 5
	 * co-driver, 6 pro/shipping no, 7 shipper, 8 power unit id, 9 trailer, 10 oilfield exemption line, 11
	 * in driving.
	 */
	public Cursor getCurrentDayOrLastLogInfo() {
		// There is no date filter: this is the last stored row, whether it belongs to today or an
		// earlier day.
		return query("select _id, log_info_id, log_date_time, commodity, log_date, co_driver, pro_shipping_no, shipper,"
				+ " power_unit, trailer, oilfield_exemption_line, in_driving from " + TABLE_LOG_INFO
				+ " order by _id desc limit 1");
	}

	/* ---------------- loads and PODs ---------------- */

	/** Stores a load, replacing the one with the same id; a load without a "pod" keeps its POD link. */
	public void insertLoads(JSONObject load) {
		ContentValues values = new ContentValues();
		for (String key : new String[] { "load_status_type_id", "tracking_number", "load_start_date", "load_end_date",
				"origin_city", "origin_state_id", "dest_city", "dest_state_id", "start_odometer_reading",
				"end_odometer_reading", "shipper", "commodity", "pro_ship", "is_posted" }) {
			values.put(key, load.optString(key, ""));
		}
		// pod_id is put only when the load carries a "pod" object with one. An update that omits
		// it leaves the existing column untouched, keeping the earlier POD link.
		JSONObject pod = load.optJSONObject("pod");
		if (pod != null && pod.has("pod_id")) {
			values.put("pod_id", pod.optInt("pod_id"));
		}
		String loadId = load.optString("id", "");
		// Update first: if no row has this id, load_id is added and the row inserted. This keeps
		// _id and any pod_id of a known load, where a replace would lose both.
		if (db().update(TABLE_LOADS, values, "load_id = ?", new String[] { loadId }) == 0) {
			values.put("load_id", loadId);
			db().insert(TABLE_LOADS, null, values);
		}
	}

	public boolean isCurrentLoadCompleted() {
		// Returns true when no load has the current status, including when the table is empty.
		Cursor cursor = query("select 1 from " + TABLE_LOADS + " where load_status_type_id = ?", LOAD_STATUS_CURRENT);
		boolean noCurrentLoad = cursor.getCount() == 0;
		cursor.close();
		return noCurrentLoad;
	}

	/** The current load, columns as in LOAD_DETAILS_QUERY. */
	public Cursor getCurrentLoadDetails() {
		// If several loads are marked current, the one stored last is returned.
		return query(LOAD_DETAILS_QUERY + " where l.load_status_type_id = ? order by l._id desc limit 1",
				LOAD_STATUS_CURRENT);
	}

	/** The completed load with this end date, columns as in LOAD_DETAILS_QUERY. */
	public Cursor getCompletedLoadDetails(String loadEndDate) {
		// The end date is matched as exact text; if two completed loads share it, limit 1 picks
		// one with no set order.
		return query(LOAD_DETAILS_QUERY + " where l.load_status_type_id = ? and l.load_end_date = ? limit 1",
				LOAD_STATUS_COMPLETED, loadEndDate);
	}

	/** The load with this id, columns as in LOAD_DETAILS_QUERY. */
	public Cursor getLoadDetails(String loadId) {
		// load_id is unique, so the cursor holds at most one row.
		return query(LOAD_DETAILS_QUERY + " where l.load_id = ?", loadId);
	}

	/**
	 * Up to 7 completed loads, newest end date first. Columns: 0 load id, 1 end date, 2 origin city, 3
	 * origin state id, 4 dest city, 5 dest state id.
	 */
	public Cursor getLastSevenCompletedLoadDates() {
		// Sorted with the same year-month-day key as the logs; equal end dates fall back to the
		// later stored load first.
		return query("select load_id, load_end_date, origin_city, origin_state_id, dest_city, dest_state_id from "
				+ TABLE_LOADS + " where load_status_type_id = ? order by " + dateKey("load_end_date")
				+ " desc, _id desc limit 7", LOAD_STATUS_COMPLETED);
	}

	/** The loads a POD can be linked to besides the current one: the last seven completed loads. */
	public Cursor getLastSevenLoadDates() {
		return getLastSevenCompletedLoadDates();
	}

	/**
	 * Assigned and accepted loads. Columns: 0 load id, 1 start date, 2 origin city, 3 origin state id, 4
	 * dest city, 5 dest state id, 6 status type id.
	 */
	public Cursor getassignedLoads() {
		// Both assigned and accepted loads, in the order they were first stored, because updates
		// keep each row's _id.
		return query("select load_id, load_start_date, origin_city, origin_state_id, dest_city, dest_state_id,"
				+ " load_status_type_id from " + TABLE_LOADS + " where load_status_type_id in (?, ?) order by _id",
				LOAD_STATUS_ASSIGNED, LOAD_STATUS_ACCEPTED);
	}

	/** Stores a POD (linked to its load by "load_id"), replacing the one with the same pod_id. */
	public void insertPOD(JSONObject pod) {
		ContentValues values = new ContentValues();
		// optInt gives 0 when pod_id is missing or not a number, so such PODs all share pod_id 0.
		values.put("pod_id", pod.optInt("pod_id"));
		for (String key : new String[] { "consignee", "broker", "recieved_by", "reference_no", "pod_date", "load_id",
				"shipper", "email_to" }) {
			values.put(key, pod.optString(key, ""));
		}
		// On a clash with the unique pod_id, REPLACE deletes the old row and inserts this one
		// under a new _id.
		db().insertWithOnConflict(TABLE_POD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Columns: 0 row id, 1 POD id, 2 consignee, 3 broker, 4 received by, 5 reference no, 6 POD date, 7
	 * load id, 8 shipper, 9 email to.
	 */
	public Cursor getPODDetails(int podId) {
		return query("select _id, pod_id, consignee, broker, recieved_by, reference_no, pod_date, load_id, shipper,"
				+ " email_to from " + TABLE_POD + " where pod_id = ?", String.valueOf(podId));
	}

	public void insertPODItems(int pod_id, JSONObject item) {
		ContentValues values = new ContentValues();
		values.put("pod_id", pod_id);
		values.put("pod_type_id", item.optInt("pod_type_id"));
		values.put("pod_image_name", item.optString("pod_image_name", ""));
		values.put("is_posted", item.optString("is_posted", ""));
		// Always appends, since the table has no key, so storing a POD's items twice without
		// deleting them first duplicates them.
		db().insert(TABLE_POD_ITEMS, null, values);
	}

	/** Removes a POD's items, before its full item list is stored again. */
	public void deletePODItems(int podId) {
		db().delete(TABLE_POD_ITEMS, "pod_id = ?", new String[] { String.valueOf(podId) });
	}

	/** Columns: 0 POD type id, 1 image name, 2 posted. */
	public Cursor getPODItems(int podId) {
		// Ordered by _id, so items come back in the order they were inserted.
		return query("select pod_type_id, pod_image_name, is_posted from " + TABLE_POD_ITEMS
				+ " where pod_id = ? order by _id", String.valueOf(podId));
	}

	/* ---------------- stored photos ---------------- */

	public void insertImageToGallery(String imageUri, byte[] bytes) {
		ContentValues values = new ContentValues();
		values.put("image_uri", imageUri);
		values.put("image", bytes);
		// REPLACE on the image_uri key keeps one blob per uri; the latest bytes win.
		db().insertWithOnConflict(TABLE_GALLERY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The bytes stored for this uri, or null. */
	public byte[] getImageFromGallery(String imageUri) {
		Cursor cursor = query("select image from " + TABLE_GALLERY + " where image_uri = ?", imageUri);
		byte[] bytes = cursor.getCount() > 0 ? cursor.getBlob(0) : null;
		cursor.close();
		return bytes;
	}

	public void deleteGallery() {
		db().delete(TABLE_GALLERY, null, null);
	}

	/* ---------------- reference data ---------------- */

	/**
	 * Replaces the four lists with those of a GET_META_DATA reply body: states [{id,name,code}],
	 * duty_status_types, power_units and pod_types [{id,name}].
	 */
	public void insertMetaData(JSONObject body) throws JSONException {
		SQLiteDatabase db = db();
		// All four lists are replaced together. A missing key or wrong type throws JSONException
		// before setTransactionSuccessful, so endTransaction rolls everything back and the old
		// lists, states included, stay in place.
		db.beginTransaction();
		try {
			JSONArray states = body.getJSONArray("states");
			db.delete(TABLE_STATES, null, null);
			for (int i = 0; i < states.length(); i++) {
				JSONObject state = states.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("id", state.getInt("id"));
				values.put("name", state.getString("name"));
				values.put("code", state.getString("code"));
				db.insert(TABLE_STATES, null, values);
			}
			insertIdNameList(db, TABLE_DUTY_STATUS_TYPES, body.getJSONArray("duty_status_types"));
			insertIdNameList(db, TABLE_POWER_UNITS, body.getJSONArray("power_units"));
			insertIdNameList(db, TABLE_POD_TYPES, body.getJSONArray("pod_types"));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void insertIdNameList(SQLiteDatabase db, String table, JSONArray list) throws JSONException {
		// The delete runs inside the caller's transaction, so it is undone too if a later list
		// fails.
		db.delete(table, null, null);
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("id", item.getInt("id"));
			values.put("name", item.getString("name"));
			db.insert(table, null, values);
		}
	}

	/**
	 * Reads a list as parallel arrays (ids, names, codes). With a placeholder name, position 0 holds id
	 * 0 with that name, added when the stored list does not start with id 0.
	 */
	private MetaDataModel getList(String sql, String placeholder) {
		Cursor cursor = query(sql);
		// getInt(0) is read only when a row exists, because the getCount() test comes first. For
		// stored ids 1, 2, 3, extra is 1 and the arrays have length 4: id 0 with the placeholder
		// name, then 1, 2, 3. For stored ids 0, 1, 2 nothing is added.
		int extra = (placeholder != null && (cursor.getCount() == 0 || cursor.getInt(0) != 0)) ? 1 : 0;
		int[] ids = new int[cursor.getCount() + extra];
		String[] names = new String[ids.length];
		String[] codes = new String[ids.length];
		// ids[0] stays at Java's default of 0, which is the id the placeholder stands for.
		if (extra == 1) {
			names[0] = placeholder;
			codes[0] = "";
		}
		// The index and the cursor advance together, so array slot i always holds the row the
		// cursor was on when i was reached.
		for (int i = extra; i < ids.length; i++, cursor.moveToNext()) {
			ids[i] = cursor.getInt(0);
			names[i] = cursor.getString(1);
			codes[i] = cursor.getString(2);
		}
		cursor.close();
		return new MetaDataModel(ids, names, codes);
	}

	/** States ordered by id, so that with ids 0..N the id equals the position; position 0 is id 0. */
	public MetaDataModel getStatesList() {
		return getList("select id, name, ifnull(code,'') from " + TABLE_STATES + " order by id", "Select State");
	}

	/** Duty status types; position 0 is id 0 (no duty role chosen). */
	public MetaDataModel_DutyStatus getDutyStatusTypes() {
		// _id order is the order the types were inserted, that is, the order of the list in the
		// meta data reply.
		MetaDataModel list = getList("select id, name, '' from " + TABLE_DUTY_STATUS_TYPES + " order by _id",
				"Select Duty Role");
		return new MetaDataModel_DutyStatus(list.getIdList(), list.getNameList());
	}

	public MetaDataModel getPowerUnitsTypes() {
		// With no placeholder the arrays hold exactly the stored rows; an empty table gives arrays
		// of length 0.
		return getList("select id, name, '' from " + TABLE_POWER_UNITS + " order by _id", null);
	}

	/** POD types; position 0 is id 0 (no category chosen). */
	public MetaDataModel getPodTypes() {
		return getList("select id, name, '' from " + TABLE_POD_TYPES + " order by _id", "Select Category");
	}
}
