/*
 * Tracks the foreground screen in the static front field, set in onResume and cleared in onPause.
 * The static showNetworkStatus can then draw the current status on whichever screen is visible, or
 * do nothing when none is.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.widget.ImageView;

import com.mobile.udrove.app.uDroveApplication;

/**
 * Common base of the app's screens. The screen in front shows the network status
 * (uDroveApplication.statusBgColor) in its header's status image, and again on each change.
 */
public class uDroveParentActivity extends Activity {

	private static uDroveParentActivity front;

	@Override
	protected void onResume() {
		super.onResume();
		front = this;
		showNetworkStatus();
	}

	@Override
	protected void onPause() {
		// Compared first so a pause never clears another screen's entry.
		if (front == this)
			front = null;
		super.onPause();
	}

	/** Called by NetworkStatusReceiver after the status changes. */
	public static void showNetworkStatus() {
		ImageView statusImg = front == null ? null : (ImageView) front.findViewById(R.id.network_status_img);
		if (statusImg != null)
			statusImg.setBackgroundResource(uDroveApplication.statusBgColor);
	}
}
