/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry serves.
 * Own code written from the app's callers. Declared in the manifest for the push intents
 * (com.google.android.c2dm.intent.RECEIVE and REGISTRATION); it starts <package>.GCMIntentService
 * with the same intent.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// The GCM library starts the service while holding a wake lock; this stub starts it
		// without one.
		context.startService(service);
	}
}
