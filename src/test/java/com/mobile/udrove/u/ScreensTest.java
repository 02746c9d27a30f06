/*
 * Checks the home, settings, trouble ticket, demo request, fuel receipt and paper log screens by
 * driving them with Robolectric and reading what TestServer recorded. signIn sets the demo
 * credentials and clears fromLoginOrSplash before each test, so home skips the meta data fetch
 * unless a test turns it on. A submission is checked in two steps: a partial form must show an
 * alert naming the missing fields in form order, then a full form must finish the screen and leave
 * its record last in the server's list. waitFor, errorShown, last and clickAndNext are
 * package-visible helpers.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Home, settings, trouble ticket, request demo, fuel receipt and paper logs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@BeforeClass
	public static void startServer() {
		TestServer.url();
	}

	@Before
	public void signIn() {
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		// A static flag that outlives each test, so it is reset every time.
		uDroveApplication.fromLoginOrSplash = false;
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper so background replies get delivered, then
	 * asserts, so a timeout fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads the message of the most recent alert; throws if none has been shown.
	 */
	static String errorShown() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The newest record the server kept; throws on an empty list.
	 */
	static JsonObject last(List<JsonObject> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void homeFetchesMetaDataAndOpensEachScreen() throws Exception {
		// Makes home fetch the meta data; the next assert shows that home clears the flag during
		// setup.
		uDroveApplication.fromLoginOrSplash = true;
		final uDroveHomeActivity home = Robolectric.buildActivity(uDroveHomeActivity.class).setup().get();
		assertFalse(uDroveApplication.fromLoginOrSplash);
		// The fetch runs in the background; storing more than one state is taken as the sign it
		// has arrived.
		waitFor(() -> {
			uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(home);
			db.open();
			int states = db.getStatesList().getIdList().length;
			db.close();
			return states > 1;
		});

		// Each row holds a button id, the simple name of the activity it must start, and the
		// changestatuscamefrom extra expected, or null.
		Object[][] buttons = { { R.id.offdutyButton, "uDroveChangestatusOfftoSbActivity", "offdutybutton" },
				{ R.id.sleeperberthButton, "uDroveChangestatusOfftoSbActivity", "sleeperberthbutton" },
				{ R.id.drivingButton, "uDroveChangestatusDrivingActivity", null },
				{ R.id.ondutyButton, "uDroveChangestatusOnDutyActivity", null },
				{ R.id.oilField, "OilFieldActivity", null },
				{ R.id.loginfoButton, "uDroveChangestatusLogInfoActivity", null },
				{ R.id.hosButton, "uDroveHosLogsActivity", null },
				{ R.id.tripmangementButton, "uDroveLoadManagementHomeActivity", null },
				{ R.id.podButton, "uDroveLoadManagementHomeActivity", null },
				{ R.id.dvirButton, "uDroveDvirCreateNewActivity", null } };
		for (Object[] b : buttons) {
			home.findViewById((Integer) b[0]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals("com.mobile.udrove.u." + b[1], started.getComponent().getClassName());
			assertEquals(b[2], started.getStringExtra("changestatuscamefrom"));
			// Only the POD button passes OPERATION_ID, with value 10; for the others the default
			// -1 comes back.
			assertEquals((Integer) b[0] == R.id.podButton ? 10 : -1, started.getIntExtra("OPERATION_ID", -1));
			// Only the screens given an extra are launched, to show they accept it and do not
			// finish at once.
			if (b[2] != null) {
				// The screens that read an extra open with what home gives them.
				Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
						.asSubclass(Activity.class), started).setup().get();
				assertFalse(screen.isFinishing());
			}
		}
	}

	/**
	 * Throws if the click started no activity.
	 */
	static String clickAndNext(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void headerAndSettingsReachTheirScreens() {
		uDroveHomeActivity home = Robolectric.buildActivity(uDroveHomeActivity.class).setup().get();
		assertEquals(SettingsActivity.class.getName(), clickAndNext(home, R.id.settings_header_button));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(TroubleTicketActivity.class.getName(), clickAndNext(settings, R.id.troubleticket_button));
		// Home from settings starts the home screen and finishes settings, so the next check needs
		// a fresh settings screen.
		assertEquals(uDroveHomeActivity.class.getName(), clickAndNext(settings, R.id.home_header_button));
		assertTrue(settings.isFinishing());
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(uDroveSignInActivity.class.getName(), clickAndNext(settings, R.id.logout_header_button));
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.back_header_button).performClick();
		assertTrue(settings.isFinishing());
		TroubleTicketActivity ticket = Robolectric.buildActivity(TroubleTicketActivity.class).setup().get();
		ticket.findViewById(R.id.back_header_button).performClick();
		assertTrue(ticket.isFinishing());

		// Screens that bind only back (and camera) show no other header button.
		for (int layout : new int[] { R.layout.troubleticket, R.layout.dvirsettings, R.layout.podsettings,
				R.layout.powerunit_filter_list }) {
			// Inflating each layout directly checks its header without starting the screen.
			View screen = LayoutInflater.from(settings).inflate(layout, null);
			assertNotNull(screen.findViewById(R.id.back_header_button));
			assertNotNull(screen.findViewById(R.id.network_status_img));
			for (int dead : new int[] { R.id.home_header_button, R.id.settings_header_button, R.id.logout_header_button })
				assertNull(screen.findViewById(dead));
		}
	}

	@Test
	public void troubleTicketNeedsDescriptionAndShowsTicketId() throws Exception {
		final TroubleTicketActivity ticket = Robolectric.buildActivity(TroubleTicketActivity.class).setup().get();
		ticket.findViewById(R.id.submitButton).performClick();
		// contains is used, since the alert may hold more text than this line.
		assertTrue(errorShown().contains("Issue description is required."));

		((EditText) ticket.findViewById(R.id.txtremarks)).setText("  Printer jammed ");
		// The spaces around the description are trimmed before it is sent.
		ticket.findViewById(R.id.submitButton).performClick();
		waitFor(ticket::isFinishing);
		JsonObject stored = last(TestServer.server().tickets());
		assertEquals("Printer jammed", stored.get("issue_description").getAsString());
		// The toast ends with the ticket id the server assigned.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(stored.get("ticket_id").getAsString()));
	}

	@Test
	public void requestDemoNeedsEachFieldAndReachesServer() throws Exception {
		final uDroveRequestDemoActivity demo = Robolectric.buildActivity(uDroveRequestDemoActivity.class).setup().get();
		((EditText) demo.findViewById(R.id.txtfname)).setText("Ann");
		demo.findViewById(R.id.submitButton).performClick();
		// The first name is given, so only the other three fields are named, in form order.
		assertEquals("Last Name is required.\nE-mail is required.\nPhone is required.\n", errorShown());

		((EditText) demo.findViewById(R.id.txtlname)).setText("Lee");
		((EditText) demo.findViewById(R.id.txtemail)).setText("ann@example.com");
		((EditText) demo.findViewById(R.id.txtphone)).setText("5550100");
		demo.findViewById(R.id.submitButton).performClick();
		waitFor(demo::isFinishing);
		JsonObject stored = last(TestServer.server().demoRequests());
		assertEquals("ann@example.com", stored.get("email").getAsString());
		assertEquals("Lee", stored.get("last_name").getAsString());
		assertEquals("Thank you for your request We will contact you soon", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fuelReceiptNeedsEachFieldAndReachesServer() throws Exception {
		// Minimal meta data: position 1 in the states list is Alabama with id 1, and the other
		// lists are empty.
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
		db.insertMetaData(new JSONObject("{states:[{id:0,name:'Select State',code:''},{id:1,name:'Alabama',code:'AL'}],"
				+ "duty_status_types:[],power_units:[],pod_types:[]}"));
		db.close();

		final uDroveBusinessToolsFuelActivity fuel = Robolectric.buildActivity(uDroveBusinessToolsFuelActivity.class)
				.setup().get();
		fuel.findViewById(R.id.saveButton).performClick();
		// All four required fields are named, one per line.
		assertEquals("State is required.\nPower Unit is required.\nGallons is required.\nAmount is required.\n",
				errorShown());

		((Spinner) fuel.findViewById(R.id.statespinner)).setSelection(1);
		((EditText) fuel.findViewById(R.id.txtpowerunit)).setText("PU-7");
		((EditText) fuel.findViewById(R.id.txtgallons1)).setText("120.5");
		((EditText) fuel.findViewById(R.id.txtamount1)).setText("410.20");
		// Spinner position 1 is sent as state id "1", as asserted below.
		fuel.findViewById(R.id.saveButton).performClick();
		waitFor(fuel::isFinishing);
		JsonObject stored = last(TestServer.server().fuelReceipts());
		assertEquals("1", stored.get("state_id").getAsString());
		assertEquals("120.5", stored.get("gallons").getAsString());
		// The user id comes from the signed-in application, not from a form field.
		assertEquals("demo", stored.get("userid").getAsString());
		assertEquals("Fuel receipt saved", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens LogDatesView with today's date as its only date and the server's paper log id for it,
	 * then taps that day. index picks what the screen offers; these tests use 1 for the log image
	 * and 2 for e-mail.
	 */
	private LogDatesView logDates(int index) {
		String today = HTTPUtil.TodayDateOnly();
		String logId = TestServer.server().dayLog("demo", today).get("paper_log_id").getAsString();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogDatesView.class)
				.putExtra("LogDates", new String[] { today }).putExtra("LogIds", new String[] { logId })
				.putExtra("index", index);
		LogDatesView view = Robolectric.buildActivity(LogDatesView.class, intent).setup().get();
		assertEquals(today, ((android.widget.Button) view.findViewById(R.id.btn_day1)).getText().toString());
		// With a single date, the second day button is hidden.
		assertEquals(android.view.View.GONE, view.findViewById(R.id.btn_day2).getVisibility());
		view.findViewById(R.id.btn_day1).performClick();
		return view;
	}

	@Test
	public void paperLogIsShownAndEmailed() throws Exception {
		final LogDatesView view = logDates(1);
		// The log image is fetched in the background; the wait lasts until a drawable is set.
		waitFor(() -> {
			ImageView image = (ImageView) view.findViewById(R.id.image);
			return image != null && image.getDrawable() != null;
		});
		// The day's log at its own size, not stretched to the screen's height; wider, it scrolls sideways.
		View root = view.getWindow().getDecorView();
		// With the window at exactly 480 by 800, the image keeps its own size instead of
		// stretching to fill it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		assertEquals(image.getDrawable().getIntrinsicWidth(), image.getWidth());
		assertEquals(image.getDrawable().getIntrinsicHeight(), image.getHeight());

		final LogDatesView email = logDates(2);
		// The server's document count before sending, used to show the refused attempt sent
		// nothing.
		int before = TestServer.server().documents().size();
		email.findViewById(R.id.emailsendbtn).performClick();
		assertEquals("E-mail address is required.", errorShown());
		assertEquals(before, TestServer.server().documents().size());

		((EditText) email.findViewById(R.id.edtemail)).setText("office@example.com");
		email.findViewById(R.id.emailsendbtn).performClick();
		// Also waits until the day button can be found in the screen again after the send.
		waitFor(() -> TestServer.server().documents().size() > before && email.findViewById(R.id.btn_day1) != null);
		assertEquals("office@example.com", last(TestServer.server().documents()).get("email").getAsString());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}
}
