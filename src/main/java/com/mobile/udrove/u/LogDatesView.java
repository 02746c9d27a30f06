/*
 * One screen that swaps three views with setContentView: the date list from showDates, the e-mail
 * or fax box from showSendBox, and the paper log image. A date click stores its log id in
 * selectedLogId, and request() puts that id into every request body. The paper-log request passes
 * the tag paperlog, so its reply reaches the two-argument callback. The send request passes no
 * tag, so its reply reaches the one-argument callback.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the stored log days; for the chosen day it shows the paper log (index 1), or e-mails
 * (index 2) or faxes (index 3) it.
 */
public class LogDatesView extends Activity implements UDroveServiceListener {

	/**
	 * Only eight day buttons exist, so dates after the eighth are never shown.
	 */
	private static final int[] DAY_BUTTONS = { R.id.btn_day1, R.id.btn_day2, R.id.btn_day3,
			R.id.btn_day4, R.id.btn_day5, R.id.btn_day6, R.id.btn_day7, R.id.btn_day8 };

	uDroveApplication udroveapp;
	private String[] logDates;
	private String[] logIds;
	/**
	 * Sets the title and what a click does; any value other than 1 goes to showSendBox, which
	 * treats everything except 2 as fax.
	 */
	private int index;
	private String selectedLogId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		udroveapp = (uDroveApplication) getApplication();

		Bundle extras = getIntent().getExtras();
		logDates = extras.getStringArray("LogDates");
		logIds = extras.getStringArray("LogIds");
		index = extras.getInt("index");

		showDates();
	}

	private void showDates() {
		// Setting the layout again rebuilds all views and listeners, which is how the back buttons
		// of the other views return to this list.
		setContentView(R.layout.paperlogdates);
		if (index == 2) {
			((TextView) findViewById(R.id.datesViewTitle)).setText(R.string.streamilheader);
		} else if (index == 3) {
			((TextView) findViewById(R.id.datesViewTitle)).setText(R.string.strfaxheader);
		}

		for (int i = 0; i < DAY_BUTTONS.length; i++) {
			Button day = (Button) findViewById(DAY_BUTTONS[i]);
			// logDates is null when no log is stored.
			if (logDates != null && i < logDates.length && logDates[i] != null) {
				// logIds is read at the same position as logDates, so the two arrays must line up;
				// the final copy ties each button to its own id.
				final String logId = logIds[i];
				day.setText(logDates[i]);
				day.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						selectedLogId = logId;
						if (index == 1) {
							requestPaperLog();
						} else {
							showSendBox();
						}
					}
				});
			} else {
				day.setVisibility(View.GONE);
			}
		}

		findViewById(R.id.paperlogbackbtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Builds the body shared by the paper-log and send requests; it relies on a date click having
	 * set selectedLogId.
	 */
	private JSONObject request() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("time_stamp", HTTPUtil.TodaysDate());
		json.put("userid", udroveapp.getUserid());
		json.put("password", udroveapp.getPassword());
		json.put("log_id", selectedLogId);
		return json;
	}

	private void requestPaperLog() {
		try {
			new UDroveService(this, request(), this).execute(HTTPConstants.GET_PAPER_LOG, "paperlog");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Asks for the e-mail address (index 2) or the fax number (index 3), then sends the log. */
	private void showSendBox() {
		final boolean email = index == 2;
		// Replacing the layout drops the date list, so Cancel must call showDates to rebuild it.
		setContentView(email ? R.layout.emailbox : R.layout.faxbox);
		final EditText address = (EditText) findViewById(email ? R.id.edtemail : R.id.edtfax);

		findViewById(email ? R.id.emailsendbtn : R.id.faxsendbtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String to = address.getText().toString().trim();
						// An address that is empty after trimming shows an error and sends
						// nothing.
						if (to.length() == 0) {
							UIUtils.showError(LogDatesView.this, email ? "E-mail address is required."
									: "Fax number is required.");
							return;
						}
						try {
							JSONObject json = request();
							// document_type names the channel, and the address goes under a key of
							// the same name; for example, document_type email goes with email set
							// to the entered address.
							json.put("document_type", email ? "email" : "fax");
							json.put(email ? "email" : "fax", to);
							new UDroveService(LogDatesView.this, json, LogDatesView.this)
									.execute(HTTPConstants.SEND_DOCUMENT);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		findViewById(email ? R.id.emailcanclebtn : R.id.faxcanclebtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDates();
					}
				});
	}

	/** Reply to SEND_DOCUMENT. */
	@Override
	public void onServiceComplete(String posts) {
		// The parsed reply is split at commas; part 0 is compared with FAIL and part 1 is shown as
		// the message.
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		if (spilt[0].equals("FAIL")) {
			UIUtils.showServiceError(this, spilt[1]);
		} else {
			Toast.makeText(this, spilt[1], Toast.LENGTH_LONG).show();
			showDates();
		}
	}

	/** Reply to GET_PAPER_LOG: shows the image at body.paper_log_url. */
	@Override
	public void onServiceComplete(String posts, String reference) {
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		if (spilt[0].equals("FAIL")) {
			UIUtils.showServiceError(this, spilt[1]);
			return;
		}
		try {
			// The image URL is read from the raw reply, not from the split text.
			String url = new JSONObject(posts).getJSONObject("body").getString("paper_log_url");
			setContentView(R.layout.driverpaperlog);
			findViewById(R.id.strbtnback).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDates();
				}
			});
			new LoadImage((ImageView) findViewById(R.id.image)).execute(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static class LoadImage extends AsyncTask<String, Void, Bitmap> {
		private final ImageView view;

		LoadImage(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				InputStream in = new URL(urls[0]).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download or an undecodable stream gives null, which leaves the view empty.
			view.setImageBitmap(bitmap);
		}
	}
}
