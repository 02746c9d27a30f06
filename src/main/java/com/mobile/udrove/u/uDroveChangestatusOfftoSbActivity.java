/*
 * Records a driver's change of duty status to Off Duty or Sleeper Berth. onCreate loads the saved
 * login and the state list from the local database, fills the state spinner, puts the current time
 * in the date field and starts device location updates. While the screen is resumed, a timer asks
 * the server for the driver's location every 6000 ms and prefills city and state, until the user
 * edits those fields. Saving validates the form and builds the request map, then runs the personal
 * use check. Only when personal use is off is the status posted, and an accepted reply stores the
 * status locally and closes the screen.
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

public class uDroveChangestatusOfftoSbActivity extends uDroveParentActivity implements UDroveServiceListener,UDrovePersonalUseServiceListener {
EditText edttxtdate,txtcity;
ImageView status_img;
TextView lblchangestatusofftodr;
HashMap<String, String> data;
/**
 * False means Off Duty, sent as duty_status_type_id "3"; true means Sleeper Berth, sent as "2".
 */
boolean sleeperBerth=false;
private String selectedStateItem;

/**
 * Id of the state picked in the spinner; 0 counts as no state chosen and fails validation.
 */
private int intselectedStateItem=0;
String[] stateNames,stateCodes;
int[] stateIds;
int currentdutystatus;
private uDroveDriverStatus driverstatus=null;
Spinner state;
EditText edttxtodometer,edtTxtCity;
boolean validateodometerfield=false;
JSONObject json;
LocationHandler mLocationHandler = new LocationHandler();
Location mLocation;
LocationManager locationManager;
/**
 * Coordinates from the server location reply; when both are present and not "0.0", they are sent
 * instead of the device fix.
 */
private String gps_latitude = null, gps_longitude = null;
String gpslat_start = null, gpslon_start = null;
/**
 * City last applied from a location reply; the fields are compared with it to tell a user edit
 * from an automatic fill.
 */
private String mCity = "";
/**
 * Spinner position last applied from a location reply, compared with the current selection the
 * same way as mCity.
 */
private int mStatePosition = 0;
TextView tv;
ArrayList<State> states;
uDroveApplication udroveapp;
uDroveDataBaseAdapter dbAdapter;
TimerTask doAsynchronousTask;
final Handler handler = new Handler();
/**
 * Polling timer created in onResume; null means polling is stopped.
 */
