/*
 * Runs the HOS log screen with the TestServer clock fixed at noon on DAY, with PAST stored locally
 * as an earlier log. Statuses are added straight to the server's list for the demo driver and
 * removed again after each test. The screen is opened and waited on until it has drawn today's
 * log; swipes are sent straight to its gesture detector. The tests check the plotted points and
 * totals, the driving time left, day switching, approval needing an uploaded signature, and
 * emailing a chosen day.
 */
package com.mobile.udrove.u;

import static com.mobile.udrove.u.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;

import fleetserver.FleetServer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The HOS screen on a fixed day of the stand-in (03-20-2024, noon), with the day before stored as a past log. */
@RunWith(RobolectricTestRunner.class)
public class HosLogsTest {

	static final String DAY = "03-20-2024", PAST = "03-19-2024";
	static final String SIGNATURE = TestServer.url() + "files/images/signatures/demo.png";
	static FleetServer server;
	final List<JsonObject> posted = new ArrayList<>();
	String pastId;

	@BeforeClass
	public static void startServer() {
		server = TestServer.server();
	}

	@Before
	public void signedInWithAPastDay() {
		// With the clock at noon, today's graph runs from midnight to 12:00, which sets the final
		// x of the plot.
		server.setNow(LocalDateTime.of(2024, 3, 20, 12, 0));
		pastId = server.dayLog("demo", PAST).get("paper_log_id").getAsString();
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(RuntimeEnvironment.getApplication()).open();
		// Stores the demo driver with a signature URL; approval later reads the signature from the
		// application instead.
		db.insertDriverDetails("demo", "demo123", SIGNATURE, "[]", "false", "false");
		// Stores the past day's log locally under the id the server gave it.
		db.insertLogsForCurrentDay(pastId, PAST, "true");
		db.close();
	}

	@After
	public void restoreServer() {
		server.dutyStatuses("demo").removeAll(posted);
		// Clearing the fixed time so later test classes see the server's normal clock.
		server.setNow(null);
	}

	/**
	 * Adds a status directly to the server for the demo driver at the given time of DAY and
	 * records it for removal.
	 */
	void status(String type, String time) {
		JsonObject s = new JsonObject();
		s.addProperty("duty_status_type_id", type);
		s.addProperty("duty_date_time", DAY + " " + time);
		posted.add(s);
		server.dutyStatuses("demo").add(s);
	}

	/** Opens the screen and waits until it has drawn today's stored log. */
	static uDroveHosLogsActivity open() throws InterruptedException {
		uDroveHosLogsActivity hos = Robolectric.buildActivity(uDroveHosLogsActivity.class).setup().get();
		waitFor(() -> hos.logDates != null && hos.dutyHoursTxtView.getText().length() > 0 ? true : null);
		assertEquals(DAY, hos.dateTxtView.getText().toString());
		return hos;
	}

