/*
 * Checks the DVIR flow against the shared TestServer: ticking a defect opens its settings screen,
 * which takes a photo through CameraControlNew and remarks, and submitting posts the DVIR. The
 * first test follows the intents from screen to screen by hand, delivering each result back with
 * receiveResult. It then checks the posted defect, the uploaded photo bytes and the row stored
 * locally. The second test checks that a defect without a photo is refused and nothing is posted.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDbAdapter;
import com.mobile.udrove.scan.CropActivityTest;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DvirTest {

	@BeforeClass
	public static void startServer() {
		// Only the call's effect on TestServer matters, so the server is ready before the first
		// test.
		TestServer.url();
	}

	private uDroveDvirCreateNewActivity open() {
		// The user id and password are set on the application before the screen is built, since
		// its calls are made as the demo driver.
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		return Robolectric.buildActivity(uDroveDvirCreateNewActivity.class).setup().get();
	}

	@Test
	public void dvirWithDefectReachesServer() throws Exception {
		List<JsonObject> dvirs = TestServer.server().dvirs();
		int before = dvirs.size();
		uDroveDvirCreateNewActivity dvir = open();
		dvir.findViewById(R.id.checkBox4).performClick();
		Intent toSettings = shadowOf(dvir).getNextStartedActivity();
		// Ticking checkBox4 starts the defect screen with checkboxId 4, the same number later sent
		// as defect_id.
		assertEquals(4, toSettings.getIntExtra("checkboxId", 0));

		// The defect's screen: camera (CameraControlNew, the photo screen), remarks, Save.
		DvirSettingsActivity settings = Robolectric.buildActivity(DvirSettingsActivity.class, toSettings).setup().get();
		settings.findViewById(R.id.camera_header_button).performClick();
		Intent toCamera = shadowOf(settings).getNextStartedActivityForResult().intent;
		CameraControlNew camera = Robolectric.buildActivity(CameraControlNew.class, toCamera).setup().get();
		// The CropActivityTest helpers catch the camera intent and write an image where it asks;
		// the photo screen is then told the capture succeeded.
		Intent capture = CropActivityTest.takePic(camera);
		CropActivityTest.cameraWrites(capture);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		// Saving the image sets the photo screen's result, which is passed back to the defect
		// screen as if returning from it.
		camera.findViewById(R.id.saveimage).performClick();
		shadowOf(settings).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		((EditText) settings.findViewById(R.id.txtremarks)).setText("Brake pedal soft");
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());

		dvir.findViewById(R.id.submitButton).performClick();
		// Submitting uploads off the main thread, so the loop idles the looper every 20 ms for up
		// to 10 seconds until the screen finishes.
		long deadline = System.currentTimeMillis() + 10000;
		while (!dvir.isFinishing() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(dvir.isFinishing());

		// dvirs is the server's own list, read before the submit, so its size now shows the new
		// post.
		assertEquals(before + 1, dvirs.size());
		JsonObject defect = dvirs.get(before).getAsJsonArray("defects").get(0).getAsJsonObject();
		assertEquals(4, defect.get("defect_id").getAsInt());
		assertEquals("Brake pedal soft", defect.get("remarks").getAsString());
		// The file named in the photo screen's result must match, byte for byte, the image the
		// server stored under the defect's image_name.
		File photo = new File(shadowOf(camera).getResultIntent().getStringExtra("filename"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				TestServer.server().imageBytes(defect.get("image_name").getAsString()));

		uDroveDbAdapter db = new uDroveDbAdapter(dvir).open();
		Cursor c = db.getAllDVIRCursor();
		assertTrue(c.moveToLast());
		// The newest local DVIR row must hold "1" in its "three" column.
		assertEquals("1", c.getString(c.getColumnIndex("three")));
		c.close();
		db.close();
	}

	@Test
	public void defectWithoutPhotoIsRefused() throws Exception {
		int before = TestServer.server().dvirs().size();
		uDroveDvirCreateNewActivity dvir = open();
		dvir.findViewById(R.id.checkBox4).performClick();
		dvir.findViewById(R.id.submitButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Photo is required"));
		assertFalse(dvir.isFinishing());
		// A short wait and an idle give any stray upload time to arrive before the count is
		// checked unchanged.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, TestServer.server().dvirs().size());
	}
}
