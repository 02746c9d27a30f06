/*
 * Collects a new load's fields, checks the three required ones, and posts them with the user's
 * credentials to the create-load URL through UDroveService, which later calls onServiceComplete
 * with the reply text. The request object is kept in the json field. On a PASS reply its load
 * fields are copied, joined with the id and tracking number from the reply, marked current and
 * written to the local store before the screen closes. The adapter opened in onCreate for the
 * states list is reused at that point.
 */
package com.mobile.udrove.u;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
 * Creates a load: start date, origin city and state, odometer, shipper, commodity and pro/ship
 * number. The server's answer (id and tracking number) is stored with the fields as the current
 * load, which the loads screen shows when it resumes.
 */
public class uDroveCreateLoadActivity extends uDroveParentActivity implements UDroveServiceListener {

	uDroveApplication udroveapp;
	uDroveDataBaseAdapter dbAdapter;
	int[] stateIds;
	String[] stateNames;
	Spinner state;
	/**
	 * The last request sent; onServiceComplete copies its load fields, so it must be set before
	 * the service is started.
	 */
	JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createload);
		udroveapp = (uDroveApplication) getApplication();
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		// Kept as a field because onServiceComplete opens it again to store the new load.
		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		MetaDataModel states = dbAdapter.getStatesList();
		stateIds = states.getIdList();
		stateNames = states.getNameList();
		dbAdapter.close();
		state = (Spinner) findViewById(R.id.statespineer);
		// Spinner positions follow stateNames, so the selected position also indexes stateIds.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapter);

		((EditText) findViewById(R.id.txtstartdatetime)).setText(new SimpleDateFormat("MM-dd-yyyy HH:mm")
				.format(new Date()));

		findViewById(R.id.saveButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createLoad();
			}
		});
	}

	/**
	 * Trimmed, so a field holding only spaces counts as empty in the checks below.
	 */
	private String fieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void createLoad() {
		String startDate = fieldText(R.id.txtstartdatetime);
		String originCity = fieldText(R.id.txtcity);
		// Position 0 is the placeholder, id 0: no state chosen.
		int originStateId = stateIds[state.getSelectedItemPosition()];
		// Every missing field adds a line, e.g. empty date and city give two, so the driver sees
		// all problems at once.
		String errormsg = "";
		if (startDate.length() == 0)
			errormsg += "Start Date is required.\n";
		if (originCity.length() == 0)
			errormsg += "Origin City is required.\n";
		if (originStateId == 0)
			errormsg += "Origin State is required.\n";
		if (errormsg.length() > 0) {
			UIUtils.showError(this, errormsg);
			return;
		}
		// A new object on each attempt, so a retry after a failed reply sends only the current
		// fields.
		json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			json.put("load_start_date", startDate);
			json.put("origin_city", originCity);
			json.put("origin_state_id", String.valueOf(originStateId));
			json.put("start_odometer_reading", fieldText(R.id.txtodometer));
			json.put("shipper", fieldText(R.id.txtshipper));
			json.put("commodity", fieldText(R.id.txtcomm));
			json.put("pro_ship", fieldText(R.id.txtproship));
			new UDroveService(this, json, this).execute(HTTPConstants.CREATE_LOAD_URL);
		} catch (JSONException e) {
			// On a JSON error the request is not sent and no message is shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceComplete(String posts) {
		// "PASS,message,id,tracking_number", "FAIL,message", or the reply itself when unreadable.
		String result = HTTPUtil.ParseLoadCurrentJson(posts);
		// For example "PASS,Saved,57,TR12" splits into four parts: spilt[2] the id and spilt[3]
		// the tracking number.
		String[] spilt = result.split(",");
		if (spilt[0].equals("PASS")) {
			try {
				// Copies only the seven load fields from the request, leaving out the time stamp
				// and the credentials.
				JSONObject load = new JSONObject(json, new String[] { "load_start_date", "origin_city",
						"origin_state_id", "start_odometer_reading", "shipper", "commodity", "pro_ship" });
				load.put("id", spilt[2]);
				load.put("tracking_number", spilt[3]);
				load.put("load_status_type_id", uDroveDataBaseAdapter.LOAD_STATUS_CURRENT);
				dbAdapter.open();
				dbAdapter.insertLoads(load);
				dbAdapter.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The application context keeps the message showing after finish closes this screen.
			Toast.makeText(getApplicationContext(), spilt[1], Toast.LENGTH_LONG).show();
			finish();
		} else {
			// A FAIL reply shows its text after the five-character "FAIL," prefix; any other reply
			// shows the generic server error.
			UIUtils.showServiceError(this, result.startsWith("FAIL,") ? result.substring(5) : HTTPConstants.SERVER_ERROR);
		}
	}

	/**
	 * Left empty; this screen's reply is handled by onServiceComplete(String).
	 */
	@Override
	public void onServiceComplete(String posts, String requestType) {
	}
}
