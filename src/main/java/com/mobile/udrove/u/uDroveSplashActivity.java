/*
 * Shows the splash screen while the app registers for GCM push messages and stores the
 * registration ID in SessionManager for the later login request. It also fills appDataInstance
 * with app and device details. Both steps run synchronously in onCreate, so they finish before the
 * 2-second delayed task starts. That task sends an already logged-in user who is online straight
 * to home, with credentials reloaded from the database, and everyone else to sign-in. While the
 * screen is alive, a receiver registered in onResume shows DISPLAY_MESSAGE_ACTION broadcasts as
 * toasts.
 */
package com.mobile.udrove.u;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.gcm.Config;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.SessionManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class uDroveSplashActivity extends Activity {
	
	private static final String TAG = "uDroveSplashActivity";
	protected boolean _active = true;
	protected static boolean register = true;
	private String registrationStatus = "Not yet registered";
	private String broadcastMessage = "No broadcast message";
	uDroveApplication udroveapp;
    uDroveDataBaseAdapter dbAdapter;
    IntentFilter gcmFilter;
    public static String registration_Id = "";
    private SessionManager session;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	        
	    session = new SessionManager(getApplicationContext());
	    uDroveApplication.fromLoginOrSplash = true;

	    gcmFilter = new IntentFilter();
		gcmFilter.addAction(Config.DISPLAY_MESSAGE_ACTION);

        // Runs first so the registration ID is in the session before any sign-in request reads it.
        registerClient();
        
        
		 Handler handler = new Handler(); 
		    // The task is posted to the main-thread handler and runs 2000 ms after onCreate.
		    handler.postDelayed(new Runnable() { 
		    public void run() { 
		    	// Back during the splash finishes it; then nothing more is opened.
		    	if (isFinishing())
		    		return;

				udroveapp = (uDroveApplication)getApplication();
		        udroveapp.ResetAllApplicationFields();

		        dbAdapter = new uDroveDataBaseAdapter(uDroveSplashActivity.this);
		        dbAdapter.open();
		        
		        // Both conditions are required. An offline user always goes to sign-in, where
		        // offline database authentication is available.
		        if(dbAdapter.didAlreadyLoggedIn() && AppUtil.isInternetAvailable(uDroveSplashActivity.this)) {
		        	
			        
					try {
						// Column indexes follow the insertDriverDetails order used at sign-in: 0
						// user ID, 1 password, 2 signature URL, 3 subscription info.
						Cursor cur = dbAdapter.getDriverDetails();
						
						if(cur != null && cur.getCount() > 0) {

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
					
			        	Intent myIntent = new Intent();
			        	myIntent.setClass(uDroveSplashActivity.this, uDroveHomeActivity.class);
				    	startActivity(myIntent);
				    	// Finishing keeps the splash out of the back stack.
				    	finish();
				}else {

		        	dbAdapter.close();
		        	
		        	Intent myIntent = new Intent();
		        	myIntent.setClass(uDroveSplashActivity.this, uDroveSignInActivity.class);
			    	startActivity(myIntent);
			    	finish();
		        }
		        
		    } 
		    }, 2000); 	    
	    
	    // Runs synchronously, before the delayed task, so the login request's app_data fields are
	    // already set.
	    getAppData();
	    
	}

	/**
	 * Fills the shared appDataInstance that sign-in sends as the app_data block of the login
	 * request.
	 */
	public void getAppData() {
		
	       try {

				PackageInfo packageInfo = getPackageManager().getPackageInfo("com.mobile.udrove.u", 0);
				
				uDroveApplication.appDataInstance.setAppVersion(packageInfo.versionName);
				uDroveApplication.appDataInstance.setAppID(packageInfo.packageName);
				uDroveApplication.appDataInstance.setAppName(packageInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString());
				uDroveApplication.appDataInstance.setPlatform("Android");
				uDroveApplication.appDataInstance.setPlatformVersion(android.os.Build.VERSION.RELEASE);
				uDroveApplication.appDataInstance.setDeviceType(android.os.Build.TYPE);
				
				String combinedID = getCombinedID();
				uDroveApplication.appDataInstance.setDeviceID(combinedID);
				
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	}
	  /**
	   * Concatenates the IMEI, a digit string built from Build field lengths, ANDROID_ID, the
	   * Wi-Fi MAC and the Bluetooth MAC (empty without an adapter), then returns the MD5 of that
	   * text as 32 uppercase hex characters. String concatenation turns any null piece into
	   * "null". In the digit string each Build field adds its length mod 10; for example, a field
	   * 12 characters long adds "2".
	   */
	  private String getCombinedID()
	    {
	        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
	        String m_IMEI_ID = TelephonyMgr.getDeviceId(); 
	        String m_Pseudo_ID = 
	                "35" + //we make this look like a valid IMEI 
	                Build.BOARD.length()%10+ Build.BRAND.length()%10 + 
	                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
	                Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
	                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
	                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
	                Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
	                Build.USER.length()%10 ; //13 digits 
	        String m_Android_ID = 
	                Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 

	        WifiManager wm = (WifiManager) 
	                this.getSystemService(Context.WIFI_SERVICE); 
	        String m_WLANMAC_ID = wm.getConnectionInfo().getMacAddress(); 

	        BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter 
	        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
	        String m_BTMAC_ID=""; 
	        if(m_BluetoothAdapter != null) 
	            m_BTMAC_ID = m_BluetoothAdapter.getAddress(); 
	        String m_szLongID = m_IMEI_ID + m_Pseudo_ID 
	                +  m_Android_ID+ m_WLANMAC_ID + m_BTMAC_ID ; 

	        MessageDigest m=null;
			try {
				m = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
	        m.update(m_szLongID.getBytes(),0,m_szLongID.length()); 
	        byte p_md5Data[] = m.digest();
	        String m_UniqueID = new String(); 
	        for (int i=0;i<p_md5Data.length;i++) 
	        { 
	            // Masking turns the signed byte into 0–255. Values up to 0xF get a leading zero,
	            // so every byte yields two characters: 0x0A becomes "0a", then "0A" after
	            // upper-casing.
	            int b =  (0xFF & p_md5Data[i]);

	            if (b <= 0xF) 
	                m_UniqueID+="0";
	            m_UniqueID+=Integer.toHexString(b);

	        } 
	        m_UniqueID = m_UniqueID.toUpperCase();
	       return m_UniqueID;
	    }
	

	        
	/**
	 * Reads the stored GCM registration ID and mirrors it into AppUtil.GCM_REGISTRATIONID. If it
	 * is empty, it calls register with the sender ID and reads it again. An exception from the
	 * device or manifest checks leaves registration_Id unchanged and records the exception message
	 * as the status.
	 */
	public void registerClient() {
		
    	udroveapp = (uDroveApplication) getApplicationContext();
        try {
              // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);

              // Make sure the manifest was properly set.
              GCMRegistrar.checkManifest(this);

              registration_Id = GCMRegistrar.getRegistrationId(this);
              AppUtil.GCM_REGISTRATIONID = registration_Id;

              Log.i(TAG, AppUtil.GCM_REGISTRATIONID);
              
              // An empty string means this device has no stored registration.
              if (registration_Id.equals("")) {
         		 registrationStatus = "Registering...";

         		 //GCM sender ID
            	 GCMRegistrar.register(this, Config.GOOGLE_SENDER_ID);
            	 
                 registration_Id = GCMRegistrar.getRegistrationId(this);
                 AppUtil.GCM_REGISTRATIONID = registration_Id;

         		 registrationStatus = "Registration Acquired";

         		 Log.i(TAG, AppUtil.GCM_REGISTRATIONID);
         		 
       		} 
              else {
            	  registrationStatus = "Already registered";
           		
           		 
           		 Log.d(TAG,"-----------"+registration_Id);
              }
              
          } catch (Exception e) {
            e.printStackTrace();
            registrationStatus = e.getMessage();
          }
        
        	// Runs after the try/catch, so the session always receives the current
        	// registration_Id, even when registration threw.
        	session.createRegistrationId(registration_Id);
        	 Log.d(TAG,session.getRegistrationdetails());
		
	}

	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the last broadcast message across activity recreation; onRestoreInstanceState
		// reads it back under the same key.
		savedInstanceState.putString("BroadcastMessage", broadcastMessage);
	}
	  
	
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		broadcastMessage = savedInstanceState.getString("BroadcastMessage");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		gcmFilter = new IntentFilter();
		gcmFilter.addAction(Config.DISPLAY_MESSAGE_ACTION);
        
		// Registered on every resume and unregistered only in onDestroy.
		registerReceiver(gcmReceiver, gcmFilter);			
	}
	
	@Override
	public void onDestroy() {
        unregisterReceiver(gcmReceiver);
        GCMRegistrar.onDestroy(this); 
        super.onDestroy();
	}
	 
	 private BroadcastReceiver gcmReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // udroveapp is assigned in registerClient during onCreate, so it is set before any
			 // broadcast arrives. A missing "gcm" extra leaves broadcastMessage null, and then no
			 // toast is shown.
			 broadcastMessage = intent.getExtras().getString("gcm");
			 // The wake lock is held only around showing the toast and is released right after.
			 udroveapp.acquireWakeLock(getApplicationContext());
			 if(broadcastMessage != null) {				 
					Toast.makeText(getApplicationContext(), "Got Message: " + broadcastMessage, Toast.LENGTH_LONG).show();		
			 }
			 udroveapp.releaseWakeLock();
		 }
	};

}