Timer timer;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.changestatusoftosb);
	tv = (TextView) findViewById(R.id.txtdutyhours);
	txtcity = (EditText) findViewById(R.id.txtcity);
	udroveapp =(uDroveApplication) getApplication();
	lblchangestatusofftodr=(TextView) findViewById(R.id.txt_changestatusofftodr);
	dbAdapter= new uDroveDataBaseAdapter(this);
	dbAdapter.open();
	currentdutystatus = dbAdapter.getCurrentDutyStatus();
	MetaDataModel StateModal=dbAdapter.getStatesList();
	try {
		// Columns read in order: user id, password, an image URL also stored as the sign URL, and
		// service ids.
		Cursor cur=dbAdapter.getDriverDetails();
		if (cur!=null&&cur.getCount()>0) {
			System.out.println("LOGINTAG:SplashScreen didAlreadyLoggedIn() cursor details"+cur.getString(0));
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
	dbAdapter.close();
	// Built in the same order as stateNames, so an index found by getLocationPosition is also a
	// spinner position.
	states = new ArrayList<State>();
	if(StateModal!=null){

		stateIds=StateModal.getIdList();
		stateNames=StateModal.getNameList();
		stateCodes=StateModal.getCodeList();
	for(int i=0;i<StateModal.getIdList().length;i++){
		State s=new State();
		s.setStateId(StateModal.getIdList()[i]);
		s.setStateName(StateModal.getNameList()[i]);
		s.setStateCode(StateModal.getCodeList()[i]);
		states.add(s);
	}
	}
		
	Header header=(Header)findViewById(R.id.common_header_button);
	header.initHeader(this);
	
	edttxtdate=(EditText) findViewById(R.id.txtdatetime);
	if (getIntent()!=null&&getIntent().getExtras()!=null) {
		// The extra "offdutybutton" gives Off Duty. Any other value selects Sleeper Berth. With no
		// extras the label is unchanged and sleeperBerth stays false, which means Off Duty.
		if (getIntent().getExtras().getString("changestatuscamefrom").equals("offdutybutton")) {
			lblchangestatusofftodr.setText("Change Status to Off Duty");
		}
		else {
			sleeperBerth=true;
			lblchangestatusofftodr.setText("Change Status to Sleeper Berth");
		}
	}
	// Also registers mLocationHandler for updates. onDestroy() unregisters it, so locationManager
	// must be set by this call first.
	mLocation = getLocation();
	
	onclickListener listener=new onclickListener();
	findViewById(R.id.changedutystatussaveButton).setOnClickListener(listener);
	state=(Spinner)findViewById(R.id.statespineer);
	state.setFocusable(true);
	state.setFocusableInTouchMode(true);
	// Spinner positions follow stateNames, so onItemSelected can index stateIds with the same
	// position.
	ArrayAdapter<String> adapter1=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,stateNames);
	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	state.setAdapter(adapter1);
	state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			selectedStateItem=stateNames[arg2];
			intselectedStateItem=stateIds[arg2];
			 	
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	});

	Calendar c = Calendar.getInstance();
	
	// Starts the date field at the current time; the slider dialog can replace it.
	updateDateDisplay();
	edtTxtCity = (EditText) findViewById(R.id.txtcity);
	// Both fields share one listener, so leaving either one after an edit stops location polling.
	edtTxtCity.setOnFocusChangeListener(focusChangeListener);
	state.setOnFocusChangeListener(focusChangeListener);
	edttxtdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DATETIMESELECTOR_ID);
				
			}
		});
}
/**
 * Linear search for a state code; returns 0 when no code matches, which selects the first spinner
 * entry.
 */
public int getLocationPosition(String cur_state_code){
	for(int i=0;i<states.size();i++){
			if(cur_state_code.equals(states.get(i).getStateCode())){
					return i;
			}
		
	}
	return 0;
	
}
/**
 * Collects every missing field into one message, so an empty city with no state shows two lines;
 * the request goes out only when all three checks pass.
 */
private void validatedutystatus(String city,String state,String datetime,String odometer_offduty,String remarks) {
	boolean complete=true;
	String errormsg="";
	 if(city==null||city.trim().length()==0){
			complete=false;
			errormsg+="City is required."+"\n";
		 }

		 if(intselectedStateItem==0){
			 complete=false;
			 errormsg+="State is required."+"\n";
		 }
		 if(datetime==null||datetime.trim().length()==0){
			 complete=false;
			 errormsg+="Date Time is required."+"\n";
		 }
	if(!complete){
		UIUtils.showError(this, errormsg);
	}else{
		if (mLocation != null) {
			gpslat_start = String.valueOf(mLocation.getLatitude());
			gpslon_start = String.valueOf(mLocation.getLongitude());
		} else {
			gpslat_start = "";
			gpslon_start = "";
		}
		// A coordinate of exactly "0.0" is treated as no fix and sent as an empty string.
		if (gpslat_start.equals("0.0")||gpslon_start.equals("0.0")) {
			gpslat_start="";
			gpslon_start="";
		}
		// Kept in a field because onPersonalUseStatus posts this same map once the personal use
		// check returns.
		data = new HashMap<String, String>();
		if (sleeperBerth==true) {
			data.put("duty_status_type_id", "2");
		}
		else {
			data.put("duty_status_type_id", "3");
		}
		data.put("time_stamp", HTTPUtil.TodaysDate());
		data.put("duty_date_time", datetime);
		data.put("userid", udroveapp.getUserid());
		data.put("password", udroveapp.getPassword());
		data.put("city", city);
		data.put("state_id",String.valueOf(intselectedStateItem));
		data.put("odometer", odometer_offduty);
		data.put("remarks", remarks);
		// prefer coordinates from the location service, fall back to the device location
		if (gps_latitude!=null&&!gps_latitude.equals("0.0")&&gps_longitude!=null&&!gps_longitude.equals("0.0")) {
			data.put("latitude",gps_latitude);
			data.put("longitude",gps_longitude);
		}else {
		data.put("latitude",gpslat_start);
		data.put("longitude",gpslon_start);
		}
		// Runs the personal use check first; its result arrives in onPersonalUseStatus, which
		// decides whether the status is posted.
		UDrovePersonalUseService personalUseService = 	new UDrovePersonalUseService(uDroveChangestatusOfftoSbActivity.this,uDroveChangestatusOfftoSbActivity.this, udroveapp);
		personalUseService.execute();
		
		
	}
	
}
/**
 * The slider opens at the current time and reports the chosen value to mDateTimeSetListener.
 */
@Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    final Calendar c = Calendar.getInstance();
    switch(id) {
    case DATETIMESELECTOR_ID:
        dialog = new DateTimeSlider(this, mDateTimeSetListener, c);
        break;

    default:
        dialog = null;
        break;
    }
    return dialog;
}

	/**
	 * Writes the current time as "MM-dd-yyyy HH:mm" followed by the string from
	 * AppUtil.getTimeZoneString().
	 */
	private void updateDateDisplay() {
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm");
        final String formattedDate = dateFormat.format(c.getTime());
		edttxtdate.setText(new StringBuilder()
    	.append(formattedDate).append(AppUtil.getTimeZoneString()));
	}
	
	// the callback received when the user "sets" the date and time in the dialog
	private DateSlider.OnDateSetListener mDateTimeSetListener =
		new DateSlider.OnDateSetListener() {
	public void onDateSet(DateSlider view, Calendar selectedDate) {
	    // update the date field, rounding the minute down to the slider interval
		int currentminute = selectedDate.get(Calendar.MINUTE);
    	// Integer division drops the remainder; with an interval of 15, minute 37 gives 37/15 = 2,
    	// so 2*15 = 30.
    	int roundedminute = (currentminute / DateTimeSlider.MINUTEINTERVAL) * DateTimeSlider.MINUTEINTERVAL;
		// Same month-day-year hour:minute layout as updateDateDisplay, but without the time zone
		// suffix.
		edttxtdate.setText(String.format("%tm-%td-%tY %tH:%02d", selectedDate, selectedDate,selectedDate,selectedDate,roundedminute));
	}
	};
	static final int DATETIMESELECTOR_ID = 5;

	
protected class onclickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		switch(v.getId()){
		case R.id.changedutystatussaveButton:
			
