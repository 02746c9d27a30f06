/*
 * Turns JSON service responses into short comma-joined strings whose first field is PASS or FAIL,
 * followed by fields that callers split out. Every parser reads a "header" object; most treat any
 * result other than "FAIL" as a pass, while the DVIR and trouble-ticket parsers require "SUCCESS".
 * On a JSONException each parser prints the stack trace and returns a fixed failure string or the
 * raw input. ParseLoadJson also writes the load and its pod data through uDroveDataBaseAdapter,
 * and the date helpers format the current time for requests.
 */
package com.mobile.udrove.service;

import android.content.Context;

import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPUtil{
	
	/**
	 * Returns result, message and subscription_changed. For example, a header of result "OK",
	 * message "Saved" and subscription_changed "false" gives "PASS,Saved,false". A missing key
	 * throws and leads to the fallback below.
	 */
	public static String ParseJson(String httpRequestString){
		String isSubscriptionChanged="" ;
		JSONObject jObject;
		try {

				jObject = new JSONObject(httpRequestString);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				String attributeId = header.getString("message");
				isSubscriptionChanged = header.getString("subscription_changed");			
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+attributeId+","+isSubscriptionChanged;
				}
				else{
					return "PASS,"+attributeId+","+isSubscriptionChanged;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		// The fallback keeps three fields, so callers splitting on commas see the same shape as a
		// normal reply.
		return "FAIL,Server not responding. Please try again later,false";
	}
	
	/**
	 * Same pass/fail rule as ParseJson, but returns only two fields, the result and the message.
	 */
	public static String ParseLoginJson(String response){
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				String message = header.getString("message");
				
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+message;
				}
				else{
					return "PASS,"+message;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		return "FAIL,Server not responding. Please try again later";
	}
	
	/**
	 * On a pass, returns four fields: the status, the message, the body's id and the tracking
	 * number, for example "PASS,Created,42,TRK1".
	 */
	public static String ParseLoadCurrentJson(String response){
		String id="" ;
		String trackingNumber = "";
		String message = "";
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				// The value is discarded, but a missing http_status key still throws and sends the
				// call to the catch path.
				header.getString("http_status");
				message = header.getString("message");
			
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+message;
				}
				else{
					JSONObject body = jObject.getJSONObject("body");
					
					id = body.getString("id");
					trackingNumber = body.getString("tracking_number");
					
					return "PASS,"+message+","+id+","+trackingNumber;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		

		// When parsing fails, the input is returned unchanged, so its first field may be neither
		// PASS nor FAIL.
		return response;
	}
	
	/**
	 * On a pass, returns city, state_code, latitude and longitude in that order, without the
	 * header message.
	 */
	public static String ParseLocationJson(String response){
		String city="" ;
		String state_code = "";
		String latitude = "";
		String longitude = "";
		String message = "";
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				header.getString("http_status");
				message = header.getString("message");
			
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+message;
				}
				else{
					JSONObject body = jObject.getJSONObject("body");
					
					city = body.getString("city");
					state_code = body.getString("state_code");
					latitude = body.getString("latitude");
					longitude = body.getString("longitude");
					
					return "PASS,"+city+","+state_code+","+latitude+","+longitude;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		

		return response;
	}
	
	/**
	 * On a pass, returns the status, the message and the body's url.
	 */
	public static String ParseImageJson(String response){
		String url="" ;
		String message = "";
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				header.getString("http_status");
				message = header.getString("message");
			
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+message;
				}
				else{
					JSONObject body = jObject.getJSONObject("body");
					
					url = body.getString("url");
					
					return "PASS,"+message+","+url;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		return "FAIL,Server not responding. Please try again later,false";		
	}
	
	/**
	 * Returns the whole JSON text unchanged only when the header result is exactly "SUCCESS", so
	 * the caller can parse the body itself. The sentinel text, any other result and parse errors
	 * all yield a bare "FAIL" with no message.
	 */
	public static String DVIRVIEWHOMEParseJson(String response){
		
		if(response.equals("No Response from the Server"))
		{
			return "FAIL";
		}
		String result="" ;
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				result = header.getString("result");		
			
				if(result.equals("SUCCESS")){						
					return response;
				}
				else{
					return "FAIL";
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
		
		return "FAIL";
	}
	
	
	/**
	 * The no-response sentinel is passed straight back. A pass requires result "SUCCESS" plus
	 * body.ticket_id, giving for example "PASS,42,false". Any other result returns "FAIL", the
	 * message and the subscription flag.
	 */
	public static String ParseTroubleTicketJson(String httpRequestString){
		
		if(httpRequestString.equals("No Response from the Server"))
		{
			return httpRequestString;
		}
		
		String ticket_id="" ;
		JSONObject jObject;
		try {

				jObject = new JSONObject(httpRequestString);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkResult = header.getString("result");
				String message = header.getString("message");
				String isSubscriptionChanged = header.getString("subscription_changed");
				
				if(checkResult.equals("SUCCESS")){	
					JSONObject body = jObject.getJSONObject("body");
					ticket_id = body.getString("ticket_id");
					return "PASS,"+ticket_id+","+isSubscriptionChanged;
				}
				else{
					return "FAIL,"+message+","+isSubscriptionChanged;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}

		// A response that is not valid JSON is returned as it was received.
		return httpRequestString;
	}
	
	/**
	 * Passes the sentinel back unchanged. Otherwise this works like ParseLoginJson, including its
	 * two-field fallback.
	 */
	public static String ParseRequestDemoJson(String response){
		
		if(response.equals("No Response from the Server"))
		{
			return response;
		}
		
		JSONObject jObject;
		try {

				jObject = new JSONObject(response);		
				
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				String message = header.getString("message");
				
				if(checkresult.equals("FAIL")){	
					return "FAIL,"+message;
				}
				else{
					return "PASS,"+message;
				}
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}

		return "FAIL,Server not responding. Please try again later";
	}
	
	/**
	 * Formats the current device time as month-day-year with 24-hour hours and minutes. The time
	 * zone text from AppUtil is appended directly, with no separator.
	 */
	public static String TodaysDate(){
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm");
		String formattedDate = df.format(c.getTime());
		
		return (formattedDate + AppUtil.getTimeZoneString());
	}
	
	/**
	 * Same as TodaysDate, with seconds added to the time.
	 */
	public static String TodaysDateWithSeconds(){
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		
		return (formattedDate + AppUtil.getTimeZoneString());
	}
	
	/**
	 * Date only, with no time and no zone suffix.
	 */
	public static String TodayDateOnly(){
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
		return df.format(c.getTime());
	}
	/**
	 * Same pattern as TodaysDate, without the zone suffix.
	 */
	public static String TodaysDateWithoutZone(){
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm");
		return df.format(c.getTime());
	}

	/**
	 * Copies fifteen body fields into a new load object and stores it with insertLoads, then
	 * stores the body's pod and its items. Every copied field is required, because getString
	 * throws when a key is missing. A stored load returns "PASS," whose second field is empty.
	 */
	public static String ParseLoadJson(Context context, String response) {
		JSONObject jObject;		
		uDroveDataBaseAdapter m_uDroveDataBaseAdapter = null;
		
		try {

				jObject = new JSONObject(response);
				JSONObject header = jObject.getJSONObject("header");
				
				String checkresult = header.getString("result");
				header.getString("http_status");
				String message = header.getString("message");
			
				if(checkresult.equals("FAIL")){					
					return "FAIL,"+message;
				}else{										

					JSONObject body = jObject.getJSONObject("body");

					JSONObject load = new JSONObject();
					load.put("id", body.getString("id"));
					load.put("load_status_type_id", body.getString("load_status_type_id"));
					load.put("tracking_number", body.getString("tracking_number"));
					load.put("load_start_date", body.getString("load_start_date"));
					load.put("load_end_date", body.getString("load_end_date"));
					load.put("origin_city", body.getString("origin_city"));
					load.put("origin_state_id", body.getString("origin_state_id"));
					load.put("dest_city", body.getString("dest_city"));
					load.put("dest_state_id", body.getString("dest_state_id"));
					load.put("start_odometer_reading", body.getString("start_odometer_reading"));
					load.put("end_odometer_reading", body.getString("end_odometer_reading"));
					load.put("shipper", body.getString("shipper"));
					load.put("commodity", body.getString("commodity"));
					load.put("pro_ship", body.getString("pro_ship"));
					load.put("is_posted", body.getString("is_posted"));
					
					// The adapter is opened only after every load field has been read, so a
					// missing field fails before the database is touched.
					m_uDroveDataBaseAdapter = new uDroveDataBaseAdapter(context);
					m_uDroveDataBaseAdapter.open();
					
					m_uDroveDataBaseAdapter.insertLoads(load);
					
					JSONObject pod = body.getJSONObject("pod");
					
					if(pod != null){
						
						// isNull is true both for an absent key and for a JSON null. In either
						// case the stored items for this pod are left as they are.
						if(!pod.isNull("pod_items")){
							JSONArray currentPodItems = pod.getJSONArray("pod_items");
							
							int pod_id = pod.getInt("pod_id");
							// Existing items for this pod_id are deleted before the new ones are
							// inserted. This means a repeated fetch replaces the list instead of
							// adding duplicates.
							m_uDroveDataBaseAdapter.deletePODItems(pod_id);
							
							if (currentPodItems.length() > 0) {
								for (int nIndex = 0; nIndex < currentPodItems
										.length(); nIndex++) {
	
									JSONObject pod_item = currentPodItems
											.getJSONObject(nIndex);
	
									m_uDroveDataBaseAdapter.insertPODItems(pod_id,pod_item);
								}
							}
						}
						m_uDroveDataBaseAdapter.insertPOD(pod);
					}
					
					m_uDroveDataBaseAdapter.close();
					return "PASS,";
				}
		}
		catch(JSONException e){
			e.printStackTrace();
			// The adapter is still null when the failure came before it was opened. Otherwise it
			// is closed here, because the success path's close was skipped.
			if(m_uDroveDataBaseAdapter != null)
				m_uDroveDataBaseAdapter.close();
		}
		return "FAIL,Server not responding. Please try again later";
	}
}
