/*
 * Reads the current load from the local store into the load object, keyed by LOAD_KEYS in
 * cursor-column order, fills the form from it, and lets the driver edit the destination, end date
 * and end odometer. updateLoad builds a request from the form and the stored load id and posts it
 * through UDroveService. On success, onServiceComplete copies the four sent fields from json back
 * into load, sets the status from completing, and writes the whole object to the store. Both json
 * and completing are set before each request and read only in its reply.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current load: its details, and its destination city and state, end date and end odometer.
 * Save Info sends these, the end date as it was, and keeps the load current; Complete sends them
 * with the end date in the field and completes the load.
 * Either way the local store is updated. POD opens the proof of delivery of this load.
 */
public class uDroveCurrentLoadActivity extends uDroveParentActivity implements UDroveServiceListener {

	/** Load keys by cursor column of getCurrentLoadDetails (13 is the POD id, kept by the store). */
	static final String[] LOAD_KEYS = { "load_start_date", "origin_state_id", "origin_city", "start_odometer_reading",
			"shipper", "commodity", "pro_ship", "dest_state_id", "dest_city", "load_end_date", "id",
			"load_status_type_id", "tracking_number", null, "end_odometer_reading", "is_posted" };
	/**
	 * Fields copied from the last request into the stored load after a successful reply; each must
	 * be a key updateLoad puts into json, or getString throws.
	 */
	static final String[] CHANGED_KEYS = { "dest_city", "dest_state_id", "load_end_date", "end_odometer_reading" };

	uDroveApplication udroveapp;
	uDroveDataBaseAdapter dbAdapter;
	int[] stateIds;
	String[] stateNames;
	Spinner state;
	/**
	 * Starts empty, so with no current load every optString below yields "" and the form shows
	 * blanks with the current time as end date.
	 */
	JSONObject load = new JSONObject();
	JSONObject json;
	/**
	 * Whether the last request was a completion; it decides the status stored on success.
	 */
	boolean completing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currentload);
		udroveapp = (uDroveApplication) getApplication();
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		MetaDataModel states = dbAdapter.getStatesList();
		stateIds = states.getIdList();
		stateNames = states.getNameList();
		Cursor cur = dbAdapter.getCurrentLoadDetails();
		dbAdapter.close();
		state = (Spinner) findViewById(R.id.statespineer);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapter);

		try {
			// With no rows nothing is put and load stays empty.
			if (cur.getCount() > 0)
				for (int i = 0; i < LOAD_KEYS.length; i++)
					if (LOAD_KEYS[i] != null)
						load.put(LOAD_KEYS[i], cur.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cur.close();
		setText(R.id.txttrackingid, load.optString("tracking_number"));
		setText(R.id.txtstartdatetime, load.optString("load_start_date"));
		setText(R.id.txtcity, load.optString("origin_city"));
		String originStateId = load.optString("origin_state_id");
		// A non-empty id indexes stateNames directly, e.g. "5" shows stateNames[5].
		setText(R.id.originstate, originStateId.equals("") ? "" : stateNames[Integer.parseInt(originStateId)]);
		setText(R.id.txtshipper, load.optString("shipper"));
		setText(R.id.txtcomm, load.optString("commodity"));
		setText(R.id.txtproship, load.optString("pro_ship"));
		setText(R.id.txtdestcity, load.optString("dest_city"));
		// Ids are positions in the states list.
		if (!load.optString("dest_state_id").equals(""))
			state.setSelection(Integer.parseInt(load.optString("dest_state_id")));
		// A load with no end date yet shows the current time, in the same format the create screen
		// fills in.
		String endDate = load.optString("load_end_date");
		setText(R.id.txtenddatetime, endDate.equals("") ? new SimpleDateFormat("MM-dd-yyyy HH:mm").format(new Date())
				: endDate);
		setText(R.id.txtodometer, load.optString("end_odometer_reading"));

		// One listener serves all three buttons, telling them apart by view id.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.saveinfoButton:
					updateLoad(false);
					break;
				case R.id.completedButton:
					updateLoad(true);
					break;
				case R.id.currentloadpodButton:
					Intent pod = new Intent();
					// The LOAD_TYPE extra tells the POD screen to work on the current load.
					pod.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDrovePODActivity");
					pod.putExtra("LOAD_TYPE", "Current");
					startActivity(pod);
					break;
				}
			}
		};
		findViewById(R.id.saveinfoButton).setOnClickListener(listener);
		findViewById(R.id.completedButton).setOnClickListener(listener);
		findViewById(R.id.currentloadpodButton).setOnClickListener(listener);
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * Sends the destination, end date and end odometer: "complete" with the end date in the field,
	 * else "save" with the load's end date unchanged.
	 */
	private void updateLoad(boolean complete) {
		String destCity = fieldText(R.id.txtdestcity);
		// Position 0 is the placeholder, id 0: no state chosen, sent as "".
		int destStateId = stateIds[state.getSelectedItemPosition()];
		String endDate = fieldText(R.id.txtenddatetime);
		String endOdometer = fieldText(R.id.txtodometer);
		// Only Complete checks the required fields; Save Info sends whatever is filled in, blanks
		// included.
		if (complete) {
			String errormsg = "";
			if (destCity.length() == 0)
				errormsg += "Destination City is required.\n";
			if (destStateId == 0)
				errormsg += "Destination State is required.\n";
			if (endDate.length() == 0)
				errormsg += "End Date is required.\n";
			if (endOdometer.length() == 0)
				errormsg += "Odometer is required.\n";
			if (errormsg.length() > 0) {
				UIUtils.showError(this, errormsg);
				return;
			}
		}
		// Set before sending so the reply handler knows which action the reply answers.
		completing = complete;
		json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			// The server id of the stored load; "" when no current load was found.
			json.put("load_id", load.optString("id"));
			json.put("action", complete ? "complete" : "save");
			json.put("dest_city", destCity);
			json.put("dest_state_id", destStateId == 0 ? "" : String.valueOf(destStateId));
			json.put("load_end_date", complete ? endDate : load.optString("load_end_date"));
			json.put("end_odometer_reading", endOdometer);
			new UDroveService(this, json, this).execute(HTTPConstants.UPDATE_LOAD_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceComplete(String posts) {
		// spilt[0] is PASS or FAIL, spilt[1] the message, and spilt[2] a flag that must read
		// "false" for the reply to be acted on.
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		// Checked before FAIL, so a reply with any other flag value shows the subscription message
		// and never stores the load.
		if (!spilt[2].equalsIgnoreCase("false")) {
			UIUtils.showSubscriptionChangedMessage(this);
		} else if (spilt[0].equals("FAIL")) {
			UIUtils.showServiceError(this, spilt[1]);
		} else {
			try {
				// Only the sent fields are copied back, so after Save Info load_end_date is
				// written back unchanged.
				for (String key : CHANGED_KEYS)
					load.put(key, json.getString(key));
				load.put("load_status_type_id", completing ? uDroveDataBaseAdapter.LOAD_STATUS_COMPLETED
						: uDroveDataBaseAdapter.LOAD_STATUS_CURRENT);
				dbAdapter.open();
				// The whole object is written, so the other columns read in onCreate are stored
				// again as they were read.
				dbAdapter.insertLoads(load);
				dbAdapter.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The application context keeps the message showing after finish closes this screen.
			Toast.makeText(getApplicationContext(), spilt[1], Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Left empty; this screen's replies are handled by onServiceComplete(String).
	 */
	@Override
	public void onServiceComplete(String posts, String requestType) {
	}
}
