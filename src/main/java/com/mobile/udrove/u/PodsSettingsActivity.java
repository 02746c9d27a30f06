/*
 * Lets the user attach one photo to a proof-of-delivery record by picking a POD category and
 * taking or editing a picture through CropActivity. onCreate reads POD types from the database and
 * offers only those not already in uDroveApplication.arraylistpodmodel. The spinner listener and
 * onActivityResult each enable the save button once the other half (category or photo) is also
 * present. Saving checks both, adds a new PODModel to the local list and to the shared application
 * list, and finishes with RESULT_OK.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.customview.ScaleImageView;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.model.PODModel;
import com.mobile.udrove.scan.CropActivity;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PodsSettingsActivity extends uDroveParentActivity {

	/**
	 * Used for both taking and editing a photo, so onActivityResult handles both results the same
	 * way.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	ScaleImageView image;
	TextView lbltxtheader;

	Button saveBtn;
	/**
	 * Path returned by CropActivity under "filename"; stays null until a photo exists, and save
	 * refuses to proceed while it is null.
	 */
	String imageUri = null;

	uDroveApplication udroveapp;
	ArrayList<PODModel> arraylistpodmodel;

	uDroveDataBaseAdapter dbAdapter;
	/**
	 * Id of the chosen POD type; 0 means no category yet, which save reports as a missing
	 * category.
	 */
	int selectedPodTypeId = 0;
	ImageView status_img;

	String[] podNames;
	int[] podIds;
	private String selectedItem;

	String[] selectedPodTypes;
	int[] selectedPodIds;
	int lastImageId = -1;

	ArrayList<String> podsList;
	ArrayList<Integer> podsListIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podsettings);

		udroveapp = (uDroveApplication) getApplication();
		// Clears the shared flag that the back header button sets to true just before finishing.
		uDroveApplication.fromBackButton = false;

		PodsSettingsActivity.onclickListener click = new onclickListener();

		saveBtn = (Button) findViewById(R.id.saveButton);
		findViewById(R.id.saveButton).setOnClickListener(click);
		findViewById(R.id.back_header_button).setOnClickListener(click);
		findViewById(R.id.camera_header_button).setOnClickListener(click);

		status_img = (ImageView) findViewById(R.id.network_status_img);

		image = (ScaleImageView) findViewById(R.id.imageview);
		image.setOnClickListener(click);

		arraylistpodmodel = new ArrayList<PODModel>();

		dbAdapter = new uDroveDataBaseAdapter(PodsSettingsActivity.this);
		dbAdapter.open();
		MetaDataModel podModal = dbAdapter.getPodTypes();
		dbAdapter.close();

		if (podModal != null) {
			podIds = podModal.getIdList();
			podNames = podModal.getNameList();
		}

		// Turns the spinner's selected name back into its id; with duplicate names the later id
		// wins, since put overwrites.
		HashMap<String, Integer> podData = new HashMap<String, Integer>();

		for (int k = 0; k < podIds.length; k++) {
			podData.put(podNames[k], podIds[k]);
		}

		// Collects the names and ids of PODs already added, so those types can be left out of the
		// spinner.
		if (uDroveApplication.arraylistpodmodel != null) {

			selectedPodTypes = new String[uDroveApplication.arraylistpodmodel
					.size()];
			selectedPodIds = new int[uDroveApplication.arraylistpodmodel.size()];

			for (int i = 0; i < uDroveApplication.arraylistpodmodel.size(); i++) {
				selectedPodTypes[i] = uDroveApplication.arraylistpodmodel
						.get(i).getPodString();
				selectedPodIds[i] = uDroveApplication.arraylistpodmodel.get(i)
						.getPodTypeId();
			}

			podsList = new ArrayList<String>();
			podsListIds = new ArrayList<Integer>();

			// Mutable copies of all names and ids, so already-used entries can be removed.
			for (int k = 0; k < podNames.length; k++) {
				podsList.add(podNames[k]);
				podsListIds.add(podIds[k]);
			}
			// Drop the POD types that have already been added
			for (int j = 0; j < selectedPodTypes.length; j++) {
				try {
					// Removes the first entry with that name; a name not in the list leaves it
					// unchanged.
					podsList.remove(selectedPodTypes[j]);
					podsListIds.remove(selectedPodIds[j]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// The spinner shows podsList, the filtered names, not every POD type.
		Spinner spinnerpods = (Spinner) findViewById(R.id.dropdownpod);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				PodsSettingsActivity.this, android.R.layout.simple_spinner_item,
				podsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerpods.setFocusable(true);
		spinnerpods.setFocusableInTouchMode(true);

		spinnerpods.setAdapter(adapter);
		spinnerpods
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the same podsList the adapter holds, and the id comes from
				// podData by name.
				selectedItem = podsList.get(position);
				selectedPodTypeId = podData.get(selectedItem);

				// Save becomes usable only when a photo is also present; the opposite order is
				// handled in onActivityResult.
				if (imageUri != null) {
					saveBtn.setEnabled(true);
					saveBtn.setTextColor(Color.WHITE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}


	protected class onclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			switch (v.getId()) {
			case R.id.saveButton:

				// Messages accumulate so both can show in one dialog, e.g. with neither set:
				// "Photo is required\nCategory is required.\n".
				String errormsg = "";
				boolean complete = true;

				if (imageUri == null) {
					complete = false;
					errormsg += "Photo is required" + "\n";
				}
				if (selectedPodTypeId == 0) {
					complete = false;
					errormsg += "Category is required." + "\n";
				}

				if (!complete) {
					UIUtils.showError(PodsSettingsActivity.this, errormsg);
				}

				else {
					PODModel pod = new PODModel();
					pod.setImageuri(imageUri);
					pod.setPodString(selectedItem);
					// Stores name and id joined by a comma, e.g. name "A" with id 3 gives "A,3".
					pod.setPodtype(selectedItem + "," + selectedPodTypeId);
					arraylistpodmodel.add(pod);
					// Adding to the shared list means this type is excluded the next time the
					// screen opens.
					uDroveApplication.arraylistpodmodel.add(pod);

					Intent i = new Intent();
					setResult(RESULT_OK, i);
					finish();
				}

				break;
			case R.id.back_header_button:
				// Lets other screens see that the user came back through the header button.
				uDroveApplication.fromBackButton = true;
				finish();
				break;
			case R.id.camera_header_button:
				StartCamera();
				break;
			case R.id.imageview:
				editPic();
				
				break;

			default:
				break;
			}

		}

	}

	private void StartCamera() {

		// Suggests a garbage collection before CropActivity, which works with large bitmaps.
		System.gc();
		Intent cameraIntent;
		cameraIntent = new Intent(this, CropActivity.class);
		// "TAKEPIC" asks CropActivity for a new capture, saved at the path from
		// AppUtil.getfilepathforpic; editPic sends "EDITPIC" with the current image instead.
		cameraIntent.putExtra("TAKEPIC", "TAKEPIC");
		cameraIntent
				.putExtra("IMAGEPATH", AppUtil.getfilepathforpic(
						PodsSettingsActivity.this, "").getAbsolutePath());

		startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
	}

	private void editPic() {
		System.gc();
		Intent cameraIntent;
		cameraIntent = new Intent(this, CropActivity.class);
		cameraIntent.putExtra("TAKEPIC", "EDITPIC");

		// Editing needs an existing photo; tapping the empty image does nothing.
		if (imageUri != null) {
			cameraIntent.putExtra("IMAGEPATH", imageUri);
			startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CAMERA_PIC_REQUEST:

				// The returned file replaces any earlier photo and is shown at once.
				imageUri = data.getExtras().getString("filename");
				AppUtil.setImagetoView(imageUri, image, dbAdapter);
				// Enable save only if a category was already chosen.
				if (selectedPodTypeId != 0) {
					saveBtn.setEnabled(true);
					saveBtn.setTextColor(Color.WHITE);
				}
				break;

			default:
				break;
			}
		}else if(resultCode == RESULT_CANCELED){
			if(imageUri!=null){
			AppUtil.setImagetoView(imageUri, image, dbAdapter);
			}else{
				imageUri=null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Hardware back is swallowed, so the screen closes only through the header back button or
		// a successful save.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true; // Consumes the event.
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
