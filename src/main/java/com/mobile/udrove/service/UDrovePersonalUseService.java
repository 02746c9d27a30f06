/*
 * Runs one POST in the background and turns its reply into a single listener call. doInBackground
 * builds the request from the application's stored credentials and returns the raw reply, or null
 * on any exception. onPostExecute parses that reply on the main thread.
 */
package com.mobile.udrove.service;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.udrove.app.uDroveApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether personal conveyance is on for the signed-in driver and reports
 * (request succeeded, personal conveyance on, message) to the listener.
 */
public class UDrovePersonalUseService extends AsyncTask<String, Void, String> {

	private UDrovePersonalUseServiceListener listener;
	private uDroveApplication udroveapp;

	public UDrovePersonalUseService(Context context, UDrovePersonalUseServiceListener listener, uDroveApplication udroveapp) {
		this.listener = listener;
		this.udroveapp = udroveapp;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			return UDroveService.post(HTTPConstants.GET_PERSONAL_CONVEYANCE_FLAG, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.length() == 0) {
			// A null or empty reply, from an exception or an empty body, reports failure with the
			// no-response text.
			listener.onPersonalUseStatus(false, false, UDroveService.NO_RESPONSE);
			return;
		}
		try {
			JSONObject reply = new JSONObject(result);
			JSONObject header = reply.getJSONObject("header");
			String message = header.getString("message");
			// A FAIL header reports failure with the server's message and leaves the flag false.
			if (header.getString("result").equals("FAIL")) {
				listener.onPersonalUseStatus(false, false, message);
			} else {
				// Boolean.parseBoolean gives true only for the text true, in any letter case; any
				// other value counts as off.
				boolean on = Boolean.parseBoolean(reply.getJSONObject("body").getString("personal_conveyance_flag"));
				listener.onPersonalUseStatus(true, on, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing header, body or field ends up here and reports a server error.
			listener.onPersonalUseStatus(false, false, HTTPConstants.SERVER_ERROR);
		}
	}
}
