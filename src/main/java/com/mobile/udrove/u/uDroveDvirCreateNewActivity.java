/*
 * Builds a vehicle inspection report from 21 defect check boxes. Checking a box opens
 * DvirSettingsActivity with the defect's name and 1-based id, and submit later reads the photo and
 * remarks from the shared static map uDroveApplication.hashmapdviritemmodel; unchecking removes
 * that entry. submit requires a photo for each checked defect, copies the check states and date
 * into the static DVIRTable, and posts the defects with Base64 photo data. Only an accepted reply
 * calls insertDVIR, which takes no arguments, after submit has filled DVIRTable.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDbAdapter;
import com.mobile.udrove.model.DVIRItemModel;
import com.mobile.udrove.model.DVIRTable;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.UIUtils;
import com.mobile.udrove.util.uDroveBase64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Creates a DVIR: the driver checks the defects found; each checked defect opens
 * DvirSettingsActivity for its photo and remarks (kept in uDroveApplication.hashmapdviritemmodel
 * under the defect id 1..21). Submit posts the report to CREATE_DVIR_URL and keeps it in the old
 * local store (DVIRTable, uDroveDbAdapter.insertDVIR).
 */
public class uDroveDvirCreateNewActivity extends uDroveParentActivity implements UDroveServiceListener {

