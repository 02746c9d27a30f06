/*
 * Keeps the details of the current load (dates, origin, destination, odometer, shipper, commodity
 * and status strings) in static fields, reached through one shared instance, and writes them to
 * the database through the adapter. getDriverInstance creates that instance on its first call and
 * on every call swaps in the caller's Context, which save later uses to build the adapter. The
 * instance accessors are synchronized on the single instance, while ID and loadstatus use static
 * accessors without locking.
 */
package com.mobile.udrove.model;

import android.content.Context;

import com.mobile.udrove.db.uDroveDbAdapter;

public class LoadManagementTable {

	/**
	 * Created lazily and never set back to null here, so every later call gets the same object.
	 */
	private static LoadManagementTable loadmanagementable = null;
	private Context context;

	public static synchronized LoadManagementTable getDriverInstance(Context context) {
		if (loadmanagementable == null) {
			loadmanagementable = new LoadManagementTable();
		}
		// Runs on every call, not only the first, so save uses the Context of the most recent
		// caller.
		loadmanagementable.context = context;
		return loadmanagementable;
	}

	/**
	 * These fields are static, so the singleton's setters and any direct access to the public
	 * fields change the same values.
	 */
	private static long ID = 1;
	private static int loadstatus = 0;
	public static String startdate = null;
	public static int intorignstate = 0;
	public static String originstate = null;
	public static String origincity = null;
	public static String loadodometer = null;
	public static String shipper = null;
	public static String commodity = null;
	public static String proship = null;

	public static int intdeststate = 0;
	public static String deststate = null;
	public static String destcity = null;
	public static String enddate = null;
	public static String loadstatustype = null;
	public static String loadid = null;

	private synchronized void setDefaults() {
		// Blanks only the string fields; intorignstate, intdeststate, loadstatus and ID keep their
		// values.
		startdate = "";
		originstate = "";
		origincity = "";
		loadodometer = "";
		shipper = "";
		commodity = "";
		proship = "";
		deststate = "";
		destcity = "";
		enddate = "";
		loadstatustype = "";
		loadid = "";
	}

	public synchronized String getLoadId() {
		return loadid;
	}
	public synchronized void setLoadId(String _loadid) {
		loadid = _loadid;
	}

	public synchronized String getLoadStatusType() {
		return loadstatustype;
	}
	public synchronized void setLoadStatusType(String _loadstatustype) {
		loadstatustype = _loadstatustype;
	}

	public synchronized String getStartDate() {
		return startdate;
	}
	public synchronized void setStartDate(String _startdate) {
		startdate = _startdate;
	}

	public synchronized String getOriginState() {
		return originstate;
	}
	public synchronized void setOriginState(String _originstate) {
		originstate = _originstate;
	}

	public synchronized String getOriginCity() {
		return origincity;
	}
	public synchronized void setOriginCity(String _origincity) {
		origincity = _origincity;
	}

	public synchronized String getLoadOdometer() {
		return loadodometer;
	}
	public synchronized void setLoadOdometer(String _loadodometer) {
		loadodometer = _loadodometer;
	}

	public synchronized String getShipper() {
		return shipper;
	}
	public synchronized void setShipper(String _shipper) {
		shipper = _shipper;
	}

	public synchronized String getCommodity() {
		return commodity;
	}
	public synchronized void setCommodity(String _commodity) {
		commodity = _commodity;
	}

	public synchronized String getProship() {
		return proship;
	}
	public synchronized void setProship(String _proship) {
		proship = _proship;
	}

	public synchronized String getDestState() {
		return deststate;
	}
	public synchronized void setDestState(String _deststate) {
		deststate = _deststate;
	}

	public synchronized String getDestCity() {
		return destcity;
	}
	public synchronized void setDestCity(String _destcity) {
		destcity = _destcity;
	}

	public synchronized String getEndDate() {
		return enddate;
	}
	public synchronized void setEndDate(String _enddate) {
		enddate = _enddate;
	}

	public synchronized void save(boolean initial) {
		// deleteAll is called first on every save, so stored data is cleared even when initial is
		// false and nothing is written back.
		uDroveDbAdapter db = new uDroveDbAdapter(context);
		db.deleteAll();
		db.open();
		if (initial) {
			// The id returned by the insert becomes the shared ID that getID reports.
			setID(db.insertLoadManagement(this));
		}
		db.close();
	}
	public static void setID(long iD) {
		ID = iD;
	}
	public static long getID() {
		return ID;
	}
	public static void setLoadstatus(int loadstatus) {
		LoadManagementTable.loadstatus = loadstatus;
	}

	public static int getLoadstatus() {
		return loadstatus;
	}
}