	static void fling(uDroveHosLogsActivity hos, float fromX, float toX) {
		// The velocity is (toX - fromX) * 20: 300 to 100 gives -4000, towards newer days, and 100
		// to 300 gives +4000, towards older ones.
		hos.new MyGestureDetector().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 100, 0), (toX - fromX) * 20, 0);
	}

	@Test
	public void todaysGraphHasAPointPairPerStatusAndTheTotals() throws Exception {
		status("3", "00:00");
		status("4", "06:00");
		status("1", "07:00");
		status("2", "10:30");
		status("3", "11:00");
		uDroveHosLogsActivity hos = open();
		// The summary stored here allows 11 hours; driving from 07:00 to 10:30 is 3:30, leaving
		// 07:30.
		assertEquals("07:30", hos.dutyHoursTxtView.getText().toString()); // 11 hours less 3:30 driving, from the stored summary
		PlotGraph graph = hos.logPlotGraph;

		// Rows (not oil exempted): off y 40, sleeper 76, driving 115, on duty 155; x from 20, 18 px an hour.
		StringBuilder points = new StringBuilder();
		for (int[] p : graph.gList)
			points.append(p[0]).append(',').append(p[1]).append(' ');
		// Each status gives a pair of points. At 06:00 the line drops from y 40 to on duty y 155
		// at x 20 + 6 * 18 = 128. At 07:00 it goes to driving at x 146, at 10:30 to sleeper at x
		// 209, and at 11:00 to off duty at x 218, ending at noon, x 236.
		assertEquals("20,40 128,40 128,155 146,155 146,115 209,115 209,76 218,76 218,40 236,40 ", points.toString());
		// Off duty is 6 hours before the first change plus the hour from 11:00 to noon, giving
		// 07:00; sleeper 00:30, driving 03:30, on duty 01:00.
		assertEquals("07:00 00:30 03:30 01:00", graph.totalOffHours + " " + graph.totalSbHours + " "
				+ graph.totalDrHours + " " + graph.totalOnHours);
		assertFalse(graph.oilExempted);
	}

	@Test
	public void homeAfterSignInStoresTheSummaryTheStatusScreensShow() throws Exception {
		status("3", "00:00");
		status("1", "06:00");
		status("3", "08:00");
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		// With this flag set, the home screen fetches and stores the HOS summary, so the wait
		// polls the local table until a row is there.
		uDroveApplication.fromLoginOrSplash = true;
		Robolectric.buildActivity(uDroveHomeActivity.class).setup();
		waitFor(() -> {
			uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(app).open();
			android.database.Cursor hos = db.getHosInfo();
			boolean stored = hos.getCount() > 0;
			hos.close();
			db.close();
			return stored ? true : null;
		});
		uDroveChangestatusDrivingActivity driving = Robolectric.buildActivity(uDroveChangestatusDrivingActivity.class).setup().get();
		// Driving from 06:00 to 08:00 is 2 hours, and 11 less 2 gives 09:00 on the driving screen.
		assertEquals("09:00", ((android.widget.TextView) driving.findViewById(R.id.txtdutyhours)).getText().toString());
	}

	@Test
	public void swipingToThePastDayAndApprovingItNeedsTheSignature() throws Exception {
		uDroveHosLogsActivity hos = open();
		// Today's log cannot be approved; only the past day enables the button.
		assertFalse(hos.approve_Log_Btn.isEnabled());
		fling(hos, 300, 100); // towards newer days: today is the newest, so it stays
		assertEquals(0, hos.dateIndex);
		fling(hos, 100, 300);
		assertEquals(PAST, hos.dateTxtView.getText().toString());
		assertEquals(R.drawable.log_new_oil, shadowOf(hos.logPlotGraph.getBackground()).getCreatedFromResId());
		assertTrue(hos.approve_Log_Btn.isEnabled());

		// The string "null" counts as no uploaded signature, so approval is refused with a toast.
		uDroveApplication.setSettingsImageUrl("null");
		hos.approve_Log_Btn.performClick();
		assertEquals("Cannot approve the log as signature is not uploaded", ShadowToast.getTextOfLatestToast());

		uDroveApplication.setSettingsImageUrl(SIGNATURE);
		hos.approve_Log_Btn.performClick();
		// Approval is sent in the background; the button turns to "Approved" and is disabled once
		// the server has marked the day approved.
		waitFor(() -> "Approved".contentEquals(hos.approve_Log_Btn.getText()) ? true : null);
		assertFalse(hos.approve_Log_Btn.isEnabled());
		assertEquals("true", server.dayLog("demo", PAST).get("approved").getAsString());
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(hos).open();
		android.database.Cursor logs = db.getLastSevenLogDetails();
		db.close();
		assertTrue(logs.moveToPosition(1));
		// Row 1 of the last seven logs is the past day, now stored with its approved flag as 1.
		assertEquals(PAST + " 1", logs.getString(1) + " " + logs.getString(2));
		logs.close();
	}

	@Test
	public void aSwipeBeforeAnyLogIsShownLeavesTheRefreshOnTheNewestDay() throws Exception {
		// Only create has run, so no log is loaded when the swipe arrives. The index must stay at
		// 0 so the refresh on resume still shows the newest day.
		ActivityController<uDroveHosLogsActivity> controller = Robolectric.buildActivity(uDroveHosLogsActivity.class).create();
		uDroveHosLogsActivity hos = controller.get();
		fling(hos, 300, 100);
		assertEquals(0, hos.dateIndex);
		controller.start().resume(); // the refresh brings the stored logs
		waitFor(() -> hos.logDates != null && hos.dutyHoursTxtView.getText().length() > 0 ? true : null);
		assertEquals(DAY, hos.dateTxtView.getText().toString());
	}

	@Test
	public void aDayChosenFromTheEmailButtonIsSent() throws Exception {
		uDroveHosLogsActivity hos = open();
		hos.email.performClick();
		Intent intent = shadowOf(hos).getNextStartedActivity();
		// The email button passes index 2, and picking day2 on the dates screen sends the past
		// day's log id and date with the typed address.
		assertEquals(2, intent.getIntExtra("index", 0));
		LogDatesView dates = Robolectric.buildActivity(LogDatesView.class, intent).setup().get();
		dates.findViewById(R.id.btn_day2).performClick();
		((EditText) dates.findViewById(R.id.edtemail)).setText("office@example.com");
		int before = server.documents().size();
		dates.findViewById(R.id.emailsendbtn).performClick();
		waitFor(() -> server.documents().size() > before ? true : null);
		JsonObject doc = server.documents().get(before);
		assertEquals(pastId + " " + PAST + " office@example.com", doc.get("log_id").getAsString() + " "
				+ doc.get("log_date").getAsString() + " " + doc.get("email").getAsString());
	}
}
