/*
 * Edits the driver's log info (power unit, trailer, commodity, co-driver, pro-shipper number and
 * shipper) and sends it to the server as a new record or as an update. onCreate loads the stored
 * driver credentials, the power unit lists and the current or last log info row from the local
 * database, then fills the fields. A tap on the power unit field opens a picker, and its choice
 * returns through onActivityResult. Create and Update clicks pass through readTextFieldValues and
 * validateloginfo, which build json_req and start a personal use check; onPersonalUseStatus then
 * sends json_req to httpURL, and onServiceComplete saves the reply locally and closes the screen.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDrovePersonalUseService;
import com.mobile.udrove.service.UDrovePersonalUseServiceListener;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class uDroveChangestatusLogInfoActivity extends uDroveParentActivity implements UDroveServiceListener, UDrovePersonalUseServiceListener {
    EditText editTxtPU, editTxtTR, editTxtCOM, editTxtCODR, editTxtPSHNO, editTxt_LOG_INFO_SHIPPER;
    Button btn_CreateLogInfo, btn_UpdateLoginfo;
    ImageView status_img;
    JSONObject json_req;
    uDroveApplication udroveapp;
    /**
     * Set by the Clear button and never reset here, so after a clear, Create skips the "no details
     * changed" check.
     */
    boolean clearedAllScreens = false;
    /**
     * btnIndex holds CREATE_BTN or UPDATE_BTN while a request is being prepared, and
     * validateloginfo sets it back to 0 once it has chosen the URL.
     */
    private static final int UPDATE_BTN = 2;
    private static final int CREATE_BTN = 1;
    int btnIndex = 0;
    String httpURL;
    uDroveDataBaseAdapter dbAdapter;
    /**
     * The loaded row's raw values are kept so readTextFieldValues can tell whether anything was
     * edited, and logInfoId is the key sent with an update.
     */
    String logInfoId, trailer = "", commod = "", codriv = "", proshipno = "", shipper = "", oilFieldExmp = "", in_driving_flag = "";
    TextView tv;
    /**
     * Power unit id read from the stored row; it stays 0 when the stored text is empty or "null".
     */
    int pu = 0;
    String selectedItem = "";
    /**
     * Id of the chosen power unit, with -1 meaning none is chosen, which validateloginfo treats as
     * missing when the field is also blank.
     */
    int intSelectedItem = -1;
    private String mPUSelected = "";
    int powerUnitIds[];
    String powerUnitNames[];
    /**
     * Three lookups built from the same two parallel arrays: name to id, id to position and name
     * to position. With names ["A","B"] and ids [7,9], the maps are A→7, B→9; 7→0, 9→1; and A→0,
     * B→1.
     */
    private HashMap<String, Integer> puIDNameMap = new HashMap<String, Integer>();
    HashMap<Integer, Integer> puHash = new HashMap<Integer, Integer>();
    HashMap<String, Integer> puNamesHash = new HashMap<String, Integer>();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changestatustologinfo);
        tv = (TextView) this.findViewById(R.id.txtdutyhours);

        onclickListener listener = new onclickListener();
        udroveapp = (uDroveApplication) getApplication();
        dbAdapter = new uDroveDataBaseAdapter(this);
        dbAdapter.open();
        try {
            // Columns 0 to 3 hold the user id, the password, an image URL (used as both the
            // settings image and the sign URL) and the service ids, and these are copied into the
            // application object for later requests.
            Cursor cur1 = dbAdapter.getDriverDetails();
            if (cur1 != null && cur1.getCount() > 0) {
                udroveapp.setUserid(cur1.getString(0));
                udroveapp.setPassword(cur1.getString(1));
                uDroveApplication.setSettingsImageUrl(cur1.getString(2));
                udroveapp.setSignUrl(cur1.getString(2));
                udroveapp.setServiceIds(cur1.getString(3));
            }
            cur1.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The row is read by column position: 1 is the log info id, 3 commodity, 5 co-driver, 6
        // pro-shipper number, 7 shipper, 8 power unit id, 9 trailer, 10 oilfield exemption and 11
        // the in-driving flag.
        Cursor cur = dbAdapter.getCurrentDayOrLastLogInfo();
        MetaDataModel puModal = dbAdapter.getPowerUnitsTypes();
        dbAdapter.close();

        if (puModal != null) {
            powerUnitIds = puModal.getIdList();
            powerUnitNames = puModal.getNameList();
        }
        // The lookups are indexed in step, so powerUnitIds and powerUnitNames must have the same
        // length and order.
        for (int i = 0; i < powerUnitIds.length; i++) {
            puIDNameMap.put(powerUnitNames[i], powerUnitIds[i]);
        }
        for (int i = 0; i < powerUnitIds.length; i++) {
            puHash.put(powerUnitIds[i], i);
        }
        for (int i = 0; i < powerUnitNames.length; i++) {
            puNamesHash.put(powerUnitNames[i], Integer.valueOf(i));
        }

        editTxtPU = (EditText) findViewById(R.id.txtpowerunit);
        editTxtTR = (EditText) findViewById(R.id.txttrailer);
        editTxtCOM = (EditText) findViewById(R.id.txtcommodity);
        editTxtCODR = (EditText) findViewById(R.id.txtcodriver);
        editTxtPSHNO = (EditText) findViewById(R.id.txtproshipper);
        editTxt_LOG_INFO_SHIPPER = (EditText) findViewById(R.id.txtloginfoshipper);
        btn_CreateLogInfo = (Button) findViewById(R.id.logInfoCreateBtn);
        btn_UpdateLoginfo = (Button) findViewById(R.id.logInfoUpdateBtn);


        int noOfRows = cur.getCount();

        // With no stored row there is no logInfoId to update, so only Create stays usable.
        if (noOfRows > 0) {
            logInfoId = cur.getString(1);

            String temp = cur.getString(8);
            // Stored text "null" is treated as empty, so parseInt only runs on a real value.
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                pu = Integer.parseInt(temp);
            }
            trailer = cur.getString(9);
            commod = cur.getString(3);
            codriv = cur.getString(5);
            proshipno = cur.getString(6);
            shipper = cur.getString(7);
            oilFieldExmp = cur.getString(10);
            in_driving_flag = cur.getString(11);
            // The power unit is filled in only when the row is flagged as in driving and its id is
            // a known unit. For example, pu 9 maps to position 1, so the field shows "B" and
            // intSelectedItem becomes 9.
            if (in_driving_flag.equalsIgnoreCase("true")) {
                if (puHash.containsKey(pu)) {
                    intSelectedItem = pu;
                    selectedItem = powerUnitNames[puHash.get(pu)];
                    editTxtPU.setText(selectedItem);
                }
            }

            // Each field is shown only when its stored value is non-empty and not "null". The raw
            // copies above still keep "null", so an empty field compared against such a value
            // counts as a change.
            temp = cur.getString(9);
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                editTxtTR.setText(cur.getString(9));
            }
            temp = cur.getString(3);
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                editTxtCOM.setText(cur.getString(3));
            }
            temp = cur.getString(5);
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                editTxtCODR.setText(cur.getString(5));
            }
            temp = cur.getString(6);
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                editTxtPSHNO.setText(cur.getString(6));
            }
            temp = cur.getString(7);
            if (temp.length() > 0 && !temp.equalsIgnoreCase("null")) {
                editTxt_LOG_INFO_SHIPPER.setText(cur.getString(7));
            }

        } else {
            btn_UpdateLoginfo.setEnabled(false);
        }
        cur.close();

        btn_CreateLogInfo.setOnClickListener(listener);
        btn_UpdateLoginfo.setOnClickListener(listener);
        findViewById(R.id.changedutystatusclearButton).setOnClickListener(listener);
        Header header = (Header) findViewById(R.id.common_header_button);
        header.initHeader(this);
        editTxtPU.setOnClickListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 201 matches the picker started from the power unit field, and result
            // code 100 carries the chosen unit name under the "PowerUnit" extra.
            case 201:
                if (resultCode == 100 && data != null && data.getExtras() != null) {
                    mPUSelected = data.getExtras().getString("PowerUnit");
                    selectedItem = mPUSelected;
                    // as power unit is selected name we are converting it into id
                    intSelectedItem = puIDNameMap.get(mPUSelected);
                    editTxtPU.setText(selectedItem);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the power unit field and the Clear, Update and Create buttons, and only the last two
     * lead to a network request.
     */
    protected class onclickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);

            switch (v.getId()) {
                //this case for powerunits selection
                case R.id.txtpowerunit:
                    Intent in = new Intent();
                    in.setClass(uDroveChangestatusLogInfoActivity.this, PowerUnitActivity.class);
                    // The current name is passed so the picker receives the unit that is already
                    // selected.
                    in.putExtra("PowerUnit", selectedItem);
                    startActivityForResult(in, 201);
                    break;
                case R.id.changedutystatusclearButton:
                    clearedAllScreens = true;
                    // Clearing resets the selected id to -1, so a power unit must be chosen again
                    // before the form passes validation.
                    intSelectedItem = -1;
                    ((EditText) findViewById(R.id.txtpowerunit)).setText("");
                    ((EditText) findViewById(R.id.txttrailer)).setText("");
                    ((EditText) findViewById(R.id.txtcodriver)).setText("");
                    ((EditText) findViewById(R.id.txtproshipper)).setText("");
                    ((EditText) findViewById(R.id.txtloginfoshipper)).setText("");
                    ((EditText) findViewById(R.id.txtcommodity)).setText("");
                    // After a clear, only Create remains enabled, because the emptied form no
                    // longer describes the stored record.
                    btn_UpdateLoginfo.setEnabled(false);
                    break;
                case R.id.logInfoUpdateBtn:
                    btnIndex = UPDATE_BTN;
                    readTextFieldValues();
                    break;
                case R.id.logInfoCreateBtn:
                    btnIndex = CREATE_BTN;
                    readTextFieldValues();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Reads all six fields and decides whether the form goes on to validation; the button pressed
     * is taken from btnIndex.
     */
    private void readTextFieldValues() {
        String trailerid = editTxtTR.getText().toString();
        String codriver = editTxtCODR.getText().toString();
        String proshipper = editTxtPSHNO.getText().toString();
        String logInfoshipper = editTxt_LOG_INFO_SHIPPER.getText().toString();
        String commodity = editTxtCOM.getText().toString();
        String powerunit = editTxtPU.getText().toString();
        if (btnIndex == CREATE_BTN) {
            // Create is refused when nothing differs from the loaded row. The comparison is
            // case-insensitive, so a trailer edited from "ab12" to "AB12" still counts as
            // unchanged; the power unit is compared by id.
            if (pu == intSelectedItem && trailer.equalsIgnoreCase(trailerid)
                    && codriv.equalsIgnoreCase(codriver) && proshipno.equalsIgnoreCase(proshipper)
                    && shipper.equalsIgnoreCase(logInfoshipper) && commod.equalsIgnoreCase(commodity) && !clearedAllScreens) {
                btnIndex = 0;
                Toast.makeText(this, "No details have been changed.", Toast.LENGTH_LONG).show();
            } else {
                validateloginfo(trailerid, codriver, proshipper, logInfoshipper, commodity, powerunit);
            }
        } else {
            // Update always goes on to validation, even when nothing was edited.
            validateloginfo(trailerid, codriver, proshipper, logInfoshipper, commodity, powerunit);
        }
    }

    private void validateloginfo(String trailerid, String codriver,
                                 String proshipper, String logInfoShipper, String commodity, String powerunit) {
        String errormsg = "";
        boolean complete = true;
        try {
            // A power unit counts as missing only when no id is selected and the field is blank.
            // Co-driver has no check below, so it may be empty.
            if (intSelectedItem == -1 && powerunit.trim().length() == 0) {
                complete = false;
                errormsg += "Power Unit is required." + "\n";
            }
            // map the power unit name shown in the field to its id
            else if (intSelectedItem != -1 && puNamesHash.containsKey(powerunit)) {
                // With names ["A","B"] and ids [7,9], the text "B" gives position 1 and then id 9.
                intSelectedItem = powerUnitIds[puNamesHash.get(powerunit)];
            }
            if (trailerid == null || trailerid.trim().length() == 0) {
                complete = false;
                errormsg += "Trailer Id is required." + "\n";
            }

            if (proshipper == null || proshipper.trim().length() == 0) {
                complete = false;
                errormsg += "Pro-Shipper is required." + "\n";
            }
            if (logInfoShipper == null || logInfoShipper.trim().length() == 0) {
                complete = false;
                errormsg += "Shipper is required." + "\n";
            }

            if (commodity == null || commodity.trim().length() == 0) {
                complete = false;
                errormsg += "Commodity is required." + "\n";
            }

            if (!complete) {
                UIUtils.showError(this, errormsg);
            } else {
                json_req = new JSONObject();
                // The id is sent as text, for example 9 becomes "9".
                String selectedPU = intSelectedItem + "";
                json_req.put("userid", udroveapp.getUserid());
                json_req.put("password", udroveapp.getPassword());
                json_req.put("pro_shipping_no", proshipper);
                json_req.put("commodity", commodity);
                json_req.put("power_unit", selectedPU);
                json_req.put("trailer", trailerid);
                json_req.put("co_driver", codriver);
                json_req.put("shipper", logInfoShipper);
                json_req.put("oilfield_exemption_line", oilFieldExmp);
                // Create adds today's date and Update adds the stored logInfoId; both save the
                // target URL in httpURL for the later send step.
                if (btnIndex == CREATE_BTN) {
                    btnIndex = 0;
                    json_req.put("log_date_time", HTTPUtil.TodaysDate());
                    httpURL = HTTPConstants.CREATE_LOG_INFO_URL;
                    // The activity is passed as the listener, so this first call only checks
                    // personal use status, and the log info itself is sent later from
                    // onPersonalUseStatus.
                    new UDrovePersonalUseService(this, this, udroveapp).execute();

                } else if (btnIndex == UPDATE_BTN) {
                    btnIndex = 0;
                    json_req.put("log_info_id", logInfoId);
                    httpURL = HTTPConstants.UPDATE_LOG_INFO_URL;
                    new UDrovePersonalUseService(this, this, udroveapp).execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceComplete(String posts) {
        // The parsed reply is read by position. Index 2 must be "false" for anything to be
        // processed, index 0 "FAIL" marks an error and index 1 is the message, shown for an error.
        String[] spilt = HTTPUtil.ParseJson(posts).split(",");
        // When index 2 is not "false", nothing is saved and the subscription-changed message is
        // shown.
        if (spilt[2] != null && spilt[2].equalsIgnoreCase("false")) {
            if (spilt[0] != null && spilt[0].equals("FAIL")) {
                    UIUtils.showServiceError(this, spilt[1]);
            } else {

                try {
                    // The server's log_info_id and an in_driving value of "true" are added to
                    // json_req so that the stored row matches the record just created or updated.
                    // If parsing fails, the row is saved without them.
                    JSONObject validate_res = new JSONObject(posts);
                    JSONObject bodyObject = validate_res.getJSONObject("body");
                    json_req.put("log_info_id", bodyObject.getString("log_info_id"));
                    json_req.put("in_driving", "true");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                updateORInsertLogINFOToDB();

                Toast.makeText(this, spilt[1], Toast.LENGTH_SHORT).show();

                // The screen closes only after a successful reply has been stored.
                finish();
            }
        } else {
            UIUtils.showSubscriptionChangedMessage(this);
        }
    }

    @Override
    public void onServiceComplete(String posts, String reference) {

    }

    /**
     * Deletes every LOG_INFO row before inserting, so the table keeps only the record just sent.
     */
    public void updateORInsertLogINFOToDB() {
        try {
            dbAdapter.open();
            dbAdapter.deleteAllRecords("LOG_INFO");
            dbAdapter.insertLogInfo(json_req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dbAdapter.close();
    }

    @Override
    protected void onResume() {
        // Available drive time is recomputed on every resume, so returning from the picker or
        // another screen shows a current value.
        super.onResume();
        try {
            String avhrs = AppUtil.getUpdatedAvailableDriveTime(this, tv);
            tv.setText(avhrs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onPersonalUseStatus(boolean result, boolean personaluseStatus, String message) {
        if (result) {
            dbAdapter.open();
            dbAdapter.updatePersonalConveyance(String.valueOf(personaluseStatus));
            dbAdapter.close();
            if (personaluseStatus) {
                UIUtils.showPersonalUseFlagEnabledPrompt(uDroveChangestatusLogInfoActivity.this, "Personal Conveyance is \"ON\". Turn OFF,to perform this action");
            } else {
                UDroveService serv = new UDroveService(this, json_req, this);
                serv.execute(httpURL);
            }
        } else {
            // When the check itself fails, only its message is shown and the log info is not sent.
            UIUtils.showServiceError(this, message);
        }
    }
}
