/*
 * Drives CropActivity as a user would. The activity starts the camera for a result, and the test
 * writes the picture the camera would have taken. It then feeds back the result, rotates once and
 * saves. No camera app runs; takePic and cameraWrites play its part.
 */
package com.mobile.udrove.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.mobile.udrove.u.R;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

	/** Starts a new capture and returns the intent sent to the camera app. */
	public static Intent takePic(Activity screen) {
		// The next activity started for a result must be the capture request.
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		return capture;
	}

	/** What the camera app does: writes a 40x20 JPEG to EXTRA_OUTPUT, the file the provider serves. */
	public static void cameraWrites(Intent capture) throws Exception {
		// The output URI the app's provider serves must name Constants.mFileTemp, so writing that
		// file is exactly what the camera would do.
		assertEquals("content://com.mobile.udrove.u/" + Constants.mFileTemp.getName(),
				capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		OutputStream os = new FileOutputStream(Constants.mFileTemp);
		// 40 x 20, not square, so a quarter turn shows up as 20 x 40 after saving.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}

	private CropActivity start() {
		// A fresh timestamped album path, where the saved photo must end up.
		String path = AppUtil.getfilepathforpic(RuntimeEnvironment.getApplication(), "").getAbsolutePath();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
				.putExtra("TAKEPIC", "TAKEPIC").putExtra("IMAGEPATH", path);
		return Robolectric.buildActivity(CropActivity.class, i).setup().get();
	}

	@Test
	public void photoIsTakenRotatedAndSaved() throws Exception {
		CropActivity crop = start();
		Intent capture = takePic(crop);
		cameraWrites(capture);
		// The result is delivered as the camera would send it, with the capture intent naming the
		// request.
		shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
		crop.findViewById(R.id.rotateimage).performClick();
		crop.findViewById(R.id.saveimage).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		String saved = shadowOf(crop).getResultIntent().getStringExtra("filename");
		assertEquals(crop.getIntent().getStringExtra("IMAGEPATH"), saved);
		Bitmap b = BitmapFactory.decodeFile(saved);
		// Width and height swapped prove one quarter turn was applied.
		assertEquals(20, b.getWidth());
		assertEquals(40, b.getHeight());
	}

	@Test
	public void cancelledCameraReturnsZero() {
		CropActivity crop = start();
		shadowOf(crop).receiveResult(takePic(crop), Activity.RESULT_CANCELED, null);
		assertTrue(crop.isFinishing());
		// RESULT_CANCELED is 0, so the screen finishes and passes the cancellation on.
		assertEquals(0, shadowOf(crop).getResultCode());
	}
}
