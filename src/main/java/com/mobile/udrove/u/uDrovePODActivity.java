/*
 * Shows and submits the proof-of-delivery form for the current load or a completed load. onCreate
 * reads the load and its POD row from the local database, fills the form, and lists the documents
 * already stored for that POD. Photos picked in PodsSettingsActivity come back through
 * onActivityResult and are drawn as rows from the application-level photo list. Save validates the
 * form and then uploads the photos one at a time; each reply adds an entry to jArray and starts
 * the next upload. After the last reply, makeServiceCall posts the form with those entries, and a
 * successful post parses the reply and finishes the activity.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.cache.ImageLoader;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.PODItemModel;
import com.mobile.udrove.model.PODModel;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;
import com.mobile.udrove.util.uDroveBase64;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the UDroveServiceListener for the final POD post only; image uploads report to the inner
 * HttpServiceListener instead.
 */
public class uDrovePODActivity extends uDroveParentActivity implements
		UDroveServiceListener {

	private static final String TAG = "uDrovePODActivity";
	/**
	 * Static, so its value is shared across instances. ReDrawDocPhotos uses it to choose a drawing
	 * mode: false appends only the newest row, and true re-adds a row for every photo after the
	 * table has been cleared.
	 */
	static boolean isPODItemDeleted = false;
	/**
	 * Request code for the photo picker; onActivityResult acts only on replies that carry it.
	 */
	static int REQ_CODE = 1;

	private onclickListener btnlistener;
	private uDroveApplication udroveapp;
	private Bundle extras;

	private EditText consigneeEdtTxt;
	private EditText brokerEdtTxt;
	private EditText receivedByEdtTxt;
	private EditText refNoEdtTxt;
	private Button docPhotoBtn;
	private Button saveBtn;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> arrayList;
	private ArrayList<String> prevUploadedList;
	private String consignee;
	private String broker;
	private String receivedBy;
	private String referenceNo;
	private String loadId;
	private int podId;
	private String loadType;
	private String loadEndDate;
	private int destStateId;
	private String destCity;
	private String shipper;
	private String mapped_load;
	private uDroveDataBaseAdapter dbAdapter;
	private String podDate;
	private String email;
	/**
	 * Filled by uploadedBillAndRateDocs with one model per stored item row; addUploadedPods and
	 * the list click listener look models up by position.
	 */
	private ArrayList<PODItemModel> podItemList = new ArrayList<PODItemModel>();
	private PODItemModel podmodel;
	/**
	 * Filled by previousUploadedDocs; a thumbnail's view id in addPreviousUploadedPODDocs is its
	 * index here.
	 */
	private ArrayList<PODItemModel> prevUploadedPodItemList = new ArrayList<PODItemModel>();
	private PODItemModel podItemObj;
	/**
	 * Table for the picked photos, kept in a field so that the delete handlers and refresh can
	 * reach it.
	 */
	private TableLayout ll = null;
	private TableLayout uplodedtablelayout = null;
	private TableRow tr = null;
	private TableRow uploadeddocsrow = null;
	private PODModel p = null;
	/**
	 * Rebuilt on each Save; each successful image upload adds one pod_type_id/pod_image_name
	 * object, and makeServiceCall sends the whole array as pod_items.
	 */
	private JSONArray jArray = null;
	/**
	 * Form payload that validatePod builds and makeServiceCall completes once every upload has
	 * replied.
	 */
	private JSONObject jsonObjSend = null;
	private boolean imageUploadCompleted = true;
	/**
	 * Position of the photo being uploaded; validatePod sets it to 0 and HttpServiceListener
	 * advances it after each successful reply.
	 */
	private int index;
	private TableLayout uplodedDocTableLayout = null;
	private TableRow prevUploadedTableRow = null;
	private PODModel podM = null;
    public ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maptoloadpod);
		// Get App Level Data
		udroveapp = (uDroveApplication) getApplication();
		/* Custom Title Bar */
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		updateUI();

		// Only a LOAD_TYPE of Completed needs load_end_date, which selects the load row below;
		// Current reads the single current load instead.
		if (getIntent() != null) {
			extras = getIntent().getExtras();
			if (extras.getString("LOAD_TYPE") != null) {
				loadType = extras.getString("LOAD_TYPE");
				if (loadType.equals("Completed")) {
					loadEndDate = extras.getString("load_end_date");
				}
			}

		}
		// Called before anything reads the application-level photo list that validatePod,
		// ReDrawDocPhotos and uploadImage all work on.
		udroveapp.setDefaultPODArrayListModel();
		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		// Both branches read the same load columns: 10 is the load id, 13 the POD id, 4 the
		// shipper, 7 the destination state id and 8 the destination city.
		if (loadType.equals("Completed")) {
			Cursor clsCursor = dbAdapter.getCompletedLoadDetails(loadEndDate);
			if (clsCursor != null) {
				loadId = clsCursor.getString(10);

				podId = clsCursor.getInt(13);
				// In the POD row, columns 2 to 6 and 9 hold consignee, broker, received by,
				// reference, date and email; each passes through checkIsNull before it fills a
				// field.
				Cursor podC = dbAdapter.getPODDetails(podId);
				if (podC != null & podC.getCount() > 0) {
					podC.moveToFirst();
					consignee = AppUtil.checkIsNull(podC.getString(2));
					broker = AppUtil.checkIsNull(podC.getString(3));
					receivedBy = AppUtil.checkIsNull(podC.getString(4));
					referenceNo = AppUtil.checkIsNull(podC.getString(5));
					podDate = AppUtil.checkIsNull(podC.getString(6));
					email = AppUtil.checkIsNull(podC.getString(9));
					consigneeEdtTxt.setText(consignee);
					brokerEdtTxt.setText(broker);
					receivedByEdtTxt.setText(receivedBy);
					refNoEdtTxt.setText(referenceNo);
				}
				podC.close();
				shipper = AppUtil.checkIsNull(clsCursor.getString(4));
				String state_id = clsCursor.getString(7);
				// An empty state id becomes "0", so parseInt yields 0 instead of throwing.
				if (AppUtil.stringIsNull(state_id)) {
					state_id = "0";
				}
				destStateId = Integer.parseInt(state_id);
				destCity = clsCursor.getString(8);

				// Needs podId to be set first; reads the stored POD items and then, through
				// previousUploadedDocs, draws the earlier uploads.
				uploadedBillAndRateDocs();
			}
			clsCursor.close();
		} else if (loadType.equals("Current")) {
			Cursor clsCursor = dbAdapter.getCurrentLoadDetails();
			if (clsCursor != null) {
				loadId = clsCursor.getString(10);
				podId = clsCursor.getInt(13);
				Cursor podC = dbAdapter.getPODDetails(podId);
				if (podC != null & podC.getCount() > 0) {
					podC.moveToFirst();
					consignee = AppUtil.checkIsNull(podC.getString(2));
					broker = AppUtil.checkIsNull(podC.getString(3));
					receivedBy = AppUtil.checkIsNull(podC.getString(4));
					referenceNo = AppUtil.checkIsNull(podC.getString(5));
					podDate = AppUtil.checkIsNull(podC.getString(6));
					email = AppUtil.checkIsNull(podC.getString(9));
					consigneeEdtTxt.setText(consignee);
					brokerEdtTxt.setText(broker);
					receivedByEdtTxt.setText(receivedBy);
					refNoEdtTxt.setText(referenceNo);
				}
				podC.close();
				shipper = AppUtil.checkIsNull(clsCursor.getString(4));
				String state_id = clsCursor.getString(7);
				if (AppUtil.stringIsNull(state_id)) {
					state_id = "0";
				}
				destStateId = Integer.parseInt(state_id);
				destCity = AppUtil.checkIsNull(clsCursor.getString(8));

				uploadedBillAndRateDocs();
			}
			clsCursor.close();
		}
		// Ends database use in onCreate; the listing methods, uploadImage and finish each open and
		// close the adapter themselves.
		dbAdapter.close();

	}

	/**
	 * Binds the form views and their click listeners
	 */
	private void updateUI() {

		// One listener serves both buttons, and onClick picks the action by view id.
		btnlistener = new onclickListener();

		consigneeEdtTxt = (EditText) findViewById(R.id.assignedconsignee);
		brokerEdtTxt = (EditText) findViewById(R.id.assignedbroker);
		receivedByEdtTxt = (EditText) findViewById(R.id.assignedreceivedby);
		refNoEdtTxt = (EditText) findViewById(R.id.assignedreferenceno);
		docPhotoBtn = (Button) findViewById(R.id.docphotos);
		saveBtn = (Button) findViewById(R.id.saveButton);

		docPhotoBtn.setOnClickListener(btnlistener);
		saveBtn.setOnClickListener(btnlistener);

	}


	protected class onclickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent openActivity = new Intent();
			openActivity.setAction(Intent.ACTION_VIEW);
			switch (v.getId()) {
			case R.id.saveButton:
				// Field text is read at click time, so edits made after loading are what gets
				// validated and sent; shipper, podDate, destCity and email keep the values read in
				// onCreate.
				consignee = ((EditText) findViewById(R.id.assignedconsignee))
						.getText().toString();
				broker = ((EditText) findViewById(R.id.assignedbroker))
						.getText().toString();
				receivedBy = ((EditText) findViewById(R.id.assignedreceivedby))
						.getText().toString();
				referenceNo = ((EditText) findViewById(R.id.assignedreferenceno))
						.getText().toString();
				validatePod(shipper, consignee, receivedBy, podDate, destCity,
						broker, email, referenceNo);
				break;
			case R.id.docphotos:
				// Starts the photo picker for a result, which returns to onActivityResult with
				// REQ_CODE.
				openActivity.setClassName("com.mobile.udrove.u",
						"com.mobile.udrove.u.PodsSettingsActivity");
				uDrovePODActivity.this.startActivityForResult(openActivity,
						REQ_CODE);
				break;

			}

		}
	}
	
	/**
	 * This is used for listing uploaded pod's
	 */
	private void uploadedBillAndRateDocs() {
		// A podId of -1 means there is no POD row, so no items are read and arrayList is not
		// rebuilt.
		if (podId != -1) {
			dbAdapter.open();
			Cursor cursor = dbAdapter.getPODItems(podId);
			int count = cursor.getCount();
			arrayList = new ArrayList<String>();
			if (cursor != null && count > 0) {
				cursor.moveToFirst();
				do {
					PODItemModel podItemM = new PODItemModel();

					// Column 0 is the item type id, 1 the stored image name and 2 the posted flag.
					// Only ids 2 and 14 get a label here, yet every row adds a model to
					// podItemList.
					switch (cursor.getInt(0)) {
					case 2:
						arrayList.add("Bill of Lading");
						podItemM.setPodTypeId(2);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 14:
						arrayList.add("Rate Confirmation");
						podItemM.setPodTypeId(14);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					default:
						break;

					}
					podItemList.add(podItemM);
				} while (cursor.moveToNext());
			}
			cursor.close();
			dbAdapter.close();
		}
		adapter = new ArrayAdapter<String>(this, R.layout.custom_pod_name,
				android.R.id.text1, arrayList);

		// Runs even when podId is -1; prevUploadedList then stays null, and
		// addPreviousUploadedPODDocs only clears its table.
		previousUploadedDocs();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the picker triggers a redraw. Resetting the flag makes
		// ReDrawDocPhotos append just the newest row instead of re-adding every photo.
		if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK) {
			isPODItemDeleted = false;
			if (udroveapp.getPODArrayListModel() != null
					&& udroveapp.getPODArrayListModel().size() > 0) {
				ReDrawDocPhotos();
			}
		}
	}

	/**
	 * Adds a table row for each uploaded POD item
	 */
	public void addUploadedPods() {
		uplodedtablelayout = (TableLayout) findViewById(R.id.uploadedpods);

		// Each row's tag is its index i; the click handler parses the tag back to find the
		// matching model in podItemList.
		if (arrayList.size() > 0) {
			for (int i = 0; i < arrayList.size(); i++) {
				podmodel = podItemList.get(i);
				uploadeddocsrow = new TableRow(this);
				uploadeddocsrow.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				uploadeddocsrow.setTag(i);

				LinearLayout mainlay = new LinearLayout(this);
				mainlay.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				mainlay.setOrientation(LinearLayout.VERTICAL);

				TextView doctype = new TextView(this);
				doctype.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				doctype.setTextColor(Color.BLACK);
				doctype.setTextSize(20);
				doctype.setPadding(10, 10, 10, 10);
				doctype.setText(arrayList.get(i));

				View linedivider = new View(this);
				linedivider.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, 2));
				linedivider.setBackgroundColor(Color.BLACK);

				mainlay.addView(doctype);
				mainlay.addView(linedivider);

				uploadeddocsrow.addView(mainlay);

				uploadeddocsrow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i(TAG, "clicked tablerow");
						String nIndex = view.getTag().toString();
						String imageName = podItemList.get(
								Integer.parseInt(nIndex)).getPodImageName();
						// An image name stored as the text "null" counts as missing, just like a
						// real null, and shows the toast instead of a preview.
						if (podItemList.get(Integer.parseInt(nIndex)) != null
								&& imageName != null
								&& !imageName.equals("null")) {
							Intent openActivity = new Intent();
							openActivity.setAction(Intent.ACTION_VIEW);
							openActivity
									.setClassName(
											"com.mobile.udrove.u",
											"com.mobile.udrove.u.PreviewImageActivity");
							openActivity.putExtra("podimagename", imageName);
							startActivity(openActivity);
						} else {
							Toast toast = Toast.makeText(
									uDrovePODActivity.this,
									"Image not available", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});
				uplodedtablelayout.addView(uploadeddocsrow);

			}
		}
	}

	/**
	 * This is to make sure user enters details and uploads atleast one POD
	 * document
	 */
	private void validatePod(String od_shipper, String od_consignee,
			String od_received_by, String od_pod_date, String od_destCity,
			String od_broker, String od_email_to, String od_reference) {

		String errormsg = "";
		boolean podFlag = true;
		// Each failed check appends its own line. An empty consignee and an empty received-by
		// together give "Consignee is required.\nReceived By is required.\n" in one dialog; broker
		// and reference are optional.
		if (od_consignee == null || od_consignee.trim().length() == 0) {
			podFlag = false;
			errormsg += "Consignee is required." + "\n";
		}
		if (od_received_by == null || od_received_by.trim().length() == 0) {
			podFlag = false;
			errormsg += "Received By is required." + "\n";
		}

		// At least one picked photo is required, because each photo becomes one pod_items entry.
		if (udroveapp.getPODArrayListModel().size() <= 0) {
			podFlag = false;
			errormsg += "Document Photo is required" + "\n";

		}

		if (!podFlag) {
			UIUtils.showError(uDrovePODActivity.this, errormsg);
		} else {
			/* check Internet availability */
			if (AppUtil.isInternetAvailable(this)) {
				jsonObjSend = new JSONObject();
				try {
					// Both time_stamp and pod_date take today's date at submit time; the
					// od_pod_date argument is not put in the payload.
					jsonObjSend.put("time_stamp", HTTPUtil.TodaysDate());
					jsonObjSend.put("userid", udroveapp.getUserid());
					jsonObjSend.put("password", udroveapp.getPassword());
					jsonObjSend.put("pod_date", HTTPUtil.TodaysDate());
					jsonObjSend.put("dest_city", od_destCity);
					jsonObjSend.put("dest_state_id", destStateId);
					jsonObjSend.put("shipper", od_shipper);
					jsonObjSend.put("consignee", od_consignee);
					jsonObjSend.put("broker", od_broker);
					jsonObjSend.put("recieved_by", od_received_by);
					jsonObjSend.put("reference_no", od_reference);
					jsonObjSend.put("email_to", od_email_to);
					// The load id read in onCreate ties this POD to its load.
					jsonObjSend.put("load_id", loadId);
					/* make JSONArray for Expenses */
					jArray = new JSONArray();

					if (udroveapp.getPODArrayListModel().size() > 0) {
						// Starts the upload chain at the first photo. HttpServiceListener advances
						// index and calls uploadImage for the remaining photos, and the last reply
						// triggers makeServiceCall.
						index = 0;

						if (imageUploadCompleted) {
							uploadImage(index);
						} else {
							Toast toast = Toast
									.makeText(
											this,
											"Connection to the Server failed. Please try again.",
											Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						JSONObject jsonObj = new JSONObject();
						jArray.put(jsonObj);
						makeServiceCall();

					}

				} catch (JSONException e) {
					e.printStackTrace();

				}

			} else {
				UIUtils.showError(
						this,
						"Connection to the server not available. Please verify your internet connectivity and try again.");
			}

		}
	}

	/**
	 * Draws a row with type, thumbnail and delete button for the selected POD
	 * document photos
	 */
	public void ReDrawDocPhotos() {
		// Walks the whole application photo list on each call, building one row per photo with a
		// type label, a thumbnail and a delete icon.
		ll = (TableLayout) findViewById(R.id.dynamicbuttonslayout);
		final HashMap<Integer, String> thumbImgMap = new HashMap<Integer, String>();

		if (udroveapp.getPODArrayListModel().size() > 0) {
			for (int i = 0; i < udroveapp.getPODArrayListModel().size(); i++) {
				p = udroveapp.getPODArrayListModel().get(i);
				tr = new TableRow(uDrovePODActivity.this);
				tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				tr.setPadding(0, 10, 0, 10);
				TextView doctype = new TextView(this);
				doctype.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				doctype.setTextColor(Color.BLACK);
				// The label is the part of podtype before the first comma.
				doctype.setText(p.getPodtype().split(",")[0]); 

				ImageView thumbnail = new ImageView(uDrovePODActivity.this);
				// The view id is the photo's list position; it keys thumbImgMap for the preview
				// and serves as the index the delete icon removes.
				thumbnail.setId(i);
				thumbImgMap.put(thumbnail.getId(), p.getImageuri());
				thumbnail.setLayoutParams(new TableRow.LayoutParams(42, 42));
				thumbnail.setPadding(0, 0, 10, 0);
				thumbnail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent openActivity = new Intent();
						openActivity.setAction(Intent.ACTION_VIEW);
						openActivity
								.setClassName(
										"com.mobile.udrove.u",
										"com.mobile.udrove.u.PreviewImageActivity");
						openActivity.putExtra("imageuri",
								thumbImgMap.get(v.getId()));
						startActivity(openActivity);
					}
				});
				try {
					// Scales the thumbnail to 42 by 42 using screen density; if this throws, the
					// exception is printed and the row is still built.
					AppUtil.setImagetoView1(p.getImageuri(), thumbnail,
							dbAdapter, 42, 42, this.getResources()
									.getDisplayMetrics().density);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ImageView imgdelete = new ImageView(uDrovePODActivity.this);
				imgdelete.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				imgdelete.setId(i);
				imgdelete.setBackgroundResource(R.drawable.udrove_delete);
				imgdelete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// v.getId() is an int, so this removes by position. With three photos,
						// tapping the second icon removes index 1, and the redraw rebuilds rows
						// with ids 0 and 1 for the two that remain.
						udroveapp.getPODArrayListModel().remove(v.getId());
						// Clearing the table and setting the flag before the redraw makes
						// ReDrawDocPhotos add a row for every remaining photo.
						ll.removeAllViews();
						refresh();
						isPODItemDeleted = true;
						ReDrawDocPhotos();

					}
				});
				tr.addView(doctype);
				tr.addView(thumbnail);
				tr.addView(imgdelete);
				// After a deletion, each row is added inside the loop; the flag stays true until
				// onActivityResult resets it.
				if (isPODItemDeleted) {
					ll.addView(tr);
				}
			}
			// without a deletion only the newest row is appended
			if (!isPODItemDeleted) {
				ll.addView(tr);
			}
		}
	}

	/**
	 * Invalidates the document photo layout so it is redrawn
	 */
	protected void refresh() {
		ll.invalidate();
		ll.refreshDrawableState();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * This is to upload POD Document
	 * 
	 * @param position
	 */
	public void uploadImage(int position) {
		try {
			// position must be below the photo list size; validatePod passes 0 only when the list
			// is non-empty, and HttpServiceListener passes an index only while it is below the
			// size.
			p = udroveapp.getPODArrayListModel().get(position);
			// podtype is read as "label,id". The label part is shown in ReDrawDocPhotos and the id
			// part is sent as sub_category. Without a comma, podTypeParts[1] throws and the catch below
			// takes it, so no service runs and neither the next upload nor the pods call follows.
			final String podTypeParts[] = p.getPodtype().split(",");
			dbAdapter.open();
			// The photo bytes are read from the gallery store by image URI and sent base64-encoded
			// as bindata.
			byte[] ba = dbAdapter.getImageFromGallery(p.getImageuri());
			dbAdapter.close();
			System.gc();
			JSONObject json = new JSONObject();
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			json.put("category", "POD");
			json.put("sub_category", podTypeParts[1]);
			json.put("file_ext", "jpg");
			json.put("bindata",
					uDroveBase64.encodeToString(ba, Base64.DEFAULT));
			// A new listener is made for each upload, but all of them share the activity's index
			// and jArray, so uploads run one at a time.
			HttpServiceListener listener = new HttpServiceListener();
			UDroveService serv = new UDroveService(this, json, listener);
			serv.execute(HTTPConstants.IMAGE_UPLOAD,
					podTypeParts[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is to make WS Call
	 * 
	 */
	private void makeServiceCall() {
		try {
			// pod_items is attached only now, after every upload reply has added its entry to
			// jArray.
			jsonObjSend.put("pod_items", jArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Make WS call
		UDroveService serv = new UDroveService(this, jsonObjSend, this);
		serv.execute(HTTPConstants.POD_URL);
	}

	/**
	 * Deletes the stored gallery images when the activity finishes
	 */
	@Override
	public void finish() {
		// need to delete all image data
		dbAdapter.open();
		// Clears the stored gallery data whenever the screen closes through finish, including
		// after a successful post.
		dbAdapter.deleteGallery();
		dbAdapter.close();

		super.finish();
	}

	@Override
	public void onServiceComplete(String posts) {
		Log.i(TAG, "posts------------>" + posts);
		// Splits the parsed reply on commas into a status, a message and a third value. A reply
		// such as "FAIL,msg,false" shows msg as a service error, and any third value other than
		// "false" shows the subscription-changed message instead.
		String s[] = HTTPUtil.ParseJson(posts).split(",");
		if (s[2] != null && s[2].equalsIgnoreCase("false")) {
			if (s[0] != null && (s[0].equals("FAIL"))) {
				UIUtils.showServiceError(this, s[1]);
			} else {
				Toast toast = Toast.makeText(this, s[1], Toast.LENGTH_SHORT);
				toast.show();

				// On success, the message has already been toasted; here the image directory is
				// removed, the raw reply is passed to ParseLoadJson, and finish then clears the
				// gallery.
				AppUtil.deleteDirectory();
				HTTPUtil.ParseLoadJson(getApplicationContext(), posts);
				finish();
			}
		} else {
			UIUtils.showSubscriptionChangedMessage(this);
		}
	}

	/**
	 * The POD post started in makeServiceCall reports through the one-argument callback, so this
	 * two-argument form has an empty body.
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
	}

	public void previousUploadedDocs() {
		if (podId != -1) {
			dbAdapter.open();
			Cursor cursor = dbAdapter.getPODItems(podId);
			int count = cursor.getCount();
			prevUploadedList = new ArrayList<String>();
			if (cursor != null && count > 0) {
				cursor.moveToFirst();
				do {
					PODItemModel podItemM = new PODItemModel();

					// Reads the same columns as uploadedBillAndRateDocs. Ids 1 to 21 each get a
					// label, and every row, matched or not, adds a model to
					// prevUploadedPodItemList.
					switch (cursor.getInt(0)) {
					case 1:
						prevUploadedList.add("Accessorial Receipts");
						podItemM.setPodTypeId(1);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 2:
						prevUploadedList.add("Bill of Lading");
						podItemM.setPodTypeId(2);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;
					case 3:
						prevUploadedList.add("COD Check");
						podItemM.setPodTypeId(3);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 4:
						prevUploadedList.add("Delivery Receipt");
						podItemM.setPodTypeId(4);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 5:
						prevUploadedList.add("Detention Fee Receipt");
						podItemM.setPodTypeId(5);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 6:
						prevUploadedList.add("In Ticket");
						podItemM.setPodTypeId(6);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 7:
						prevUploadedList.add("Invoice");
						podItemM.setPodTypeId(7);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 8:
						prevUploadedList.add("Loading Receipt");
						podItemM.setPodTypeId(8);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 9:
						prevUploadedList.add("Lumper Receipt");
						podItemM.setPodTypeId(9);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 10:
						prevUploadedList.add("Out Ticket");
						podItemM.setPodTypeId(10);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 11:
						prevUploadedList.add("Packing List");
						podItemM.setPodTypeId(11);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 12:
						prevUploadedList.add("Pallet Receipt");
						podItemM.setPodTypeId(12);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 13:
						prevUploadedList.add("Purchase Order");
						podItemM.setPodTypeId(13);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 14:
						prevUploadedList.add("Rate Confirmation");
						podItemM.setPodTypeId(14);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 15:
						prevUploadedList.add("Temperature Control Receipt");
						podItemM.setPodTypeId(15);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 16:
						prevUploadedList.add("Trailer Control Records");
						podItemM.setPodTypeId(16);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 17:
						prevUploadedList.add("Unloading Receipt");
						podItemM.setPodTypeId(17);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;
					case 18:
						prevUploadedList.add("Weight Scale Tickets");
						podItemM.setPodTypeId(18);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					case 19:
						prevUploadedList.add("Other 1");
						podItemM.setPodTypeId(19);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;
					case 20:
						prevUploadedList.add("Other 2");
						podItemM.setPodTypeId(20);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;
					case 21:
						prevUploadedList.add("Other 3");
						podItemM.setPodTypeId(21);
						podItemM.setPodImageName(cursor.getString(1));
						podItemM.setIsPosted(cursor.getString(2));
						break;

					default:
						break;

					}
					// The list is not cleared before filling, so models from earlier calls would
					// remain; onCreate reaches this path once.
					prevUploadedPodItemList.add(podItemM);
				} while (cursor.moveToNext());
			}
			cursor.close();
			dbAdapter.close(); 

		}

		addPreviousUploadedPODDocs();

	}
	
	/**
	 * This is used for listing uploaded i.e previously uploaded Docs
	 */
	public void addPreviousUploadedPODDocs(){
		uplodedDocTableLayout = (TableLayout) findViewById(R.id.dynamic_uploaded_doc_layout);
		final HashMap<Integer, String> prevPODImgMap = new HashMap<Integer, String>();
		// The table is emptied first, so each call rebuilds it from the lists.
		uplodedDocTableLayout.removeAllViews();
        imageLoader = new ImageLoader(getApplicationContext());
		if (prevUploadedList != null && prevUploadedList.size() > 0) {
			for (int i = 0; i < prevUploadedPodItemList.size(); i++) {
				podItemObj = prevUploadedPodItemList.get(i);
				prevUploadedTableRow = new TableRow(this);
				prevUploadedTableRow.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				prevUploadedTableRow.setTag(i);
				prevUploadedTableRow.setGravity(Gravity.CENTER);

				LinearLayout mainlay = new LinearLayout(this);
				mainlay.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				mainlay.setOrientation(LinearLayout.HORIZONTAL);

				ImageView podImg = new ImageView(this);
				podImg.setLayoutParams(new TableRow.LayoutParams(42, 42));
				// The id i is the index into prevUploadedPodItemList used by the click handler
				// below; prevPODImgMap also records the image name under that id.
				podImg.setId(i);
				prevPODImgMap.put(podImg.getId(), podItemObj.getPodImageName());
				podImg.setPadding(10, 10, 10, 10);
		        // The loader fetches the image by its stored name and sizes it using screen
		        // density.
		        imageLoader.DisplayImage(podItemObj.getPodImageName(), podImg, this.getResources()
		                .getDisplayMetrics().density);
				podImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String imageName = prevUploadedPodItemList.get(
								v.getId()).getPodImageName();
						// The same "null"-text rule as in addUploadedPods applies: a missing name
						// gives a toast instead of a preview.
						if (prevUploadedPodItemList.get(v.getId()) != null
								&& imageName != null
								&& !imageName.equals("null")) {
							Intent openActivity = new Intent();
							openActivity.setAction(Intent.ACTION_VIEW);
							openActivity
									.setClassName(
											"com.mobile.udrove.u",
											"com.mobile.udrove.u.PreviewImageActivity");
							openActivity.putExtra("podimagename", imageName);
							startActivity(openActivity);
						} else {
							Toast toast = Toast.makeText(
									uDrovePODActivity.this,
									"Image not available", Toast.LENGTH_LONG);
							toast.show();
						}
					}
				});

				TextView doctype = new TextView(this);
				doctype.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				doctype.setTextColor(Color.BLACK);
				doctype.setTextSize(20);
				doctype.setPadding(10, 10, 10, 10);
				doctype.setText(prevUploadedList.get(i));

				View linedivider = new View(this);
				linedivider.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, 2));
				linedivider.setBackgroundColor(Color.BLACK);

				prevUploadedTableRow.addView(doctype);
				prevUploadedTableRow.addView(podImg);

				uplodedDocTableLayout.addView(prevUploadedTableRow);
			}

		}

	}

	/**
	 * POD Doc Service Call
	 * 
	 */
	protected class HttpServiceListener implements UDroveServiceListener {

		@Override
		public void onServiceComplete(String posts) {
			// no implementation needed for this callback interface
		}

		/**
		 * Called once for each uploaded photo. A reply either adds a pod_type_id and
		 * pod_image_name entry to jArray and moves on to the next photo, or, on FAIL, shows the
		 * error and stops the chain, so nothing is posted and Save can try again.
		 */
		@Override
		public void onServiceComplete(String posts, String reference) {
			String[] split = HTTPUtil.ParseImageJson(posts).split(",");
			if (split[0] != null && (split[0].equals("FAIL"))) {
				UIUtils.showServiceError(uDrovePODActivity.this, split[1]);
				return;
			} else {
				try {
					JSONObject jsonObj = new JSONObject();
					// reference is stored as the type id; uploadImage hands podTypeParts[1] to execute for
					// this upload.
					jsonObj.put("pod_type_id", reference);
					jsonObj.put("pod_image_name", split[2]);
					jArray.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Reached only on success, because FAIL returns above, so a failed upload stops the
			// chain with index unchanged. With two photos, the first reply sets index to 1 and
			// uploads photo 1; the second sets it to 2, equal to the size, so the form is posted
			// with two pod_items.
			index++;

			if (index == udroveapp.getPODArrayListModel().size()) {
				makeServiceCall();
			} else {
				uploadImage(index);
			}
		}

	}
	
	/**
	 * This is used to View POD Document.
	 */

	AdapterView.OnItemClickListener listener = new
	
	 AdapterView.OnItemClickListener() { 
		 @Override
	  public void
	  onItemClick (AdapterView<?> parent, View view, int position, long
	  id) {
		  // position is taken as an index into podItemList, and the same "null"-text rule decides
		  // between preview and toast.
		  String imageName = podItemList.get(position).getPodImageName();
			if (podItemList.get(position) != null && imageName != null
					&& !imageName.equals("null")) {
				Intent openActivity = new Intent();
				openActivity.setAction(Intent.ACTION_VIEW);
				openActivity.setClassName("com.mobile.udrove.u",
						"com.mobile.udrove.u.PreviewImageActivity");
				openActivity.putExtra("podimagename", imageName);
				startActivity(openActivity);
			} else {
				Toast toast = Toast.makeText(uDrovePODActivity.this,
						"Image not available", Toast.LENGTH_LONG);
				toast.show();
			}
	  } 
	 };
	 

}
