/*
 * Robolectric tests of the older uDroveDbAdapter store. A driver status row and a DVIR row are
 * written and read back. A load saved through LoadManagementTable then appears there with every
 * field in column order.
 */
package com.mobile.udrove.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mobile.udrove.model.DVIRTable;
import com.mobile.udrove.model.LoadManagementTable;
import com.mobile.udrove.model.uDroveDriverStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class uDroveDbAdapterTest {

	@Test
	public void oldStoreKeepsDriverStatusesAndDvirs() {
		// open() returns the adapter, so the call can be chained.
		uDroveDbAdapter db = new uDroveDbAdapter(RuntimeEnvironment.getApplication()).open();
		uDroveDriverStatus status = new uDroveDriverStatus();
		status.setStatus(2);
		status.setCity("Austin");
		status.setState("TX");
		status.setOdometer("1200");
		status.setRemarks("rest");
		status.setstartDateTime("03-04-2024 10:00");
		status.setendDateTime("03-04-2024 18:00");
		long id = db.insertDriverStatus(status);
		// insertDriverStatus returns the new row id, which getuDroveDutyStatus takes.
		assertTrue(id > 0);

		Cursor cur = db.getuDroveDutyStatus(id);
		// The cursor is already on its row; column 1 is the status, 3 the state and 7 the end
		// time.
		assertEquals(2, cur.getInt(1));
		assertEquals("TX", cur.getString(3));
		assertEquals("03-04-2024 18:00", cur.getString(7));
		cur.close();

		// insertDVIR takes no arguments and reads the shared DVIRTable fields, so they are filled
		// with defaults first.
		DVIRTable.SetDefault();
		assertTrue(db.insertDVIR() > 0);
		cur = db.getAllDVIRCursor();
		assertEquals(1, cur.getCount());
		cur.close();
		db.close();
		// The second close must be harmless.
		db.close();
	}

	@Test
	public void sharedLoadIsSavedToTheOldStore() {
		LoadManagementTable load = LoadManagementTable.getDriverInstance(RuntimeEnvironment.getApplication());
		String[] values = { "03-04-2024 10:00", "TX", "Austin", "1200", "Acme", "Steel", "PRO-1", "OK", "Tulsa",
				"03-05-2024 18:00", "Current", "L-7" };
		load.setStartDate(values[0]);
		load.setOriginState(values[1]);
		load.setOriginCity(values[2]);
		load.setLoadOdometer(values[3]);
		load.setShipper(values[4]);
		load.setCommodity(values[5]);
		load.setProship(values[6]);
		load.setDestState(values[7]);
		load.setDestCity(values[8]);
		load.setEndDate(values[9]);
		load.setLoadStatusType(values[10]);
		load.setLoadId(values[11]);
		// LoadManagementTable.getID() is read statically after save, so the id lives in shared
		// state.
		load.save(true);
		assertTrue(LoadManagementTable.getID() > 0);

		uDroveDbAdapter db = new uDroveDbAdapter(RuntimeEnvironment.getApplication()).open();
		assertEquals(1, db.getAllLoadManagementRecords().size());
		Cursor cur = db.getAllLoadManagementCursor();
		assertTrue(cur.moveToFirst());
		// Column 0 is the row id; columns 1 to 12 hold the fields in the order the setters are
		// called.
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], cur.getString(i + 1));
		cur.close();
		db.close();
	}
}
