/*
 * Sets up the shared header, then wires one button that opens the trouble ticket screen on top of
 * this one; nothing here returns a result or closes this screen.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Settings: opens the trouble ticket screen.
 */
public class SettingsActivity extends uDroveParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		findViewById(R.id.troubleticket_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, TroubleTicketActivity.class));
			}
		});
	}
}
