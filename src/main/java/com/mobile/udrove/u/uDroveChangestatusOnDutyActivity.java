/*
 * Lets the driver record a change to an on-duty status with city, state, date-time and remarks,
 * then posts it and mirrors it in the local database. onCreate loads states, duty status types and
 * driver credentials from the database and fills the spinners. While the screen is resumed, a
 * timer polls the location service and pre-fills city and state unless the user has edited them.
 * Saving runs the personal-use check first; the status post happens only once that check reports
 * personal conveyance off. A successful post is stored locally before the screen finishes or
 * prompts for a follow-up.
 */
package com.mobile.udrove.u;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.CurrentLocation;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.model.MetaDataModel_DutyStatus;
import com.mobile.udrove.model.State;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDrovePersonalUseService;
import com.mobile.udrove.service.UDrovePersonalUseServiceListener;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.service.UdroveLocationListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as listener both for the location and status posts (the two onServiceComplete overloads)
 * and for the personal-use check.
 */
public class uDroveChangestatusOnDutyActivity extends uDroveParentActivity implements UDroveServiceListener,UDrovePersonalUseServiceListener{
	/**
	 * Request built by validatedutystatus and kept as a field because onPersonalUseStatus sends it
	 * later, after the personal-use check returns.
	 */
	HashMap<String,String> data;
	uDroveDataBaseAdapter dbAdapter;
	int[] dutyStatusIds,stateIds;
	int currentdutystatus;
	JSONObject json;
	TextView _edittxtdutystatus;
	EditText txtcity,edtTxtCity;
	EditText edttxtdate;
	uDroveApplication udroveapp;
	int serviceCheck=0;
    String selectedItem = null;
    /**
     * Id of the chosen duty status type; 0 means no choice yet, which validatedutystatus rejects.
     */
    int intselectedItem = 0;
    int intselectedStateItem = 0;
    Spinner state;
    LocationManager locationManager;
	String[] dutyStatusNames,stateNames,stateCodes;
	LocationHandler mLocationHandler = new LocationHandler();
	/**
	 * Coordinates from the last location-service reply; they take precedence over the device fix
	 * when the status is posted.
	 */
	private String gps_latitude=null,gps_longitude=null;
	ImageView status_img;
	TextView tv;
	/**
	 * Coordinates from the device fix taken once in onCreate, blanked when unknown or "0.0".
	 */
	String gpslat_start=null;
	String gpslon_start=null;
	Location mLocation;
	private String selectedStateItem;
	Button network_status_btn;
	/**
	 * City and spinner position last written by the location service; a field whose value still
	 * equals these is treated as unedited and may be overwritten by the next reply.
	 */
	private String mCity = "";
	private int mStatePosition = 0;
	TimerTask doAsynchronousTask;
	/**
	 * Polling timer created in onResume; it is nulled after cancel so later cancels are skipped.
	 */
	Timer timer;
	final Handler handler = new Handler();
	ArrayList<State> states;
	static final int DATETIMESELECTOR_ID = 5;

