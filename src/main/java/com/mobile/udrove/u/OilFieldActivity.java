/*
 * Collects city, state, date/time, odometer and remarks for a duty status change. Saving checks
 * the personal conveyance flag through UDrovePersonalUseService, and only when that flag is off
 * does it post the status through UDroveService; on success it stores the status locally and
 * closes. The save button runs validatedutystatus, which fills the shared data map;
 * onPersonalUseStatus later sends that map, so the map must be filled before that callback runs.
 * onResume starts a Timer that runs callLocationService on the main thread. Location replies
 * prefill fields the user has not changed, focusChangeListener stops the polling once the user's
 * values differ, and onPause discards the timer.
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.mobile.udrove.model.State;
import com.mobile.udrove.model.uDroveDriverStatus;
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
 * Screen for changing duty status to Oil Field Waiting, or to Sleeper Berth when it is opened with
 * a "changestatuscamefrom" extra other than "offdutybutton". It checks city, state and date,
 * asks the personal use service for the conveyance flag, and only then posts the change. While the
 * screen is visible it polls the server location every 6 seconds to prefill city and state.
 */
public class OilFieldActivity extends uDroveParentActivity implements UDroveServiceListener, UDrovePersonalUseServiceListener{
	Spinner state;
	EditText edtTxtCity;
	private String selectedStateItem;
	uDroveDataBaseAdapter dbAdapter;
	JSONObject json;

