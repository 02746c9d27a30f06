/*
 * Exercises proof of delivery for the demo driver's load 1004: adding photos through the photo
 * settings and crop screens, the required-field checks, upload to TestServer, and listing the
 * uploaded documents when the POD screen is opened again. Before each test, signIn stores the
 * reference lists and that one load locally, because the POD screen reads its current load from
 * the store. addPhoto links the screens by hand: each intent started for result is built into the
 * next activity, and that activity's result is delivered back with receiveResult. Waits go through
 * SignInTest.waitFor, given a lambda that yields null until the condition holds.
 */
package com.mobile.udrove.u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mobile.udrove.TestServer;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.scan.CropActivity;
import com.mobile.udrove.scan.CropActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Proof of delivery for the current load (1004): photos, validation, upload to the stand-in, and viewing them again. */
@RunWith(RobolectricTestRunner.class)
public class PodTest {

	@BeforeClass
	public static void server() {
		// Called once per class for its effect; the return value is ignored.
		TestServer.url();
	}

	/** Signed in as the demo driver, with the reference lists and the current load stored. */
	@Before
	public void signIn() throws Exception {
		uDroveApplication app = (uDroveApplication) RuntimeEnvironment.getApplication();
		app.setUserid("demo");
		app.setPassword("demo123");
		JSONObject data = new JSONObject(
				new String(Files.readAllBytes(Paths.get("stubs/server/data/fleetserver-data.json")), "UTF-8"));
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(app).open();
		db.insertMetaData(data);
		// Only the first driver's loads are searched, and only the load with id 1004 is stored; if
		// none matches, nothing is inserted.
		JSONArray loads = data.getJSONArray("drivers").getJSONObject(0).getJSONArray("loads");
		for (int i = 0; i < loads.length(); i++)
			if (loads.getJSONObject(i).getString("id").equals("1004"))
				db.insertLoads(loads.getJSONObject(i));
		db.close();
	}

	private static uDrovePODActivity openPod() {
		// The same extra the current load screen sends when its POD button is tapped.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), uDrovePODActivity.class).putExtra("LOAD_TYPE", "Current");
		return Robolectric.buildActivity(uDrovePODActivity.class, i).setup().get();
	}