	/**
	 * Order matters: box i is defect id i + 1, used as the map key and the defect_id sent, and its
	 * state goes to DVIRTable key i.
	 */
	private static final int[] CHECKBOX_IDS = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4,
			R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8, R.id.checkBox9, R.id.checkBox10,
			R.id.checkBox11, R.id.checkBox12, R.id.checkBox13, R.id.checkBox14, R.id.checkBox15, R.id.checkBox16,
			R.id.checkBox17, R.id.checkBox18, R.id.checkBox19, R.id.checkBox20, R.id.checkBox21 };

	CheckBox[] checkBoxes = new CheckBox[CHECKBOX_IDS.length];
	uDroveApplication udroveapp;
	/**
	 * Fixed when the screen is created; sent as dvir_date and stored as key21, so a report
	 * submitted later still carries the time it was opened.
	 */
	String dvirDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dvircreate);
		((Header) findViewById(R.id.common_header_button)).initHeader(this);

		udroveapp = (uDroveApplication) getApplication();
		// A fresh screen drops entries left from an earlier report; after recreation the photos
		// already gathered are kept.
		if (savedInstanceState == null)
			uDroveApplication.hashmapdviritemmodel.clear();

		dvirDate = HTTPUtil.TodaysDate();
		((TextView) findViewById(R.id.txtcreatedatetime)).setText(dvirDate);

		onclickListener listener = new onclickListener();
		for (int i = 0; i < CHECKBOX_IDS.length; i++) {
			checkBoxes[i] = (CheckBox) findViewById(CHECKBOX_IDS[i]);
			checkBoxes[i].setOnClickListener(listener);
		}
		findViewById(R.id.submitButton).setOnClickListener(listener);
	}

	protected class onclickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.submitButton) {
				submit();
				return;
			}
			// Finds the clicked box; i + 1 keys the shared map, e.g. the third box is defect 3.
			for (int i = 0; i < CHECKBOX_IDS.length; i++) {
				if (v.getId() != CHECKBOX_IDS[i])
					continue;
				if (checkBoxes[i].isChecked()) {
					// The defect's photo and remarks are taken on the settings screen.
					Intent intent = new Intent(uDroveDvirCreateNewActivity.this, DvirSettingsActivity.class);
					intent.putExtra("checkboxName", checkBoxes[i].getText().toString());
					intent.putExtra("checkboxId", i + 1);
					startActivity(intent);
				} else {
					// Unchecking drops the photo and remarks, so checking the box again needs a
					// new photo.
					uDroveApplication.hashmapdviritemmodel.remove(i + 1);
				}
			}
		}
	}

	private void submit() {
		String errormsg = "";
		for (int i = 0; i < CHECKBOX_IDS.length; i++) {
			DVIRItemModel item = uDroveApplication.hashmapdviritemmodel.get(i + 1);
			// Every checked box needs a map entry with a non-empty image path.
			if (checkBoxes[i].isChecked() && (item == null || item.getImageUri() == null || item.getImageUri().equals("")))
				errormsg += "Photo is required for " + checkBoxes[i].getText() + "\n";
		}
		if (!errormsg.equals("")) {
			UIUtils.showError(this, errormsg);
			return;
		}

		// The report's values: key0..key20 the defects ("1" checked, "0" not), key21 its date.
		String[] v = new String[CHECKBOX_IDS.length];
		for (int i = 0; i < CHECKBOX_IDS.length; i++)
			v[i] = checkBoxes[i].isChecked() ? "1" : "0";
		DVIRTable.SetDefault();
		DVIRTable.setKey0(v[0]); DVIRTable.setKey1(v[1]); DVIRTable.setKey2(v[2]); DVIRTable.setKey3(v[3]);
		DVIRTable.setKey4(v[4]); DVIRTable.setKey5(v[5]); DVIRTable.setKey6(v[6]); DVIRTable.setKey7(v[7]);
		DVIRTable.setKey8(v[8]); DVIRTable.setKey9(v[9]); DVIRTable.setKey10(v[10]); DVIRTable.setKey11(v[11]);
		DVIRTable.setKey12(v[12]); DVIRTable.setKey13(v[13]); DVIRTable.setKey14(v[14]); DVIRTable.setKey15(v[15]);
		DVIRTable.setKey16(v[16]); DVIRTable.setKey17(v[17]); DVIRTable.setKey18(v[18]); DVIRTable.setKey19(v[19]);
		DVIRTable.setKey20(v[20]);
		DVIRTable.setKey21(dvirDate);

		try {
			JSONObject json = new JSONObject();
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			json.put("dvir_date", dvirDate);
			JSONArray defects = new JSONArray();
			// Only checked boxes become entries; the check above ensures each has a map item with
			// an image path, so item is not null here.
			for (int i = 0; i < CHECKBOX_IDS.length; i++) {
				if (!checkBoxes[i].isChecked())
					continue;
				DVIRItemModel item = uDroveApplication.hashmapdviritemmodel.get(i + 1);
				JSONObject defect = new JSONObject();
				defect.put("defect_id", i + 1);
				defect.put("defect_name", checkBoxes[i].getText().toString());
				defect.put("remarks", item.getRemarks());
				defect.put("file_ext", "jpg");
				// The whole photo is read into memory before encoding; a read error jumps to the
				// IOException handler before anything is sent.
				defect.put("bindata", uDroveBase64.encodeToString(readFile(item.getImageUri()), Base64.DEFAULT));
				defects.put(defect);
			}
			json.put("defects", defects);
			UDroveService serv = new UDroveService(this, json, this);
			serv.execute(HTTPConstants.CREATE_DVIR_URL);
		} catch (IOException e) {
			UIUtils.showError(this, "Photo could not be read");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			// Copies 8 KB at a time until read returns -1 at end of file; the stream is closed
			// even when a read fails.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	@Override
	public void onServiceComplete(String posts) {
		// s[0] is PASS or FAIL, s[1] the message, and s[2] must read "false" for the reply to be
		// acted on.
		String s[] = HTTPUtil.ParseJson(posts).split(",");
		if (s[2] != null && s[2].equalsIgnoreCase("false")) {
			if (s[0] != null && (s[0].equals("FAIL"))) {
				UIUtils.showServiceError(this, s[1]);
			} else {
				Toast.makeText(this, s[1], Toast.LENGTH_SHORT).show();
				// The report is stored locally only after the server has accepted it.
				uDroveDbAdapter db = new uDroveDbAdapter(this);
				db.open();
				db.insertDVIR();
				db.close();
				// Cleared after storing so the next report starts with no gathered photos.
				uDroveApplication.hashmapdviritemmodel.clear();
				finish();
			}
		} else {
			// Any third part other than "false" shows the subscription message, whatever s[0]
			// says.
			UIUtils.showSubscriptionChangedMessage(this);
		}
	}

	/**
	 * Left empty; this screen's reply is handled by onServiceComplete(String).
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
	}
}
