/*
 * On create, it reads the states and one load row from the local database, fills the text views,
 * and wires Accept and Decline. Both buttons end in updateLoad, which posts the action with the
 * stored credentials. No tag is passed, so the reply comes back to the one-argument
 * onServiceComplete. Decline first goes through a dialog that requires a non-empty reason.
 */
package com.mobile.udrove.u;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One assigned load (extra "loadid") read from the local store. Accept, or Decline with a reason,
 * is sent to the server; on success the screen returns RESULT_OK so the loads screen reloads.
 */
public class uDroveAssignedLoadActivity extends uDroveParentActivity implements UDroveServiceListener {

	uDroveApplication udroveapp;
	uDroveDataBaseAdapter dbAdapter;
	String loadId;
	String[] stateNames;
	Dialog declineDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assignedloads);
		udroveapp = (uDroveApplication) getApplication();
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);
		loadId = getIntent().getStringExtra("loadid");

		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		// State names are loaded once and kept, so stateName can map ids later without opening the
		// database again.
		stateNames = dbAdapter.getStatesList().getNameList();
		Cursor load = dbAdapter.getLoadDetails(loadId);
		dbAdapter.close();
		// Columns: 0 start date, 1 origin state id, 2 origin city, 3 odometer, 4 shipper, 5 commodity,
		// 6 pro/ship, 7 dest state id, 8 dest city, 9 end date, 12 tracking number.
		if (load.getCount() > 0) {
			// When no row matches, every field keeps its layout text.
			setText(R.id.assignedtxttrackingid, load.getString(12));
			setText(R.id.assignedtxtstartdatetime, load.getString(0));
			setText(R.id.assignedtxtcity, load.getString(2));
			// Origin and destination states are stored as ids and shown as names through
			// stateName.
			setText(R.id.assignedoriginstate, stateName(load.getString(1)));
			setText(R.id.assignedtxtodometer, load.getString(3));
			setText(R.id.assignedtxtshipper, load.getString(4));
			setText(R.id.assignedtxtcomm, load.getString(5));
			setText(R.id.assignedtxtproship, load.getString(6));
			setText(R.id.assignedtxtdestcity, load.getString(8));
			setText(R.id.assigneddeststate, stateName(load.getString(7)));
			setText(R.id.assignedtxtenddatetime, load.getString(9));
		}
		load.close();

		findViewById(R.id.acceptloadButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateLoad("accept", null);
			}
		});
		findViewById(R.id.declineloadButton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeclineDialog();
			}
		});
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/** Ids are positions in the states list; "" means no state. */
	private String stateName(String stateId) {
		// Example: "3" gives stateNames[3] and "" gives an empty label; any other text that is not
		// a number makes parseInt throw.
		return stateId.equals("") ? "" : stateNames[Integer.parseInt(stateId)];
	}

	private void showDeclineDialog() {
		// A new dialog is built on each press and kept in the field, so the button handlers can
		// read its text and dismiss it.
		declineDialog = new Dialog(this);
		declineDialog.setTitle("Reason for declining");
		declineDialog.setContentView(R.layout.decline_alertdialog);
		declineDialog.findViewById(R.id.senddeclinebutton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String reason = ((EditText) declineDialog.findViewById(R.id.declinetext)).getText().toString().trim();
				// A reason that is empty after trimming keeps the dialog open with an error; only
				// a non-empty reason closes the dialog and sends.
				if (reason.length() == 0) {
					UIUtils.showError(uDroveAssignedLoadActivity.this, "Reason is required.");
				} else {
					declineDialog.dismiss();
					updateLoad("decline", reason);
				}
			}
		});
		declineDialog.findViewById(R.id.senddeclinecancelbutton).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				declineDialog.dismiss();
			}
		});
		declineDialog.show();
	}

	/** Sends the action ("accept" or "decline" with its reason) for this load. */
	private void updateLoad(String action, String reason) {
		JSONObject json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			json.put("load_id", loadId);
			json.put("action", action);
			// reason is null for accept, so the key is sent only with a decline.
			if (reason != null)
				json.put("reason", reason);
			new UDroveService(this, json, this).execute(HTTPConstants.UPDATE_LOAD_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceComplete(String posts) {
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		// Part 2 of the split reply is checked first: any value other than false shows the
		// subscription message and skips both the FAIL check and the success path.
		if (!spilt[2].equalsIgnoreCase("false")) {
			UIUtils.showSubscriptionChangedMessage(this);
		} else if (spilt[0].equals("FAIL")) {
			UIUtils.showServiceError(this, spilt[1]);
		} else {
			Toast.makeText(getApplicationContext(), spilt[1], Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Left empty because this screen never passes a tag, so the service never calls this method.
	 */
	@Override
	public void onServiceComplete(String posts, String requestType) {
	}
}