	/**
	 * stateIds, stateNames and stateCodes are parallel arrays from the database. Index i of each,
	 * of the states list and of the spinner all describe the same state.
	 */
	int[] stateIds;
	String[] stateNames;
	String[] stateCodes;
	int currentdutystatus;
	private int intselectedStateItem = 0;
	boolean sleeperBerth = false;
	EditText edttxtdate, edttxtodometer;
	uDroveApplication udroveapp;
	HashMap<String, String> data;
	TextView lblchangestatusofftodr;
	TextView tv;
	EditText txtcity;
	Timer timer ; 
	TimerTask doAsynchronousTask;
	Location mLocation;
	LocationManager locationManager;
	ArrayList<State> states;
	ImageView status_img;
	private uDroveDriverStatus driverstatus = null;
	boolean validateodometerfield = false;
	/**
	 * Receives the location updates requested in getLocation and is unregistered in onDestroy.
	 */
	LocationHandler mLocationHandler = new LocationHandler();
	/**
	 * Coordinates from the last location poll, kept as strings. When both are set and neither is
	 * "0.0", they are sent instead of the device fix.
	 */
	private String gps_latitude = null, gps_longitude = null;
	String gpslat_start = null;
	String gpslon_start = null;
	/**
	 * The last server-suggested city and spinner position. A field still equal to its value counts
	 * as untouched, so the next poll may overwrite it.
	 */
	private String mCity = "";
	private	int mStatePosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oilfieldwaitcommit);
		tv = (TextView) findViewById(R.id.txtdutyhours);

		txtcity = (EditText) findViewById(R.id.txtcity);
		udroveapp = (uDroveApplication) getApplication();
		lblchangestatusofftodr = (TextView) findViewById(R.id.txt_changestatusofftodr);

		status_img = (ImageView) findViewById(R.id.network_status_img);
		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		currentdutystatus = dbAdapter.getCurrentDutyStatus();
		MetaDataModel stateModal = dbAdapter.getStatesList();
		try {
			// Driver row columns 0 to 3 are copied into the application object: column 2 feeds
			// both image URLs. Every later request reads the user id and password from there.
			Cursor cur = dbAdapter.getDriverDetails();
			if (cur != null && cur.getCount() > 0) {
				System.out.println("LOGINTAG:SplashScreen didAlreadyLoggedIn() cursor details"
						+ cur.getString(0));
				udroveapp.setUserid(cur.getString(0));
				udroveapp.setPassword(cur.getString(1));
				uDroveApplication.setSettingsImageUrl(cur.getString(2));
				udroveapp.setSignUrl(cur.getString(2));
				udroveapp.setServiceIds(cur.getString(3));
			}
			cur.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter is closed here, and each later database use reopens and closes it around its
		// own call.
		dbAdapter.close();

		// Built in the same order as the arrays, so a states index equals a spinner position,
		// which getLocationPosition relies on.
		states = new ArrayList<State>();
		if (stateModal != null) {
			stateIds = stateModal.getIdList();
			stateNames = stateModal.getNameList();
			stateCodes = stateModal.getCodeList();
			for (int i = 0; i < stateModal.getIdList().length; i++) {
				State s = new State();
				s.setStateId(stateModal.getIdList()[i]);
				s.setStateName(stateModal.getNameList()[i]);
				s.setStateCode(stateModal.getCodeList()[i]);
				states.add(s);
			}
		}

		// Device fix taken at start-up. validatedutystatus falls back to mLocation when no usable
		// server coordinates exist.
		mLocation = getLocation();
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);

		edttxtdate = (EditText) findViewById(R.id.txtdatetime);

		if (getIntent() != null && getIntent().getExtras() != null) {

			// Only the extra "offdutybutton" means Off Duty. Any other value selects Sleeper Berth
			// and sets sleeperBerth, which picks duty_status_type_id "2" instead of "11".
			if (getIntent().getExtras().getString("changestatuscamefrom")
					.equals("offdutybutton")) {
				lblchangestatusofftodr.setText("Change Status to Off Duty");
			} else {
				sleeperBerth = true;
				lblchangestatusofftodr
						.setText("Change Status to Sleeper Berth");

			}

		}
		onclickListener listener = new onclickListener();

		findViewById(R.id.changedutystatussaveButton).setOnClickListener(
				listener);
		state = (Spinner) this.findViewById(R.id.statespineer);
		// Allow for focusable spinner and edittext
		state.setFocusable(true);
		state.setFocusableInTouchMode(true);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stateNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapter1);
		// Copies the name and id at the chosen position. The id is what the required-state check
		// tests and what is sent as state_id.
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				selectedStateItem = stateNames[arg2];
				intselectedStateItem = stateIds[arg2];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		Calendar.getInstance();

		// Prefills the date field with the current time plus the time zone suffix.
		updateDateDisplay();
		edtTxtCity = (EditText) this.findViewById(R.id.txtcity);
		// City and state share one focus listener, so leaving either field can stop the location
		// polling.
		edtTxtCity.setOnFocusChangeListener(focusChangeListener);
		state.setOnFocusChangeListener(focusChangeListener);
		// Tapping the date field opens the DateTimeSlider that onCreateDialog builds for
		// DATETIMESELECTOR_ID.
		edttxtdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATETIMESELECTOR_ID);
			}

		});
	}
	
	

	// position of the state with the given code in the states list, or 0
	public int getLocationPosition(String cur_state_code) {
		// The first matching code wins. An unknown code also gives 0, which selects the first
		// spinner entry.
		int position = 0;
		for (int i = 0; i < states.size(); i++) {
			if (cur_state_code.equals(states.get(i).getStateCode())) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * All missing fields are reported in one message: for example, an empty city and no state give
	 * "City is required.\nState is required.\n". The state check uses intselectedStateItem, so a
	 * state id of 0 counts as missing. When all fields are present, the method fills data and
	 * starts the personal use check instead of posting directly.
	 */
	private void validatedutystatus(String city, String state,
			String datetime, String odometeroffduty, String remarks) {
		String errormsg = "";
		boolean complete = true;
		if (city == null || city.trim().length() == 0) {
			complete = false;
			errormsg = errormsg + "City is required." + "\n";
		}

		if (intselectedStateItem == 0) {
			complete = false;
			errormsg = errormsg + "State is required." + "\n";
		}
		if (datetime == null || datetime.trim().length() == 0) {
			complete = false;
			errormsg = errormsg + "Date Time is required." + "\n";
		}

		if (!complete) {
			UIUtils.showError(OilFieldActivity.this, errormsg);

		} else {

			// The device fix is only a fallback, used when no server coordinates are usable;
			// without a fix, empty strings are sent.
			if (mLocation != null) {

				gpslat_start = String.valueOf(mLocation.getLatitude());
				gpslon_start = String.valueOf(mLocation.getLongitude());

			} else {

				gpslat_start = "";
				gpslon_start = "";

			}

			// String.valueOf(0.0) is "0.0", so a zero on either axis sends both coordinates as
			// empty.
			if (gpslat_start.equals("0.0") || gpslon_start.equals("0.0")) {
				gpslat_start = "";
				gpslon_start = "";
			}
			data = new HashMap<String, String>();
			// "2" is sent for sleeper berth and "11" otherwise; insertNewDutyStatusintoDB makes
			// the same choice for the local record.
			if (sleeperBerth == true)
				data.put("duty_status_type_id", "2");
			else
				data.put("duty_status_type_id", "11");
			// time_stamp is the moment of sending, while duty_date_time is the time the user
			// chose.
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("duty_date_time", datetime);
			data.put("userid", udroveapp.getUserid());
			data.put("password", udroveapp.getPassword());
			data.put("city", city);
			data.put("state_id", String.valueOf(intselectedStateItem));
			data.put("odometer", odometeroffduty);
			data.put("remarks", remarks);
			// Server coordinates from the last poll win only when both are present and nonzero;
			// otherwise the device values or empty strings are used.
			if (gps_latitude != null && !gps_latitude.equals("0.0") && gps_longitude != null && !gps_longitude.equals("0.0")){
				data.put("latitude", gps_latitude);
				data.put("longitude", gps_longitude);
			}else {
				data.put("latitude", gpslat_start);
				data.put("longitude", gpslon_start);
				
			}

			// Check the personal use flag first; the result arrives in onPersonalUseStatus
			new UDrovePersonalUseService(this, this, udroveapp).execute();
			
		}

	}

	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			// update the dateText view with the corresponding date
			int setminute = (selectedDate.get(Calendar.MINUTE) / DateTimeSlider.MINUTEINTERVAL)
					* DateTimeSlider.MINUTEINTERVAL;
			// Produces the same MM-dd-yyyy HH:mm layout as updateDateDisplay, but without the time
			// zone suffix.
			edttxtdate.setText(String.format("%tm-%td-%tY %tH:%02d",
					selectedDate, selectedDate, selectedDate, selectedDate,
					setminute));
		}
	};

	/**
	 * Passed to showDialog; onCreateDialog returns a slider starting at the current time for this
	 * id and null for any other id.
	 */
	static final int DATETIMESELECTOR_ID = 5;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Calendar c = Calendar.getInstance();
		switch (id) {
		case DATETIMESELECTOR_ID:
			dialog = new DateTimeSlider(this, mDateTimeSetListener, c);
			break;
		}
		return dialog;
	}

	private void updateDateDisplay() {
		Calendar c;
		c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
		String formattedDate = dateFormat.format(c.getTime());
		// The time zone suffix is appended, so the default value differs in form from a value
		// picked in the slider.
		edttxtdate.setText(formattedDate + AppUtil.getTimeZoneString());
	}

	@Override
	public void onServiceComplete(String posts) {
		// Fields are positional. [0] is "FAIL" on failure, [1] is the message for the toast, and
		// [2] must be "false" or the subscription-changed message is shown. A "FAIL" with [2]
		// "false" shows [1] as an error.
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");
		// For example, a parsed reply "OK,Saved,false" inserts the status, toasts "Saved" and
		// closes the screen.
		if (spilt[2] != null && spilt[2].equalsIgnoreCase("false")) {
			if (spilt[0] == null || !spilt[0].equals("FAIL")) {
				// The local record is written only after the server accepted the change, and
				// before finish().
				insertNewDutyStatusintoDB();
				Toast.makeText(OilFieldActivity.this, spilt[1],
						Toast.LENGTH_SHORT).show();
				finish();
			} else {
				UIUtils.showServiceError(this, spilt[1]);
			}
		} else {
			UIUtils.showSubscriptionChangedMessage(this);
		}
	}
	
	@Override
	public void onServiceComplete(String posts, String reference) {
		// Handles the location poll reply. Fields are [1] city, [2] state code, [3] latitude and
		// [4] longitude.
		if (posts != null) {
			Log.i("RTF Log", posts);
			Log.i("RTF Log", reference);
			String[] split;
			split = HTTPUtil.ParseLocationJson(posts).split(",");
			if (split[0] == null || !split[0].equals("FAIL")) {
				Log.i("RTF Log", "City: " + split[1] + "| State code: " + split[2] + " | Latitude: " + split[3] + 
						" | longitude: " + split[4]);
		    	// A field is overwritten only while it still holds the previous suggestion. With
		    	// mCity "" and an empty city box, the first reply fills it; a city the user typed
		    	// is kept.
		    	if (state.getSelectedItemPosition() == mStatePosition)
		    		state.setSelection(getLocationPosition(split[2]));
		    	if (txtcity.getText().toString().equals(mCity))
		    		txtcity.setText(split[1]);
		    	// mStatePosition stores a spinner position, so focusChangeListener can compare it with
		    	// getSelectedItemPosition.
		    	mStatePosition = getLocationPosition(split[2]);
		    	// Records the newest suggestion even when the user's text was kept, so later
		    	// comparisons use it.
		    	mCity = split[1];
		    	// Stored for the next save, where they take precedence over the device fix.
		    	gps_latitude = split[3];
		    	gps_longitude = split[4];
			}
		}
	}

	public void insertNewDutyStatusintoDB() {
		// Mirrors the posted status in the local database so the app's duty history includes it.
		JSONObject json_req = new JSONObject();
		try {
			if (sleeperBerth == true)
				json_req.put("duty_status_type_id", "2");
			else
				json_req.put("duty_status_type_id", "11");
			json_req.put("duty_date_time",
					((EditText) findViewById(R.id.txtdatetime)).getText()
							.toString());
			// A newly started status is stored with zero hours.
			json_req.put("duty_hours", "0");
			json_req.put("remarks",
					((EditText) findViewById(R.id.txtremarks)).getText()
							.toString());

			dbAdapter.open();
			// Stored under today's date only, whatever date the user picked.
			dbAdapter.insertDutyStatuses(json_req, HTTPUtil.TodayDateOnly());
			dbAdapter.close();
			LocationHelperService.updateLocationService(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Polling restarts on every resume, because onPause and the focus listener discard the
		// timer.
		scheduleTimerTask();
		try {
			// Refreshes the available drive time shown in the header text.
			String avhrs = AppUtil.getUpdatedAvailableDriveTime(
					OilFieldActivity.this, tv);
			tv.setText(avhrs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the updates registered in getLocation; onCreate always sets locationManager
		// through getLocation.
		locationManager.removeUpdates(mLocationHandler);
		super.onDestroy();
	}

	protected class onclickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			switch (view.getId()) {
			case R.id.changedutystatussaveButton:

				// Each field is read fresh on every click, so the values validated are the ones on
				// screen at that moment.
				String city = ((EditText) findViewById(R.id.txtcity))
						.getText().toString();
				String datetime = ((EditText) findViewById(R.id.txtdatetime))
						.getText().toString();
				String odometer = ((EditText) findViewById(R.id.txtodometer))
						.getText().toString();
				String remarks = ((EditText) findViewById(R.id.txtremarks))
						.getText().toString();

				validatedutystatus(city, selectedStateItem, datetime,
						odometer, remarks);

				break;

			}
		}
	}

	@Override
	protected void onPause() {
		// Set to null so that onResume's new timer is the only live one.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	@Override
	public void onPersonalUseStatus(boolean result, boolean personaluseStatus, String message) {
		
		if(result){
			// Successful retrieval
			dbAdapter.open();
			// Caches the flag as "true" or "false" whether or not the status change goes ahead.
			dbAdapter.updatePersonalConveyance(String.valueOf(personaluseStatus));
			dbAdapter.close();
			
			// With the personal use flag enabled the duty status is not changed
			if (personaluseStatus) {
				// Personal Conveyance Flag is Enabled
				UIUtils.showPersonalUseFlagEnabledPrompt(OilFieldActivity.this,	"Personal Conveyance is \"ON\". Turn OFF,to perform this action");
			} else {
				// Personal Conveyance Disabled
				UDroveService serv = new UDroveService(this, data, this);
				// Sends the map built in validatedutystatus to the driver status URL.
				serv.execute(HTTPConstants.DRIVER_STATUS_URL);
			}
			
		}else{
			// There was an error in retrieval
			UIUtils.showServiceError(this, message);
		}
		
	}
	
	public void callLocationService(){
		// Rebuilt on each poll with a fresh time stamp and the stored credentials.
		json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			

			UDroveService serv;

			// Uses the application context; "location" is passed as a second execute parameter
			// alongside the URL.
			serv = new UDroveService(getApplicationContext(), json, this, false);
			String[] params = {
					HTTPConstants.GET_LOCATION, "location" };
			serv.execute(params);

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the best enabled provider at fine accuracy, registers mLocationHandler on GPS or
	 * network, and returns a last known fix; returns null if none exists or the call throws.
	 */
	private Location getLocation() {

		Location gpslocation = null;
		Location networkLocation = null;

		if (locationManager == null)
			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
		boolean error = false;
		IllegalArgumentException ex = null;
		try {
			Criteria crit = new Criteria();

			crit.setAccuracy(Criteria.ACCURACY_FINE);
			// The true argument limits the choice to enabled providers.
			String best = locationManager.getBestProvider(crit, true);
			if (best != null && !best.equals("")) {
				if (best.equals(LocationManager.GPS_PROVIDER)
						&& locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Updates are requested every 2000 ms or every 3 m of movement.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 2000, 3,
							mLocationHandler);

					gpslocation = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				} else if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager
							.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 2000, 3,
									mLocationHandler);

					networkLocation = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}

		} catch (IllegalArgumentException e) {
			error = true;
			ex = e;
		}

		// An IllegalArgumentException from the provider calls is logged and treated as no
		// location.
		if (error) {
			Log.e("error", ex.toString());
			return null;
		} else {
			if (gpslocation == null && networkLocation == null)
				return null;
			else if (gpslocation != null && networkLocation != null) {

				// The newer fix wins, and on equal times the GPS fix is returned.
				if (gpslocation.getTime() < networkLocation.getTime())
					return networkLocation;
				else
					return gpslocation;
			} else if (gpslocation != null)
				return gpslocation;
			else if (networkLocation != null)
				return networkLocation;
		}
		return null;
	}
	
	private void scheduleTimerTask()
	{
		// The Handler is created on the calling thread, so each poll body runs there and not on
		// the Timer's own thread.
		final Handler handler = new Handler();
		 doAsynchronousTask = new TimerTask() {       
	        @Override
	        public void run() {
	            handler.post(new Runnable() {
	                public void run() {       
	                    // Exceptions from a poll are discarded, so one failed request does not
	                    // propagate out of the posted Runnable.
	                    try {
	                    	callLocationService();
	                    } catch (Exception e) {
	                    }
	                }
	            });
	        }
	    };
	     timer = new Timer();
	    // The first poll runs immediately, then every 6000 ms until the timer is cancelled.
	    timer.schedule(doAsynchronousTask, 0, 6000); //execute every 6 seconds
	}
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Polling stops when focus leaves a field whose value no longer matches the last
			// suggestion: if "Dallas" was suggested and the user typed "Tyler", the timer is
			// cancelled.
			if (!hasFocus) {
				if (!mCity.equals(edtTxtCity.getText().toString()) || mStatePosition != state.getSelectedItemPosition()){
					if(timer != null){
						timer.cancel();
						timer = null;
					}
				}
			}
		}
	};

	/**
	 * Prefills city and state from a CurrentLocation, skipping a view that has focus. It passes
	 * getState_id() straight to setSelection and also stores it in mStatePosition.
	 */
	UdroveLocationListener udroveLocationListener = new UdroveLocationListener() {
		
		@Override
		public void OnLocationFound(CurrentLocation currentLocation) {
			if (currentLocation != null) {
				mStatePosition = currentLocation.getState_id();
				mCity = currentLocation.getCity();
				if(!edtTxtCity.isFocused())
					edtTxtCity.setText(mCity);
				if(!state.isFocused())
					state.setSelection(mStatePosition);
			}
		}
	};
}
