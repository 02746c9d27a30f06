/*
 * Wraps one JSON POST in an AsyncTask. onPreExecute may show a progress dialog. doInBackground
 * builds the body from the JSONObject or the HashMap given to the constructor and calls post.
 * onPostExecute closes the dialog and calls the listener on the main thread. The listener always
 * gets a non-null string, because empty replies and exceptions become NO_RESPONSE. The static post
 * is also called directly by other tasks in the package.
 */
package com.mobile.udrove.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a JSON body to the URL given as the first execute() parameter and hands the reply body
 * to the listener. With a second parameter the two-argument callback gets it back unchanged.
 */
public class UDroveService extends AsyncTask<String, Void, String> {

	static final String NO_RESPONSE = "No Response from the Server";

	private Context context;
	private JSONObject json;
	private HashMap<String, String> map;
	private UDroveServiceListener listener;
	/**
	 * Defaults to true; only the four-argument constructor can turn the dialog off, and the
	 * HashMap constructor always leaves it on.
	 */
	private boolean showDialog = true;
	private ProgressDialog dialog;
	private String tag;

	public UDroveService(Context context, JSONObject json, UDroveServiceListener listener) {
		this.context = context;
		this.json = json;
		this.listener = listener;
	}

	public UDroveService(Context context, HashMap<String, String> map, UDroveServiceListener listener) {
		this.context = context;
		this.map = map;
		this.listener = listener;
	}

	public UDroveService(Context context, JSONObject json, UDroveServiceListener listener, boolean showDialog) {
		this(context, json, listener);
		this.showDialog = showDialog;
	}

	@Override
	protected void onPreExecute() {
		// The dialog needs an Activity, so a plain Context shows none even when showDialog is
		// true.
		if (showDialog && context instanceof Activity) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(HTTPConstants.CONNECTING);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// The optional second parameter becomes the tag that selects the two-argument callback in
		// onPostExecute.
		if (params.length > 1)
			tag = params[1];
		try {
			JSONObject body = json;
			if (body == null) {
				// The HashMap becomes a flat object; a null value is sent as JSON null.
				body = new JSONObject();
				for (Map.Entry<String, String> e : map.entrySet())
					body.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
			}
			String reply = post(params[0], body.toString());
			return reply == null || reply.length() == 0 ? NO_RESPONSE : reply;
		} catch (Exception e) {
			e.printStackTrace();
			return NO_RESPONSE;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// The isDestroyed check skips dismissing a dialog whose activity is gone; the cast holds
		// because a dialog is only created for an Activity context.
		if (dialog != null && dialog.isShowing() && !((Activity) context).isDestroyed())
			dialog.dismiss();
		if (tag != null)
			listener.onServiceComplete(result, tag);
		else
			listener.onServiceComplete(result);
	}

	/** POSTs body as JSON to url and returns the reply body. */
	static String post(String url, String body) throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		// Connecting may take up to 10 seconds, and waiting for data up to 30 seconds, before the
		// call throws.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		try {
			HttpPost httpost = new HttpPost(url);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			httpost.setEntity(new StringEntity(body, "UTF-8"));
			HttpResponse response = httpclient.execute(httpost);
			return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// Each call makes its own client, so shutting down its connection manager in finally
			// frees the connection after both success and error.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
