/*
 * Keeps one SQLite database file with three tables: driver status rows, load records, and a table
 * of 25 text columns filled from the static getters of DVIRTable. The nested SQLiteOpenHelper
 * creates all three tables the first time the file is opened, and drops and recreates them when
 * the version rises. Callers build the adapter with a Context, call open() to get the writable
 * database that the instance's methods share, then insert, query, update or delete, and finally
 * call close(). Every public method is synchronized on the adapter, so calls on one instance run
 * one at a time. The delete-all methods fetch the writable database themselves, so they also work
 * without a prior open().
 */
package com.mobile.udrove.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mobile.udrove.model.DVIRTable;
import com.mobile.udrove.model.LoadManagementTable;
import com.mobile.udrove.model.uDroveDriverStatus;

import java.util.ArrayList;
import java.util.List;

public class uDroveDbAdapter 
{

	/**
	 * These names do three jobs at once: column names in the CREATE statements, keys in
	 * ContentValues, and entries in query projections. Changing a value changes the column only in
	 * newly created files; an existing file keeps its old schema unless DATABASE_VERSION rises.
	 */
	public static final String KEY_STATUS = "status";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_ODOMETER = "odometer";
    public static final String KEY_REMARKS = "remarks";
    public static final String KEY_STARTDATETIME = "startdatetime";
    public static final String KEY_ENDDATETIME = "enddatetime";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_START_DATE = "startdate";
    public static final String KEY_ORIGIN_STATE = "originstate";
    public static final String KEY_ORIGIN_CITY = "origincity";
    public static final String KEY_LOAD_ODOMETER = "loadodometer";
    public static final String KEY_SHIPPER = "shipper";
    public static final String KEY_COMMODITY = "commodity";
    public static final String KEY_PRO_SHIP = "proship";
    public static final String KEY_DEST_STATE = "deststate";
    public static final String KEY_DEST_CITY = "destcity";
    public static final String KEY_END_DATE = "enddate";
    public static final String KEY_LOAD_STATUS_TYPE = "loadstatustype";
    public static final String KEY_LOAD_ID = "loadid";
    /**
     * These 25 keys name the columns of the third table. insertDVIR maps them in order to getKey0
     * through getKey24, so for example KEY_thirt holds getKey13 and KEY_twentyfour holds getKey24.
     */
    public static final String KEY_zero = "zero";
    public static final String KEY_one = "one";
    public static final String KEY_two = "two";
    public static final String KEY_three = "three";
    public static final String KEY_four = "four";
    public static final String KEY_five = "five";
    public static final String KEY_six = "six";
    public static final String KEY_seven = "seven";
    public static final String KEY_eight = "eight";
    public static final String KEY_nine = "nine";
    public static final String KEY_ten = "ten";
    public static final String KEY_eleven = "eleven";
    public static final String KEY_twelve = "twelve";
    public static final String KEY_thirt = "thirt";
    public static final String KEY_fourt = "fourt";
    public static final String KEY_fivt = "fivt";
    public static final String KEY_sixt = "sixt";
    public static final String KEY_sevt = "sevt";
    public static final String KEY_eightt = "eightt";
    public static final String KEY_ninet = "ninet";
    public static final String KEY_twenty = "twenty";
    public static final String KEY_twentyone = "twentyone";
    public static final String KEY_twentytwo = "twentytwo";
    public static final String KEY_twentythree = "twentythree";
    public static final String KEY_twentyfour = "twentyfour";

    
    private static final String TAG = "udroveDBAdapter";
    
    //name of the database.
    private static final String DATABASE_NAME = "myudrove.db";
    private static final String DATABASE_TABLE_1 = "driverstatus";
    private static final String DATABASE_TABLE_2 = "loadmanagment";
    private static final String DATABASE_TABLE_3 = "dvirmanagment";
    /**
     * Raising this number makes onUpgrade run on the next open. That drops all three tables and
     * every row in them.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * status is the only column that is an integer and may be null. The other six are text not
     * null, so an insert with a null value for any of them is rejected.
     */
    private static final String DATABASE_TABLE_1_CREATE =
    		"create table " + DATABASE_TABLE_1+ "(" + KEY_ROWID + " integer primary key autoincrement, "
    							+ KEY_STATUS + " integer," + KEY_CITY + " text not null,"+KEY_STATE+" text not null, "
    							+ KEY_ODOMETER + " text not null,"+KEY_REMARKS+" text not null,"
    							+ KEY_STARTDATETIME + " text not null,"+KEY_ENDDATETIME+" text not null);";
    