			// Values are read from the views at click time, so edits made after any automatic fill
			// are the ones sent.
			String city=((EditText)findViewById(R.id.txtcity)).getText().toString();
			String datetime=((EditText)findViewById(R.id.txtdatetime)).getText().toString();
			String odometer_offduty=((EditText)findViewById(R.id.txtodometer)).getText().toString();
			String remarks=((EditText)findViewById(R.id.txtremarks)).getText().toString();
			validatedutystatus(city, selectedStateItem, datetime, odometer_offduty, remarks);
			break;
		
		}
		
	}

	
}
				@Override
				public void onServiceComplete(String posts) {
					// Fields of the reply: [0] status (or "FAIL"), [1] message, [2] flag. Only a
					// flag of "false" continues. Any other flag shows the subscription message. A
					// "FAIL" with "false" shows the message as an error and leaves the screen open.
					String[] spilt=HTTPUtil.ParseJson(posts).split(",");
					if(spilt[2]!=null&&spilt[2].equalsIgnoreCase("false"))
					{
					if(!(spilt[0].equals("FAIL"))){
						// The status is written to the local database before the toast and
						// finish().
						insertNewDutyStatusintoDB();
					Toast.makeText(uDroveChangestatusOfftoSbActivity.this,spilt[1],Toast.LENGTH_SHORT).show();
					
						finish();
					}else{
						UIUtils.showServiceError(this, spilt[1]);
					}
					}else{
						UIUtils.showSubscriptionChangedMessage(uDroveChangestatusOfftoSbActivity.this);
					}
	
				}

				

				@Override
				public void onServiceComplete(String posts, String reference) {
				if(posts!=null){
						
						// Reply fields used: [0] status or "FAIL", [1] city, [2] state code, [3]
						// latitude, [4] longitude.
						String[] split=HTTPUtil.ParseLocationJson(posts).split(",");
						
						if(!(split[0].equals("FAIL"))){
							// The spinner is changed only while it still shows the last server
							// value, so a state the user picked is kept.
							if(state.getSelectedItemPosition() == mStatePosition)
								state.setSelection(getLocationPosition(split[2]));
							// Same rule for the city: text the user typed is not overwritten.
							if(txtcity.getText().toString().equals(mCity))
								txtcity.setText(split[1]);
							// The focus listener compares mStatePosition with
							// getSelectedItemPosition().
							mStatePosition = getLocationPosition(split[2]);
							mCity = split[1];
							gps_latitude = split[3];
							gps_longitude = split[4];
						
						}
					}
				
				}
				/**
				 * Saves the new status with duty hours "0" under today's date, then calls
				 * LocationHelperService.updateLocationService.
				 */
				public void insertNewDutyStatusintoDB(){
		            JSONObject json_req = new JSONObject();
					try {
						if(sleeperBerth==true){
			            json_req.put("duty_status_type_id", "2");    
						}else{
						json_req.put("duty_status_type_id", "3");
						}
						json_req.put("duty_date_time", ((EditText)findViewById(R.id.txtdatetime)).getText().toString());
			            json_req.put("duty_hours", "0");
			            json_req.put("remarks", ((EditText)findViewById(R.id.txtremarks)).getText().toString());
			            dbAdapter.open();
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
					 // Polling starts again on every resume, and onPause stops it, so the timer
					 // only runs while the screen is visible.
					 scheduleTimerTask();
					try {
						 // Refreshes the remaining drive time shown in the header text.
						 String avhrs=AppUtil.getUpdatedAvailableDriveTime(uDroveChangestatusOfftoSbActivity.this,tv);
					        tv.setText(avhrs);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				protected void onDestroy() {
					// Stops the location updates registered in getLocation when the activity is
					// destroyed.
					locationManager.removeUpdates(mLocationHandler);
					super.onDestroy();
				}
				@Override
				public void onPersonalUseStatus(boolean result, boolean personalUse,String message) {
					if(result){
						dbAdapter.open();
							dbAdapter.updatePersonalConveyance(String.valueOf(personalUse));
						dbAdapter.close();
						if(personalUse){
							UIUtils.showPersonalUseFlagEnabledPrompt(uDroveChangestatusOfftoSbActivity.this, "Personal Conveyance is \"ON\". Turn OFF,to perform this action");
							
						}else{
							final UDroveService serv = new UDroveService(uDroveChangestatusOfftoSbActivity.this, data, uDroveChangestatusOfftoSbActivity.this);
							serv.execute(HTTPConstants.DRIVER_STATUS_URL);
						
							
						}
					}else{
						UIUtils.showServiceError(uDroveChangestatusOfftoSbActivity.this, message);
					}
					
				}
				/**
				 * Sends only a timestamp and the saved credentials to GET_LOCATION, with
				 * "location" as the second execute parameter.
				 */
				public void callLocationService() {
					json = new JSONObject();
					try {
						json.put("time_stamp", HTTPUtil.TodaysDate());
						json.put("userid", udroveapp.getUserid());
						json.put("password", udroveapp.getPassword());
						UDroveService serv = new UDroveService(uDroveChangestatusOfftoSbActivity.this, json, uDroveChangestatusOfftoSbActivity.this, false);
						String[] params = new String[] { HTTPConstants.GET_LOCATION, "location" };
						serv.execute(params);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
				
				@Override
				protected void onPause() {
					// Nulling the timer lets the focus listener and the next onResume see that
					// polling is stopped.
					if(timer!=null){
						timer.cancel();
						timer=null;
					}
					super.onPause();
				}
				private void scheduleTimerTask() {
					// The TimerTask runs on the timer's own thread. handler.post moves each
					// request onto the thread that created the handler, which is the thread that
					// built the activity.
					doAsynchronousTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// Exceptions thrown here are dropped, so a failed request
										// does not cancel the timer.
										callLocationService();
									} catch (Exception e) {
										
									}
								}
							});
						}
					};
					timer = new Timer();
					// A delay of 0 sends the first request at once, then one every 6000 ms.
					timer.schedule(doAsynchronousTask, 0, 6000);
				}
				private Location getLocation() {
					// Set before the try block, so locationManager exists for onDestroy even when
					// no provider is registered.
					if(locationManager==null)
						locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					
					Location gpslocation = null, networkLocation = null;
					
					try {
						Criteria crit = new Criteria();
						crit.setAccuracy(Criteria.ACCURACY_FINE);
						// Asks for the best enabled provider with fine accuracy. Updates are then
						// requested every 2000 ms or 3 m, from GPS when it is chosen and enabled,
						// otherwise from the network provider if enabled.
						String best_provider = locationManager.getBestProvider(crit, true);
						// With no usable provider nothing is registered and both locations stay
						// null, so the method returns null.
						if(best_provider != null && !best_provider.equals("")) {
							if (best_provider.equals("gps") && locationManager.isProviderEnabled("gps")) {
								locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3, mLocationHandler);
								gpslocation = locationManager.getLastKnownLocation("gps");
							} else if (locationManager.isProviderEnabled("network")) {
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 3, mLocationHandler);
								networkLocation = locationManager.getLastKnownLocation("network");
							}
						}
				} catch(java.lang.IllegalArgumentException e) {
					// provider unavailable; use whatever was found so far
				}
				
				// pick the most recent of the known locations
				if (gpslocation == null && networkLocation == null) {
					return null;
				} else if (gpslocation != null
						&& networkLocation != null) {
					// When both fixes exist, the one with the later timestamp wins; on equal times
					// the GPS fix is returned.
					if (gpslocation.getTime() < networkLocation
							.getTime()) {
						return networkLocation;
					} else {
						return gpslocation;
					}

				} else {
					if (gpslocation == null)
						return networkLocation;
					else if (networkLocation == null)
						return gpslocation;
				}
				return null;
				}
				/**
				 * Fills the city and state fields from a found location unless the user is editing
				 * one of them; getState_id() is used directly as the spinner position.
				 */
				UdroveLocationListener udroveLocationListener = new UdroveLocationListener() {
					
					@Override
					public void OnLocationFound(CurrentLocation currentLocation) {
						if(currentLocation!=null){
							mStatePosition = currentLocation.getState_id();
							mCity = currentLocation.getCity();
							if (!edtTxtCity.isFocused())
								edtTxtCity.setText(mCity);
							if (!state.isFocused())
								state.setSelection(mStatePosition);
						}
						
					}
				};
				/**
				 * When the city or state field loses focus and either differs from the last server
				 * values, polling stops until the next onResume, so later replies cannot overwrite
				 * the user's entry.
				 */
				private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

			        public void onFocusChange(View v, boolean isFocused) {
			            if (!isFocused) {
			            	if((!mCity.equals(edtTxtCity.getText().toString()) || mStatePosition != state.getSelectedItemPosition())&&timer!=null){
	                			timer.cancel();
	                			timer = null;
			            	}
			            }
			        }
			    };
}
