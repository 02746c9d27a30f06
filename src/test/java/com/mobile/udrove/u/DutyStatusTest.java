/*
 * Runs the duty status screens (driving, on duty, off duty or sleeper, oil field), log info with
 * its power unit picker, and the fuel receipt against the shared TestServer. Meta data is fetched
 * once per class by a direct HTTP post, then stored with a one-hour-old HOS summary before every
 * test. Screens are opened through open(), which records each controller so the @After step can
 * pause them and stop their location polling. Helpers wait for the polled city and state before
 * saving, then read back what the server received through TestServer and what the local database
 * stored. Dialog and toast texts are asserted verbatim, so a wording change in a screen breaks
 * these tests.
 */
package com.mobile.udrove.u;

import static com.mobile.udrove.u.SignInTest.dialogMessage;
import static com.mobile.udrove.u.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Duty status screens, log info with its power unit list, and the fuel receipt, against the server stand-in. Screens
 * open visible with native graphics, so the window gives the city field focus as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DutyStatusTest {

	/**
	 * Exact texts the screens show, compared with equals, so spacing and punctuation must match
	 * character for character.
	 */
	static final String PC_ON = "Personal Conveyance is \"ON\". Turn OFF,to perform this action";
	/**
	 * The message when log info is saved with all five fields empty: one line per field, each
	 * ending in a newline, in this order.
	 */
	static final String EVERY_FIELD = "Power Unit is required.\nTrailer Id is required.\nPro-Shipper is required.\n"
			+ "Shipper is required.\nCommodity is required.\n";
	/**
	 * Filled once per class and written into the local database before every test, so each screen
	 * finds states and roles without calling the server.
	 */
	static String metaData;
	final List<ActivityController<?>> opened = new ArrayList<>();

	@BeforeClass
	public static void fetchMetaData() throws Exception {
		// Only the "body" object of the reply is kept, as the string insertMetaData is later
		// given.
		metaData = new JSONObject(post("get_all_meta_data")).getJSONObject("body").toString();
	}

	/** The stand-in's reply to one of the app's calls, made as the demo driver. */
	static String post(String call) throws Exception {
		// Writing a body with doOutput set sends the request as a POST, with the demo driver's
		// credentials as JSON.
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + "api/" + call).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("{\"userid\":\"demo\",\"password\":\"demo123\"}".getBytes(StandardCharsets.UTF_8));
		// The whole reply is read as UTF-8; a 4xx or 5xx status makes getInputStream throw,
		// failing the caller.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Signed in, reference data stored, and an HOS summary fetched an hour ago with 5.5 hours of driving left. */
	@Before
	public void signIn() throws Exception {
		// Runs before every test, so each screen starts signed in with the same reference data.
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(app).open();
		db.insertMetaData(new JSONObject(metaData));
		db.insertHosInfo(new JSONObject("{available_drive_time:'5.5'}"),
				new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000)));
		db.close();
	}

	@After
	public void stopPolling() {
		// Pausing each screen opened through open() stops its polling, so no work from one test
		// runs into the next.
		for (ActivityController<?> c : opened)
			c.pause();
	}

	<T extends Activity> T open(Class<T> screen, String cameFrom) {
		// The cameFrom extra tells a screen which button led to it: "offdutybutton" and
		// "sleeperberthbutton" make the same screen save types "3" and "2".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (cameFrom != null)
			intent.putExtra("changestatuscamefrom", cameFrom);
		// setup() takes the screen through create, start and resume, so polling is already running
		// when this returns.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** Waits for the polled location to fill city and state. */
	static void located(final Activity screen) throws Exception {
		// SignInTest.waitFor keeps polling while the check yields null, so false is mapped to
		// null. A position above 0 is taken to mean a state has been chosen.
		waitFor(() -> text(screen, R.id.txtcity).length() > 0
				&& ((Spinner) screen.findViewById(R.id.statespineer)).getSelectedItemPosition() > 0 ? true : null);
		// Idling runs anything queued by the update that filled the fields before the caller acts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Saving waits for the location first; clicking earlier would fail validation with city and
	 * state still empty.
	 */
	static void save(Activity screen) throws Exception {
		located(screen);
		screen.findViewById(R.id.changedutystatussaveButton).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static JsonObject lastStatus() {
		List<JsonObject> statuses = TestServer.server().dutyStatuses("demo");
		// The newest post is last; an empty list makes get throw, so call this only after at least
		// one status was sent.
		return statuses.get(statuses.size() - 1);
	}

	/**
	 * Reads the status stored on the device; the tests expect 0 when no change has been stored.
	 */
	static int localStatus() {
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
		int status = db.getCurrentDutyStatus();
		db.close();
		return status;
	}

	static void answer(int button) {
		// The click handler may queue work, so the looper is idled before the caller checks the
		// result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void drivingIsPrefilledPolledAndSavedThenTheDriveTimeCountsDown() throws Exception {
		final uDroveChangestatusDrivingActivity driving = open(uDroveChangestatusDrivingActivity.class, null);
		// 5.5 hours is written as 05:30; nothing is taken off while the driver is not driving.
		assertEquals("05:30", text(driving, R.id.txtdutyhours));
		assertTrue(text(driving, R.id.txtdatetime).endsWith(AppUtil.getTimeZoneString()));
		Spinner states = (Spinner) driving.findViewById(R.id.statespineer);
		// The spinner holds one entry per state in the meta data, with Alabama at position 1.
		assertEquals(new JSONObject(metaData).getJSONArray("states").length(), states.getCount());
		assertEquals("Alabama", states.getItemAtPosition(1));
		// Tapping the date time field must open the DateTimeSlider; it is dismissed so the flow
		// goes on.
		driving.findViewById(R.id.txtdatetime).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DateTimeSlider);
		ShadowDialog.getLatestDialog().dismiss();

		// The driver's own city stops the polling.
		located(driving);
		EditText city = (EditText) driving.findViewById(R.id.txtcity);
		// Focusing the city, typing, then moving focus to remarks is what ends polling; the
		// screen's timer field must be null afterwards.
		city.requestFocus();
		city.setText("Waco");
		driving.findViewById(R.id.txtremarks).requestFocus();
		assertNull(ReflectionHelpers.getField(driving, "timer"));

		// The count is taken first so the assert can require exactly one new post from this save.
		int before = TestServer.server().dutyStatuses("demo").size();
		save(driving);
		waitFor(() -> driving.isFinishing() ? true : null);
		assertEquals(before + 1, TestServer.server().dutyStatuses("demo").size());
		JsonObject status = lastStatus();
		assertEquals("1", status.get("duty_status_type_id").getAsString());
		assertEquals("Waco", status.get("city").getAsString());
		// The state is sent as its spinner position, not as its name.
		assertEquals(String.valueOf(states.getSelectedItemPosition()), status.get("state_id").getAsString());
		assertTrue(status.get("duty_date_time").getAsString().startsWith(HTTPUtil.TodayDateOnly()));
		assertEquals("Duty status changed", ShadowToast.getTextOfLatestToast());
		// The save is also stored locally, where status 1 is driving.
		assertEquals(1, localStatus());

		// Now driving: the hour since the summary was fetched is taken off.
		uDroveChangestatusOnDutyActivity onDuty = open(uDroveChangestatusOnDutyActivity.class, null);
		// 5:30 left, less the hour since the summary was fetched, gives 04:30 now that driving is
		// stored.
		assertEquals("04:30", text(onDuty, R.id.txtdutyhours));
	}

	@Test
	public void locationPollLeavesAFieldBeingEditedAlone() throws Exception {
		// Both screens get the same check, opened as if from the off duty button.
		for (Class<? extends Activity> c : List.of(uDroveChangestatusDrivingActivity.class,
				uDroveChangestatusOfftoSbActivity.class)) {
			Activity screen = open(c, "offdutybutton");
			located(screen);
			EditText city = (EditText) screen.findViewById(R.id.txtcity);
			city.requestFocus();
			// A partial "Wac" stands for text still being typed; the location reply, passed
			// straight to onServiceComplete with the "location" tag, must leave it as it is.
			city.setText("Wac");
			((UDroveServiceListener) screen).onServiceComplete(post("get_location"), "location");
			assertEquals("Wac", text(screen, R.id.txtcity));
		}
	}

	@Test
	public void destroyedScreensStopLocationUpdates() {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		for (Class<? extends Activity> c : List.of(uDroveChangestatusDrivingActivity.class,
				uDroveChangestatusOnDutyActivity.class, uDroveChangestatusOfftoSbActivity.class, OilFieldActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
			// The listener is read from the private mLocationHandler field. It must be registered
			// after setup and gone after destroy, and the failure message names the screen.
			Object listener = ReflectionHelpers.getField(controller.get(), "mLocationHandler");
			assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(listener));
			controller.pause().stop().destroy();
			assertFalse(c.getSimpleName(), shadowOf(locations).getLocationUpdateListeners().contains(listener));
		}
	}

	@Test
	public void emptyFieldsAreListed() {
		// Only create runs, so no location arrives. With the date time cleared too, four fields
		// are missing and are listed in this order.
		uDroveChangestatusOnDutyActivity onDuty = Robolectric.buildActivity(uDroveChangestatusOnDutyActivity.class)
				.create().get();
		((EditText) onDuty.findViewById(R.id.txtdatetime)).setText("");
		onDuty.findViewById(R.id.changedutystatussaveButton).performClick();
		assertEquals("City is required.\nState is required.\nDuty Role is required.\nDate Time is required.\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing may be stored when validation fails.
		assertEquals(0, localStatus());
	}

	/** Saves On duty in the given role and waits for the prompt that follows. */
	uDroveChangestatusOnDutyActivity onDuty(String role) throws Exception {
		// The role is chosen by its label; if a label were repeated, the last match would win.
		uDroveChangestatusOnDutyActivity onDuty = open(uDroveChangestatusOnDutyActivity.class, null);
		Spinner roles = (Spinner) onDuty.findViewById(R.id.dropdownondutystatus);
		for (int i = 0; i < roles.getCount(); i++)
			if (roles.getItemAtPosition(i).equals(role))
				roles.setSelection(i);
		// Clearing old dialogs makes the prompt read after this save belong to it.
		ShadowAlertDialog.reset();
		save(onDuty);
		return onDuty;
	}

	@Test
	public void onDutyInspectionOffersDvirAndFuelingOffersFuelReceipt() throws Exception {
		uDroveChangestatusOnDutyActivity inspection = onDuty("Inspection");
		// An Inspection role is saved as type "6" and prompts for a DVIR; the positive answer
		// starts the DVIR screen.
		assertEquals(" Would you like to create a DVIR now? ", dialogMessage());
		assertEquals("6", lastStatus().get("duty_status_type_id").getAsString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(uDroveDvirCreateNewActivity.class.getName(),
				shadowOf(inspection).getNextStartedActivity().getComponent().getClassName());

		// Declining the fuel receipt prompt finishes the on-duty screen without starting anything.
		final uDroveChangestatusOnDutyActivity declined = onDuty("Fueling");
		assertEquals(" Do you want to create a Fuel Receipt now? ", dialogMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());

		uDroveChangestatusOnDutyActivity fueling = onDuty("Fueling");
		dialogMessage();
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent started = shadowOf(fueling).getNextStartedActivity();
		// The fuel screen is built from the intent the on-duty screen started, so it gets whatever
		// extras that screen passed.
		final uDroveBusinessToolsFuelActivity fuel = Robolectric
				.buildActivity(uDroveBusinessToolsFuelActivity.class, started).setup().get();
		((Spinner) fuel.findViewById(R.id.statespinner)).setSelection(2);
		((EditText) fuel.findViewById(R.id.txtpowerunit)).setText("Truck 101");
		((EditText) fuel.findViewById(R.id.txtgallons1)).setText("80");
		// With gallons but no amount, the only missing field listed is the amount.
		fuel.findViewById(R.id.saveButton).performClick();
		assertEquals("Amount is required.\n", dialogMessage());
		((EditText) fuel.findViewById(R.id.txtamount1)).setText("300.10");
		fuel.findViewById(R.id.saveButton).performClick();
		waitFor(() -> fuel.isFinishing() ? true : null);
		List<JsonObject> receipts = TestServer.server().fuelReceipts();
		JsonObject receipt = receipts.get(receipts.size() - 1);
		// As with duty status, the state is sent as spinner position 2.
		assertEquals("2", receipt.get("state_id").getAsString());
		assertEquals("300.10", receipt.get("amount").getAsString());
		assertEquals("Fuel receipt saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offDutySleeperAndOilFieldWaitingAreSaved() throws Exception {
		// Each case gives the screen, the button it came from, and the type id it must send: the
		// same off duty screen saves 3 or 2 by its extra, and the oil field screen saves 11.
		Object[][] cases = { { uDroveChangestatusOfftoSbActivity.class, "offdutybutton", "3" },
				{ uDroveChangestatusOfftoSbActivity.class, "sleeperberthbutton", "2" },
				{ OilFieldActivity.class, "offdutybutton", "11" } };
		for (Object[] c : cases) {
			final Activity screen = open(((Class<?>) c[0]).asSubclass(Activity.class), (String) c[1]);
			((EditText) screen.findViewById(R.id.txtodometer)).setText("120500");
			save(screen);
			waitFor(() -> screen.isFinishing() ? true : null);
			assertEquals(c[2], lastStatus().get("duty_status_type_id").getAsString());
			assertEquals("120500", lastStatus().get("odometer").getAsString());
			// The local status is the numeric form of the id sent.
			assertEquals(Integer.parseInt((String) c[2]), localStatus());
		}
	}

	@Test
	public void personalConveyanceOnOrARefusedChangeSendsAndStoresNothing() throws Exception {
		int before = TestServer.server().dutyStatuses("demo").size();
		// The server's driver record is changed so the driving save is refused with PC_ON; the
		// finally block sets it back so later tests are not affected.
		TestServer.server().driver("demo").addProperty("personal_conveyance_flag", "true");
		try {
			uDroveChangestatusDrivingActivity driving = open(uDroveChangestatusDrivingActivity.class, null);
			save(driving);
			assertEquals(PC_ON, dialogMessage());
			assertFalse(driving.isFinishing());
		} finally {
			TestServer.server().driver("demo").addProperty("personal_conveyance_flag", "false");
		}
		// A refused change shows the server's message, on every duty status screen.
		Activity[] refused = { open(uDroveChangestatusDrivingActivity.class, null),
				open(uDroveChangestatusOnDutyActivity.class, null) };
		((Spinner) refused[1].findViewById(R.id.dropdownondutystatus)).setSelection(1);
		// "today" is not in MM-dd-yyyy HH:mm form, so the server refuses it and each screen shows
		// its message unchanged. Dialogs are reset per screen so each message is read fresh.
		for (Activity screen : refused) {
			((EditText) screen.findViewById(R.id.txtdatetime)).setText("today");
			ShadowAlertDialog.reset();
			save(screen);
			assertEquals("duty_date_time must be MM-dd-yyyy HH:mm", dialogMessage());
			assertFalse(screen.isFinishing());
		}
		// Neither the refused saves nor the conveyance case may post or store a status.
		assertEquals(before, TestServer.server().dutyStatuses("demo").size());
		assertEquals(0, localStatus());
	}

	/**
	 * Fills the four text fields of log info; the power unit is set only through the picker.
	 */
	static void fill(Activity logInfo, String trailer, String proShipper, String shipper, String commodity) {
		((EditText) logInfo.findViewById(R.id.txttrailer)).setText(trailer);
		((EditText) logInfo.findViewById(R.id.txtproshipper)).setText(proShipper);
		((EditText) logInfo.findViewById(R.id.txtloginfoshipper)).setText(shipper);
		((EditText) logInfo.findViewById(R.id.txtcommodity)).setText(commodity);
	}

	@Test
	public void logInfoPicksPowerUnitByPartOfItsNameCreatesAndUpdates() throws Exception {
		final uDroveChangestatusLogInfoActivity logInfo = open(uDroveChangestatusLogInfoActivity.class, null);
		// Update stays disabled while no log info is stored, and Create with empty fields lists
		// every field.
		assertFalse(logInfo.findViewById(R.id.logInfoUpdateBtn).isEnabled());
		logInfo.findViewById(R.id.logInfoCreateBtn).performClick();
		assertEquals(EVERY_FIELD, dialogMessage());

		// Tapping the power unit field starts PowerUnitActivity for a result.
		logInfo.findViewById(R.id.txtpowerunit).performClick();
		Intent pick = shadowOf(logInfo).getNextStartedActivityForResult().intent;
		final PowerUnitActivity units = Robolectric.buildActivity(PowerUnitActivity.class, pick).setup().get();
		final ListView list = (ListView) units.findViewById(R.id.list_view);
		final View noResult = units.findViewById(R.id.noResultsFoundView);
		assertEquals(View.GONE, noResult.getVisibility());
		((EditText) units.findViewById(R.id.txt_search)).setText("zz");
		waitFor(() -> noResult.getVisibility() == View.VISIBLE ? true : null);
		((EditText) units.findViewById(R.id.txt_search)).setText("TRACT");
		waitFor(() -> list.getAdapter().getCount() == 2 ? true : null); // one unit and the footer
		assertEquals(View.GONE, noResult.getVisibility());
		// Picking row 0 sets result code 100, and passing that result back fills the field with
		// the unit's name.
		list.performItemClick(null, 0, 0);
		assertEquals(100, shadowOf(units).getResultCode());
		shadowOf(logInfo).receiveResult(pick, 100, shadowOf(units).getResultIntent());
		assertEquals("Tractor 205", text(logInfo, R.id.txtpowerunit));

		fill(logInfo, "TR-9", "PRO-1", "Acme", "Steel");
		logInfo.findViewById(R.id.logInfoCreateBtn).performClick();
		waitFor(() -> logInfo.isFinishing() ? true : null);
		assertEquals("Log info created", ShadowToast.getTextOfLatestToast());
		JsonObject stored = TestServer.server().logInfo("demo");
		// The server receives the unit's id, 205, not the name shown.
		assertEquals("205", stored.get("power_unit").getAsString());
		assertEquals("TR-9", stored.get("trailer").getAsString());

		// Opened again, it shows what was stored; unchanged it is not sent again; Update sends the change.
		final uDroveChangestatusLogInfoActivity again = open(uDroveChangestatusLogInfoActivity.class, null);
		assertEquals("Tractor 205", text(again, R.id.txtpowerunit));
		assertEquals("Steel", text(again, R.id.txtcommodity));
		// Create with nothing changed only toasts and sends nothing.
		again.findViewById(R.id.logInfoCreateBtn).performClick();
		assertEquals("No details have been changed.", ShadowToast.getTextOfLatestToast());
		((EditText) again.findViewById(R.id.txttrailer)).setText("TR-10");
		again.findViewById(R.id.logInfoUpdateBtn).performClick();
		waitFor(() -> again.isFinishing() ? true : null);
		assertEquals("Log info updated", ShadowToast.getTextOfLatestToast());
		assertEquals("TR-10", TestServer.server().logInfo("demo").get("trailer").getAsString());
		// Update changes the trailer but keeps the same log_info_id.
		assertEquals(stored.get("log_info_id").getAsString(), TestServer.server().logInfo("demo").get("log_info_id").getAsString());
	}

	@Test
	public void logInfoRefusedUpdateShowsTheServersMessage() throws Exception {
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
		// The stored row carries an id the server does not know, so Update gets the server's "Log
		// info not found" and the screen stays open.
		db.insertLogInfo(new JSONObject("{log_info_id:'999999',power_unit:'101',trailer:'T',pro_shipping_no:'P',"
				+ "shipper:'S',commodity:'C',in_driving:'true'}"));
		db.close();
		uDroveChangestatusLogInfoActivity logInfo = open(uDroveChangestatusLogInfoActivity.class, null);
		logInfo.findViewById(R.id.logInfoUpdateBtn).performClick();
		assertEquals("Log info not found", dialogMessage());
		assertFalse(logInfo.isFinishing());

		// Clear empties the fields and disables Update again, so Create is back to listing every
		// field.
		logInfo.findViewById(R.id.changedutystatusclearButton).performClick();
		assertEquals("", text(logInfo, R.id.txtpowerunit) + text(logInfo, R.id.txttrailer));
		assertFalse(logInfo.findViewById(R.id.logInfoUpdateBtn).isEnabled());
		logInfo.findViewById(R.id.logInfoCreateBtn).performClick();
		assertEquals(EVERY_FIELD, dialogMessage());
	}
}