    /**
     * All twelve data columns are text not null, including the odometer and dates, so they compare
     * and sort as text, not as numbers.
     */
    private static final String DATABASE_TABLE_2_CREATE = 
    		"create table " + DATABASE_TABLE_2+"(" + KEY_ROWID+" integer primary key autoincrement, "
								+KEY_START_DATE+" text not null,"+KEY_ORIGIN_STATE+" text not null," 
								+KEY_ORIGIN_CITY+" text not null, "+KEY_LOAD_ODOMETER+" text not null," 
								+KEY_SHIPPER+" text not null,"+KEY_COMMODITY+" text not null," 
								+KEY_PRO_SHIP+" text not null,"+KEY_DEST_STATE+" text not null," 
								+KEY_DEST_CITY +" text not null,"+KEY_END_DATE+" text not null," 
								+KEY_LOAD_STATUS_TYPE+" text not null,"+KEY_LOAD_ID+" text not null);";
    
    /**
     * Besides _id there are 25 columns, all text not null, so every DVIRTable getter must return a
     * non-null value for insertDVIR to succeed.
     */
    private static final String DATABASE_TABLE_3_CREATE =
    		"create table " + DATABASE_TABLE_3+"(" + KEY_ROWID+" integer primary key autoincrement, "
    								+ KEY_zero+" text not null,"+KEY_one+" text not null," 
    								+ KEY_two+" text not null, "+KEY_three+" text not null," 
    								+ KEY_four+" text not null,"+KEY_five+" text not null," 
    								+ KEY_six+" text not null,"+KEY_seven+"  text not null,"
    								+ KEY_eight+" text not null,"+KEY_nine+" text not null," 
    								+ KEY_ten+" text not null, "+KEY_eleven+" text not null," 
    								+ KEY_twelve+" text not null,"+KEY_thirt+" text not null," 
    								+ KEY_fourt+" text not null,"+KEY_fivt+"  text not null,"
    								+ KEY_sixt+" text not null,"+KEY_sevt+" text not null," 
    								+ KEY_eightt+" text not null, "+KEY_ninet+" text not null," 
    								+ KEY_twenty+" text not null,"+KEY_twentyone+" text not null," 
    								+ KEY_twentytwo+" text not null,"+ KEY_twentythree+" text not null," 
    								+ KEY_twentyfour+" text not null);";
    
    private Context context;
    
    private DatabaseHelper uDroveDBHelper;
    /**
     * This stays null until open() or one of the delete-all methods assigns it, and every other
     * method uses it directly.
     */
    private SQLiteDatabase uDroveDb;
    
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		
		/**
		 * Passing a null cursor factory gives the default cursors. The helper opens nothing until
		 * getWritableDatabase is called.
		 */
		private DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this only when the file has no schema yet, so the three CREATE
		 * statements run once per database file.
		 */
		@Override
		public synchronized void onCreate(SQLiteDatabase db) 
		{
			Log.d("DATABASE", "Calling Table create");
			db.execSQL(DATABASE_TABLE_1_CREATE);
			db.execSQL(DATABASE_TABLE_2_CREATE);
			db.execSQL(DATABASE_TABLE_3_CREATE);
		}

