/*
 * Shows the driver's hours-of-service logs for the last seven stored days, one day at a time, as a
 * duty-status line graph drawn by PlotGraph. On every resume a timer fetches the current day's log
 * from the server at once and every 15 minutes after that, writes it into the local database, then
 * reloads the log arrays and replots the selected day. The fields logIds, logDates, logApproved
 * and logImageURL are parallel arrays indexed by dateIndex, with min and max as the bounds.
 * Prev/next buttons and horizontal flings move dateIndex, and each move must call clearGlobalLogs
 * before calculatePoints. The approve, view, email and fax buttons work on the day at dateIndex.
 */
package com.mobile.udrove.u;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.FileLog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uDroveHosLogsActivity extends uDroveParentActivity implements View.OnClickListener, UDroveServiceListener {
	private static final String TAG = uDroveHosLogsActivity.class.getSimpleName();
	Button settings_header_button, logout_header_button, home_header_button, back_header_button, view, email, fax, approve_Log_Btn;
	int width = 0;
	int height = 0;
	int pass = 0;
	int xpos = 0, ypos = 0, add = 0;
	uDroveDataBaseAdapter dbAdapter;
	String status, xValues, yValues;
	uDroveApplication udroveapp;
	Cursor logDetails;
	/**
	 * Compared by exact equality in onCreate, ahead of the range checks, so a device reporting
	 * exactly this density gets its own scale factor.
	 */
	public static final int SAMSUNG_GALAXYTAB4 = 213;
	TextView dateTxtView, dutyHoursTxtView;
	JSONObject json;
	String totalOnHours, totalOffHours, totalSbHours, totalDrHours, totalOwHours;
	/**
	 * min and max stay -1 until getLogDatesAndValues loads at least one log row; dateIndex starts
	 * at 0, the first cursor row.
	 */
	int xmodel = 0, dateIndex = 0, min = -1, max = -1;

	Button prevBtn, nextBtn;
	/**
	 * Filled together in getLogDatesAndValues so that one dateIndex addresses the same log in
	 * every array.
	 */
	String[] logIds;
	String[] logDates, logApproved, logImageURL;
	TimerTask doAsynchronousTask;
	Timer timer;
	/**
	 * Created when the activity is constructed, on the main thread, so runnables posted from the
	 * timer thread run on the UI thread.
	 */
	final Handler handler = new Handler();
	PlotGraph logPlotGraph = null;
	static double screenDensityFactor = 1.0;
	/**
	 * Pixel sizes for the graph grid, scaled once in onCreate: hours advance x by xDensity, and
	 * the duty rows are offset by startyvalue, yDensity and ybuffer.
	 */
	int xDensity, yDensity, startxvalue, startyvalue, ybuffer;
	@Override
	// -----called on activity creation-----------------------------------
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is created before super.onCreate so that it already exists if the parent's
		// onCreate reaches it.
		dbAdapter = new uDroveDataBaseAdapter(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoslogs);
		dutyHoursTxtView = (TextView) findViewById(R.id.txtdutyhours);
		view = (Button) findViewById(R.id.strbtnview);
		email = (Button) findViewById(R.id.btn_emaillog);
		settings_header_button = (Button) findViewById(R.id.settings_header_button);
		logout_header_button = (Button) findViewById(R.id.logout_header_button);
		home_header_button = (Button) findViewById(R.id.home_header_button);
		approve_Log_Btn = (Button) findViewById(R.id.btn_approvelog);
		logPlotGraph = (PlotGraph) findViewById(R.id.plotlog);

		// The grid background shows the oil-field exemption layout when today's stored log has its
		// exemption flag set; calculatePoints switches it again for each day shown.
		String toDate = HTTPUtil.TodayDateOnly();
		if (getExemptionLineStatus(toDate)) {
			logPlotGraph.setBackgroundResource(R.drawable.log_new_oil);
		} else {
			logPlotGraph.setBackgroundResource(R.drawable.log_new_normal);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		double calcdpi = Math.sqrt(height ^ width + 2 ^ 2) / screenInches;
		FileLog.v(TAG, "Calculated Density:: " + calcdpi);
		int densityDPI = metrics.densityDpi;
		FileLog.v(TAG, "Density :: " + densityDPI);
		// Buckets the reported density into a scale factor, for example 320 dpi is not below XHIGH
		// (320) but is below XXHIGH (480), so it gets 2; 240 dpi gets 1.5.
		if (metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM) {
			screenDensityFactor = .75;
		} else if (metrics.densityDpi == SAMSUNG_GALAXYTAB4) {
			screenDensityFactor = 1.35;
		} else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
			screenDensityFactor = 1;
		} else if (metrics.densityDpi < DisplayMetrics.DENSITY_XHIGH) {
			screenDensityFactor = 1.5;
		} else if (metrics.densityDpi < DisplayMetrics.DENSITY_XXHIGH) {
			screenDensityFactor = 2;
		} else if (metrics.densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
			screenDensityFactor = 3;
		} else {
			screenDensityFactor = 4;
		}
		FileLog.v(TAG, " screenDensityFactor :: - " + screenDensityFactor);

		Resources res = getResources();
		// Dimension values are already in pixels for the device, and are multiplied again by the
		// bucket factor and truncated to int.
		xDensity = (int) (res.getDimension(R.dimen.xdensity) * screenDensityFactor);
		yDensity = (int) (res.getDimension(R.dimen.ydensity) * screenDensityFactor);
		startxvalue = (int) (res.getDimension(R.dimen.xvalue) * screenDensityFactor);
		startyvalue = (int) (res.getDimension(R.dimen.yvalue) * screenDensityFactor);
		ybuffer = (int) (res.getDimension(R.dimen.ybuffer) * screenDensityFactor);
		FileLog.v(TAG, "xDensity :: - " + xDensity + ",  yDensity :: - " + yDensity);
		FileLog.v(TAG, "startxvalue :: - " + startxvalue + ",  startyvalue :: - " + startyvalue + ",  ybuffer :: - " + ybuffer);

		// The graph gets the same factor so its own drawing scales to match these plotted
		// coordinates.
		logPlotGraph.screenDensityFactor = screenDensityFactor;

		udroveapp = (uDroveApplication) getApplication();
		dateTxtView = (TextView) findViewById(R.id.txtvudate);
		prevBtn = (Button) findViewById(R.id.btnprev);
		nextBtn = (Button) findViewById(R.id.btnnext);
		prevBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		view.setOnClickListener(this);
		email.setOnClickListener(this);
		settings_header_button.setOnClickListener(this);
		logout_header_button.setOnClickListener(this);
		home_header_button.setOnClickListener(this);
		approve_Log_Btn.setOnClickListener(this);
		fax = (Button) findViewById(R.id.btn_faxlog);
		fax.setOnClickListener(this);
		back_header_button = (Button) findViewById(R.id.back_header_button);
		back_header_button.setOnClickListener(this);



		// Touches reach this detector through onTouchEvent; its listener changes the displayed day
		// on horizontal flings.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};


		// Copies the stored driver row into the application object, where the approve check and
		// the server requests read the credentials.
		dbAdapter.open();
		try {
			Cursor cur = dbAdapter.getDriverDetails();
			if ((cur != null) && (cur.getCount() > 0)) {
				udroveapp.setUserid(cur.getString(0));
				udroveapp.setPassword(cur.getString(1));
				// Column 2 becomes both the static settings image URL and the sign URL, and
				// onClick checks the former before it allows an approval.
				uDroveApplication.setSettingsImageUrl(cur.getString(2));
				udroveapp.setSignUrl(cur.getString(2));
				udroveapp.setServiceIds(cur.getString(3));
			}
			cur.close();
		} catch (JSONException e) {
			e.printStackTrace();
			dbAdapter.close();
		}
		dbAdapter.close();
	}

	/**
	 * Reads the exemption flag of the adapter's current-day query, and returns false when no row
	 * is found or a RuntimeException is thrown.
	 */
	public boolean getTodaysExemptionLineStatus() {
		boolean exemptionStatus = false;
		dbAdapter.open();
		try {
			Cursor cur = dbAdapter.getTodaysExemptionLineStatus();
			if ((cur != null) && (cur.getCount() > 0)) {
				String status = cur.getString(0);
				Log.i("RTF Log", status);
				// Boolean.valueOf returns true only for the text "true" in any case, so a stored
				// "1" reads as false.
				exemptionStatus = Boolean.valueOf(status);
			}
			cur.close();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		dbAdapter.close();
		return exemptionStatus;
	}

	/**
	 * Same as the method above, but for the given date string, in the format used by the log
	 * dates.
	 */
	public boolean getExemptionLineStatus(String toDate) {
		boolean exemptionStatus = false;
		dbAdapter.open();
		try {
			Cursor cur = dbAdapter.getTodaysExemptionLineStatus(toDate);
			if ((cur != null) && (cur.getCount() > 0)) {
				String status = cur.getString(0);
				Log.i("RTF Log", status);
				exemptionStatus = Boolean.valueOf(status);
			}
			cur.close();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		dbAdapter.close();
		return exemptionStatus;
	}

	/**
	 * Column positions in the cursor returned by getLastSevenLogDetails.
	 */
	static final int LOGID_INDEX = 0;
	static final int LOGDATE_INDEX = 1;
	static final int LOGAPPROVED_INDEX = 2;
	static final int LOGURL_INDEX = 3;
	/**
	 * Reloads up to seven stored logs into the parallel arrays and replots the log at the current
	 * dateIndex, so the selected day is kept across timer refreshes.
	 */
	public void getLogDatesAndValues() {
		dbAdapter.open();
		try {
			logDetails = dbAdapter.getLastSevenLogDetails();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		dbAdapter.close();
		if ((logDetails != null) && (logDetails.getCount() > 0)) {
			logDetails.moveToFirst();

			logIds = new String[logDetails.getCount()];
			logDates = new String[logDetails.getCount()];
			logApproved = new String[logDetails.getCount()];
			logImageURL = new String[logDetails.getCount()];
			int i = 0;
			if (logDetails.getCount() > 0) {
				do {
					logIds[i] = logDetails.getString(LOGID_INDEX);
					logDates[i] = logDetails.getString(LOGDATE_INDEX);
					logApproved[i] = logDetails.getString(LOGAPPROVED_INDEX);
					logImageURL[i] = logDetails.getString(LOGURL_INDEX);
					i++;
				} while (logDetails.moveToNext());
				// The bounds let navigation run from 0 to count-1; for example, five logs give min
				// 0 and max 4.
				min = 0;
				max = logIds.length - 1;
			}
			logDetails.close();
			// Plots whichever day is selected; on the first load dateIndex is 0.
			calculatePoints(logDates[dateIndex]);
		} else {
			// With no stored logs, navigation and approval are turned off and today's date is
			// shown on its own.
			prevBtn.setEnabled(false);
			nextBtn.setEnabled(false);
			dateTxtView.setText(HTTPUtil.TodayDateOnly());
			approve_Log_Btn.setText("Approve");
			approve_Log_Btn.setEnabled(false);
		}
	}

	/**
	 * Builds the graph for one day: sets the background and button states, turns each stored duty
	 * status into a horizontal segment on its row, sums hours per status, and pushes the points
	 * and totals into PlotGraph before redrawing.
	 */
	public void calculatePoints(String logDate) {
		int k;
		boolean oilexempted = getExemptionLineStatus(logDate);
		if (oilexempted) {
			logPlotGraph.setBackgroundResource(R.drawable.log_new_oil);
		} else {
			logPlotGraph.setBackgroundResource(R.drawable.log_new_normal);
		}
		dateTxtView.setText(logDates[dateIndex]);
		// A log counts as approved when the stored flag is either "1" or "true".
		if (logApproved[dateIndex].equals("1") || logApproved[dateIndex].equals("true")) {
			approve_Log_Btn.setText("Approved");
			approve_Log_Btn.setEnabled(false);
		} else {
			approve_Log_Btn.setText("Approve");
			approve_Log_Btn.setEnabled(true);
		}
		// This block runs after the approval check and overrides it: with a single log, or at
		// index 0, the approve button is always disabled.
		if (min == max) {
			prevBtn.setEnabled(false);
			nextBtn.setEnabled(false);
			approve_Log_Btn.setText("Approve");
			approve_Log_Btn.setEnabled(false);
		} else if (dateIndex == min) {
			prevBtn.setEnabled(true);
			nextBtn.setEnabled(false);
			approve_Log_Btn.setText("Approve");
			approve_Log_Btn.setEnabled(false);
		} else if (dateIndex == max) {
			nextBtn.setEnabled(true);
			prevBtn.setEnabled(false);
			email.setEnabled(true);
			fax.setEnabled(true);
		} else {
			prevBtn.setEnabled(true);
			nextBtn.setEnabled(true);
			email.setEnabled(true);
			fax.setEnabled(true);
		}

		dbAdapter.open();
		Cursor dutyStatusesCur = dbAdapter.getDutyStatusesForDate(logDate);
		dbAdapter.close();
		if ((dutyStatusesCur != null) && (dutyStatusesCur.getCount() > 0)) {
			ArrayList<DriverStatus> driverStatuses = new ArrayList<DriverStatus>();
			do {
				String dutyStatusTypeid = dutyStatusesCur.getString(0);
				String dutyHours = dutyStatusesCur.getString(1);
				// A missing status type is plotted as type 3 and missing hours as 0, so a bad row
				// adds no width instead of failing the parse.
				if (dutyStatusTypeid.equalsIgnoreCase("null") || (dutyStatusTypeid.length() == 0)) {
					dutyStatusTypeid = "3";
				}
				if (dutyHours.equalsIgnoreCase("null") || (dutyHours.length() == 0)) {
					dutyHours = "0";
				}
				driverStatuses.add(new DriverStatus(Integer.parseInt(dutyStatusTypeid), Double.parseDouble(dutyHours)));
			} while (dutyStatusesCur.moveToNext());

			// Each status adds two points at the same y, its start and end x, and consecutive
			// statuses join into a step line.
			List<int[]> gList = new ArrayList<int[]>();
			double totOff = 0;
			double totOn = 0;
			double totSB = 0;
			double totDr = 0;
			double totOw = 0;
			int xvalue = startxvalue;
			int yvalue = startyvalue;
			// The exemption layout has an extra row: type 11 gets its own row and total (totOw);
			// every other unknown type is drawn and summed as on-duty.
			if (oilexempted) {
				for (k = 0; k < driverStatuses.size(); k++) {
					ds = driverStatuses.get(k);
					switch (ds.getDutyStatus()) {
					case 1:
						gList.add(new int[] { xvalue, yDensity * 2 + yvalue });
						totDr += ds.getHours();
						// Compound assignment narrows to int, so x truncates, for example xvalue 5
						// plus 0.33 h × 10 px gives 8.
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity * 2 + yvalue });
						break;
					case 2:
						gList.add(new int[] { xvalue, yDensity + yvalue + ybuffer });
						totSB += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity + yvalue + ybuffer });
						break;
					case 3:
						gList.add(new int[] { xvalue, ybuffer * 2 + yvalue });
						totOff += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, ybuffer * 2 + yvalue });
						break;
					case 11:
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue + ybuffer * 5 });
						totOw += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue + ybuffer * 5 });
						break;
					default:
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue - ybuffer });
						totOn += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue - ybuffer });
						break;
					}
				}
			} else {
				// The standard layout has no type-11 row, so type 11 falls into the default case
				// here and counts as on-duty.
				for (k = 0; k < driverStatuses.size(); k++) {
					ds = driverStatuses.get(k);
					switch (ds.getDutyStatus()) {
					case 1:
						gList.add(new int[] { xvalue, yDensity * 2 + yvalue + ybuffer * 3 });
						totDr += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity * 2 + yvalue + ybuffer * 3 });
						break;
					case 2:
						gList.add(new int[] { xvalue, yDensity + yvalue + ybuffer * 2 + 1 });
						totSB += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity + yvalue + ybuffer * 2 + 1 });
						break;
					case 3:
						gList.add(new int[] { xvalue, ybuffer * 2 + yvalue });
						totOff += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, ybuffer * 2 + yvalue });
						break;
					default:
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue + ybuffer * 4 });
						totOn += ds.getHours();
						xvalue += (ds.getHours() * xDensity);
						gList.add(new int[] { xvalue, yDensity * 3 + yvalue + ybuffer * 4 });
						break;
					}
				}
			}
			// Also keeps the points as comma-joined strings; for example, points (5,40) and
			// (30,40) give xValues "5,30" and yValues "40,40".
			StringBuilder xBuilder = new StringBuilder();
			StringBuilder yBuilder = new StringBuilder();
			int point[] = null;
			for (k = 0; k < gList.size(); k++) {
				point = gList.get(k);

				xBuilder.append(point[0] + ",");
				yBuilder.append(point[1] + ",");
			}
			xValues = xBuilder.substring(0, xBuilder.length() - 1);
			yValues = yBuilder.substring(0, yBuilder.length() - 1);
			// Each total is formatted by AppUtil for the graph's labels; totOw stays 0 in the
			// standard layout.
			totalOnHours = AppUtil.timeHoursMinutesString(totOn);
			totalDrHours = AppUtil.timeHoursMinutesString(totDr);
			totalOffHours = AppUtil.timeHoursMinutesString(totOff);
			totalSbHours = AppUtil.timeHoursMinutesString(totSB);
			totalOwHours = AppUtil.timeHoursMinutesString(totOw);
			// PlotGraph reads these fields when it redraws, so they are all set before invalidate.
			logPlotGraph.gList = gList;
			logPlotGraph.totalOffHours = totalOffHours;
			logPlotGraph.totalDrHours = totalDrHours;
			logPlotGraph.totalSbHours = totalSbHours;
			logPlotGraph.totalOnHours = totalOnHours;
			logPlotGraph.totalOwHours = totalOwHours;
			logPlotGraph.oilExempted = oilexempted;
			logPlotGraph.invalidate();
		}
		dutyStatusesCur.close();
	}

	/**
	 * Converts pixels to dp by dividing by densityDpi/160, for example 300 px at 480 dpi gives
	 * 100.
	 */
	public int convertPixelsToDp(float px) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return (int) dp;
	}

	// -----called on activity click events--------------------------------
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.home_header_button:
			Intent openActivity = new Intent();
			openActivity.setAction(Intent.ACTION_VIEW);
			openActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openActivity.setClassName("com.mobile.udrove.u",
					"com.mobile.udrove.u.uDroveHomeActivity");
			startActivity(openActivity);
			finish();
			break;
		case R.id.back_header_button:
			finish();
			break;
		case R.id.settings_header_button:
			Intent openActivity1 = new Intent();
			openActivity1.setAction(Intent.ACTION_VIEW);
			openActivity1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openActivity1.setClassName("com.mobile.udrove.u",
					"com.mobile.udrove.u.SettingsActivity");
			startActivity(openActivity1);
			break;
		case R.id.logout_header_button:
			Intent openActivity2 = new Intent();
			openActivity2.setAction(Intent.ACTION_VIEW);
			openActivity2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openActivity2.setClassName("com.mobile.udrove.u",
					"com.mobile.udrove.u.uDroveSignInActivity");
			startActivity(openActivity2);
			finish();
			break;

		case R.id.strbtnview:
			callCurrentDayPaperLog();

			break;
		case R.id.btn_emaillog:
			showDatesView(2);
			break;
		case R.id.btn_faxlog:
			showDatesView(3);
			break;
		case R.id.btn_approvelog:
			// Approval is sent only when a signature image URL is stored, meaning not empty and
			// not the text "null".
			if(!uDroveApplication.getSettingsImageUrl().equalsIgnoreCase("null") && (uDroveApplication.getSettingsImageUrl().length() > 0)){
				callApproveLogService();
			}else{
				Toast.makeText(this,"Cannot approve the log as signature is not uploaded",Toast.LENGTH_LONG).show();
			}
			break;
		// "Prev" raises dateIndex and the button states above keep it within max; the totals are
		// reset first because the new day may have no statuses.
		case R.id.btnprev:// for first time the date index will be equals to '0'
			clearGlobalLogs();
			dateIndex++;
			calculatePoints(logDates[dateIndex]);
			break;
		// "Next" lowers dateIndex toward 0.
		case R.id.btnnext:
			clearGlobalLogs();
			dateIndex--;
			calculatePoints(logDates[dateIndex]);
			break;
		}
	}

	void callCurrentDayPaperLog() {
		showDatesView(1);
	}

	/**
	 * Opens LogDatesView with every loaded date and id; index selects the action, with 1 from the
	 * view button, 2 from email and 3 from fax.
	 */
	public void showDatesView(int index) {
		Intent openActivity = new Intent();
		openActivity.setAction(Intent.ACTION_VIEW);
		openActivity.setClassName("com.mobile.udrove.u",
				"com.mobile.udrove.u.LogDatesView");
		openActivity.putExtra("LogDates", logDates);
		openActivity.putExtra("LogIds", logIds);
		openActivity.putExtra("index", index);
		startActivity(openActivity);
	}

	/**
	 * Posts the credentials and the selected log's date and id to the approve endpoint; the reply
	 * arrives in onServiceComplete(String).
	 */
	private void callApproveLogService() {
		JSONObject json = new JSONObject();
		try {
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			json.put("log_date", logDates[dateIndex]);
			json.put("log_id", logIds[dateIndex]);
			UDroveService serv = new UDroveService(this, json, this);
			serv.execute(new String[] { HTTPConstants.APPROVE_LOG });

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the totals to zero before a day switch, because calculatePoints overwrites them only
	 * when the new day has duty statuses.
	 */
	public void clearGlobalLogs() {
		xValues = null;
		yValues = null;
		totalOnHours = "00:00";
		totalDrHours = "00:00";
		totalOffHours = "00:00";
		totalSbHours = "00:00";
		totalOwHours = "00:00";
	}
	@Override
	public void onServiceComplete(String posts) {
		String spilt[] = HTTPUtil.ParseJson(posts).split(",");
		if (spilt[0] == null || !spilt[0].equals("FAIL")) {
			dbAdapter.open();
			// The approval is recorded in the database and in logApproved, so later replots of
			// this day keep the button disabled.
			dbAdapter.upDatePaperLogUrl(logIds[dateIndex]);
			dbAdapter.close();
			logApproved[dateIndex] = "1";
			Toast.makeText(uDroveHosLogsActivity.this, spilt[1], Toast.LENGTH_SHORT).show();
			approve_Log_Btn.setText("Approved");
			approve_Log_Btn.setEnabled(false);
		}
	}

	@Override
	public void onServiceComplete(String posts, String reference) {

	}

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Routes the activity's unhandled touches to the gesture detector so that flings can change
	 * the day.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	float downXValue;
	DriverStatus ds;
	double hours;

	@Override
	protected void onResume() {
		super.onResume();
		scheduleTimerTask();
	}

	// Refreshes the current day's log every 15 minutes
	private void scheduleTimerTask() {
		doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						try {
							GetCurrentDayLogTask performBackgroundTask = new GetCurrentDayLogTask();
							performBackgroundTask.execute(new String[] {});
						} catch (Exception e) {
						}
					}
				});
			}
		};
		timer = new Timer();
		// No delay, then repeats every 900000 ms, which is 15 minutes.
		timer.schedule(doAsynchronousTask, 0, 900000);
	}

	@Override
	public void onPause() {
		timer.cancel();
		timer = null;
		super.onPause();
	}

	/**
	 * Maps horizontal flings to day changes and ignores vertical ones, and always returns false.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A right-to-left fling of more than 120 px and faster than 200 px/s lowers
				// dateIndex, the same as "next", while it is above min.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && dateIndex > min && dateIndex <= max) {
					clearGlobalLogs();
					dateIndex--;
					calculatePoints(logDates[dateIndex]);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && dateIndex < max) {
					// A left-to-right fling raises dateIndex, the same as "prev", while it is
					// below max.
					clearGlobalLogs();
					dateIndex++;
					calculatePoints(logDates[dateIndex]);
				} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				}
			} catch (Exception e) {
			}
			return false;
		}
	}

	/**
	 * Writes one current-day server response into the database in three groups: that day's duty
	 * statuses, the HOS summary and the log info.
	 */
	public void populateCurrentDayLogToDB(String posts) {
		try {
			JSONObject jObject = new JSONObject(posts);
			dbAdapter.open();
			/******************** Duty Status Details For Current Day Added Here ****************************/
			JSONArray dutyStatusesArray = jObject.getJSONObject("body")
					.getJSONArray("duty_statuses");
			if (dutyStatusesArray.length() > 0) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
				String todaysDate = "";
				try {
					// The first status's timestamp is parsed with the MM-dd-yyyy pattern and
					// formatted again; parse reads only the leading date, so any time that follows
					// is dropped.
					todaysDate = dateFormat.format(dateFormat.parse(dutyStatusesArray.getJSONObject(0).getString("duty_date_time")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The day's rows are deleted before the new ones are inserted, so repeated
				// refreshes replace that day's statuses rather than add to them.
				dbAdapter.deleteCurrentDayDutyStatuses(todaysDate);
				for (int i = 0; i < dutyStatusesArray.length(); i++) {
					dbAdapter.insertDutyStatuses(dutyStatusesArray.getJSONObject(i), todaysDate);
				}
			}
			/******************** HOS Details For Current Day Added Here ****************************/
			JSONObject hosSummary = jObject.getJSONObject("summary");
			// HOS_DETAILS and LOG_INFO are cleared before each insert, so each holds only the
			// latest response.
			dbAdapter.deleteAllRecords("HOS_DETAILS");
			dbAdapter.insertHosInfo(hosSummary, HTTPUtil.TodaysDateWithSeconds());
			/********************Log Details For Current Day Added Here ****************************/
			JSONObject logInfo = jObject.getJSONObject("log_info");
			// The day's log row is replaced and keeps its paper log id and oil-field exemption
			// flag, which getExemptionLineStatus reads later.
			dbAdapter.deleteCurrentDayLog(logInfo.getString("log_date"));
			dbAdapter.insertLogsForCurrentDay(logInfo.getString("paper_log_id"), logInfo.getString("log_date"), logInfo.getString("oilfield_exemption_line"));
			dbAdapter.deleteAllRecords("LOG_INFO");
			dbAdapter.insertLogInfo(logInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			dbAdapter.close();
		}
		dbAdapter.close();
	}


	/**
	 * Fetches the current day's log from the timer, stores it, then reloads and replots the
	 * selected day on the UI thread.
	 */
	private class GetCurrentDayLogTask extends
	AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(uDroveHosLogsActivity.this);
			dialog.setMessage(HTTPConstants.CONNECTING);
			dialog.show();
			// Prev and next are made unclickable during the fetch, so dateIndex cannot change
			// while the arrays are reloaded.
			prevBtn.setClickable(false);
			nextBtn.setClickable(false);
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpParams myParams = new BasicHttpParams();
			// Connect and read timeouts are 10 seconds each; any failure is caught and leaves the
			// response empty.
			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			HttpConnectionParams.setSoTimeout(myParams, 10000);
			HttpClient httpclient = new DefaultHttpClient(myParams);
			json = new JSONObject();
			HttpPost httppost = new HttpPost(
					HTTPConstants.GET_CURRENT_DAY_LOG);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			String responseBody = "";
			try {
				json.put("time_stamp", HTTPUtil.TodaysDate());
				json.put("userid", udroveapp.getUserid());
				json.put("password", udroveapp.getPassword());
				StringEntity se = new StringEntity(json.toString());
				se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				byte[] result = EntityUtils.toByteArray(response.getEntity());
				responseBody = new String(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String posts) {
			dialog.dismiss();
			// The local arrays and the drive-time text are reloaded even when the server reports
			// FAIL, so the stored data is still shown.
			if (posts != null) {
				String spilt[] = HTTPUtil.ParseJson(posts).split(",");
				if (spilt[0] == null || !spilt[0].equals("FAIL")) {
					populateCurrentDayLogToDB(posts);
				}
				getLogDatesAndValues();
				try {
					
					// AppUtil works out the remaining drive time from the stored data, and only
					// after it succeeds are the navigation buttons clickable again.
					String avhrs = AppUtil.getUpdatedAvailableDriveTime(uDroveHosLogsActivity.this, dutyHoursTxtView);
					dutyHoursTxtView.setText(avhrs);
					prevBtn.setClickable(true);
					nextBtn.setClickable(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Asks the server for the current day's paper log, stores its URL against the paper log id,
	 * then opens the dates view in view mode.
	 */
	private class GetCurrentDayPaperLog extends
	AsyncTask<String, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpParams myParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			HttpConnectionParams.setSoTimeout(myParams, 10000);
			HttpClient httpclient = new DefaultHttpClient(myParams);
			json = new JSONObject();
			HttpPost httppost = new HttpPost(HTTPConstants.GET_CURRENT_DAY_PAPER_LOG);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			String responseBody = "";
			try {
				json.put("time_stamp", HTTPUtil.TodaysDate());
				json.put("userid", udroveapp.getUserid());
				json.put("password", udroveapp.getPassword());
				StringEntity se = new StringEntity(json.toString());
				se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
				httppost.setEntity(se);
				HttpResponse response = httpclient.execute(httppost);
				byte[] result = EntityUtils.toByteArray(response.getEntity());
				responseBody = new String(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String posts) {
			if (posts != null) {
				String spilt[] = HTTPUtil.ParseJson(posts).split(",");
				if (spilt[0] == null || !spilt[0].equals("FAIL")) {

					try {
						JSONObject bodyObject = new JSONObject(posts)
						.getJSONObject("body");
						if (bodyObject != null) {
							dbAdapter.open();
							// Stores the returned URL against the paper_log_id from the same
							// response body.
							dbAdapter.upDateLogsPaperLogUrl(
									bodyObject.getString("paper_log_id"),
									bodyObject.getString("paper_log_url"));
							dbAdapter.close();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Opens the dates view only after a response whose first parsed token is not
					// "FAIL".
					showDatesView(1);
				}
			}
		}
	}
}
