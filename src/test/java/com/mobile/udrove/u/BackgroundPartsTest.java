/*
 * Exercises the app's background pieces under Robolectric against the shared TestServer. It covers
 * the content provider that serves the captured photo, the connectivity receiver with the status
 * icon of a screen in front, and the location service that the home screen starts and stops by
 * duty status. It also covers GCM registration and a pushed message becoming a notification and a
 * toast. Each test sets state in the application object, the local database or a shadowed system
 * service, then fires a broadcast, lifecycle step or intent. It idles the main looper so queued
 * work runs before anything is asserted.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.util.Constants;
import com.mobile.udrove.util.SessionManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The network receiver, the location service and push messages. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPartsTest {

	@BeforeClass
	public static void startServer() {
		// Only the call's effect on TestServer matters here, so every test finds the server ready;
		// the returned address is dropped.
		TestServer.url();
	}

	private static uDroveApplication app() {
		return (uDroveApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void providerServesTheCapturedPhotoFile() throws Exception {
		File photo = new File(app().getFilesDir(), "capture.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// The test relies on the provider serving whatever Constants.mFileTemp points to, so the
		// URI's file name must match and the read must return exactly the 3 bytes just written.
		Constants.mFileTemp = photo;
		try (InputStream in = app().getContentResolver().openInputStream(
				Uri.parse("content://com.mobile.udrove.u/capture.jpg"))) {
			assertEquals(3, in.readAllBytes().length);
		}
	}

	@Test
	public void networkReceiverKeepsOnlineStateAndTheScreenInFrontShowsIt() {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		// A null active network is the offline case the receiver must record in the static
		// isOnline flag.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Broadcasts are delivered on the main looper, so idling it lets the receiver run before
		// the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(uDroveApplication.isOnline);
		// A screen opened now shows the status, and follows the next change while in front.
		View statusImg = Robolectric.buildActivity(TroubleTicketActivity.class).setup().get()
				.findViewById(R.id.network_status_img);
		// getCreatedFromResId names the drawable the background was built from, which shows the
		// screen picked the offline image on creation.
		assertEquals(R.drawable.offline, shadowOf(statusImg.getBackground()).getCreatedFromResId());

		// A connected, available Wi-Fi network is the online case; the same status view must
		// switch to the online image while its screen is still in front.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(uDroveApplication.isOnline);
		assertEquals(R.drawable.online, shadowOf(statusImg.getBackground()).getCreatedFromResId());
	}

	/**
	 * Stores one duty status row for today with zero hours. The home screen decides from it
	 * whether the location service runs: type "1" starts it below and "3" stops it.
	 */
	private static void storeStatus(String type) throws Exception {
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(app());
		db.open();
		db.insertDutyStatuses(new JSONObject().put("duty_status_type_id", type).put("duty_hours", "0"),
				HTTPUtil.TodayDateOnly());
		db.close();
	}

	@Test
	public void locationServiceRunsWhileDrivingAndPostsFixes() throws Exception {
		app().setUserid("demo");
		app().setPassword("demo123");
		storeStatus("1");
		// Setting up home while the stored status is driving must start LocationHelperService,
		// which is read back as the next started service intent.
		ActivityController<uDroveHomeActivity> home = Robolectric.buildActivity(uDroveHomeActivity.class).setup();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(LocationHelperService.class.getName(), started.getComponent().getClassName());

		// A fix is posted to the server.
		int before = TestServer.server().pings("demo").size();
		// The service is built from that same intent and given a start command with id 1, as the
		// system would.
		Robolectric.buildService(LocationHelperService.class, started).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.78);
		fix.setLongitude(-96.80);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation hands the location to every listener registered with the shadow
		// manager; the post to the server happens off the main thread, so waitFor polls the ping
		// count until it grows.
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
		ScreensTest.waitFor(() -> TestServer.server().pings("demo").size() > before);

		storeStatus("3");
		// Pausing and resuming home makes it read the status again, now "3", and stop the service.
		home.pause().resume();
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(LocationHelperService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void splashRegistersAndPushedMessageRaisesNotification() throws Exception {
		ActivityController<uDroveSplashActivity> splash = Robolectric.buildActivity(uDroveSplashActivity.class)
				.create().resume();
		// The splash asks for GCM registration through a service intent; running GCMIntentService
		// on it must yield a non-empty id that SessionManager also holds.
		Intent registration = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		String regId = GCMRegistrar.getRegistrationId(app());
		assertTrue(regId.length() > 0);
		assertEquals(regId, new SessionManager(app()).getRegistrationdetails());

		// A RECEIVE intent with a "message" extra is handled as a pushed message.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New load assigned");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		NotificationManager nm = app().getSystemService(NotificationManager.class);
		// Exactly one notification is expected, so index 0; its content intent must open load
		// management carrying the PUSHNOTIFICATION marker.
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(uDroveLoadManagementHomeActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("UDROVENOTIFICATION", opens.getStringExtra("PUSHNOTIFICATION"));

		// The splash listens for the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		// Idling delivers the broadcast the service sent, and the splash's receiver toasts the
		// text prefixed with "Got Message: ".
		assertEquals("Got Message: New load assigned", ShadowToast.getTextOfLatestToast());
		splash.pause();
	}
}
