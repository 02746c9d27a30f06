/*
 * Drives the load-management screens through Robolectric against TestServer. It checks that the
 * demo driver's loads on the server are listed, opened, accepted, declined, created, saved and
 * completed as the screens promise. The screens change the server's JsonObjects in place, so
 * startServer keeps one deep-copied snapshot of them and restoreLoads rebuilds the live list from
 * it after every test. signIn stores the reference lists from the data file in the local database
 * before each test, because the screens read state names and lists from there. The helpers idle
 * the main looper until a condition holds, gather the text in a view tree, and pick up started
 * intents.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The loads screens against the server stand-in, which uses the store's load status ids. */
@RunWith(RobolectricTestRunner.class)
public class LoadsTest {

	/**
	 * The status ids come from the database adapter, so filtering by them uses the same strings
	 * the app stores; DECLINED is given literally.
	 */
	private static final String CURRENT = uDroveDataBaseAdapter.LOAD_STATUS_CURRENT,
			COMPLETED = uDroveDataBaseAdapter.LOAD_STATUS_COMPLETED, ASSIGNED = uDroveDataBaseAdapter.LOAD_STATUS_ASSIGNED,
			ACCEPTED = uDroveDataBaseAdapter.LOAD_STATUS_ACCEPTED, DECLINED = "3";

	/**
	 * A snapshot of the demo driver's loads taken once per class. It is never edited itself, only
	 * copied from, so no test can alter it.
	 */
	private static final List<JsonObject> saved = new ArrayList<>();
	/**
	 * The parsed server data file, shared by signIn and by the state-name lookup in
	 * completedLoadShowsItsDetails.
	 */
	private static JSONObject data;

	@BeforeClass
	public static void startServer() throws Exception {
		// Called for its effect before the server's loads are first read; its return value is
		// ignored.
		TestServer.url();
		// deepCopy keeps later edits to the live objects, made through the screens, out of the
		// snapshot.
		for (JsonObject l : loads())
			saved.add(l.deepCopy());
		// The path is relative, so the tests must run with the project root as the working
		// directory.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/fleetserver-data.json")), "UTF-8"));
	}

	/** Each test starts from the demo driver's loads as this class found them, and leaves them so. */
	@After
	public void restoreLoads() {
		// The list the server holds is cleared and refilled in place, so the server keeps using
		// the same list. Copying again stops the next test from reaching into saved.
		loads().clear();
		for (JsonObject l : saved)
			loads().add(l.deepCopy());
		// loadsScreenShowsCurrentCompletedAndAssignedLoads turns this flag on, and a failure there
		// could leave it on, so it is always turned off here.
		TestServer.server().driver("demo").addProperty("personal_conveyance_flag", "false");
	}

	@Before
	public void signIn() throws Exception {
		// These credentials on the application object are what the screens send with each request.
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		// The reference lists as the home screen stores them from get_all_meta_data.
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(app);
		db.open();
		// Gives the screens the same reference lists the home screen would have stored.
		db.insertMetaData(data);
		db.close();
	}

	/**
	 * The server's live list: an object read from it shows the changes later requests make, which
	 * is what the tests assert on.
	 */
	private static List<JsonObject> loads() {
		return TestServer.server().loads("demo");
	}

