/*
 * Sends a trouble ticket describing an issue and reports the ticket id returned by the server.
 * Submit validates the description, then sends the timestamp, stored credentials, trimmed text and
 * device model and OS release through UDroveService to TROUBLE_URL. UDroveService calls back
 * onServiceComplete with the response, which is parsed into comma-separated fields. The screen
 * finishes only after a successful submission or when the header back button is used.
 */
package com.mobile.udrove.u;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;

import java.util.HashMap;

public class TroubleTicketActivity extends uDroveParentActivity implements
		UDroveServiceListener {

	ImageView status_img;
	uDroveApplication udroveapp;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.troubleticket);
		udroveapp = (uDroveApplication) getApplication();
		

		TroubleTicketActivity.onclickListener click = new onclickListener();

		findViewById(R.id.submitButton).setOnClickListener(click);
		findViewById(R.id.back_header_button).setOnClickListener(click);

		status_img = (ImageView) findViewById(R.id.network_status_img);

	}

	protected class onclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch(v.getId()){
			// Unlike the other screens, this back button sets no shared flag.
			case R.id.back_header_button:
				finish();
				break;
				
			case R.id.submitButton:

				// Read at click time so the current text is used.
				EditText remarks = (EditText) findViewById(R.id.txtremarks);

				String description = remarks.getText().toString();

				validateTroubleTicket(description);
				
				break;
			}
		}
	}

	private void validateTroubleTicket(String description) {

		String errormsg = "";
		boolean complete = true;

		// Text that is only whitespace counts as empty.
		if (description == null || description.trim().length() == 0) {
			complete = false;
			errormsg += "Issue description is required." + "\n";
		}

		if (!complete) {
			UIUtils.showError(TroubleTicketActivity.this, errormsg);
		}

		else {

			description = description.trim();
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("userid", udroveapp.getUserid());
			data.put("password", udroveapp.getPassword());
			data.put("issue_description", description);
			// Model and OS release joined by a comma, e.g. model "X1" with release "12" gives
			// "X1,12".
			data.put("device_model",
					new StringBuilder(String.valueOf(Build.MODEL)).append(",")
							.append(Build.VERSION.RELEASE).toString());

			UDroveService serv = new UDroveService(TroubleTicketActivity.this,
					data, this);
			// Runs asynchronously; the screen stays open until onServiceComplete handles the
			// response.
			serv.execute(HTTPConstants.TROUBLE_URL);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hardware back is swallowed, so the header button is the only way out without
			// submitting.
			return true; // Consumes the event.
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onServiceComplete(String posts) {
		Toast toast;
		// The fields are read by position: index 0 is checked for "FAIL", 1 holds the ticket id,
		// and 2 is a flag.
		String[] spilt = HTTPUtil.ParseTroubleTicketJson(posts).split(",");

		// Any value other than "false" (in any letter case) in the third field shows the
		// subscription-changed message instead.
		if (spilt[2] != null && spilt[2].equalsIgnoreCase("false")) {

			// Anything but exactly "FAIL" counts as success. On "FAIL" nothing is shown and the
			// screen stays open.
			if (spilt[0] == null || !spilt[0].equals("FAIL")) {
				toast = Toast.makeText(
						TroubleTicketActivity.this,
						"Issue Submitted Succesfully."
								+ "TicketiDd is: " + spilt[1],
						Toast.LENGTH_LONG);
				toast.show();
				finish();

			}
		} else {
			UIUtils.showSubscriptionChangedMessage(this);
		}
	}

	@Override
	public void onServiceComplete(String posts, String reference) {
	}
}
