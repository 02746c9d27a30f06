/*
 * Collects first and last name, e-mail and phone, checks each is non-empty after trimming, and
 * posts them as a plain map through UDroveService, with no user credentials. The reply comes back
 * to onServiceComplete, which shows its message and closes the screen only on PASS. This screen
 * extends Activity directly, so it shows no network status.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;

import java.util.HashMap;

/**
 * Sends a demo request (name, e-mail, phone) and shows the server's answer.
 */
public class uDroveRequestDemoActivity extends Activity implements UDroveServiceListener {

	private EditText firstName, lastName, email, phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udroverequestdemo);

		firstName = (EditText) findViewById(R.id.txtfname);
		lastName = (EditText) findViewById(R.id.txtlname);
		email = (EditText) findViewById(R.id.txtemail);
		phone = (EditText) findViewById(R.id.txtphone);

		findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateRequest();
			}
		});
	}

	private void validateRequest() {
		String errormsg = "";
		if (firstName.getText().toString().trim().length() == 0) {
			errormsg += "First Name is required." + "\n";
		}
		if (lastName.getText().toString().trim().length() == 0) {
			errormsg += "Last Name is required." + "\n";
		}
		if (email.getText().toString().trim().length() == 0) {
			errormsg += "E-mail is required." + "\n";
		}
		if (phone.getText().toString().trim().length() == 0) {
			errormsg += "Phone is required." + "\n";
		}

		// All empty fields are reported together; nothing is sent until every one is filled.
		if (errormsg.length() > 0) {
			UIUtils.showError(this, errormsg);
		} else {
			// Values are trimmed again here, so surrounding spaces never reach the server.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("first_name", firstName.getText().toString().trim());
			data.put("last_name", lastName.getText().toString().trim());
			data.put("email", email.getText().toString().trim());
			data.put("phone", phone.getText().toString().trim());
			new UDroveService(this, data, this).execute(HTTPConstants.REQUESTDEMO_URL);
		}
	}

	@Override
	public void onServiceComplete(String posts) {
		String[] spilt = HTTPUtil.ParseRequestDemoJson(posts).split(",");
		// A reply with no comma shows the whole parsed text; otherwise the second part is the
		// message.
		Toast.makeText(this, spilt.length > 1 ? spilt[1] : spilt[0], Toast.LENGTH_LONG).show();
		// On any other reply the form stays open with its entries for another try.
		if (spilt[0].equals("PASS")) {
			finish();
		}
	}

	/**
	 * Left empty; the request is handled by onServiceComplete(String).
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
	}
}