	/**
	 * Reads everything needed from the database in one open/close span, copying driver details
	 * into the application object before the cursor is closed. Then it builds the spinners from
	 * those arrays and shows the current date-time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.changestatustoon);
		tv=(TextView) findViewById(R.id.txtdutyhours);
		txtcity=(EditText)findViewById(R.id.txtcity);
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);
		udroveapp=(uDroveApplication)getApplication();
		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		currentdutystatus= dbAdapter.getCurrentDutyStatus();
		MetaDataModel stateModal = dbAdapter.getStatesList();

		MetaDataModel_DutyStatus dutyStatusModal = dbAdapter.getDutyStatusTypes();
		try {
		Cursor cur = dbAdapter.getDriverDetails();	
		if (cur!=null && cur.getCount()>0){
			udroveapp.setUserid(cur.getString(0));
			udroveapp.setPassword(cur.getString(1));
			uDroveApplication.setSettingsImageUrl(cur.getString(2));
			udroveapp.setSignUrl(cur.getString(2));
			udroveapp.setServiceIds(cur.getString(3));
		}
		if (cur!=null){
			cur.close();
		}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		dbAdapter.close();
		states = new ArrayList<State>();
		if(stateModal!=null){
			stateIds=stateModal.getIdList();
			stateNames=stateModal.getNameList();
			stateCodes=stateModal.getCodeList();
			// Builds parallel State objects so getLocationPosition can map a state code back to a
			// spinner position.
			for(int i=0;i<stateModal.getIdList().length;i++){
				State s = new State();
				s.setStateId(stateModal.getIdList()[i]);
				s.setStateName(stateModal.getNameList()[i]);
				s.setStateCode(stateModal.getCodeList()[i]);
				states.add(s);
			}

		}
		if(dutyStatusModal!=null){
			dutyStatusIds = dutyStatusModal.getIdList();
			dutyStatusNames = dutyStatusModal.getNameList();
		}
		// Takes a single device fix now; it also registers mLocationHandler for updates, which
		// onDestroy removes.
		mLocation = getLocation();
		onclickListener listener = new onclickListener();
		findViewById(R.id.changedutystatussaveButton).setOnClickListener(listener);
		state=(Spinner)findViewById(R.id.statespineer);
        state.setFocusable(true);
        state.setFocusableInTouchMode(true);
		ArrayAdapter<String> adapters = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,stateNames);
		adapters
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapters);
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Spinner positions index the same arrays as the adapter, so position i maps to
				// stateIds[i].
				selectedStateItem = stateNames[arg2];
				intselectedStateItem=stateIds[arg2];

			}      
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		Spinner spinner =(Spinner)findViewById(R.id.dropdownondutystatus);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,dutyStatusNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter1);
		Spinner list = (Spinner)findViewById(R.id.dropdownondutystatus);
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> adapterView, View selectedItemView, int position, long id) {
				selectedItem = dutyStatusNames[position];
				intselectedItem=dutyStatusIds[position];
			}
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		edtTxtCity = (EditText) findViewById(R.id.txtcity);
		// Both the city field and the state spinner share this listener, so leaving either with a
		// changed value stops the location polling.
		edtTxtCity.setOnFocusChangeListener(focusChangeListener);
		state.setOnFocusChangeListener(focusChangeListener);
		edttxtdate=(EditText) findViewById(R.id.txtdatetime);
		updateDateDisplay();
	 	edttxtdate.setOnClickListener(new View.OnClickListener() {
	 		public void onClick(View v) {
	 			showDialog(DATETIMESELECTOR_ID);
	 		}
	 	});

	}
	/**
	 * Linear search by state code; an unknown code returns 0, the same as the first entry. For
	 * example, with codes AL, AK, AZ, "AZ" gives 2 and "ZZ" gives 0.
	 */
	public int getLocationPosition(String cur_state_code){
		
		for (int i = 0; i < states.size(); i++) {
			if(cur_state_code.equals(states.get(i).getStateCode())){
				return i;
			}
		}
		return 0;
		
	}
	/**
	 * Collects every missing-field message into one error before any request is made. Only when
	 * all checks pass does it build the request and start the personal-use check.
	 */
	private void validatedutystatus(String city, String state, String datetime, String dutyRole, String remarks){
		String errormsg = "";
		boolean complete = true;
		if(city==null ||city.trim().length() == 0){
			errormsg += "City is required.\n";
			complete = false;
		}
		if(intselectedStateItem==0){
			errormsg += "State is required.\n";
			complete = false;
		}
		if(intselectedItem==0){
			errormsg += "Duty Role is required.\n";
			complete = false;
		}
		if(datetime==null || datetime.trim().length() == 0){
			errormsg += "Date Time is required.\n";
			complete = false;

		}
		if(!complete){
			UIUtils.showError(this,errormsg);	
		}else{
			// The device fix is used only as a fallback; "0.0" strings are treated as no fix and
			// sent as empty.
			if(mLocation != null){
				gpslat_start = String.valueOf(mLocation.getLatitude());
				gpslon_start = String.valueOf(mLocation.getLongitude());
			}else{
				gpslat_start = "";
				gpslon_start = "";
			}
			if(gpslat_start.equals("0.0") || gpslon_start.equals("0.0")){
				gpslat_start = "";
				gpslon_start = "";
			}
			data = new HashMap<String , String>();
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("duty_date_time", datetime);
			data.put("userid", udroveapp.getUserid());
			data.put("password", udroveapp.getPassword());
			data.put("city", city);
			data.put("duty_status_type_id", String.valueOf(intselectedItem));
			data.put("state_id", String.valueOf(intselectedStateItem));
			data.put("odometer", null);
			data.put("remarks", remarks);
			// Server coordinates win when both are present and nonzero; otherwise the device fix,
			// possibly empty, is sent.
			if(gps_latitude!=null && !gps_latitude.equals("0.0") && gps_longitude!=null && !gps_longitude.equals("0.0")){
	            data.put("latitude", gps_latitude);
				data.put("longitude", gps_longitude);
			}else{
				data.put("latitude", gpslat_start);
				data.put("longitude", gpslon_start);
			}
			// The status is not posted here; onPersonalUseStatus posts data only if personal
			// conveyance turns out to be off.
			UDrovePersonalUseService personalService = new UDrovePersonalUseService(this,this, udroveapp);
			personalService.execute(new String[] {});
		
		}		
	}
	/**
	 * Reads the form fields at click time, so any city filled in by polling up to that moment is
	 * included.
	 */
	protected class onclickListener implements View.OnClickListener{
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			switch (v.getId()) {
			case R.id.changedutystatussaveButton:
				String city = ((EditText)findViewById(R.id.txtcity)).getText().toString();
				String datetime = ((EditText)findViewById(R.id.txtdatetime)).getText().toString();
				String remarks=((EditText)findViewById(R.id.txtremarks)).getText().toString();
				validatedutystatus(city, selectedStateItem, datetime, selectedItem, remarks);	
				break;
			}	
		}
	}

	/**
	 * Asks for the best enabled provider with fine accuracy and registers for updates every 2000
	 * ms or 3 m from GPS if it is chosen and enabled, otherwise from network. Only that provider's
	 * last known fix is read, so the result may be null even with updates registered.
	 */
	private Location getLocation(){
		Location gpslocation = null;
		Location networkLocation = null;
		if(null == locationManager){
			locationManager =  (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		try{
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			String bestProvider = locationManager.getBestProvider(crit, true);
			if(bestProvider!=null && !bestProvider.equals("")){
				if(bestProvider.equals(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, mLocationHandler );
					gpslocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 3, mLocationHandler );
					networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
		}catch(IllegalArgumentException illegalArg){
			// an unavailable provider is ignored; whatever was found so far is used
		}
		if(gpslocation == null && networkLocation == null){
			return null;
		}
		//both gps and network locations known: return the more recent one
		if(gpslocation!=null && networkLocation!=null){
			if(gpslocation.getTime() < networkLocation.getTime()){
				return networkLocation;
			}else{
				return gpslocation;
			}
		}
		if(gpslocation == null){
			return networkLocation;
		}
		if(networkLocation == null){
			return gpslocation;
		}
		
		return null;
	}

	//////////////////////Service listener methods//////////////////////////////
	public void onServiceComplete(String posts) {

		// Reply fields by index: [0] FAIL marks an error, [1] is the message, and [2] must be
		// "false" to continue; any other [2] shows the subscription message instead.
		String spilt[]=HTTPUtil.ParseJson(posts).split(",");
		if((spilt[2]!=null)&&(spilt[2].equalsIgnoreCase("false"))){
			if((spilt[0]!=null)&&(spilt[0].equals("FAIL"))){
				UIUtils.showServiceError(this, spilt[1]);
			} else {
				// Stored locally only after the server accepts the status, then the next screen is
				// chosen by the status name.
				insertNewDutyStatusintoDB();
				Toast.makeText(uDroveChangestatusOnDutyActivity.this, spilt[1], Toast.LENGTH_SHORT).show();
				//offer the DVIR screen for Inspection
				if(selectedItem.equals("Inspection")){
					UIUtils.showDVIRPrompt(uDroveChangestatusOnDutyActivity.this);
				}
				else if (selectedItem.equals("Fueling")) {
					UIUtils.showFuelReceiptPrompt(this);
				}

				else{
					finish();
				}
			}
		}
		else{
			UIUtils.showSubscriptionChangedMessage(this);
		}
	}
	/**
	 * Location reply fields by index: [1] city, [2] state code, [3] latitude, [4] longitude.
	 */
	public void onServiceComplete(String posts,String reference) {
		if(posts!=null){
			String[] split = HTTPUtil.ParseLocationJson(posts).split(",");
			if(split[0] != null && split[0].equals("FAIL")){		

			}else{			
				// Overwrites the spinner and city only while they still hold the last auto-filled
				// values. So if "Austin" was auto-filled and the user typed "Dallas", the field
				// keeps "Dallas".
				if(state.getSelectedItemPosition() == mStatePosition)
					state.setSelection(getLocationPosition(split[2]));
				if(txtcity.getText().toString().equals(mCity))
					txtcity.setText(split[1]);
				// The tracked values are always updated, so the next comparison uses the newest
				// auto-filled city and state.
				mStatePosition = getLocationPosition(split[2]);
				mCity = split[1];
				gps_latitude = split[3];
				gps_longitude = split[4];		
			}
		}

	}
	/**
	 * Writes the saved status into the local duty status table under today's date with zero hours,
	 * then refreshes the location helper service.
	 */
	public void insertNewDutyStatusintoDB(){
		JSONObject json_req = new JSONObject();
		try {
			json_req.put("duty_status_type_id", String.valueOf(intselectedItem));
			json_req.put("duty_date_time", ((EditText)findViewById(R.id.txtdatetime)).getText().toString());
			json_req.put("duty_hours", "0");
			json_req.put("remarks", ((EditText)findViewById(R.id.txtremarks)).getText().toString());
			//save to the local DB
			dbAdapter.open();
			dbAdapter.insertDutyStatuses(json_req,HTTPUtil.TodayDateOnly());
			dbAdapter.close();
			LocationHelperService.updateLocationService(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every resume starts a fresh timer; onPause cancels it, so only one poll runs at a time.
	 */
	protected void onResume() {
		super.onResume();		
		scheduleTimerTask();	
		try {
			String avhrs=AppUtil.getUpdatedAvailableDriveTime(uDroveChangestatusOnDutyActivity.this, tv);
			tv.setText(avhrs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		// Removes the update registration made by getLocation.
		locationManager.removeUpdates(mLocationHandler); 
		super.onDestroy();
	}
	/**
	 * On success the personal conveyance flag is stored first. If it is on, the change is blocked
	 * with a prompt; if off, the data map prepared by validatedutystatus is posted to the driver
	 * status URL.
	 */
	@Override
	public void onPersonalUseStatus(boolean result,boolean personaluseStatus,String message) {
		if(result){
			dbAdapter.open();
			dbAdapter.updatePersonalConveyance(String.valueOf(personaluseStatus));
			dbAdapter.close();
			if(personaluseStatus){
				UIUtils.showPersonalUseFlagEnabledPrompt(uDroveChangestatusOnDutyActivity.this,"Personal Conveyance is \"ON\". Turn OFF,to perform this action");
			}else{
				UDroveService serv = new UDroveService(this,data,this);
				String[] params = {HTTPConstants.DRIVER_STATUS_URL};
				serv.execute(params);
			}
		}else{
			UIUtils.showServiceError(this, message);
		}
	}
	/**
	 * When the city or state loses focus holding a value other than the last auto-filled one,
	 * polling stops until the next onResume, so later replies cannot replace the edit.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			if(!hasFocus){
				if(!mCity.equals(edtTxtCity.getText().toString()) || mStatePosition!= state.getSelectedItemPosition()){
					if(timer!= null){
						timer.cancel();
						timer = null;	
					}
				}
			}
		}

	};

	/**
	 * Opens the date-time slider at the current time; other ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Calendar c = null;
		Dialog dialog = null;
		c = Calendar.getInstance();
		switch (id) {
		case DATETIMESELECTOR_ID:

			dialog = new DateTimeSlider(this,mDateTimeSetListener,c);
			break;
		}
		return dialog;
	}

	private DateSlider.OnDateSetListener mDateTimeSetListener= new DateSlider.OnDateSetListener() {

		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// Minutes are rounded down to a multiple of the slider interval; with an interval of
			// 15, minute 37 gives 37/15=2, and 2*15=30.
			int minutes = (selectedDate.get(Calendar.MINUTE)/DateTimeSlider.MINUTEINTERVAL)*DateTimeSlider.MINUTEINTERVAL;
			edttxtdate.setText(String.format("%tm-%td-%tY %tH:%02d", selectedDate,selectedDate,selectedDate,selectedDate,minutes));

		}

	};

	private void updateDateDisplay() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
		// The initial text is MM-dd-yyyy HH:mm followed by AppUtil's time-zone string, while the
		// slider text has no such suffix.
		String formattedDate = dateFormat.format(c.getTime())+AppUtil.getTimeZoneString();

		edttxtdate.setText(formattedDate);
		
	}

	/**
	 * Stores the found city and state as the auto-filled values and shows them only in controls
	 * that are not focused, leaving an edit in progress untouched.
	 */
	UdroveLocationListener udroveLocationListener = new UdroveLocationListener() {
		public void OnLocationFound(CurrentLocation currentLocation) {
			if(currentLocation != null){
				//set the view
				mStatePosition = currentLocation.getState_id();
				mCity = currentLocation.getCity();
				if(!edtTxtCity.isFocused()){
					edtTxtCity.setText(mCity);
				}
				if(!state.isFocused()){
					state.setSelection(mStatePosition);
				}
				
			}
		}
	};
	/**
	 * Sends the stored credentials with a timestamp to the location endpoint; JSON errors are only
	 * printed, so that poll is skipped.
	 */
	public void callLocationService() {

		json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());

			UDroveService serv = new UDroveService(this,json,this,false);
			String[] params = { HTTPConstants.GET_LOCATION,"location" };
			serv.execute(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void scheduleTimerTask() {
		// poll the location service every 6 seconds on the UI thread
		doAsynchronousTask = new TimerTask() {
			public void run() {

				handler.post(new Runnable() {
					public void run() {
						try {
							callLocationService();
						} catch (Exception e) {

						}
					}
				});
			}
		};
		timer = new Timer();
		// Delay 0 makes the first poll run at once, then one every 6000 ms until cancelled.
		timer.schedule(doAsynchronousTask, 0, 6000);

	}

	/**
	 * Cancelling here stops polling while the screen is not visible; onResume schedules a new
	 * timer.
	 */
	@Override
	protected void onPause() {
		if(timer!= null){
			timer.cancel();
			timer = null;	
		}
		super.onPause();
	}
}
