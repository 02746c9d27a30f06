/*
 * Keeps the state that screens and services share for the life of the process. Flags, network
 * status, the POD list, the DVIR items and the last GPS fix are static fields; the signed-in
 * driver's details are instance fields reached through the Application object.
 * ResetAllApplicationFields undoes what the setters stored at sign-in. The wake lock methods and
 * displayMessageOnScreen serve push messages: acquireWakeLock turns the screen on, the broadcast
 * carries the text to any receiver registered for that action, and releaseWakeLock lets the screen
 * sleep again.
 */
package com.mobile.udrove.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.mobile.udrove.gcm.Config;
import com.mobile.udrove.model.AppData;
import com.mobile.udrove.model.CurrentLocation;
import com.mobile.udrove.model.DVIRItemModel;
import com.mobile.udrove.model.PODModel;
import com.mobile.udrove.service.NetworkStatusReceiver;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: holds the signed-in driver, the screens' shared state (POD and DVIR lists,
 * network status, last GPS fix), the app data sent at sign-in, and the wake lock taken when a push
 * message arrives.
 */
public class uDroveApplication extends Application {

	/**
	 * Static, so every class in the process sees the same object; it lives in memory only and is
	 * gone when the process ends.
	 */
	public static AppData appDataInstance = new AppData();

	public static boolean fromLoginOrSplash;
	public static boolean fromBackButton;

	public static boolean isOnline;
	public static String network_status;
	public static int statusBgColor;

	/**
	 * getPODArrayListModel hands out this same list object, so a change made through it is seen
	 * everywhere until the field is replaced.
	 */
	public static ArrayList<PODModel> arraylistpodmodel = new ArrayList<PODModel>();
	public static HashMap<Integer, DVIRItemModel> hashmapdviritemmodel = new HashMap<Integer, DVIRItemModel>();

	public static CurrentLocation lastGPSLocation = new CurrentLocation();
	public static double lastknownLatitude;
	public static double lastknownlongitude;

	/**
	 * Never null: the setter maps null to "" and the reset puts "" back.
	 */
	private static String settingsImageUrl = "";

	private String userid;
	private String password;
	private String signUrl;
	private ArrayList<String> serviceIds = new ArrayList<String>();
	private boolean checkLogout;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		// Connectivity changes reach only receivers registered at run time (API 24 and later).
		registerReceiver(new NetworkStatusReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void setSettingsImageUrl(String url) {
		settingsImageUrl = url == null ? "" : url;
	}

	public static String getSettingsImageUrl() {
		return settingsImageUrl;
	}

	public static void setFromBackButton(boolean value) {
		fromBackButton = value;
	}

	/**
	 * Forgets the driver and the lists of the last session.
	 */
	public void ResetAllApplicationFields() {
		userid = null;
		password = null;
		signUrl = null;
		settingsImageUrl = "";
		// New empty objects are assigned rather than the old ones cleared, so code still holding
		// the old list or map keeps its old items.
		serviceIds = new ArrayList<String>();
		arraylistpodmodel = new ArrayList<PODModel>();
		hashmapdviritemmodel = new HashMap<Integer, DVIRItemModel>();
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	/**
	 * Keeps the subscribed service ids, given as a JSON list (the login's subscription_info).
	 * Empty or "null" means none.
	 */
	public void setServiceIds(String ids) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		// Blank text or the literal text "null" gives an empty list. Anything else must be a JSON
		// array; getString turns numbers into text, so [3,"7"] becomes "3" and "7".
		if (ids != null && ids.trim().length() > 0 && !ids.trim().equals("null")) {
			JSONArray array = new JSONArray(ids);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		// Assigned only after the whole array is read, so a JSONException thrown by malformed text
		// leaves the previous list in place.
		serviceIds = list;
	}

	public void setCheckLogout(boolean checkLogout) {
		this.checkLogout = checkLogout;
	}

	public ArrayList<PODModel> getPODArrayListModel() {
		return arraylistpodmodel;
	}

	public void setDefaultPODArrayListModel() {
		arraylistpodmodel = new ArrayList<PODModel>();
	}

	/**
	 * Wakes the screen so a push message can be seen; a lock still held is released first.
	 */
	@SuppressWarnings("deprecation")
	public void acquireWakeLock(Context context) {
		// Releasing first means a second message never leaves the lock from the first one held
		// with no reference to it.
		releaseWakeLock();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
		// keeps it lit a little after release.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "udrove:gcm");
		// No timeout is given, so the lock stays held until releaseWakeLock is called.
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// Cleared even when the lock was not held, so the next acquire always starts from a new
		// lock.
		wakeLock = null;
	}

	/**
	 * Sends the message to the screen showing push messages (action "GCM_RECEIVED_ACTION", extra "gcm").
	 */
	public void displayMessageOnScreen(Context context, String message) {
		Intent intent = new Intent(Config.DISPLAY_MESSAGE_ACTION);
		intent.putExtra("gcm", message);
		context.sendBroadcast(intent);
	}
}
