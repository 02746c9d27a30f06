/*
 * Robolectric tests of uDroveDataBaseAdapter, each starting from an empty store that setUp opens
 * and tearDown closes. They pin down what the screens rely on. Cursors come back already on their
 * first row and stay readable after the store closes, and missing JSON keys read back as "". Rows
 * with the same id are replaced rather than added, and metadata lists carry a placeholder id 0.
 */
package com.mobile.udrove.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.model.MetaDataModel_DutyStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class uDroveDataBaseAdapterTest {

	private uDroveDataBaseAdapter db;

	@Before
	public void setUp() {
		db = new uDroveDataBaseAdapter(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Only id, status and end date vary; the fixed origin state "44" lets tests check column 1.
	 */
	private static JSONObject load(String id, String status, String endDate) throws Exception {
		return new JSONObject().put("id", id).put("load_status_type_id", status).put("load_start_date", "01-02-2024 08:00")
				.put("load_end_date", endDate).put("origin_city", "Austin").put("origin_state_id", "44")
				.put("dest_city", "Dallas").put("dest_state_id", "44").put("shipper", "ACME");
	}

	@Test
	public void signsInAgainstStoredDetailsOnly() {
		// A fresh store holds no driver.
		assertFalse(db.checkDriverExists("demo"));
		db.insertDriverDetails("demo", "pw", "sig.png", "[1,2]", "true", "false");
		assertTrue(db.checkDriverExists("demo"));
		assertFalse(db.didAlreadyLoggedIn());
		// A wrong password must not set the logged-in flag; only a matching one does.
		assertFalse(db.authenticateUserFromDB("demo", "wrong"));
		assertFalse(db.didAlreadyLoggedIn());
		assertTrue(db.authenticateUserFromDB("demo", "pw"));
		assertTrue(db.didAlreadyLoggedIn());

		Cursor cur = db.getDriverDetails();
		// Read without moveToFirst, so getDriverDetails must return the cursor already positioned.
		assertEquals("demo", cur.getString(0));
		assertEquals("pw", cur.getString(1));
		assertEquals("sig.png", cur.getString(2));
		assertEquals("[1,2]", cur.getString(3));
		cur.close();

		// dropAllTables clears the driver row and the logged-in flag together.
		db.dropAllTables();
		assertFalse(db.checkDriverExists("demo"));
		assertFalse(db.didAlreadyLoggedIn());
	}

	@Test
	public void cursorsArePositionedAndStayReadableAfterClose() throws Exception {
		// nested and repeated open/close, as the POD and HOS screens do
		db.open();
		// The second argument files each row under a date; two rows go to one date and one to
		// another.
		db.insertDutyStatuses(new JSONObject().put("duty_status_type_id", "1").put("duty_hours", "2.5"), "03-04-2024");
		db.insertDutyStatuses(new JSONObject().put("duty_date_time", "03-04-2024 10:30"), "03-04-2024");
		db.insertDutyStatuses(new JSONObject().put("duty_status_type_id", "4"), "03-05-2024");
		// The writes below run after this close, so the adapter must still accept them.
		db.close();
		db.insertLogsForCurrentDay("7", "12-31-2023", "true");
		db.insertLogsForCurrentDay("9", "01-01-2024", "false");
		db.insertLogsForCurrentDay("8", "03-04-2023", "false");
		db.upDatePaperLogUrl("7");
		db.insertHosInfo(new JSONObject().put("available_drive_time", "11:00"), "03-04-2024 10:00:00");
		// Two closes here and another in tearDown: extra closes must be harmless.
		db.close();
		db.close();

		db.open();
		Cursor duty = db.getDutyStatusesForDate("03-04-2024");
		Cursor logs = db.getLastSevenLogDetails();
		Cursor hos = db.getHosInfo();
		Cursor exempt = db.getTodaysExemptionLineStatus("12-31-2023");
		Cursor logInfo = db.getCurrentDayOrLastLogInfo();
		// The last inserted status, 4, counts as current.
		assertEquals(4, db.getCurrentDutyStatus());
		db.close();

		// These are read after the store closed, so every cursor must already hold its rows and
		// sit on the first.
		assertEquals("1", duty.getString(0));
		assertEquals("2.5", duty.getString(1));
		assertTrue(duty.moveToNext());
		// The row built only from duty_date_time reads back "" in both columns.
		assertEquals("", duty.getString(0));
		assertEquals("", duty.getString(1));
		assertFalse(duty.moveToNext());
		// Logs come newest first by calendar date, year included: "9" leads although its
		// MM-dd-yyyy text sorts lowest.
		assertEquals("9", logs.getString(0));
		assertTrue(logs.moveToNext());
		assertEquals("12-31-2023", logs.getString(1));
		// The exemption flag "true" is stored as "1", and "false" as "0".
		assertEquals("1", logs.getString(2));
		assertTrue(logs.moveToNext());
		assertEquals("0", logs.getString(2));
		assertEquals(new JSONObject(hos.getString(0)).getString("available_drive_time"), "11:00");
		assertEquals("03-04-2024 10:00:00", hos.getString(1));
		// Through this query log 7's exemption reads back as "true", though getLastSevenLogDetails
		// shows it as "1".
		assertEquals("true", exempt.getString(0));
		// No log_info row is stored yet, so the cursor is empty rather than null.
		assertEquals(0, logInfo.getCount());
		for (Cursor c : new Cursor[] { duty, logs, hos, exempt, logInfo }) {
			c.close();
		}

		// the server's log_info lacks most keys; they read back as ""
		db.insertLogInfo(new JSONObject().put("log_info_id", "31").put("power_unit", "2").put("in_driving", "true"));
		// The store is closed at this point, so this insert and the query must work without an
		// explicit open.
		logInfo = db.getCurrentDayOrLastLogInfo();
		db.close();
		assertEquals("31", logInfo.getString(1));
		assertEquals("", logInfo.getString(3));
		assertEquals("2", logInfo.getString(8));
		// in_driving, in column 11, keeps the text "true" instead of becoming "1" as the log flags
		// do.
		assertEquals("true", logInfo.getString(11));
		logInfo.close();
	}

	@Test
	public void deleteAllRecordsTakesTheKeysAsTheScreensWriteThem() throws Exception {
		// Puts one row in each table that the keys below name.
		db.insertDriverDetails("demo", "pw", "", "", "", "");
		db.insertHosInfo(new JSONObject(), "now");
		db.insertLogInfo(new JSONObject().put("log_info_id", "1"));
		// POD items are keyed by the POD id given first, here 3.
		db.insertPODItems(3, new JSONObject().put("pod_type_id", 2));
		db.insertPOD(new JSONObject().put("pod_id", 3).put("load_id", "L1"));
		db.insertLoads(load("L1", uDroveDataBaseAdapter.LOAD_STATUS_CURRENT, ""));

		// Each key is the exact text the screens pass.
		for (String key : new String[] { "DRIVER_DETAILS", "HOS_DETAILS", "LOG_INFO", "DRIVER_lOADS", "POD", "POD_ITEMS" }) {
			db.deleteAllRecords(key);
		}
		assertEquals(0, db.getDriverDetails().getCount());
		assertEquals(0, db.getHosInfo().getCount());
		assertEquals(0, db.getCurrentDayOrLastLogInfo().getCount());
		assertEquals(0, db.getPODItems(3).getCount());
		assertEquals(0, db.getPODDetails(3).getCount());
		// With no loads at all, the current load counts as completed.
		assertTrue(db.isCurrentLoadCompleted());
		try {
			// Any other key throws IllegalArgumentException instead of being ignored.
			db.deleteAllRecords("LOADS");
			fail("unknown key accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void loadsAreToldApartByStatusAndLinkedToTheirPod() throws Exception {
		assertTrue(db.isCurrentLoadCompleted());
		// eight completed loads over two years, stored out of order
		String[] ends = { "05-01-2024 09:00", "12-30-2023 10:00", "05-01-2024 17:00", "01-15-2024 08:00",
				"02-01-2023 08:00", "03-03-2024 08:00", "11-11-2023 08:00", "04-04-2024 08:00" };
		for (int i = 0; i < ends.length; i++) {
			db.insertLoads(load("C" + i, uDroveDataBaseAdapter.LOAD_STATUS_COMPLETED, ends[i]));
		}
		// a load from get_all_loads with its POD inside
		JSONObject current = load("L1", uDroveDataBaseAdapter.LOAD_STATUS_CURRENT, "");
		db.insertLoads(current);
		db.insertLoads(load("A1", uDroveDataBaseAdapter.LOAD_STATUS_ASSIGNED, ""));
		db.insertLoads(load("A2", uDroveDataBaseAdapter.LOAD_STATUS_ACCEPTED, ""));

		// A load with the current status makes isCurrentLoadCompleted false.
		assertFalse(db.isCurrentLoadCompleted());
		Cursor cur = db.getCurrentLoadDetails();
		assertEquals(1, cur.getCount());
		// Column 10 is the load id, column 1 the origin state and column 13 the POD id, -1 while
		// the load has none.
		assertEquals("L1", cur.getString(10));
		assertEquals("44", cur.getString(1));
		assertEquals(-1, cur.getInt(13));
		cur.close();

		// the same load again, now with a POD, replaces the row
		current.put("pod", new JSONObject().put("pod_id", 12));
		// POD items and details are stored before the load, keyed by pod_id 12, and are found
		// through it afterwards.
		db.insertPODItems(12, new JSONObject().put("pod_type_id", 14).put("pod_image_name", "a.jpg").put("is_posted", "true"));
		db.insertPOD(new JSONObject().put("pod_id", 12).put("consignee", "Bob").put("email_to", "b@x.example"));
		// Same id, so the row is replaced, not added; the nested pod object sets its POD id to 12.
		db.insertLoads(current);
		cur = db.getCurrentLoadDetails();
		assertEquals(1, cur.getCount());
		assertEquals(12, cur.getInt(13));
		cur.close();
		Cursor pod = db.getPODDetails(12);
		// Column 2 holds the consignee and column 9 the email_to value.
		assertEquals("Bob", pod.getString(2));
		assertEquals("b@x.example", pod.getString(9));
		Cursor items = db.getPODItems(12);
		// Column 0 of an item is its POD type id, column 1 its image name.
		assertEquals(14, items.getInt(0));
		assertEquals("a.jpg", items.getString(1));

		// Only the seven newest of the eight completed loads come back, latest end time first; the
		// oldest is dropped, and two loads ending on the same day are ordered by time.
		Cursor done = db.getLastSevenCompletedLoadDates();
		assertEquals(7, done.getCount());
		String[] expected = { "05-01-2024 17:00", "05-01-2024 09:00", "04-04-2024 08:00", "03-03-2024 08:00",
				"01-15-2024 08:00", "12-30-2023 10:00", "11-11-2023 08:00" };
		for (String end : expected) {
			assertEquals(end, done.getString(1));
			done.moveToNext();
		}
		assertEquals(7, db.getLastSevenLoadDates().getCount());

		// Assigned and accepted loads both count; column 6 carries the status id, "4" for A1 and
		// then "5" for A2.
		Cursor assigned = db.getassignedLoads();
		assertEquals(2, assigned.getCount());
		assertEquals("A1", assigned.getString(0));
		assertEquals("4", assigned.getString(6));
		assigned.moveToNext();
		assertEquals("5", assigned.getString(6));

		// completing a load replaces it by id and keeps its POD; the pods reply stores a POD naming its load
		db.insertLoads(load("L1", uDroveDataBaseAdapter.LOAD_STATUS_COMPLETED, "06-01-2024 08:00"));
		// A POD that names load C1 links itself to that load, as the second
		// getCompletedLoadDetails shows.
		db.insertPOD(new JSONObject().put("pod_id", 13).put("load_id", "C1"));
		assertTrue(db.isCurrentLoadCompleted());
		// Completed loads are looked up by their exact end-time text.
		Cursor completed = db.getCompletedLoadDetails("06-01-2024 08:00");
		assertEquals("L1", completed.getString(10));
		assertEquals(12, completed.getInt(13));
		assertEquals(13, db.getCompletedLoadDetails("12-30-2023 10:00").getInt(13));
		// L1 now has the latest end time, so it leads the list.
		assertEquals("L1", db.getLastSevenCompletedLoadDates().getString(0));
	}

	@Test
	public void galleryKeepsPhotoBytesUntilDeleted() {
		// Storing the same uri again replaces its bytes.
		db.insertImageToGallery("file:/a.jpg", new byte[] { 1, 2 });
		db.insertImageToGallery("file:/a.jpg", new byte[] { 3, 4, 5 });
		db.insertImageToGallery("file:/b.jpg", new byte[] { 6 });
		assertArrayEquals(new byte[] { 3, 4, 5 }, db.getImageFromGallery("file:/a.jpg"));
		assertArrayEquals(new byte[] { 6 }, db.getImageFromGallery("file:/b.jpg"));
		db.deleteGallery();
		// A uri with no stored bytes gives null, not an empty array.
		assertNull(db.getImageFromGallery("file:/a.jpg"));
		assertNull(db.getImageFromGallery("file:/b.jpg"));
	}

	/**
	 * Entries run from..to inclusive, each named "n" plus its id, with an optional code "C" plus
	 * its id.
	 */
	private static JSONArray list(int from, int to, boolean withCode) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = from; i <= to; i++) {
			JSONObject o = new JSONObject().put("id", i).put("name", "n" + i);
			a.put(withCode ? o.put("code", "C" + i) : o);
		}
		return a;
	}

	@Test
	public void metaDataListsStartWithOnePlaceholder() throws Exception {
		// nothing stored yet: the lists are there, with only the placeholders
		assertArrayEquals(new int[] { 0 }, db.getStatesList().getIdList());
		assertArrayEquals(new int[] { 0 }, db.getDutyStatusTypes().getIdList());
		assertEquals(0, db.getPowerUnitsTypes().getIdList().length);

		// states and duty types arrive with their placeholder, POD types 1..21 and power units without
		JSONArray duty = new JSONArray().put(new JSONObject().put("id", 0).put("name", "Select"))
				.put(new JSONObject().put("id", 4).put("name", "Inspection")).put(new JSONObject().put("id", 5).put("name", "Fueling"));
		JSONObject body = new JSONObject().put("states", list(0, 50, true)).put("duty_status_types", duty)
				.put("power_units", list(7, 9, false)).put("pod_types", list(1, 21, false));
		db.insertMetaData(body);
		// Stored twice to show that a repeat replaces the lists instead of doubling them: 51
		// states, not 102.
		db.insertMetaData(body);

		MetaDataModel states = db.getStatesList();
		assertEquals(51, states.getIdList().length);
		for (int i = 0; i < states.getIdList().length; i++) {
			// Index equals id, so the states keep their 0..50 order.
			assertEquals(i, states.getIdList()[i]);
		}
		assertEquals("C44", states.getCodeList()[44]);
		MetaDataModel_DutyStatus types = db.getDutyStatusTypes();
		// The duty types' own id 0 serves as the placeholder; none is added.
		assertArrayEquals(new int[] { 0, 4, 5 }, types.getIdList());
		assertEquals("Fueling", types.getNameList()[2]);
		MetaDataModel pods = db.getPodTypes();
		// POD types arrive as 1..21 and gain a placeholder 0 in front: 22 entries, with index
		// equal to id.
		assertEquals(22, pods.getIdList().length);
		assertEquals(0, pods.getIdList()[0]);
		assertEquals(14, pods.getIdList()[14]);
		// Power units get no placeholder.
		assertArrayEquals(new int[] { 7, 8, 9 }, db.getPowerUnitsTypes().getIdList());
		assertArrayEquals(new String[] { "n7", "n8", "n9" }, db.getPowerUnitsTypes().getNameList());
	}
}
