package com.mobile.udrove.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mobile.udrove.model.DVIRTable;
import com.mobile.udrove.model.uDroveDriverStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class uDroveDbAdapterTest {

	@Test
	public void oldStoreKeepsDriverStatusesAndDvirs() {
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
		assertTrue(id > 0);

		Cursor cur = db.getuDroveDutyStatus(id);
		assertEquals(2, cur.getInt(1));
		assertEquals("TX", cur.getString(3));
		assertEquals("03-04-2024 18:00", cur.getString(7));
		cur.close();

		DVIRTable.SetDefault();
		assertTrue(db.insertDVIR() > 0);
		cur = db.getAllDVIRCursor();
		assertEquals(1, cur.getCount());
		cur.close();
		db.close();
		db.close();
	}
}