	/** Document Photo → the photo screen takes a picture → category → Save; returns the photo's file. */
	private static File addPhoto(uDrovePODActivity pod, String category, List<String> categoriesOffered) throws Exception {
		pod.findViewById(R.id.docphotos).performClick();
		// Document Photo starts the photo settings screen for result; its intent is taken here and
		// built by hand.
		Intent toSettings = shadowOf(pod).getNextStartedActivityForResult().intent;
		PodsSettingsActivity settings = Robolectric.buildActivity(PodsSettingsActivity.class, toSettings).setup().get();
		settings.findViewById(R.id.camera_header_button).performClick();
		Intent toCrop = shadowOf(settings).getNextStartedActivityForResult().intent;
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
		// takePic returns the capture intent, cameraWrites puts an image where the camera would,
		// and the result then goes back to the crop screen as RESULT_OK.
		Intent capture = CropActivityTest.takePic(crop);
		CropActivityTest.cameraWrites(capture);
		shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
		crop.findViewById(R.id.saveimage).performClick();
		// The crop screen's result code and intent are passed to the settings screen, as the
		// system would do.
		shadowOf(settings).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		Spinner spinner = (Spinner) settings.findViewById(R.id.dropdownpod);
		SpinnerAdapter offered = spinner.getAdapter();
		// The list is refilled from the spinner, so the caller sees the categories offered for
		// this photo; earlier photos' categories are no longer among them.
		categoriesOffered.clear();
		for (int k = 0; k < offered.getCount(); k++)
			categoriesOffered.add((String) offered.getItem(k));
		// The category must be among those offered, or indexOf gives -1.
		spinner.setSelection(categoriesOffered.indexOf(category));
		// Save becomes enabled only after the picture is handled, so the click waits for it.
		SignInTest.waitFor(() -> settings.findViewById(R.id.saveButton).isEnabled() ? true : null);
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());
		shadowOf(pod).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// The photo's path is the filename extra of the crop screen's result.
		return new File(shadowOf(crop).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void podWithTwoPhotosReachesServerAndItsDocumentsShowAgain() throws Exception {
		uDrovePODActivity pod = openPod();
		List<String> offered = new ArrayList<>();
		// The bytes are read now so they can be compared with what the server stores.
		byte[] bill = Files.readAllBytes(addPhoto(pod, "Bill of Lading", offered).toPath());
		assertTrue(offered.contains("Bill of Lading"));
		byte[] receipt = Files.readAllBytes(addPhoto(pod, "Delivery Receipt", offered).toPath());
		// offered was refilled by the second addPhoto, after Bill of Lading had been used.
		assertFalse("a category already added drops out", offered.contains("Bill of Lading"));
		TableLayout photos = (TableLayout) pod.findViewById(R.id.dynamicbuttonslayout);
		// One row per photo added.
		assertEquals(2, photos.getChildCount());
		// A thumbnail opens the local photo in the preview.
		((TableRow) photos.getChildAt(1)).getChildAt(1).performClick();
		// This comes from the thumbnail in column 1 of the second photo's row.
		Intent toLocal = shadowOf(pod).getNextStartedActivity();
		PreviewImageActivity local = Robolectric.buildActivity(PreviewImageActivity.class, toLocal).setup().get();
		assertTrue(((ImageView) local.findViewById(R.id.previewImageView)).getDrawable() != null);

		((EditText) pod.findViewById(R.id.assignedconsignee)).setText("Fresh Mart DC");
		((EditText) pod.findViewById(R.id.assignedreceivedby)).setText("J. Smith");
		// A refused upload stops the save with the server's message; Save then tries again.
		uDroveApplication app = (uDroveApplication) pod.getApplication();
		// With a wrong password the upload is refused and its message shown, and the screen stays
		// open.
		app.setPassword("wrong");
		pod.findViewById(R.id.saveButton).performClick();
		SignInTest.dialogMessage();
		assertFalse(pod.isFinishing());
		// The same screen retries with the correct password and then finishes.
		app.setPassword("demo123");
		pod.findViewById(R.id.saveButton).performClick();
		SignInTest.waitFor(() -> pod.isFinishing() ? true : null);

		JsonObject stored = TestServer.server().load("demo", "1004").getAsJsonObject("pod");
		assertEquals("Fresh Mart DC", stored.get("consignee").getAsString());
		JsonArray items = stored.getAsJsonArray("pod_items");
		// The last two items are the ones just sent, in the order added; any earlier items come
		// before them.
		JsonObject first = items.get(items.size() - 2).getAsJsonObject(), second = items.get(items.size() - 1).getAsJsonObject();
		// The type ids recorded for the two chosen categories, in the order they were added.
		assertEquals(2, first.get("pod_type_id").getAsInt());
		assertEquals(4, second.get("pod_type_id").getAsInt());
		String billName = first.get("pod_image_name").getAsString();
		assertArrayEquals(bill, TestServer.server().imageBytes(billName));
		assertArrayEquals(receipt, TestServer.server().imageBytes(second.get("pod_image_name").getAsString()));

		// Opened again, the load lists its uploaded documents with thumbnails fetched from the stand-in.
		uDrovePODActivity again = openPod();
		TableLayout uploaded = (TableLayout) again.findViewById(R.id.dynamic_uploaded_doc_layout);
		// One row per item the server holds for this POD.
		assertEquals(items.size(), uploaded.getChildCount());
		TableRow row = (TableRow) uploaded.getChildAt(items.size() - 2);
		ImageView thumb = (ImageView) row.getChildAt(1);
		// Thumbnails are fetched in the background, so the wait lasts until one is set.
		SignInTest.waitFor(() -> thumb.getDrawable());
		thumb.performClick();
		Intent toPreview = shadowOf(again).getNextStartedActivity();
		// The preview is keyed by the server's image name, not a local file.
		assertEquals(billName, toPreview.getStringExtra("podimagename"));
		PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, toPreview).setup().get();
		ImageView big = (ImageView) preview.findViewById(R.id.previewImageView);
		SignInTest.waitFor(() -> big.getDrawable());

		// One more document for the same POD: the list holds each uploaded document once.
		int before = items.size();
		addPhoto(again, "Invoice", offered);
		again.findViewById(R.id.saveButton).performClick();
		SignInTest.waitFor(() -> again.isFinishing() ? true : null);
		int count = TestServer.server().load("demo", "1004").getAsJsonObject("pod").getAsJsonArray("pod_items").size();
		assertEquals(before + 1, count);
		// A fresh POD screen lists exactly the server's items, so the new one is not shown twice.
		assertEquals(count, ((TableLayout) openPod().findViewById(R.id.dynamic_uploaded_doc_layout)).getChildCount());
	}

	@Test
	public void missingConsigneeReceivedByOrPhotoIsRefused() throws Exception {
		uDrovePODActivity pod = openPod();
		pod.findViewById(R.id.saveButton).performClick();
		// All three errors, one per line in form order; the photo line has no full stop.
		assertEquals("Consignee is required.\nReceived By is required.\nDocument Photo is required\n",
				SignInTest.dialogMessage());
		// A photo added and then deleted leaves none.
		addPhoto(pod, "Invoice", new ArrayList<>());
		TableLayout photos = (TableLayout) pod.findViewById(R.id.dynamicbuttonslayout);
		((TableRow) photos.getChildAt(0)).getChildAt(2).performClick();
		// The control in column 2 of the row deletes the photo, leaving no rows.
		assertEquals(0, photos.getChildCount());
		((EditText) pod.findViewById(R.id.assignedconsignee)).setText("Fresh Mart DC");
		((EditText) pod.findViewById(R.id.assignedreceivedby)).setText("J. Smith");
		pod.findViewById(R.id.saveButton).performClick();
		// With both text fields filled, only the missing photo is reported and nothing is saved.
		assertEquals("Document Photo is required\n", SignInTest.dialogMessage());
		assertFalse(pod.isFinishing());
	}
}
