/*
 * Handles connectivity broadcasts. It re-checks connectivity through AppUtil, stores the online
 * flag, status label and status drawable in static fields on uDroveApplication, then asks
 * uDroveParentActivity to redraw the status and shows a toast. The fields are set before
 * showNetworkStatus runs, so the redraw reads the new values.
 */
package com.mobile.udrove.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.u.R;
import com.mobile.udrove.u.uDroveParentActivity;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

public class NetworkStatusReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String status = "";
		boolean boolStatus = AppUtil.isInternetAvailable(context);
		uDroveApplication.isOnline = boolStatus;
		if(boolStatus){
			status = "You are Online";
			uDroveApplication.network_status = " Online ";
			uDroveApplication.statusBgColor = R.drawable.online;
		}else{
			status = "You are Offline";
			uDroveApplication.network_status = " Offline ";
			uDroveApplication.statusBgColor = R.drawable.offline;
		}
		uDroveParentActivity.showNetworkStatus();
		UIUtils.showToastOnTop(context, status);
	}
}
