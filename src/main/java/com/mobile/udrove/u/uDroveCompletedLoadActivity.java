/*
 * Shows one finished load from the local store. onCreate opens the adapter, reads the state names
 * and the load row for the end date passed in the intent, closes the adapter, and copies cursor
 * columns into the layout's text views. State columns are turned into names by stateName, which
 * reads the stateNames field filled earlier in onCreate.
 */
package com.mobile.udrove.u;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.mobile.udrove.db.uDroveDataBaseAdapter;

/**
 * The details of one completed load, found in the local store by its end date (extra
 * "load_end_date").
 */
public class uDroveCompletedLoadActivity extends uDroveParentActivity {

	/**
	 * Filled once in onCreate, before any stateName call reads it.
	 */
	String[] stateNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.completedload);
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		uDroveDataBaseAdapter dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		stateNames = dbAdapter.getStatesList().getNameList();
		Cursor load = dbAdapter.getCompletedLoadDetails(getIntent().getStringExtra("load_end_date"));
		dbAdapter.close();
		// Columns: 0 start date, 1 origin state id, 2 origin city, 4 shipper, 5 commodity, 6 pro/ship,
		// 7 dest state id, 8 dest city, 9 end date, 12 tracking number, 14 end odometer.
		if (load.getCount() > 0) {
			setText(R.id.txttrackingid, load.getString(12));
			setText(R.id.txtstartdatetime, load.getString(0));
			setText(R.id.txtcity, load.getString(2));
			setText(R.id.originstate, stateName(load.getString(1)));
			setText(R.id.txtshipper, load.getString(4));
			setText(R.id.txtcomm, load.getString(5));
			setText(R.id.txtproship, load.getString(6));
			setText(R.id.txtdestcity, load.getString(8));
			setText(R.id.deststate, stateName(load.getString(7)));
			setText(R.id.txtenddatetime, load.getString(9));
			setText(R.id.txtodometer, load.getString(14));
		}
		// Closed whatever the count, so an empty result also releases the cursor.
		load.close();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/** Ids are positions in the states list; "" means no state. */
	private String stateName(String stateId) {
		// For example "3" gives stateNames[3]; any other non-numeric text throws
		// NumberFormatException.
		return stateId.equals("") ? "" : stateNames[Integer.parseInt(stateId)];
	}
}
