/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry serves.
 * Own code written from the app's callers; it holds only the members the app calls. There is no push
 * service here: register() makes a registration id itself, keeps it, and hands it to the app's
 * GCMIntentService as the push service's REGISTRATION intent would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device too old for GCM (before API 8). */
	public static void checkDevice(Context context) {
		// The GCM library also throws when the device lacks the Google Services Framework package;
		// this stub checks only the API level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Throws IllegalStateException when the manifest declares no GCMBroadcastReceiver. */
	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		// The GCM library finds receivers by the c2dm SEND permission and also checks the
		// C2D_MESSAGE permission; this stub only matches the class name.
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (GCMBroadcastReceiver.class.getName().equals(receiver.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No " + GCMBroadcastReceiver.class.getName() + " in the manifest of " + packageName);
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers the app: makes and stores a new registration id, then hands it to the app's
	 * GCMIntentService (onRegistered).
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		setRegistrationId(context, regId);
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	/** Nothing to release in this stand-in. */
	public static void onDestroy(Context context) {
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
