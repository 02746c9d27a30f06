/*
 * Screen where the driver records a change to driving duty status. onCreate copies stored driver
 * credentials and the state list from the local database, fills the state spinner and registers
 * for device location updates. While the screen is resumed, a Timer asks the location service for
 * city and state every 6 seconds, and the replies fill the form until the driver edits city or
 * state by hand, which stops the polling. Save validates the form, builds the request map in data
 * and runs the personal-use check first; the status is posted only when personal use is off. A
 * successful post is stored locally and the screen closes.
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
 * Implements both service listeners: the one-argument onServiceComplete takes the status reply,
 * the two-argument one the location reply, and onPersonalUseStatus takes the personal-use check.
 */
public class uDroveChangestatusDrivingActivity extends uDroveParentActivity
implements UDroveServiceListener, UDrovePersonalUseServiceListener {

	/**
	 * Holds the spinner's display name, while intselectedStateItem holds the matching id;
	 * validation reads only the id and treats 0 as no state chosen.
	 */
	private String selectedStateItem;
	/**
	 * Passed to showDialog by the date field and matched again in onCreateDialog.
	 */
	static final int DATETIMESELECTOR_ID = 5;
	EditText edttxtdate;

	EditText edtTxtCity;
	Spinner state;
	/**
	 * Parallel arrays from MetaDataModel, indexed by spinner position, so position i maps to
	 * stateNames[i], stateCodes[i] and stateIds[i].
	 */
	String[] stateNames;
	String[] stateCodes;
	int[] stateIds;

	int currentdutystatus;
	TextView tv;
	EditText txtcity;
	uDroveApplication udroveapp;
	/**
	 * Non-null only while polling; set by scheduleTimerTask and cleared by onPause or by the focus
	 * listener.
	 */
	Timer timer;
	ImageView status_img;
	TimerTask doAsynchronousTask;
	/**
	 * Built by validatedutystatus and read later in onPersonalUseStatus, so validation must have
	 * run before that callback sends it.
	 */
	HashMap<String, String> data;
	private int intselectedStateItem = 0;
	private uDroveDriverStatus driverstatus = null;
	/**
	 * Registered for updates in getLocation and removed in onDestroy.
	 */
	LocationHandler mLocationHandler = new LocationHandler();
	LocationManager locationManager;
	/**
	 * Coordinates from the latest location-service reply; when both are set and not "0.0" they
	 * take priority over the device fix.
	 */
	private String gps_latitude = null;
	private String gps_longitude = null;
	String gpslat_start = null;
	String gpslon_start = null;
	/**
	 * mCity and mStatePosition keep the last values the location reply wrote into the form, so a
	 * difference from the current fields shows a hand edit.
	 */
	private String mCity ="";
	private int mStatePosition = 0;
	/**
	 * Device fix taken once in onCreate and not refreshed afterwards.
	 */
	Location mLocation;
	ArrayList<State> states;
	JSONObject json;
	uDroveDataBaseAdapter dbAdapter;
	/**
	 * Created on the UI thread, so runnables posted from the timer thread run there.
	 */
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changestatustodr);
		tv = (TextView) this.findViewById(R.id.txtdutyhours);
		txtcity = (EditText) this.findViewById(R.id.txtcity);
		udroveapp = (uDroveApplication) getApplication();
		dbAdapter = new uDroveDataBaseAdapter(this);
		dbAdapter.open();
		currentdutystatus = dbAdapter.getCurrentDutyStatus();
		MetaDataModel stateModal = dbAdapter.getStatesList();
		// Copies the stored login into the application object so later requests can send userid
		// and password; cursor column 2 feeds both the settings image URL and the sign URL.
		try {
			Cursor cur = dbAdapter.getDriverDetails();
			if (cur != null && cur.getCount() > 0) {
				System.out
				.println("LOGINTAG:SplashScreen didAlreadyLoggedIn() cursor details"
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
		// Closed here; each later write reopens and closes the adapter around its own call.
		dbAdapter.close();
		states = new ArrayList<State>();
		// The State list is built in the same order as the arrays, so an index from
		// getLocationPosition is also a spinner position.
		if(stateModal!=null){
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
		Header header = (Header) findViewById(R.id.common_header_button);
		header.initHeader(this);
		// Besides returning a last known fix, getLocation sets locationManager and registers
		// mLocationHandler, and onDestroy depends on both.
		mLocation = getLocation();
		onclickListener listener = new onclickListener();
		findViewById(R.id.changedutystatussaveButton).setOnClickListener(
				listener);
		state = (Spinner) findViewById(R.id.statespineer);
		state.setFocusable(true);
		state.setFocusableInTouchMode(true);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, stateNames);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		state.setAdapter(adapter1);
		state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedStateItem = stateNames[position];
				intselectedStateItem = stateIds[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		edtTxtCity = (EditText) findViewById(R.id.txtcity);
		// City and state share one focus listener, so leaving either one after a hand edit stops
		// the polling.
		edtTxtCity.setOnFocusChangeListener(focusChangeListener);
		state.setOnFocusChangeListener(focusChangeListener);
		edttxtdate = (EditText) findViewById(R.id.txtdatetime);
		// Prefills the current time in MM-dd-yyyy HH:mm form, followed by the time-zone string
		// from AppUtil.
		updateDateDisplay();

		edttxtdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATETIMESELECTOR_ID);
			}
		});
	}



	/**
	 * Linear search by state code; with no match it returns position 0, the first entry, so
	 * callers always get a valid index.
	 */
	public int getLocationPosition(String cur_state_code) {
		for (int i = 0; i < states.size(); i++) {
			if (cur_state_code.equals(states.get(i).getStateCode())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Collects every missing-field message into one error instead of stopping at the first; the
	 * state is checked through intselectedStateItem.
	 */
	private void validatedutystatus(String city, String state,
			String datetime, String powerunit, String remarks) {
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
			UIUtils.showError(this, errormsg);
		} else {
			// Fallback coordinates from the device fix; a "0.0" latitude or longitude clears both,
			// so a fix at 0.0, 12.5 is sent as empty strings.
			if (mLocation != null) {
				gpslat_start = String.valueOf(mLocation.getLatitude());
				gpslon_start = String.valueOf(mLocation.getLongitude());
			} else {
				gpslat_start = "";
				gpslon_start = "";

			}
			if (gpslat_start.equals("0.0") || gpslon_start.equals("0.0")) {
				gpslat_start = "";
				gpslon_start = "";
			}
			// duty_status_type_id is fixed at "1" for this screen and odometer is sent as null.
			data = new HashMap<String, String>();
			data.put("time_stamp", HTTPUtil.TodaysDate());
			data.put("duty_date_time", datetime);
			data.put("userid", udroveapp.getUserid());
			data.put("password", udroveapp.getPassword());
			data.put("city", city);
			data.put("state_id", String.valueOf(intselectedStateItem));
			data.put("duty_status_type_id", "1");
			data.put("odometer", null);
			data.put("remarks", remarks);
			// Location-service coordinates win only when both are non-null and neither is "0.0";
			// otherwise the device-fix values or empty strings from above are sent.
			if (gps_latitude != null && !gps_latitude.equals("0.0")
					&& gps_longitude != null && !gps_longitude.equals("0.0")) {
				data.put("latitude", gps_latitude);
				data.put("longitude", gps_longitude);
			} else {
				data.put("latitude", gpslat_start);
				data.put("longitude", gpslon_start);
			}
			// Nothing is posted yet; the status request waits for the personal-use result in
			// onPersonalUseStatus.
			UDrovePersonalUseService serv = new UDrovePersonalUseService(this,
					this, udroveapp);
			serv.execute();
		}
	}

	/**
	 * Reads city, date and remarks from the views at click time.
	 */
	protected class onclickListener implements View.OnClickListener {

		public void onClick(View v) {
			new Intent().setAction(Intent.ACTION_VIEW);
			switch (v.getId()) {
			case R.id.changedutystatussaveButton:
				String city = ((EditText) findViewById(R.id.txtcity)).getText()
						.toString();
				String datetime = ((EditText) findViewById(R.id.txtdatetime))
						.getText().toString();
				String remarks = ((EditText) findViewById(R.id.txtremarks))
						.getText().toString();
				validatedutystatus(city, selectedStateItem, datetime,
						"powerunit", remarks);
				break;
			default:
			}
		}
	}

	/**
	 * The Activity keeps the dialog built on the first showDialog, so the slider starts at the
	 * time of that first call; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		DateTimeSlider dialog = null;
		Calendar c = Calendar.getInstance();

		switch (id) {
		case DATETIMESELECTOR_ID:
			dialog = new DateTimeSlider(this, mDateTimeSetListener, c);
			break;
		}
		return dialog;
	}

	private DateSlider.OnDateSetListener mDateTimeSetListener = new DateSlider.OnDateSetListener() {

		public void onDateSet(DateSlider view, Calendar selectedDate) {

			// update the dateText view with the corresponding date, minutes rounded down to the slider interval
			int remainder = 0;
			// With an interval of 5, minute 47 gives remainder 2 and then 45, so the field shows
			// the minute rounded down.
			remainder = (selectedDate.get(Calendar.MINUTE))
					% DateTimeSlider.MINUTEINTERVAL;
			remainder = (selectedDate.get(Calendar.MINUTE)) - remainder;

			// Unlike updateDateDisplay, no time-zone suffix is appended here.
			edttxtdate.setText(String.format("%tm-%td-%tY %tH:%02d",
					selectedDate, selectedDate, selectedDate, selectedDate,
					remainder));
		}
	};

	private void updateDateDisplay() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
		String formattedDate = dateFormat.format(c.getTime());
		edttxtdate.setText(formattedDate + AppUtil.getTimeZoneString());
	}

	public void onServiceComplete(String posts) {

		// Expects at least three comma-separated fields in the parsed reply.
		String[] spilt = HTTPUtil.ParseJson(posts).split(",");

		// The third field of the parsed reply must be "false" to continue; any other value shows
		// the subscription-changed message instead. A first field of "FAIL" shows the second field
		// as an error and the screen stays open. Otherwise the status is stored locally, the second
		// field is toasted and the screen closes.
		if (spilt[2] != null && spilt[2].equalsIgnoreCase("false")) {
			if (spilt[0] != null && spilt[0].equals("FAIL")) {
				UIUtils.showServiceError(this, spilt[1]);

			} else {
				insertNewDutyStatusintoDB();
				Toast.makeText(uDroveChangestatusDrivingActivity.this,
						spilt[1], Toast.LENGTH_SHORT).show();
				finish();
			}
		}else{
			UIUtils.showSubscriptionChangedMessage(uDroveChangestatusDrivingActivity.this);
		}
	}

	/**
	 * Handles the location reply. A null reply or a FAIL first field leaves the form and the saved
	 * values unchanged.
	 */
	public void onServiceComplete(String posts, String reference) {
		if (posts != null) {
			String[] split = HTTPUtil.ParseLocationJson(posts).split(",");
			if (split[0] != null && split[0].equals("FAIL")) {

			} else {

				// Fields of the parsed location reply are used by index: 1 is the city, 2 the
				// state code, 3 and 4 the latitude and longitude. mStatePosition keeps the spinner
				// position, because the focus listener compares it with
				// getSelectedItemPosition(). A city or state that the driver has changed since the
				// last reply is left as it is.
				if (state.getSelectedItemPosition() == mStatePosition)
					state.setSelection(this.getLocationPosition(split[2]));
				if (txtcity.getText().toString().equals(mCity))
					txtcity.setText(split[1]);
				// Saved after the checks above, so the next reply can compare the form against
				// what this reply wrote.
				mStatePosition = this.getLocationPosition(split[2]);
				mCity = split[1];
				gps_latitude = split[3];
				gps_longitude = split[4];
			}
		}
	}

	/**
	 * Rereads date and remarks from the views, stores duty_hours as "0" under today's date key,
	 * then refreshes the location helper service.
	 */
	public void insertNewDutyStatusintoDB() {
		JSONObject json_req = new JSONObject();
		try {
			json_req.put("duty_status_type_id", "1");
			json_req.put("duty_date_time", ((EditText) findViewById(R.id.txtdatetime)).getText()
					.toString());
			json_req.put("duty_hours", "0");
			json_req.put("remarks", ((EditText) findViewById(R.id.txtremarks)).getText()
					.toString());
			dbAdapter.open();	
			dbAdapter.insertDutyStatuses(json_req, HTTPUtil.TodayDateOnly());
			dbAdapter.close();
			LocationHelperService.updateLocationService(getApplicationContext());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts polling on each resume; onPause cancels it, so only one timer runs at a time. The
	 * available drive time is also refreshed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		scheduleTimerTask();
		try {
			String avhrs = AppUtil.getUpdatedAvailableDriveTime(this, tv);
			tv.setText(avhrs);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// locationManager is set by getLocation in onCreate; removing updates here stops
		// mLocationHandler once the screen is destroyed.
		locationManager.removeUpdates(mLocationHandler);
		super.onDestroy();
	}

	/**
	 * Stores the returned personal-use flag first. While it is on, the driver is prompted to turn
	 * it off; when it is off, data is posted to the driver status URL.
	 */
	@Override
	public void onPersonalUseStatus(boolean result, boolean personaluseStatus, String message) {
		if (result) {
			dbAdapter.open();
			dbAdapter.updatePersonalConveyance(String
					.valueOf(personaluseStatus));
			dbAdapter.close();
			if (personaluseStatus) {
				UIUtils.showPersonalUseFlagEnabledPrompt(this, "Personal Conveyance is \"ON\". Turn OFF,to perform this action");
			} else {
				UDroveService serv = new UDroveService(
						uDroveChangestatusDrivingActivity.this, data,
						uDroveChangestatusDrivingActivity.this);
				String[] params = new String[1];
				params[0] = HTTPConstants.DRIVER_STATUS_URL;
				serv.execute(params);
			}
		} else {
			UIUtils.showServiceError(this, message);
		}
	}

	/**
	 * Sends the timestamp and credentials; the extra "location" parameter sets this request apart
	 * from the status post, which passes only a URL.
	 */
	public void callLocationService() {
		json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			UDroveService serv = new UDroveService(this, json, this, false);
			String[] params = new String[2];
			params[0] = HTTPConstants.GET_LOCATION;
			params[1] = "location";
			serv.execute(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Stops the location polling once the user edits city or state by hand.
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Acts only when focus leaves; for example, if the reply wrote city "A" and the driver
			// typed "B", leaving the field cancels the timer for the rest of this resume.
			if (!hasFocus) {
				if (!mCity.equals(edtTxtCity.getText().toString())
						|| mStatePosition != state.getSelectedItemPosition()) {
					if(timer!=null){
						timer.cancel();
						timer =null;
					}
				}
			}
		}
	};

	/**
	 * Fills city and state from a CurrentLocation, skipping whichever field has focus so that
	 * typing is not overwritten.
	 */
	UdroveLocationListener udroveLocationListener = new UdroveLocationListener() {
		@Override
		public void OnLocationFound(CurrentLocation currentLocation) {
			if (currentLocation != null) {
				mStatePosition = currentLocation.getState_id();
				mCity = currentLocation.getCity();
				if (!edtTxtCity.isFocused()) {
					edtTxtCity.setText(mCity);
				}
				if (!state.isFocused()) {
					state.setSelection(mStatePosition);
				}
			}
		}
	};

	/**
	 * A cancelled Timer cannot be rescheduled, which is why scheduleTimerTask creates a new one on
	 * each resume.
	 */
	@Override
	protected void onPause() {
		if(timer!=null){
			timer.cancel();
			timer =null;
		}
		super.onPause();

	}

	/**
	 * The TimerTask runs on the timer's own thread and posts to the UI thread; the first call runs
	 * at once, then every 6000 ms, and exceptions from callLocationService are dropped.
	 */
	private void scheduleTimerTask() {
		doAsynchronousTask = new TimerTask() {
			@Override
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
		timer.schedule(doAsynchronousTask, 0, 6000);

	}


	/**
	 * Chooses the best enabled provider for fine accuracy: GPS when that is the best choice and it
	 * is enabled, otherwise the network provider if enabled. It registers updates every 2000 ms or
	 * 3 m and returns that provider's last known fix, which may be null.
	 */
	private Location getLocation() {
		Location location = null;
		boolean exception = false;
		Location gpslocation = null;
		Location networkLocation = null;

		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);
		}

		try {
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_FINE);
			String best = locationManager.getBestProvider(crit, true);

			// No enabled provider matches the criteria, so there is no fix to return.
			if (best == null || best.equals("")) {
				return null;
			} else if (best.equals("gps")
					&& locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 2000, 3, mLocationHandler);
				gpslocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				return gpslocation;
			} else if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 2000, 3,
						mLocationHandler);
				networkLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				return networkLocation;
			}

		} catch (IllegalArgumentException e) {
			exception = true;

		}

		if (!exception) {
			exception = false;

			if (gpslocation == null && networkLocation == null) {
				return null;
			} else if (gpslocation != null && networkLocation != null) {
				if (gpslocation.getTime() < networkLocation.getTime()) {
					return networkLocation;
				} else {
					return gpslocation;
				}
			} else if (gpslocation == null) {
				return networkLocation;
			} else {
				return gpslocation;
			}

		}

		return location;
	}



}