	/**
	 * Keeps the server's order and accepts any of the given ids. For example, loads(ASSIGNED,
	 * ACCEPTED) yields both kinds interleaved as stored, which the first test requires to match
	 * the table's row order.
	 */
	private static List<JsonObject> loads(String... statuses) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject l : loads())
			if (Arrays.asList(statuses).contains(l.get("load_status_type_id").getAsString()))
				found.add(l);
		return found;
	}

	/**
	 * Throws NullPointerException when the key is absent.
	 */
	private static String str(JsonObject o, String key) {
		return o.get(key).getAsString();
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper on each pass so callbacks posted by
	 * background work can run. The final assert turns a timeout into a failure instead of a silent
	 * return.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The loads screen once its get_all_loads reply is stored and shown (its progress dialog is gone). */
	private static ActivityController<uDroveLoadManagementHomeActivity> openLoads() throws InterruptedException {
		// setup() takes the screen through create, start and resume, after which its progress
		// dialog is the latest dialog.
		ActivityController<uDroveLoadManagementHomeActivity> c = Robolectric
				.buildActivity(uDroveLoadManagementHomeActivity.class).setup();
		// Relies on the screen having shown a dialog; if none was shown, getLatestDialog is null
		// and this throws.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	/**
	 * Concatenates every TextView's text depth-first, each followed by a space; a row holding
	 * "1001" and "Tulsa" gives "1001 Tulsa ". Buttons and EditTexts count as TextViews, and other
	 * leaves add nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Peeking lets waitFor look without consuming the intent; getNextStartedActivity then removes
	 * it, so a second call sees the next launch.
	 */
	private static Intent nextStarted(Activity a) throws InterruptedException {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void loadsScreenShowsCurrentCompletedAndAssignedLoads() throws Exception {
		// Assumes the data file gives the demo driver at least one current load, one completed
		// load and some assigned ones.
		uDroveLoadManagementHomeActivity home = openLoads().get();
		ViewGroup current = home.findViewById(R.id.currentloadtablelayout);
		assertTrue(texts(current).contains(str(loads(CURRENT).get(0), "id")));
		// With a current load, the create button is hidden. Below, completed rows are capped at
		// seven, so nine completed loads would give 14 children counting spacers.
		assertEquals(View.GONE, home.findViewById(R.id.currentorcreateloadButton).getVisibility());
		// Each completed row is followed by a spacer.
		assertEquals(Math.min(7, loads(COMPLETED).size()) * 2, ((ViewGroup) home.findViewById(R.id.dynamicbuttonslayout))
				.getChildCount());
		ViewGroup assigned = home.findViewById(R.id.assignedloadstable);
		// Assigned and accepted loads share one table, in the server's order.
		List<JsonObject> expected = loads(ASSIGNED, ACCEPTED);
		assertEquals(expected.size(), assigned.getChildCount());
		for (int i = 0; i < expected.size(); i++) {
			// Each table child wraps the row group; the row's first child is a group whose third
			// child is the accepted icon.
			ViewGroup row = (ViewGroup) ((ViewGroup) assigned.getChildAt(i)).getChildAt(0);
			assertTrue(texts(row).contains(str(expected.get(i), "id")));
			View acceptedIcon = ((ViewGroup) row.getChildAt(0)).getChildAt(2);
			// The icon must be visible for accepted loads and not for assigned ones.
			assertEquals(str(expected.get(i), "load_status_type_id").equals(ACCEPTED), acceptedIcon.getVisibility() == View.VISIBLE);
		}

		// The current load opens only when personal conveyance is off.
		TestServer.server().driver("demo").addProperty("personal_conveyance_flag", "true");
		// The flag is changed on the server after the screen has opened, so this result shows that
		// the tap reads it anew.
		current.getChildAt(0).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// A null next activity means the tap launched nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
		TestServer.server().driver("demo").addProperty("personal_conveyance_flag", "false");
		current.getChildAt(0).performClick();
		assertEquals(uDroveCurrentLoadActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		// A tap on the table beside the row opens it too.
		current.performClick();
		assertEquals(uDroveCurrentLoadActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void assignedLoadIsAcceptedThenDeclined() throws Exception {
		ActivityController<uDroveLoadManagementHomeActivity> c = openLoads();
		JsonObject load = loads(ASSIGNED).get(0);
		ViewGroup assigned = c.get().findViewById(R.id.assignedloadstable);
		// The row index is the load's place in the combined assigned-and-accepted order, which is
		// the table's order.
		assigned.getChildAt(loads(ASSIGNED, ACCEPTED).indexOf(load)).performClick();
		// The screen is started for result, which later lets receiveResult make the home screen
		// reload.
		Intent open = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals(str(load, "id"), open.getStringExtra("loadid"));

		// Built from the same intent, so the screen reads the loadid extra just asserted.
		uDroveAssignedLoadActivity screen = Robolectric.buildActivity(uDroveAssignedLoadActivity.class, open).setup().get();
		assertEquals(str(load, "tracking_number"), shown(screen, R.id.assignedtxttrackingid));
		assertEquals(str(load, "shipper"), shown(screen, R.id.assignedtxtshipper));
		screen.findViewById(R.id.acceptloadButton).performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// load is the live server object, so its status shows what the accept request changed.
		assertEquals(ACCEPTED, str(load, "load_status_type_id"));

		// The same intent reopens the now-accepted load, this time to decline it.
		screen = Robolectric.buildActivity(uDroveAssignedLoadActivity.class, open).setup().get();
		screen.findViewById(R.id.declineloadButton).performClick();
		// The decline reason dialog is the latest dialog shown.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.declinetext)).setText("Truck in the shop");
		dialog.findViewById(R.id.senddeclinebutton).performClick();
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(DECLINED, str(load, "load_status_type_id"));
		assertEquals("Truck in the shop", str(load, "decline_reason"));

		// The loads screen reloads and no longer lists the declined load.
		shadowOf(c.get()).receiveResult(open, Activity.RESULT_OK, null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The table's size now tracks the server's lists, which no longer include the declined
		// load.
		assertEquals(loads(ASSIGNED, ACCEPTED).size(), assigned.getChildCount());
		assertFalse(texts(assigned).contains(str(load, "id")));
	}

	@Test
	public void newLoadBecomesTheCurrentLoad() throws Exception {
		// Every current load is made a completed one with an end date and destination, so the home
		// screen finds no current load and offers Create Load.
		for (JsonObject l : loads(CURRENT)) {
			l.addProperty("load_status_type_id", COMPLETED);
			l.addProperty("dest_city", "Savannah");
			l.addProperty("dest_state_id", "6");
			l.addProperty("load_end_date", "01-01-2020 00:00");
		}
		ActivityController<uDroveLoadManagementHomeActivity> c = openLoads();
		Button button = c.get().findViewById(R.id.currentorcreateloadButton);
		assertEquals("Create Load", button.getText().toString());
		button.performClick();
		Intent open = nextStarted(c.get());
		assertEquals(uDroveCreateLoadActivity.class.getName(), open.getComponent().getClassName());

		uDroveCreateLoadActivity create = Robolectric.buildActivity(uDroveCreateLoadActivity.class, open).setup().get();
		type(create, R.id.txtcity, "Tulsa");
		((Spinner) create.findViewById(R.id.statespineer)).setSelection(10);
		// The state was chosen at spinner position 10; the assert below shows it is sent as state
		// id "10".
		type(create, R.id.txtodometer, "130000");
		type(create, R.id.txtshipper, "Sooner Grain");
		type(create, R.id.txtcomm, "Wheat");
		type(create, R.id.txtproship, "PRO77");
		create.findViewById(R.id.saveButton).performClick();
		// Finishing comes only after the save request's reply, hence the wait.
		waitFor(create::isFinishing);

		// The created load is the only current one, since every earlier current load was completed
		// above.
		JsonObject created = loads(CURRENT).get(0);
		assertEquals("Tulsa", str(created, "origin_city"));
		assertEquals("10", str(created, "origin_state_id"));
		assertEquals("130000", str(created, "start_odometer_reading"));
		assertEquals("PRO77", str(created, "pro_ship"));
		// Pausing and resuming makes the home screen show the new current load and hide the create
		// button.
		c.pause().resume();
		assertEquals(View.GONE, button.getVisibility());
		// The trailing space from texts() makes this match the whole id, not the start of a longer
		// one.
		assertTrue(texts(c.get().findViewById(R.id.currentloadtablelayout)).contains(str(created, "id") + " "));
	}

	@Test
	public void newLoadWithoutRequiredFieldsIsRefused() {
		int before = loads().size();
		uDroveCreateLoadActivity create = Robolectric.buildActivity(uDroveCreateLoadActivity.class).setup().get();
		// The prefilled start date is cleared. The errors appear one per line in field order, and
		// the shipper, which is filled, is not named.
		type(create, R.id.txtstartdatetime, "");
		type(create, R.id.txtshipper, "Sooner Grain");
		create.findViewById(R.id.saveButton).performClick();
		assertEquals("Start Date is required.\nOrigin City is required.\nOrigin State is required.\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(create.isFinishing());
		// The refused form sent nothing, so the server's load count is unchanged.
		assertEquals(before, loads().size());
	}

	@Test
	public void currentLoadIsSavedThenCompleted() throws Exception {
		// Opening the loads screen stores the loads locally; the current load screen, built
		// without extras, reads its load from that store.
		openLoads();
		JsonObject load = loads(CURRENT).get(0);
		uDroveCurrentLoadActivity screen = Robolectric.buildActivity(uDroveCurrentLoadActivity.class).setup().get();
		assertEquals(str(load, "tracking_number"), shown(screen, R.id.txttrackingid));
		screen.findViewById(R.id.currentloadpodButton).performClick();
		// No wait is needed: the POD button starts its screen at once.
		Intent pod = shadowOf(screen).getNextStartedActivity();
		assertEquals(uDrovePODActivity.class.getName(), pod.getComponent().getClassName());
		// The extra tells the POD screen to work on the current load.
		assertEquals("Current", pod.getStringExtra("LOAD_TYPE"));

		type(screen, R.id.txtdestcity, "Savannah");
		((Spinner) screen.findViewById(R.id.statespineer)).setSelection(6);
		// Save Info keeps the load current: the prefilled end date is not sent.
		assertTrue(shown(screen, R.id.txtenddatetime).length() > 0);
		screen.findViewById(R.id.saveinfoButton).performClick();
		waitFor(screen::isFinishing);
		assertEquals("Savannah", str(load, "dest_city"));
		assertEquals(CURRENT, str(load, "load_status_type_id"));
		// An empty end date on the server shows that the prefilled value was not sent.
		assertEquals("", str(load, "load_end_date"));

		// Reopened from the store, with the saved destination and no end date; completing needs the end date
		// and odometer.
		screen = Robolectric.buildActivity(uDroveCurrentLoadActivity.class).setup().get();
		assertEquals("Savannah", shown(screen, R.id.txtdestcity));
		// Reads the local store directly to confirm the saved load kept no end date.
		uDroveDataBaseAdapter stored = new uDroveDataBaseAdapter(screen).open();
		Cursor current = stored.getCurrentLoadDetails();
		// Column 9 of the current-load cursor is read as the end date.
		assertEquals("", current.getString(9));
		current.close();
		stored.close();
		type(screen, R.id.txtenddatetime, "12-31-2029 23:59");
		// With the end date now set, clearing the odometer leaves it as the only error.
		type(screen, R.id.txtodometer, "");
		screen.findViewById(R.id.completedButton).performClick();
		assertEquals("Odometer is required.\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(screen, R.id.txtodometer, "122100");
		screen.findViewById(R.id.completedButton).performClick();
		waitFor(screen::isFinishing);
		assertEquals(COMPLETED, str(load, "load_status_type_id"));
		// Spinner position 6, chosen before Save Info, is still sent as state id "6".
		assertEquals("6", str(load, "dest_state_id"));
		assertEquals("122100", str(load, "end_odometer_reading"));

		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(screen).open();
		// The local store now marks the current load completed.
		assertTrue(db.isCurrentLoadCompleted());
		// Completed loads are looked up by end date; column 10 is read as the server's load id.
		Cursor completed = db.getCompletedLoadDetails("12-31-2029 23:59");
		assertEquals(str(load, "id"), completed.getString(10));
		completed.close();
		db.close();
	}

	@Test
	public void completedLoadShowsItsDetails() throws Exception {
		uDroveLoadManagementHomeActivity home = openLoads().get();
		((ViewGroup) home.findViewById(R.id.dynamicbuttonslayout)).getChildAt(0).performClick();
		// The first completed row's intent carries that load's end date, which is used as the key
		// to find the same load on the server.
		Intent open = shadowOf(home).getNextStartedActivity();
		JsonObject load = null;
		// If no end date matches, load stays null and the first assert below throws.
		for (JsonObject l : loads(COMPLETED))
			if (str(l, "load_end_date").equals(open.getStringExtra("load_end_date")))
				load = l;

		uDroveCompletedLoadActivity screen = Robolectric.buildActivity(uDroveCompletedLoadActivity.class, open).setup().get();
		assertEquals(str(load, "tracking_number"), shown(screen, R.id.txttrackingid));
		assertEquals(str(load, "dest_city"), shown(screen, R.id.txtdestcity));
		// The expected state name is taken by indexing the states array with dest_state_id, so
		// this relies on each state's id equalling its position.
		assertEquals(data.getJSONArray("states").getJSONObject(Integer.parseInt(str(load, "dest_state_id"))).getString("name"),
				shown(screen, R.id.deststate));
		assertEquals(str(load, "load_end_date"), shown(screen, R.id.txtenddatetime));
		assertEquals(str(load, "end_odometer_reading"), shown(screen, R.id.txtodometer));
	}
}
