/*
 * Holds the service endpoint addresses and the user-facing status texts used by the service layer.
 * Every endpoint is concatenated once, when the class is initialized, from DOMAIN. DOMAIN reads
 * the app.domain system property and falls back to a built-in default, and DOMAIN_URL adds the
 * api/ segment that almost every endpoint shares. Because all of these are static final values,
 * setting app.domain after the class is first loaded changes none of them.
 */
package com.mobile.udrove.service;

public class HTTPConstants {
	
	/**
	 * Read a single time at class load. Every constant below that is built from DOMAIN or
	 * DOMAIN_URL inherits this value.
	 */
	public static final String DOMAIN= System.getProperty("app.domain", "https://service.example/");			
	/**
	 * Base for the request endpoints. Each endpoint constant appends its own path to this prefix.
	 */
	public static final String DOMAIN_URL= DOMAIN+"api/";
	
	public static final String DEV_URL= "https://192.168.10.35:7777/";
	public static final String TEST_URL= "https://203.0.113.25/";
	public static final String STAGING_URL= "https://staging.service.example/";
	/**
	 * This is the same string as DOMAIN, so an app.domain override changes it too. The three
	 * addresses above are fixed literals that the property does not affect.
	 */
	public static final String PRODUCTION_URL= DOMAIN;
	public static final String LOGIN_URL=  DOMAIN_URL + "authenticate";
	public static final String CREATE_LOG_INFO_URL=  DOMAIN_URL + "create_log_info";
	public static final String UPDATE_LOG_INFO_URL=  DOMAIN_URL + "update_log_info";
	public static final String DRIVER_STATUS_URL=  DOMAIN_URL + "change_duty_status";
	public static final String IMAGE_UPLOAD = DOMAIN_URL + "upload";
	public static final String SIGN_URL=  DOMAIN_URL + "update_signature";
	public static final String GET_PAPER_LOGS=  DOMAIN_URL + "get_paper_logs";
	public static final String GET_CURRENT_DAY_PAPER_LOG=  DOMAIN_URL + "get_current_day_paper_log";
	public static final String GET_LAST_SEVEN_LOGS = DOMAIN_URL + "get_driver_logs";
	public static final String GET_CURRENT_DAY_LOG =  DOMAIN_URL + "get_current_day_log";
	
	public static final String GET_PAPER_LOG=  DOMAIN_URL + "get_paper_log";
	public static final String UPDATE_RTF_LOAD=  DOMAIN_URL + "update_rtf_load";
	public static final String POD_URL=  DOMAIN_URL + "pods";
	/**
	 * This and the next constant produce identical strings. Both end in a slash, so anything a
	 * caller appends becomes a separate path segment.
	 */
	public static final String CREATE_DVIR_URL=  DOMAIN_URL + "dvir/";
	public static final String GET_VIEWDVIR_HOME_URL=  DOMAIN_URL + "dvir/";
	public static final String UPDATE_DVIR_URL=  DOMAIN_URL + "update_dvir/";
	public static final String CREATE_LOAD_URL=  DOMAIN_URL + "loads";
	public static final String FUEL_RECEIPT_URL=  DOMAIN_URL + "fuel_receipts";
	public static final String TROUBLE_URL=  DOMAIN_URL + "tickets";
	public static final String REQUESTDEMO_URL=  DOMAIN_URL + "request_demo";
	public static final String APPROVE_LOG=  DOMAIN_URL + "approve_log";
	public static final String EXPENSES_INFO_URL=  DOMAIN_URL + "expenditures";
	/**
	 * Built on DOMAIN rather than DOMAIN_URL, so this address has no api/ segment. Its trailing
	 * slash lets a file name be appended directly.
	 */
	public static final String GET_POD_IMAGE= DOMAIN  + "files/images/pods/";
	public static final String SEND_TRIP_PACKET= DOMAIN_URL  + "send_trip_packet";
	public static final String GET_USER_EXEMPTIONS= DOMAIN_URL  + "get_exemptions";
	public static final String GET_ALL_EXEMPTIONS= DOMAIN_URL  + "get_all_exemptions";
	public static final String GET_PERSONAL_CONVEYANCE_FLAG= DOMAIN_URL  + "get_personal_conveyance_flag";
	public static final String SET_PERSONAL_CONVEYANCE_FLAG=  DOMAIN_URL + "set_personal_conveyance_flag";
	/**
	 * The qualified reference resolves to the same DOMAIN_URL used by the other constants.
	 */
	public static final String GET_ALL_LOAD_URL=  HTTPConstants.DOMAIN_URL + "get_all_loads/";
	
	public static final String GET_LOAD_URL=  DOMAIN_URL + "loads/";
	public static final String UPDATE_LOAD_URL=  DOMAIN_URL + "update_load";
	public static final String SEND_GPS_UPDATES= DOMAIN_URL  + "save_gps_location";
	public static final String SEND_DOCUMENT= DOMAIN_URL  + "send_document";
	
	public static final String GET_LOCATION= DOMAIN_URL  + "get_location";
	public static final String GET_META_DATA= DOMAIN_URL  + "get_all_meta_data";
	
	/**
	 * Texts shown to the user during requests or after failures. SERVER_ERROR is the same wording
	 * that HTTPUtil's fallback strings embed literally.
	 */
	public static String CONNECTING="Loading...";
	public static final String PREPARING="Preparing...";
	public static final String SERVER_ERROR="Server not responding. Please try again later";
	public static final String TROUBLE_ERROR="Trouble Ticket Fails";
	public static final String REQUEST_ERROR="Request Demo Fails";
	public static final String LOGIN_ERROR="Invalid User name or Password";
	public static final String LOG_INFO_ERROR="Log info failed to connect";
	public static final String DRIVER_STATUS_ERROR="Cannot update the status now! try after some time";
	public static final String DVIR_VIEW_HOME_FAIL="Failed to get the DVIR Data";
}
