/*
 * Loads the state list from the local database into a spinner, and on Save checks that a state and
 * all three text fields are given. All errors are gathered into one message. With no errors, the
 * trimmed values go as a string map to the fuel receipt URL, and a successful reply closes the
 * screen.
 */
package com.mobile.udrove.u;

import android.os.Bundle;
import android.view.View;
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

import java.util.HashMap;

/**
 * Records a fuel receipt: state, power unit, gallons and amount.
 */
public class uDroveBusinessToolsFuelActivity extends uDroveParentActivity implements UDroveServiceListener {

	uDroveApplication udroveapp;
	/**
	 * Parallel to the spinner's names because both come from the same list, so spinner position i
	 * maps to stateIds[i].
	 */
	private int[] stateIds;
	private Spinner stateSpinner;
	private EditText powerUnit, gallons, amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.businesstoolfuel);
		udroveapp = (uDroveApplication) getApplication();

		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		uDroveDataBaseAdapter dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		MetaDataModel states = dbAdapter.getStatesList();
		dbAdapter.close();
		stateIds = states.getIdList();

		stateSpinner = (Spinner) findViewById(R.id.statespinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, states.getNameList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		powerUnit = (EditText) findViewById(R.id.txtpowerunit);
		gallons = (EditText) findViewById(R.id.txtgallons1);
		amount = (EditText) findViewById(R.id.txtamount1);

		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateFuelReceipt();
			}
		});
	}

	private void validateFuelReceipt() {
		// Errors are appended with newlines, so empty gallons and amount give "Gallons is
		// required." and "Amount is required." as two lines.
		String errormsg = "";
		int stateId = stateIds[stateSpinner.getSelectedItemPosition()];
		// An id of 0 counts as no state chosen.
		if (stateId == 0) {
			errormsg += "State is required." + "\n";
		}
		if (powerUnit.getText().toString().trim().length() == 0) {
			errormsg += "Power Unit is required." + "\n";
		}
		if (gallons.getText().toString().trim().length() == 0) {
			errormsg += "Gallons is required." + "\n";
		}
		if (amount.getText().toString().trim().length() == 0) {
			errormsg += "Amount is required." + "\n";
		}

		if (errormsg.length() > 0) {
			UIUtils.showError(this, errormsg);
		} else {
			// Passing a map instead of a JSONObject makes the service build the body from these
			// entries; gallons and amount stay strings and no number check is made here.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("userid", udroveapp.getUserid());
			data.put("password", udroveapp.getPassword());
			data.put("state_id", String.valueOf(stateId));
			data.put("power_unit", powerUnit.getText().toString().trim());
			data.put("gallons", gallons.getText().toString().trim());
			data.put("amount", amount.getText().toString().trim());
			new UDroveService(this, data, this).execute(HTTPConstants.FUEL_RECEIPT_URL);
		}
	}

	@Override
	public void onServiceComplete(String posts) {
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		// If part 0 of the split reply is FAIL, the server's message is shown; otherwise part 1 is
		// shown and the screen closes.
		if (spilt[0].equals("FAIL")) {
			UIUtils.showServiceError(this, spilt[1]);
		} else {
			Toast.makeText(this, spilt[1], Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Empty because no tag is passed, so this callback is never used.
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
	}
}
