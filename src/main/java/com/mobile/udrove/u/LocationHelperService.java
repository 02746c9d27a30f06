/*
 * Tracks GPS fixes in the background while the driver's duty status allows it.
 * updateLocationService decides from the stored duty status whether the service runs. onStart
 * registers MyLocationListener with the GPS provider, and onDestroy removes it. Each fix is
 * broadcast locally under GPS_RESULT, and at most once every 9 seconds it is also saved into the
 * static uDroveApplication location fields and posted as JSON to SEND_GPS_UPDATES. AsyncUpdate
 * does the post, reading the json field that the listener fills just before starting it.
 */
package com.mobile.udrove.u;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.Configurations;
import com.mobile.udrove.model.CurrentLocation;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveServiceListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelperService extends Service implements UDroveServiceListener{
	
	MyLocationListener listener;
	LocationManager locationManager;
	uDroveApplication udroveapp;	
	uDroveDataBaseAdapter dbAdapter;
	Configurations config;
	JSONObject json;
	
	LocalBroadcastManager broadcaster;
	
	 static final public String GPS_RESULT = "com.mobile.udrove.u.LocationHelperService.GPS_REQUEST";
	 
	   
	
	
	/**
	 * Starts this service while the driver's current duty status is one that Configurations allows
	 * GPS updates for, and stops it otherwise.
	 */
	public static void updateLocationService(Context context) {
		uDroveDataBaseAdapter db = new uDroveDataBaseAdapter(context);
		db.open();
		// The database is opened only long enough to read the current duty status.
		int status = db.getCurrentDutyStatus();
		db.close();
		Intent service = new Intent(context, LocationHelperService.class);
		// Calling this after each duty status change keeps the service in step. startService on a
		// running service only delivers another start, and stopService on a stopped one does
		// nothing.
		if (new Configurations().getGps_allowed_dutyStatus_list().contains(status)) {
			context.startService(service);
		} else {
			context.stopService(service);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
		}
	
	@Override
	public void onCreate() {
		
		locationManager =(LocationManager)getSystemService(LOCATION_SERVICE);
		listener = new MyLocationListener();
		udroveapp = (uDroveApplication)getApplication();
		
		dbAdapter = new uDroveDataBaseAdapter(this);
		
		broadcaster  = LocalBroadcastManager.getInstance(this);
	
		
	}
	
	@Override
	public void onDestroy() {
		locationManager.removeUpdates(listener);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Requests GPS fixes with a minimum interval of 60,000 ms (1*60*1000) and a minimum
		// movement of 10 metres.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1*60*1000, 10, listener);
		}
	
	
	private boolean isGPSenabled(String provider)
	{
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		return lm.isProviderEnabled(provider);
	}
	
	 private class MyLocationListener implements LocationListener {
			
			@Override
			public void onLocationChanged(Location location) {
				if(location!= null){
					
					// Every non-null fix is broadcast, including those that the 9-second check
					// below keeps from being stored or uploaded.
					sendResult(location);
					
				Long curTime = System.currentTimeMillis();
				
				// This check limits uploads. If the stored fix is 5,000 ms old, nothing is sent;
				// if it is 9,000 ms or older, this fix replaces it and is posted.
				if(curTime - uDroveApplication.lastGPSLocation.getTime() >= 9000){
					
				
				CurrentLocation curloc = new CurrentLocation();
				
				curloc.setLatitude(location.getLatitude());
				curloc.setLongitude(location.getLongitude());
				curloc.setAltitude(location.getAltitude());
				curloc.setDirection(location.getBearing());
				curloc.setSpeed(location.getSpeed());
				curloc.setTime(curTime);
				uDroveApplication.lastGPSLocation = curloc;
				uDroveApplication.lastknownLatitude = location.getLatitude() ;
				uDroveApplication.lastknownlongitude = location.getLongitude();
				
				 // The payload goes into the service's json field rather than a local variable,
				 // because AsyncUpdate's doInBackground reads that field when it runs.
				 json = new JSONObject();
				try {
					// Both time_stamp and ping_date_time come from HTTPUtil.TodaysDate at the
					// moment the payload is built.
					json.put("time_stamp", HTTPUtil.TodaysDate());
					json.put("userid", udroveapp.getUserid());
					json.put("password",  udroveapp.getPassword());
					json.put("ping_date_time", HTTPUtil.TodaysDate());
					json.put("latitude", location.getLatitude());
					json.put("longitude", location.getLongitude());
					json.put("altitude", location.getAltitude());
					json.put("direction", location.getBearing());
					json.put("speed", location.getSpeed());
					
					AsyncUpdate update= new AsyncUpdate();
					update.execute();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				}
				}
				
			}

		

			@Override
			public void onProviderDisabled(String provider) {
				boolean isEnabled =  isGPSenabled(LocationManager.GPS_PROVIDER);
				
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				boolean isEnabled =  isGPSenabled(LocationManager.GPS_PROVIDER);
				
				String str = "&&&&&&&&&&&&&&&&&&&&&&&&&&&PROVIDER :::::::"+provider;
					
				 if(isEnabled){
					 // Re-registers the same listener with a minimum time of 0, so once GPS is
					 // back, fixes arrive whenever the device moves 10 metres; the 9-second check
					 // still limits uploads.
					 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10,listener); 
				 }
				
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
				boolean isEnabled =  isGPSenabled(LocationManager.GPS_PROVIDER);
			
				if (status ==LocationProvider.OUT_OF_SERVICE){
				

				} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE){
					
					
				} else if (status == LocationProvider.AVAILABLE && isEnabled){
					// This is the same re-registration as when the provider is enabled, done only
					// when GPS is available and switched on.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 10,listener);
				}
			
		}

		}

	 
	 
	 public class AsyncUpdate extends AsyncTask<String, String, String>
	 {
		  
		 private HashMap<String, String> mData = null;
			byte[] result = null;
			String str = "";
			
		 @Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			
			
		}

		@Override
		protected String doInBackground(String... params) {
		
			HttpParams myParams = new BasicHttpParams();
			// The connect and read timeouts are both 10,000 ms, so a stalled server ends the
			// attempt after about 10 seconds per phase.
			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			HttpConnectionParams.setSoTimeout(myParams, 10000);
			HttpClient httpclient = new DefaultHttpClient(myParams);
		
			HttpPost httppost = new HttpPost(HTTPConstants.SEND_GPS_UPDATES);
				
		    httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			
		    try {
		    	StringEntity se = new StringEntity( json.toString());  
		        se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		        
		        
				httppost.setEntity(se);
			    HttpResponse response = httpclient.execute(httppost);
				HttpEntity respEntity = response.getEntity();
				result = EntityUtils.toByteArray(respEntity);
				// The response body is decoded as UTF-8 and returned. Any exception instead leaves
				// str at its starting value, the empty string for a new task.
				str = new String(result, "UTF-8");
				Log.v(">>>>>>>","str:"+str);
				
				
				return str;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// The connection manager is shut down on every path, so each upload uses a fresh
				// client.
				httpclient.getConnectionManager().shutdown();
			}
			return str;
		 }

		
		@Override
		protected void onPostExecute(String posts) {
			
		}
	 }
	 
	 @Override
		public void onServiceComplete(String posts) {
			
		}
		
		@Override
		public void onServiceComplete(String posts, String reference) {
			
		}
		
	 public void sendResult(Location loc) {
		    // When loc is null the broadcast still goes out, just without the latitude, longitude
		    // or message extras.
		    Intent intent = new Intent(GPS_RESULT);
		      if(loc != null)
		    {
		    	  
		    	
		      intent.putExtra("latitude", loc.getLatitude());
		      intent.putExtra("longitude", loc.getLongitude());
		      intent.putExtra("msg", "Updating gps");
		      
		     
		    }
		      
		      
		      broadcaster.sendBroadcast(intent);
		  }
	 
	 
	 

		void showGPSStatus(boolean isEnabled)
		{
			// Shows a short toast near the top of the screen, offset 100 px across and 200 px
			// down.
			Toast t = Toast.makeText(this, "GPS is "+(isEnabled ? "Enabled" : "Disabled. Please Turn on GPS."), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP, 100, 200);
			t.show();
		}
	
}
