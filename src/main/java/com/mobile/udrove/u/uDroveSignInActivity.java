/*
 * Signs a driver in and chooses the first screen after login. On creation it resets shared
 * application state, drops all local tables when the stored version is older than the installed
 * versionCode, and prefills the user ID from preferences. The sign-in button validates the fields.
 * When online it posts a JSON login request through UDroveService, and the reply comes back
 * asynchronously in onServiceComplete. When offline it checks the credentials against the local
 * database instead. A successful online login replaces the stored driver details, copies the
 * signature URL and subscription info into the application object, and opens the home or load
 * management screen.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.SessionManager;
import com.mobile.udrove.util.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class uDroveSignInActivity extends Activity implements UDroveServiceListener{
	
    SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private JSONObject json;
	private static final String TAG = "uDroveSignInActivity";
	public static String registration_Id = "";
	private int chkService = 0;
	private String registrationStatus = "Not yet registered";
	private String broadcastMessage = "No broadcast message";
	TextView tvRegStatusResult;
	TextView tvBroadcastMessage;
	TextView lblMessage;
	AsyncTask<Void, Void, Void> mRegisterTask;
	Context context;
    uDroveApplication udroveapp;
	private EditText userNameEdtTxt, passwordEdtTxt;
    private Button btn_signIn, btn_requestDemo;
    private RelativeLayout screenHeader;
	String userName, password;
	private String existingVersion = null;
	private boolean fromPushNotification = false;
	private String loggedInUserName = null;
	uDroveDataBaseAdapter dbAdapter;
    private SessionManager session;
    IntentFilter gcmFilter;
	
	/**
	 * One listener serves both buttons and dispatches on the clicked view's ID, hiding the soft
	 * keyboard before acting.
	 */
	protected class onclickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
				switch(v.getId()){
					case R.id.signInButton: 	hideKeyBoard(btn_signIn.getWindowToken());
												userName = userNameEdtTxt.getText().toString();
												password = passwordEdtTxt.getText().toString();
												// userName and password are kept in fields rather
												// than locals, because onServiceComplete reads them
												// again when the server reply arrives in order to
												// save the driver record.
												validateUser(userName,password);
												break;
	       			case R.id.requestDemoButton:hideKeyBoard(btn_requestDemo.getWindowToken());
	       										Intent openActivity = new Intent();
	       										openActivity.setAction(Intent.ACTION_VIEW);
	       										openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveRequestDemoActivity");
	       										startActivity(openActivity);
	 											break;	
				}
		   
		}

	}
	
	
	/**
	 * Called when activity start-up is complete 
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udrovesignin);

		udroveapp = (uDroveApplication)getApplication();
        udroveapp.ResetAllApplicationFields();
        session = new SessionManager(getApplicationContext());
		
        userNameEdtTxt = (EditText) findViewById(R.id.edtvu_userId);
        passwordEdtTxt = (EditText) findViewById(R.id.edtvu_userPin);
        
        btn_signIn = (Button) findViewById(R.id.signInButton);
        btn_requestDemo = (Button) findViewById(R.id.requestDemoButton);
        
        onclickListener listener = new onclickListener();
        btn_signIn.setOnClickListener(listener);
        btn_requestDemo.setOnClickListener(listener);

        context = this;
        
	       //Enable the logout check.
	    udroveapp.setCheckLogout(true);
		
		dbAdapter = new uDroveDataBaseAdapter(this);
		tvRegStatusResult = (TextView) findViewById(R.id.txt_regId);
		tvBroadcastMessage = (TextView) findViewById(R.id.txt_status);

		screenHeader = (RelativeLayout) findViewById(R.id.llyt_loginHeader);
		
		// The header colour shows which server DOMAIN_URL points at: purple for staging, red for
		// dev, and the layout default for anything else. The comparison ignores case.
		if(HTTPConstants.DOMAIN_URL.equalsIgnoreCase(HTTPConstants.STAGING_URL)){
			screenHeader.setBackgroundColor(getResources().getColor(R.color.purple));    		
    	}else if(HTTPConstants.DOMAIN_URL.equalsIgnoreCase(HTTPConstants.DEV_URL)){
			screenHeader.setBackgroundColor(getResources().getColor(R.color.red));    				
		}
		if(getIntent() != null && getIntent().getExtras() != null) {
			// getBoolean returns false when the extra is absent, so only an explicit true sends a
			// successful login to the load management screen.
			fromPushNotification = getIntent().getExtras().getBoolean("INTENT_PUSH_NOTIFICATION");
		}
		
		
	       PackageInfo info = null;
	       // versionCode stays 0 if the package lookup fails.
	       int versionCode = 0;
			try {
				info = getPackageManager().getPackageInfo("com.mobile.udrove.u", 0);
				versionCode = info.versionCode;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	       
			dbAdapter.open();
	       
		   prefs = this.getSharedPreferences("com.mobile.udrove", Context.MODE_PRIVATE);
		   editor = prefs.edit();
		   existingVersion = prefs.getString("version", "0");
		   loggedInUserName = prefs.getString("userName", null);

		   // A stored "0" is the default when no version was ever saved, so a first run always
		   // drops the tables. For example, stored "5" with installed versionCode 6 gives 5 < 6,
		   // so the tables are dropped and "6" is put. The put is only written when validateUser
		   // later calls editor.commit().
		   if(existingVersion.equals("0") || Integer.valueOf(existingVersion).intValue() < versionCode) {
			   dbAdapter.dropAllTables();
			   editor.putString("version",""+info.versionCode);
		   }
		   
		   // Prefills the last remembered user ID, or clears the field when none is stored.
		   if(loggedInUserName != null) {
			   userNameEdtTxt.setText(loggedInUserName);
		   }
		   else {
			   userNameEdtTxt.setText("");
		   }
			dbAdapter.close();		   

	   
	   //Set to true for main signin activity.
	   uDroveApplication.fromLoginOrSplash = true;

	}

	
	/**
	 * Both checks run before reporting, so two empty fields give "User ID is required.\nPassword
	 * is required.\n" in one error. Only the trimmed values are sent, stored or authenticated.
	 */
	private void validateUser(String userName, String password) {
		
		String errormsg = "";
		boolean complete = true;

		// check whether the userName is Empty or not
		if (userName == null || userName.trim().length() == 0) {
			complete = false;

			errormsg += "User ID is required."+"\n";
		}
	
		// check whether the password is Empty or not
		if (password == null || password.trim().length() == 0) {
			complete = false;

			errormsg += "Password is required."+"\n";
		}
		
		if(!complete){
		    UIUtils.showError(this,errormsg);
		}
		else{
			
		    String trimmedUserName = userName.trim();
		    String trimmedPassword = password.trim();
		    
		    dbAdapter.open();
		    //Check for existing user name
		    if( dbAdapter.checkDriverExists(trimmedUserName) ){
			    editor.putString("userName", trimmedUserName);
		    }
		   
		    // The commit also writes any version value left pending by onCreate.
		    editor.commit();
		    dbAdapter.close();
		    
			try 
			{
				JSONObject json = new JSONObject();
				
				json.put("time_stamp", HTTPUtil.TodaysDate());
				json.put("userid", trimmedUserName);
				json.put("password", trimmedPassword);
				json.put("application_type", "1");
				// The registration ID comes from SessionManager, where the splash screen stores it
				// after push registration.
				json.put("registration_id", session.getRegistrationdetails());

				JSONObject appData = new JSONObject();
				// These values come from appDataInstance, which the splash screen fills in
				// getAppData.
				appData.put("app_version", uDroveApplication.appDataInstance.getAppVersion());
				appData.put("app_id", uDroveApplication.appDataInstance.getAppID());
				appData.put("app_name", uDroveApplication.appDataInstance.getAppName());
				appData.put("platform", uDroveApplication.appDataInstance.getPlatform());
				appData.put("platform_version", uDroveApplication.appDataInstance.getPlatformVersion());
				appData.put("device_type", uDroveApplication.appDataInstance.getDeviceType());
				appData.put("device_id", uDroveApplication.appDataInstance.getDeviceID());
				
				json.put("app_data", appData);
				
			    udroveapp.setUserid(trimmedUserName);
			    udroveapp.setPassword(trimmedPassword);

			    
			    //check if internet is there or not
			    
			
			    if (AppUtil.isInternetAvailable(context)){
			    	
				    UDroveService serv=null; 
			    	
			    	//Call the service
			       serv = new UDroveService(this,json,this);
				   serv.execute(new String[]{HTTPConstants.LOGIN_URL});
				   
			    }
			    else{
			    	
			    	dbAdapter.open();
			    	// Offline path: the check is made against the locally stored driver data,
			    	// which onServiceComplete writes after an earlier online login.
			    	boolean result = dbAdapter.authenticateUserFromDB(trimmedUserName, trimmedPassword);
			    	dbAdapter.close();
			    	
			    	if(result == true){
				    	Intent openActivity = new Intent();
			    		openActivity.setAction(Intent.ACTION_VIEW);
				    	openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveHomeActivity");
				    	startActivity(openActivity);

				    	// Finishing removes sign-in from the back stack, so Back from home does
				    	// not return here.
				    	this.finish();				    	
			    	}else{
			    		UIUtils.showToastOnTop(context, "Connection to the server not available. Please verify your internet connectivity and try again.");
			    	}
			    	
			    }
			    
			 }
			 catch(JSONException jse)
			 {
				jse.printStackTrace();
			 }
		}
	}

	
	private void hideKeyBoard(IBinder windowToken) {
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
		inputManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		 
	    // Back opens the launcher as a new task and returns true to consume the key. The activity
	    // is not finished, so it stays in its task.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent(Intent.ACTION_MAIN);
        	 intent.addCategory(Intent.CATEGORY_HOME);
        	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	 startActivity(intent);
	        result = true;
	    } else {
	    	result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}

	
	/**
	 * Empty: this screen only acts on the single-argument callback.
	 */
	@Override
	public void onServiceComplete(String posts, String reference) {
		
	}

	
	@Override
	public void onServiceComplete(String posts) {

		// ParseLoginJson's result is split on commas: the first part is the status and the second
		// is the message. For example, "FAIL,Invalid user" shows "Invalid user" in an alert. Any
		// other status is treated as success.
		String[] spilt = HTTPUtil.ParseLoginJson(posts).split(",");
		
		if(spilt[0] != null && spilt[0].equals("FAIL")) {
			ShowAlert(spilt[1]);
		}
		else {
			
			try {
				
				JSONObject jObject = new JSONObject(posts);
				JSONObject headerObject = jObject.getJSONObject("header");
				JSONObject bodyObject = jObject.getJSONObject("body");

				dbAdapter.open();
				
				// All rows are cleared before the insert, so only the latest signed-in driver is
				// kept locally.
				dbAdapter.deleteAllRecords("DRIVER_DETAILS");
				
				// The column order (user, password, signature URL, subscription info, receipt
				// flags) is the one the splash screen reads back by index.
				dbAdapter.insertDriverDetails(userName.trim(), password.trim(), bodyObject.getString("signature_url"), headerObject.getString("subscription_info"),
				bodyObject.getString("fuel_receipt_required"), bodyObject.getString("expense_receipt_required"));					
			
				dbAdapter.authenticateUserFromDB(userName.trim(), password.trim());
			
				dbAdapter.close();
				
				uDroveApplication.setSettingsImageUrl(bodyObject.getString("signature_url"));
				udroveapp.setSignUrl(bodyObject.getString("signature_url"));
				udroveapp.setServiceIds(headerObject.getString("subscription_info"));
							
			   	Intent openActivity = new Intent();
		    	openActivity.setAction(Intent.ACTION_VIEW);
		    	
		    	// A launch from a push notification lands on load management; otherwise it lands
		    	// on the home screen.
		    	if(fromPushNotification) {
					openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveLoadManagementHomeActivity");
		    	}
		    	else {
			    	openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveHomeActivity");
		    	}
			    	
		    	startActivity(openActivity);		
		    	
		    	finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
  						
		}
        
	}
	
		
    /**
     * Shows a non-cancelable alert. The OK button has no listener, so it only dismisses the
     * dialog.
     */
    public void ShowAlert(String Message) { 
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Message).setCancelable(false).setPositiveButton("OK",null).setTitle("Fleet Mobile").setIcon(R.drawable.icon_info);
		
		AlertDialog alert = builder.create();
		alert.show();

	}
    
    
    
}
