/*
 * Main menu: one listener maps each button to the screen it opens, adding an extra where two
 * buttons share a screen. When the static flag uDroveApplication.fromLoginOrSplash is set,
 * onCreate clears it and sends two requests with the user's credentials, one for reference data
 * and one for today's log. Both replies arrive in onServiceComplete, told apart by the reference
 * string, and are written to the local store. Each return to the screen also refreshes the
 * location service.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main menu: opens each screen of the app. On arrival from the splash or sign-in it fetches
 * the reference data (states, duty types, power units, POD types) and today's HOS summary into
 * the local store.
 */
public class uDroveHomeActivity extends uDroveParentActivity implements UDroveServiceListener {

	uDroveApplication udroveapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udrovehome);
		udroveapp = (uDroveApplication) getApplication();

		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		onclickListener listener = new onclickListener();
		int[] buttons = { R.id.offdutyButton, R.id.sleeperberthButton, R.id.drivingButton,
				R.id.ondutyButton, R.id.oilField, R.id.loginfoButton, R.id.hosButton,
				R.id.tripmangementButton, R.id.podButton, R.id.dvirButton };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(listener);
		}

		// Cleared before fetching so a later recreation of this screen, e.g. on rotation, does not
		// fetch again.
		if (uDroveApplication.fromLoginOrSplash) {
			uDroveApplication.fromLoginOrSplash = false;
			getMetaData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the menu, not only the first.
		LocationHelperService.updateLocationService(this);
	}

	protected class onclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent openActivity = new Intent();
			switch (v.getId()) {
			case R.id.offdutyButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveChangestatusOfftoSbActivity.class);
				// Off duty and sleeper berth share one status screen; this extra tells it which
				// button opened it.
				openActivity.putExtra("changestatuscamefrom", "offdutybutton");
				break;
			case R.id.sleeperberthButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveChangestatusOfftoSbActivity.class);
				openActivity.putExtra("changestatuscamefrom", "sleeperberthbutton");
				break;
			case R.id.drivingButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveChangestatusDrivingActivity.class);
				break;
			case R.id.ondutyButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveChangestatusOnDutyActivity.class);
				break;
			case R.id.oilField:
				openActivity.setClass(uDroveHomeActivity.this, OilFieldActivity.class);
				break;
			case R.id.loginfoButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveChangestatusLogInfoActivity.class);
				break;
			case R.id.hosButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveHosLogsActivity.class);
				break;
			case R.id.tripmangementButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveLoadManagementHomeActivity.class);
				break;
			case R.id.podButton:
				openActivity.setClass(uDroveHomeActivity.this, uDroveLoadManagementHomeActivity.class);
				// The POD button opens load management too, but with OPERATION_ID 10, which the
				// trip-management button does not send.
				openActivity.putExtra("OPERATION_ID", 10);
				break;
			case R.id.dvirButton:
				openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveDvirCreateNewActivity");
				break;
			}
			// Every id registered above has a case, so openActivity always has a target here.
			startActivity(openActivity);
		}
	}

	private void getMetaData() {
		JSONObject json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			// Both requests carry the same credentials, and each reply is handled on its own, so a
			// failure of one does not stop the other from being stored.
			new UDroveService(this, json, this).execute(HTTPConstants.GET_META_DATA);
			new UDroveService(this, json, this).execute(HTTPConstants.GET_CURRENT_DAY_LOG, "daylog");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Reply to GET_META_DATA. */
	@Override
	public void onServiceComplete(String posts) {
		// A null reference takes the reference-data branch.
		onServiceComplete(posts, null);
	}

	/**
	 * Reply to GET_META_DATA, or with reference "daylog" to GET_CURRENT_DAY_LOG, whose HOS summary
	 * is kept as the HOS Logs screen keeps it.
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
		// ParseJson is used only to spot FAIL; the stored data come from parsing posts again as a
		// JSONObject.
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		if (!spilt[0].equals("FAIL")) {
			uDroveDataBaseAdapter dbAdapter = new uDroveDataBaseAdapter(this);
			try {
				dbAdapter.open();
				JSONObject reply = new JSONObject(posts);
				if ("daylog".equals(reference)) {
					// Old HOS rows are deleted first so the store holds only this summary, stamped
					// with the current time to the second.
					dbAdapter.deleteAllRecords("HOS_DETAILS");
					dbAdapter.insertHosInfo(reply.getJSONObject("summary"), HTTPUtil.TodaysDateWithSeconds());
				} else {
					dbAdapter.insertMetaData(reply.getJSONObject("body"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Closed in finally so a missing summary or body still releases the adapter.
				dbAdapter.close();
			}
		}
	}
}