		@Override
		public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// The tables have no foreign keys between them, so the drop order does not matter. IF
			// EXISTS lets the drops pass when a table is missing.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_3);
			// Recreating the tables leaves them empty, so all data from before the upgrade is
			// gone.
			onCreate(db);
		}
	}
    
    public uDroveDbAdapter(Context ctx) 
    {
        this.context = ctx;
        uDroveDBHelper = new DatabaseHelper(context);
    }

    /**
     * Returns this so a caller can chain calls, as in new uDroveDbAdapter(ctx).open().
     * getWritableDatabase may create or upgrade the file on this call, and it throws if the file
     * cannot be opened.
     */
    public synchronized uDroveDbAdapter open() throws SQLException 
    {
    	Log.d("DATABASE", "Calling open");
        uDroveDb = uDroveDBHelper.getWritableDatabase();
        return this;
    }

    public synchronized void close() 
    {
        // Each close has its own try, so the helper is still closed when the first close throws.
        // That happens, for example, when open() was never called and uDroveDb is null; the
        // exception is silently dropped.
        try
        {
        	Log.d("DATABASE", "Calling close");
        	uDroveDb.close();
        	
        }
        catch(Throwable t)
        {
        }
        try
        {
        	Log.d("DATABASE", "Calling close");
        	uDroveDBHelper.close();
        }
        catch(Throwable t)
        {
    	}
    }

    
    //---insert a driver status into the database---
    public synchronized long insertDriverStatus(uDroveDriverStatus driverstatus) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_STATUS, driverstatus.getStatus());
        initialValues.put(KEY_CITY, driverstatus.getCity());
        initialValues.put(KEY_STATE,driverstatus.getState());
        initialValues.put(KEY_ODOMETER,driverstatus.getOdometer());
        initialValues.put(KEY_REMARKS, driverstatus.getRemarks());
        initialValues.put(KEY_STARTDATETIME, driverstatus.getstartDateTime());
        initialValues.put(KEY_ENDDATETIME, driverstatus.getendDateTime());
        // SQLiteDatabase.insert returns the new _id, or -1 when the row is rejected, for example
        // when getCity() returns null for a not-null column.
        return uDroveDb.insert(DATABASE_TABLE_1, null, initialValues);
    }
    
    //---insert a load record into the database---
    public synchronized long insertLoadManagement(LoadManagementTable loadmanagmenttable) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_START_DATE, loadmanagmenttable.getStartDate());
        initialValues.put(KEY_ORIGIN_STATE, loadmanagmenttable.getOriginState());
        initialValues.put(KEY_ORIGIN_CITY,loadmanagmenttable.getOriginCity());
        initialValues.put(KEY_LOAD_ODOMETER,loadmanagmenttable.getLoadOdometer());
        initialValues.put(KEY_SHIPPER, loadmanagmenttable.getShipper());
        initialValues.put(KEY_COMMODITY, loadmanagmenttable.getCommodity());
        initialValues.put(KEY_PRO_SHIP, loadmanagmenttable.getProship());
        initialValues.put(KEY_DEST_STATE, loadmanagmenttable.getDestState());
        initialValues.put(KEY_DEST_CITY, loadmanagmenttable.getDestCity());
        initialValues.put(KEY_END_DATE, loadmanagmenttable.getEndDate());
        initialValues.put(KEY_LOAD_STATUS_TYPE, loadmanagmenttable.getLoadStatusType());
        initialValues.put(KEY_LOAD_ID, loadmanagmenttable.getLoadId());
        return uDroveDb.insert(DATABASE_TABLE_2, null, initialValues);
    }
   
    //---insert the current DVIR values into the database---
    public synchronized long insertDVIR() 
    {
        // The values come from the static state of DVIRTable, not from a parameter. The row
        // therefore records whatever was last stored there when this runs.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_zero,DVIRTable.getKey0());
        initialValues.put(KEY_one,DVIRTable.getKey1());
        initialValues.put(KEY_two,DVIRTable.getKey2());
        initialValues.put(KEY_three,DVIRTable.getKey3());
        initialValues.put(KEY_four,DVIRTable.getKey4());
        initialValues.put(KEY_five,DVIRTable.getKey5());
        initialValues.put(KEY_six,DVIRTable.getKey6());
        initialValues.put(KEY_seven,DVIRTable.getKey7());
        initialValues.put(KEY_eight,DVIRTable.getKey8());
        initialValues.put(KEY_nine,DVIRTable.getKey9());
        initialValues.put(KEY_ten,DVIRTable.getKey10());
        initialValues.put(KEY_eleven,DVIRTable.getKey11());
        initialValues.put(KEY_twelve,DVIRTable.getKey12());
        initialValues.put(KEY_thirt,DVIRTable.getKey13());
        initialValues.put(KEY_fourt,DVIRTable.getKey14());
        initialValues.put(KEY_fivt,DVIRTable.getKey15());
        initialValues.put(KEY_sixt,DVIRTable.getKey16());
        initialValues.put(KEY_sevt,DVIRTable.getKey17());
        initialValues.put(KEY_eightt,DVIRTable.getKey18());
        initialValues.put(KEY_ninet,DVIRTable.getKey19());
        initialValues.put(KEY_twenty,DVIRTable.getKey20());
        initialValues.put(KEY_twentyone,DVIRTable.getKey21());
        initialValues.put(KEY_twentytwo,DVIRTable.getKey22());
        initialValues.put(KEY_twentythree,DVIRTable.getKey23());
        initialValues.put(KEY_twentyfour,DVIRTable.getKey24());
        return uDroveDb.insert(DATABASE_TABLE_3, null, initialValues);
    }
    
    
    public synchronized Cursor getDVIRRecord(long rowId) 
    {
        // The query asks for distinct rows and matches on the primary key, so the cursor holds at
        // most one row.
        Cursor mCursor =
        		uDroveDb.query(true, DATABASE_TABLE_3, new String[] {KEY_ROWID,
                		KEY_zero,KEY_one,KEY_two,KEY_three,KEY_four,KEY_five,KEY_six,KEY_seven,
                		KEY_eight,KEY_nine,KEY_ten,KEY_eleven,KEY_twelve,KEY_thirt,KEY_fourt,KEY_fivt,
                		KEY_sixt,KEY_sevt,KEY_eightt,KEY_ninet,KEY_twenty,KEY_twentyone,KEY_twentytwo,KEY_twentythree,KEY_twentyfour}, 
                		KEY_ROWID + "=" + rowId, null,
                		null, null, null, null);
        if (mCursor != null) 
        {
            // Moving to the first row lets the caller read columns at once. When no row has that
            // id, moveToFirst returns false on the empty cursor, so callers should check
            // getCount() before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
	public synchronized List<LoadManagementTable> getAllLoadManagementRecords() 
	{
		List<LoadManagementTable> loadmanagmentList = new ArrayList<LoadManagementTable>();

		// No orderBy is given, so the list comes back in whatever order SQLite returns the rows.
		Cursor mCursor = uDroveDb.query(true, DATABASE_TABLE_2, new String[] {KEY_ROWID,KEY_START_DATE,KEY_ORIGIN_STATE,
					KEY_ORIGIN_CITY,KEY_LOAD_ODOMETER,KEY_SHIPPER,KEY_COMMODITY,KEY_PRO_SHIP,KEY_DEST_STATE,KEY_DEST_CITY,
					KEY_END_DATE,KEY_LOAD_STATUS_TYPE,KEY_LOAD_ID}, null, null, null, null,
					null, null);

		if (mCursor.moveToFirst()) 
		{
			do
			{
				LoadManagementTable loadmanagment = new LoadManagementTable();

				// Index 0 (_id) is skipped, so the returned objects carry no row id. The indexes
				// follow the projection array, so reordering that array shifts every setter.
				loadmanagment.setStartDate(mCursor.getString(1));
				loadmanagment.setOriginState(mCursor.getString(2));
				loadmanagment.setOriginCity(mCursor.getString(3));
				loadmanagment.setLoadOdometer(mCursor.getString(4));
				loadmanagment.setShipper(mCursor.getString(5));
				loadmanagment.setCommodity(mCursor.getString(6));
				loadmanagment.setProship(mCursor.getString(7));
				loadmanagment.setDestState(mCursor.getString(8));
				loadmanagment.setDestCity(mCursor.getString(9));
				loadmanagment.setEndDate(mCursor.getString(10));
				loadmanagment.setLoadStatusType(mCursor.getString(11));
				loadmanagment.setLoadId(mCursor.getString(12));

				loadmanagmentList.add(loadmanagment);
			} while (mCursor.moveToNext());
		}
		// The cursor is closed here because only the list leaves this method.
		mCursor.close();
		return loadmanagmentList;
	}
	
	
	public synchronized Cursor  getAllLoadManagementCursor() 
	{	
	
		// Ordering by _id DESC puts the most recently inserted load first. The caller owns the
		// returned cursor and must close it.
		return uDroveDb.query(true, DATABASE_TABLE_2, new String[] {KEY_ROWID,KEY_START_DATE,KEY_ORIGIN_STATE,
				KEY_ORIGIN_CITY,KEY_LOAD_ODOMETER,KEY_SHIPPER,KEY_COMMODITY,KEY_PRO_SHIP,KEY_DEST_STATE,KEY_DEST_CITY,
				KEY_END_DATE,KEY_LOAD_STATUS_TYPE,KEY_LOAD_ID}, null, null, null, null,
				KEY_ROWID+ " DESC", null);
	}
	
	
	public synchronized Cursor  getAllDVIRCursor() 
	{	
	
		// There is no ordering and no moveToFirst, so the caller positions, reads and closes the
		// cursor itself.
		return uDroveDb.query(true, DATABASE_TABLE_3, new String[] {KEY_ROWID,
                KEY_zero,KEY_one,KEY_two,KEY_three,KEY_four,KEY_five,KEY_six,KEY_seven,
                KEY_eight,KEY_nine,KEY_ten,KEY_eleven,KEY_twelve,KEY_thirt,KEY_fourt,KEY_fivt,
                KEY_sixt,KEY_sevt,KEY_eightt,KEY_ninet,KEY_twenty,KEY_twentyone,KEY_twentytwo,KEY_twentythree,KEY_twentyfour}, null, null, null, null, null,
				null);
	}

	
    //---deletes a particular uDroveDutyStatus---
    public synchronized boolean deleteuDroveDutyStatus(long rowId) 
    {
        // delete returns the number of rows removed, so this returns false when no row has that
        // id.
        return uDroveDb.delete(DATABASE_TABLE_1, KEY_ROWID + 
        		"=" + rowId, null) > 0;
    }
    
    //---retrieves all the uDroveDutyStatus---
    public synchronized Cursor getAlluDroveDutyStatus() 
    {
        // Unlike the other queries this one is not distinct and has no ordering, and it returns
        // every status row.
        return uDroveDb.query(DATABASE_TABLE_1, new String[] {
        		KEY_ROWID, KEY_STATUS,KEY_CITY,KEY_STATE,
        		KEY_ODOMETER,KEY_REMARKS,KEY_STARTDATETIME,
        		KEY_ENDDATETIME }, 
        		null, 
        		null, 
        		null, 
        		null, 
        		null);
    }
	
    
    public synchronized Cursor getLoadManagementRecord(long rowId) 
    {
        Cursor mCursor =
        			uDroveDb.query(true, DATABASE_TABLE_2, new String[] {KEY_ROWID,KEY_START_DATE,KEY_ORIGIN_STATE,
        					KEY_ORIGIN_CITY,KEY_LOAD_ODOMETER,KEY_SHIPPER,KEY_COMMODITY,KEY_PRO_SHIP,KEY_DEST_STATE,KEY_DEST_CITY,
        					KEY_END_DATE,KEY_LOAD_STATUS_TYPE,KEY_LOAD_ID}, 
        					
        					KEY_ROWID + "=" + rowId, null,
                                    null, null, null, null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    //---retrieves a particular uDroveDutyStatus---
    public synchronized Cursor getuDroveDutyStatus(long rowId) throws SQLException 
    {
        Cursor mCursor =
        			uDroveDb.query(true, DATABASE_TABLE_1, new String[] {KEY_ROWID,
        					KEY_STATUS, KEY_CITY, KEY_STATE, KEY_ODOMETER,KEY_REMARKS,
        					KEY_STARTDATETIME,KEY_ENDDATETIME}, 
        					
        					KEY_ROWID + "=" + rowId, null,
                                    null, null, null, null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    //---updates a uDroveDutyStatus---
    public synchronized boolean updateuDroveDutyStatus(long rowId, uDroveDriverStatus driverstatus) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_STATUS, driverstatus.getStatus());
        args.put(KEY_CITY, driverstatus.getCity());
        args.put(KEY_STATE, driverstatus.getState());
        args.put(KEY_ODOMETER, driverstatus.getOdometer());
        args.put(KEY_REMARKS, driverstatus.getRemarks());
        args.put(KEY_STARTDATETIME, driverstatus.getstartDateTime());
        args.put(KEY_ENDDATETIME, driverstatus.getendDateTime());
        // All seven columns are overwritten from driverstatus, so any field left unset there
        // replaces the stored value. The result is false when no row has that id.
        return uDroveDb.update(DATABASE_TABLE_1, args, 
                         KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Deletes the load record with the given _id, whatever its position.
     */
    public synchronized boolean deleteLoadManagementRecord(long rowId) 
    {
        return uDroveDb.delete(DATABASE_TABLE_2, KEY_ROWID + 
        		"=" + rowId, null) > 0;
    }

    // Removes the oldest load record
    public  synchronized void deleteLastRow()
    {
    	// With autoincrement, the smallest _id is the earliest inserted row still present. On an
    	// empty table the subquery yields NULL, nothing matches, and nothing is deleted.
    	uDroveDb.execSQL("DELETE from loadmanagment WHERE _id = (SELECT MIN(_id) FROM loadmanagment)");
    }

    public synchronized void deleteLoadRecords()
    {
    	// This reassigns the shared field, so later calls on this instance also use this
    	// connection.
    	uDroveDb = uDroveDBHelper.getWritableDatabase();
    	// A null where clause removes every row in the load table. The _id values of later inserts
    	// keep increasing because of autoincrement.
    	uDroveDb.delete(DATABASE_TABLE_2, null, null );
    }
    
    public synchronized void deleteDVIRRecords()
    {
    	uDroveDb = uDroveDBHelper.getWritableDatabase();
    	// This empties only the 25-column table.
    	uDroveDb.delete(DATABASE_TABLE_3, null, null );
    }
    
    
    /**
     * Despite its name, this method clears only the driver status table. The load and DVIR tables
     * are left as they are.
     */
    public synchronized void deleteAll()
    {
    	uDroveDb = uDroveDBHelper.getWritableDatabase();
    	uDroveDb.delete(DATABASE_TABLE_1, null, null );
    }
}
