/*
 * Shows the driver's current load, recent completed loads and assigned loads, and sends taps on
 * them to the load, POD, create-load or assigned-load screens. With a signed-in user, onCreate
 * posts the user's credentials to the all-loads URL through UDroveService. onServiceComplete then
 * replaces the local load, POD and POD item tables with the reply and rebuilds the rows from the
 * database through updateViews and UpdateAssignedLoads. Rows are built in code as TableRows whose
 * tag is the index into loadList or assignedloadsdata, and the click handlers use that tag to find
 * their load. Opening or creating the current load first runs UDrovePersonalUseService, and
 * onPersonalUseStatus picks the target screen from the text updateViews left on loadbutton; when
 * OPERATION_ID is 10, taps go to uDrovePODActivity instead.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.AssignedLoadsAdapter;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.db.uDroveDbAdapter;
import com.mobile.udrove.model.AssignedLoadModel;
import com.mobile.udrove.model.LoadModel;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.service.HTTPConstants;
import com.mobile.udrove.service.HTTPUtil;
import com.mobile.udrove.service.UDrovePersonalUseService;
import com.mobile.udrove.service.UDrovePersonalUseServiceListener;
import com.mobile.udrove.service.UDroveService;
import com.mobile.udrove.service.UDroveServiceListener;
import com.mobile.udrove.util.AppUtil;
import com.mobile.udrove.util.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uDroveLoadManagementHomeActivity extends uDroveParentActivity
		implements UDrovePersonalUseServiceListener, UDroveServiceListener {

	public static String TAG = "uDroveLoadManagementHomeActivity.class";
	// extra for message key
	static final String EXTRA_MESSAGE = "message";
	// general activity result codes
	static final int UPDATE_LOAD_REQUEST = 1;
	/**
	 * ll holds the completed-load rows; currentLoadTableLayout holds the single current-load row.
	 */
	TableLayout ll, currentLoadTableLayout;
	String loadId, destinationState;
	UDroveService serv;
	ImageView status_img;
	String selectedDate;
	public TextView loadid, route, date, completedloadstext, assignloadtxt;

	/**
	 * Rebuilt by updateViews in cursor order, so a completed row's tag i is the index of its own
	 * LoadModel here.
	 */
	List<LoadModel> loadList;

	TableRow tr, currentLoadRow;
	View v;
	onclickListener listener;
	/**
	 * Filled from the states metadata in onCreate and indexed by the numeric state ids stored with
	 * loads. Every row builder parses an id string and indexes this array, so it stays null if
	 * getStatesList returns null.
	 */
	String[] stateCodes;
	/**
	 * Its text, "Create Load" or "Current Load" as set by updateViews, is read back by
	 * onPersonalUseStatus and onServiceComplete to choose what to do.
	 */
	Button loadbutton;
	/**
	 * Row counter for the completed list; reset to 0 before each rebuild so row tags start at
	 * zero.
	 */
	int i = 0;
	private LinearLayout assignedLoadsLayout, completedLoadsLayout;
	uDroveApplication udroveapp;
	TimerTask doAsynchronousTask;
	ListView listview;
	AssignedLoadsAdapter adapter;
	TableLayout al;
	AssignedLoadModel assignedloads;
	/**
	 * Cleared and refilled by UpdateAssignedLoads; the assigned-row click handlers index it by row
	 * tag.
	 */
	public ArrayList<AssignedLoadModel> assignedloadsdata;
	String srcState, destState, srcCity, destCity, dateStr;
	TableRow assignedrow;
	/**
	 * Stays -1 when the launching intent has no extras; Bundle.getInt gives 0 when extras exist
	 * but the key is absent. The value 10 switches every tap to POD linking.
	 */
	private int OPERATION_ID = -1;
	uDroveDbAdapter db;
	/**
	 * Opened and closed around each use rather than held open; onclickListener replaces it with a
	 * new instance in mode 10.
	 */
	uDroveDataBaseAdapter dbAdapter;
	Timer timer;
	final Handler handler = new Handler();
	/**
	 * Shared by the sign-in redirect in onCreate and by onBackPressed.
	 */
	Intent in = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loadmanagmenthome);
		udroveapp = (uDroveApplication) getApplication();
		// Only a non-null, non-empty user id gets the screen; anyone else is sent to sign-in by
		// the else branch.
		if (udroveapp.getUserid() != null && !udroveapp.getUserid().equals("")) {

			// get the OPERATION_ID
			if (getIntent() != null && getIntent().getExtras() != null) {
				OPERATION_ID = getIntent().getExtras().getInt("OPERATION_ID");

				// A launch from a push notification starts an extra load fetch here, before the
				// views are looked up. The fetch at the end of setup runs in either case.
				if (notification.equals(getIntent().getExtras().getString("PUSHNOTIFICATION"))) {

					updateLoadsDB();
				}

			}

			ll = (TableLayout) findViewById(R.id.dynamicbuttonslayout);
			currentLoadTableLayout = (TableLayout) findViewById(R.id.currentloadtablelayout);
			assignedLoadsLayout = (LinearLayout) findViewById(R.id.linearLayoutassignedloads);
			completedLoadsLayout = (LinearLayout) findViewById(R.id.completedloadslinearLayout);
			completedloadstext = (TextView) findViewById(R.id.textforcompletedloads);
			al = (TableLayout) findViewById(R.id.assignedloadstable);
			assignloadtxt = (TextView) findViewById(R.id.assignedloadstext);
			dbAdapter = new uDroveDataBaseAdapter(this);
			listener = new onclickListener();
			loadbutton = (Button) findViewById(R.id.currentorcreateloadButton);
			loadbutton.setOnClickListener(listener);
			Header header = (Header) findViewById(R.id.common_header_button);
			header.initHeader(this);

			status_img = (ImageView) findViewById(R.id.network_status_img);
			assignedloadsdata = new ArrayList<AssignedLoadModel>();

			// State codes are read once per create; later rebuilds index the array without
			// reopening the states table.
			dbAdapter.open();
			MetaDataModel stateModal = dbAdapter.getStatesList();
			if (null != stateModal) {
				stateCodes = stateModal.getCodeList();
			}
			dbAdapter.close();

			// The reply to this fetch, handled in onServiceComplete, is what draws assigned loads.
			// onResume meanwhile draws from whatever the database already holds.
			updateLoadsDB();

		} else {

			// Not signed in: opens the sign-in activity with INTENT_PUSH_NOTIFICATION set, and
			// finishes this one so Back does not return here.
			in.setAction(Intent.ACTION_VIEW);
			in.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveSignInActivity");
			in.putExtra("INTENT_PUSH_NOTIFICATION", true);
			startActivity(in);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the current and completed rows from the database each time the screen comes
		// back; assigned rows are redrawn only after a fetch.
		updateViews();
	}

	/**
	 * Rebuilds the assigned table from scratch, one row per model: a line with id, date and
	 * accepted icon, then a route line. An empty list leaves the table empty.
	 */
	private void initAssignedLoads(ArrayList<AssignedLoadModel> assignedloadsdat) {

		al.removeAllViews();
		if (assignedloadsdat.size() > 0)
			for (int i = 0; i < assignedloadsdat.size(); i++) {
				assignedrow = new TableRow(this);
				assignedrow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				// The click handler reads this index back to fetch the model, so the list must
				// keep its order between building and tapping.
				assignedrow.setTag(i);
				assignedloads = assignedloadsdat.get(i);
				LinearLayout main = new LinearLayout(this);
				main.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				main.setBackgroundResource(R.drawable.btn_image_color);
				main.setOrientation(LinearLayout.VERTICAL);

				LinearLayout child = new LinearLayout(this);
				child.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				child.setOrientation(LinearLayout.HORIZONTAL);

				TextView loadid = new TextView(this);
				// Weights 2, 1 and 2 split the first line between load id, date and icon.
				loadid.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						2));
				loadid.setTextColor(Color.WHITE);
				loadid.setTextSize(20);
				loadid.setText(assignedloads.getLoadId());
				TextView date = new TextView(this);
				date.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						1));
				date.setTextColor(Color.WHITE);
				date.setTextSize(20);

				date.setText(assignedloads.getDateTime());

				ImageView acceptedload = new ImageView(this);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 2);
				layoutParams.gravity = Gravity.CENTER;
				acceptedload.setLayoutParams(layoutParams);
				acceptedload.setImageResource(R.drawable.assignedloads_icon);

				child.addView(loadid);
				child.addView(date);
				child.addView(acceptedload);

				// Only accepted loads show the icon. INVISIBLE rather than GONE keeps the icon's
				// weight-2 slot, so ids and dates line up across rows.
				if ((assignedloads.getLoadStatusType()).equals(uDroveDataBaseAdapter.LOAD_STATUS_ACCEPTED))
					acceptedload.setVisibility(View.VISIBLE);
				else
					acceptedload.setVisibility(View.INVISIBLE);

				TextView route = new TextView(this);
				route.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				route.setTextColor(Color.WHITE);
				route.setTextSize(20);

				route.setText(assignedloads.getSource() + " to " + assignedloads.getDestination());

				main.addView(child);
				main.addView(route);
				assignedrow.addView(main);

				assignedrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						String nIndex = arg0.getTag().toString();
						// Reads the field assignedloadsdata rather than the parameter;
						// UpdateAssignedLoads passes that same list, so the indices agree.
						assignedloads = assignedloadsdata.get(Integer.parseInt(nIndex));
						Intent startassignedActivity = new Intent(uDroveLoadManagementHomeActivity.this,
								uDroveAssignedLoadActivity.class);
						startassignedActivity.putExtra("loadid", assignedloads.getLoadId());
						// Started for a result so that onActivityResult can re-fetch when the
						// assigned screen returns RESULT_OK.
						startActivityForResult(startassignedActivity, UPDATE_LOAD_REQUEST);
					}
				});
				al.addView(assignedrow);
			}

	}

	// receives result when an activity launched with
	// startActivityForResult finishes
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// reload the loads when the assigned load screen reports a change
		if (requestCode == UPDATE_LOAD_REQUEST && resultCode == RESULT_OK) {
			updateLoadsDB();
		}
	}

	/**
	 * Starts an asynchronous fetch of every load for the user. The JSON body carries time_stamp,
	 * userid and password, and the user id is also appended to the URL. The reply arrives in
	 * onServiceComplete(String), which fills the database and redraws.
	 */
	public void updateLoadsDB() {

		JSONObject json = new JSONObject();
		try {
			// CONNECTING is a shared static string; it is set here and put back to "Loading..." in
			// onServiceComplete.
			HTTPConstants.CONNECTING = "Updating Loads";
			json.put("time_stamp", HTTPUtil.TodaysDate());
			json.put("userid", udroveapp.getUserid());
			json.put("password", udroveapp.getPassword());
			UDroveService serv = new UDroveService(this, json, this);
			serv.execute(new String[] { HTTPConstants.GET_ALL_LOAD_URL + udroveapp.getUserid() });
		} catch (JSONException e) {
			// A JSON error is only logged; no request is sent and the screen keeps its current
			// rows.
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the current-load area and the completed list from the database. The completed table
	 * is emptied first, so repeated calls don't stack rows, and both queries run while the adapter
	 * is open.
	 */
	private void updateViews() {

		ll.removeAllViews();

		dbAdapter.open();
		// A completed current load means the button offers Create Load; otherwise the current-load
		// row takes the button's place. The text set in each branch is what later code compares
		// against.
		if (dbAdapter.isCurrentLoadCompleted()) {
			loadbutton.setText("Create Load");
			loadbutton.setVisibility(View.VISIBLE);
			currentLoadTableLayout.setVisibility(View.GONE);

		} else {
			loadbutton.setVisibility(View.GONE);
			currentLoadTableLayout.setVisibility(View.VISIBLE);
			loadbutton.setText("Current Load");
			// Taps on the table reach onclickListener through its currentloadtablelayout case; the
			// row inside has its own handler.
			currentLoadTableLayout.setOnClickListener(listener);

			currentLoadTableLayout.removeAllViews();

			Cursor currentLoadCursor = dbAdapter.getCurrentLoadDetails();
			if (currentLoadCursor != null && currentLoadCursor.getCount() > 0) {
				// Source state id and city come from columns 1 and 2, destination state id and
				// city from 7 and 8, and end date and load id from 9 and 10.
				String sourceStateId = AppUtil.checkIsNull(currentLoadCursor.getString(1));
				String sourceCity = AppUtil.checkIsNull(currentLoadCursor.getString(2));
				String destinationStateId = AppUtil.checkIsNull(currentLoadCursor.getString(7));
				String destinationCity = AppUtil.checkIsNull(currentLoadCursor.getString(8));
				String loadEndDate = AppUtil.checkIsNull(currentLoadCursor.getString(9));
				String loadId = AppUtil.checkIsNull(currentLoadCursor.getString(10));

				// A current load with no destination yet shows "-- --" for both city and state
				// instead of indexing stateCodes with an empty id.
				if (destinationStateId.equals("") || destinationCity.equals("")) {
					destinationCity = "-- --";
					destinationState = destinationCity;
				} else {
					// The id is parsed as a decimal index, so a destination state id of "4" shows
					// stateCodes[4].
					destinationState = stateCodes[Integer.parseInt(destinationStateId)];
				}
				// A load with no end date shows "-- --" in the date column.
				if (loadEndDate.equals(""))
					loadEndDate = "-- --";
				currentLoadRow = new TableRow(this);
				currentLoadRow.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				currentLoadRow.setTag(1);

				LinearLayout currentLoadMain = new LinearLayout(this);
				currentLoadMain.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				currentLoadMain.setBackgroundResource(R.drawable.btn_image_color);
				currentLoadMain.setOrientation(LinearLayout.VERTICAL);

				LinearLayout currentLoadChild = new LinearLayout(this);
				currentLoadChild.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
				currentLoadChild.setOrientation(LinearLayout.HORIZONTAL);

				TextView loadid = new TextView(this);
				loadid.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						2));
				loadid.setTextColor(Color.WHITE);
				loadid.setTextSize(20);
				loadid.setText(loadId);

				TextView date = new TextView(this);
				date.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						1));
				date.setTextColor(Color.WHITE);
				date.setTextSize(20);
				date.setText(loadEndDate);

				currentLoadChild.addView(loadid);
				currentLoadChild.addView(date);

				TextView route = new TextView(this);
				route.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				route.setTextColor(Color.WHITE);
				route.setTextSize(20);
				// The source state id must parse as an integer index here; only the destination
				// has the "-- --" fallback.
				route.setText(sourceCity + "," + stateCodes[Integer.parseInt(sourceStateId)] + " to " + destinationCity
						+ "," + destinationState);

				currentLoadMain.addView(currentLoadChild);
				currentLoadMain.addView(route);
				currentLoadRow.addView(currentLoadMain);

				currentLoadRow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg) {

						Intent pickLoadIntent = new Intent();
						// In mode 10 this row opens POD for the current load directly, without the
						// destination check that onclickListener makes.
						if (OPERATION_ID == 10) {
							pickLoadIntent.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDrovePODActivity");
							pickLoadIntent.putExtra("LOAD_TYPE", "Current");
							startActivity(pickLoadIntent);
							finish();
						} else {
							// Like the button, opens the current load after the personal conveyance check.
							new UDrovePersonalUseService(uDroveLoadManagementHomeActivity.this,
									uDroveLoadManagementHomeActivity.this, udroveapp).execute();
						}
					}
				});

				// A spacer of 10 pixels high separates this row from what follows.
				v = new View(this);
				v.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, 10));

				currentLoadTableLayout.addView(currentLoadRow);
				currentLoadTableLayout.addView(v);
			}
			currentLoadCursor.close();
		}

		// Fetched before the adapter is closed; rows come in the order the query returns them.
		Cursor loadDates = dbAdapter.getLastSevenCompletedLoadDates();
		dbAdapter.close();

		if (loadDates != null && loadDates.getCount() > 0) {
			LoadModel load;
			loadId = null;
			loadList = new ArrayList<LoadModel>();
			i = 0;
			// The loop reads the current row before moving, so it needs
			// getLastSevenCompletedLoadDates to return the cursor already on its first row.
			do {
				load = new LoadModel();
				load.setLoadId(loadDates.getString(0));
				load.setEndDate(loadDates.getString(1));
				load.setOriginCity(loadDates.getString(2));
				// State ids in columns 3 and 5 become codes here, so loadList holds codes ready
				// for display.
				load.setOriginState(stateCodes[Integer.parseInt(loadDates.getString(3))]);
				load.setDestCity(loadDates.getString(4));
				load.setDestState(stateCodes[Integer.parseInt(loadDates.getString(5))]);
				loadList.add(load);

				// This local shadows the ll field but finds the same layout.
				TableLayout ll = (TableLayout) findViewById(R.id.dynamicbuttonslayout);
				tr = new TableRow(this);
				tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				tr.setTag(i);

				LinearLayout main = new LinearLayout(this);
				main.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				main.setBackgroundResource(R.drawable.btn_image_color);
				main.setOrientation(LinearLayout.VERTICAL);

				LinearLayout child = new LinearLayout(this);
				child.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				child.setOrientation(LinearLayout.HORIZONTAL);

				TextView loadid = new TextView(this);
				loadid.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						2));
				loadid.setTextColor(Color.WHITE);
				loadid.setTextSize(20);
				loadid.setText(load.getLoadId());

				TextView date = new TextView(this);
				date.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						1));
				date.setTextColor(Color.WHITE);
				date.setTextSize(20);
				date.setText(load.getEndDate());

				child.addView(loadid);
				child.addView(date);

				TextView route = new TextView(this);
				route.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				route.setTextColor(Color.WHITE);
				route.setTextSize(20);
				route.setText(load.getOriginCity() + "," + load.getOriginState() + " to " + load.getDestCity() + ","
						+ load.getDestState());

				main.addView(child);
				main.addView(route);
				tr.addView(main);

				// The tag is the row's index in loadList, and that load's end date is sent as
				// load_end_date. The fallback to today's date applies only if loadList is empty.
				tr.setOnClickListener(new OnClickListener() {

					// One Intent per row, reused each time that row is tapped.
					Intent pickLoadIntent = new Intent();

					@Override
					public void onClick(View v) {
						pickLoadIntent.setAction(Intent.ACTION_VIEW);
						int index = (Integer) v.getTag();
						if (loadList != null && loadList.size() > 0)
							selectedDate = loadList.get(index).getEndDate();
						else
							selectedDate = HTTPUtil.TodaysDate();

						// Mode 10 opens POD for this completed load and closes the picker;
						// otherwise the completed-load screen opens on top.
						if (OPERATION_ID == 10) {
							pickLoadIntent.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDrovePODActivity");
							pickLoadIntent.putExtra("LOAD_TYPE", "Completed");
							pickLoadIntent.putExtra("load_end_date", selectedDate);
							startActivity(pickLoadIntent);
							finish();
						} else {
							pickLoadIntent.setClassName("com.mobile.udrove.u",
									"com.mobile.udrove.u.uDroveCompletedLoadActivity");
							pickLoadIntent.putExtra("load_end_date", selectedDate);
							startActivity(pickLoadIntent);
						}
					}
				});

				v = new View(this);
				v.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, 10));
				ll.addView(tr);
				ll.addView(v);
				i++;
			} while (loadDates.moveToNext());
			loadDates.close();
			completedloadstext.setVisibility(View.VISIBLE);
			completedLoadsLayout.setVisibility(View.VISIBLE);
		} else if (loadDates.getCount() == 0) {

			// A cursor with no rows hides the completed heading and section.
			completedloadstext.setVisibility(View.GONE);
			completedLoadsLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Only asks the assigned table to redraw; no data is reloaded.
	 */
	protected void refresh() {
		al.invalidate();
		al.refreshDrawableState();

	}

	/**
	 * Shared handler for loadbutton and the current-load table. Any other view falls to the
	 * default case, which treats it as a Button whose label is a load end date.
	 */
	protected class onclickListener implements OnClickListener {

		Intent pickLoadIntent = new Intent();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.currentorcreateloadButton:
			case R.id.currentloadtablelayout:
				// In mode 10, POD opens only when the current load has a destination state or
				// city; when both are empty a toast explains. The activity finishes in every mode
				// 10 case, even with no current load.
				if (OPERATION_ID == 10) {
					dbAdapter = new uDroveDataBaseAdapter(uDroveLoadManagementHomeActivity.this);
					dbAdapter.open();
					Cursor currentLoadCursor = dbAdapter.getCurrentLoadDetails();
					if (currentLoadCursor != null && currentLoadCursor.getCount() > 0) {
						String destStateId = AppUtil.checkIsNull(currentLoadCursor.getString(7));
						String destCity = AppUtil.checkIsNull(currentLoadCursor.getString(8));
						if (destStateId.equals("") && destCity.equals(""))
							Toast.makeText(getApplicationContext(),
									"Current Load as no Destination State and City Entered", Toast.LENGTH_LONG)
									.show();
						else {
							pickLoadIntent.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDrovePODActivity");
							pickLoadIntent.putExtra("LOAD_TYPE", "Current");
							startActivity(pickLoadIntent);
						}

					}
					currentLoadCursor.close();
					dbAdapter.close();
					finish();

				} else {
					// Outside mode 10 the personal conveyance check runs first, and
					// onPersonalUseStatus opens the create or current load screen.
					new UDrovePersonalUseService(uDroveLoadManagementHomeActivity.this,
							uDroveLoadManagementHomeActivity.this, udroveapp).execute();
				}

				break;

			default:

				// v must be a Button here; its label is sent as load_end_date.
				pickLoadIntent.setAction(Intent.ACTION_VIEW);
				if (OPERATION_ID == 10) {
					pickLoadIntent.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDrovePODActivity");
					pickLoadIntent.putExtra("LOAD_TYPE", "Completed");
					pickLoadIntent.putExtra("load_end_date", ((Button) v).getText().toString());
					startActivity(pickLoadIntent);
					finish();
				} else {
					pickLoadIntent.setClassName("com.mobile.udrove.u",
							"com.mobile.udrove.u.uDroveCompletedLoadActivity");
					pickLoadIntent.putExtra("load_end_date", ((Button) v).getText().toString());
					startActivity(pickLoadIntent);
				}
				break;
			}

		}
	}

	/**
	 * A false result means the check itself failed, and its message is shown. On success the
	 * status is stored as the string "true" or "false" before acting on it.
	 */
	@Override
	public void onPersonalUseStatus(boolean result, boolean personaluseStatus, String message) {
		// get the service response
		if (result) {
			dbAdapter.open();
			dbAdapter.updatePersonalConveyance(String.valueOf(personaluseStatus));
			dbAdapter.close();
			// With the flag on, the action is blocked and a prompt asks the driver to turn it off.
			if (personaluseStatus) {
				// personal conveyance flag is on
				UIUtils.showPersonalUseFlagEnabledPromptFinish(uDroveLoadManagementHomeActivity.this,
						"Personal Conveyance is \"ON\". Turn OFF,to perform this action");
			} else {
				// pesonal conveyance is off. continue process
				Intent openActivity = new Intent();
				openActivity.setAction(Intent.ACTION_VIEW);
				// The button text comes from updateViews: "Create Load" opens create-load, and any
				// other text opens the current load.
				if (loadbutton.getText().toString().equals("Create Load"))
					openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveCreateLoadActivity");
				else
					openActivity.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveCurrentLoadActivity");
				startActivity(openActivity);

			}
		} else {
			UIUtils.showServiceError(uDroveLoadManagementHomeActivity.this, message);
		}
	}

	/**
	 * Starts uDroveAssignedLoadActivity with no extras and not for a result, so its return does
	 * not trigger a re-fetch.
	 */
	public void onItemClick(int mPosition) {
		Intent assignedLoadIntent = new Intent(uDroveLoadManagementHomeActivity.this, uDroveAssignedLoadActivity.class);
		startActivity(assignedLoadIntent);

	}

	@Override
	public void onServiceComplete(String posts, String requestType) {

	}

	/**
	 * Handles the reply to updateLoadsDB. ParseJson gives a comma-separated string, and a first
	 * field of "FAIL" toasts the second field and closes the screen; for example "FAIL,Bad login"
	 * shows "Bad login".
	 */
	@Override
	public void onServiceComplete(String posts) {
		String result = HTTPUtil.ParseJson(posts);
		Log.i(TAG, "ALl Loads Posts\n" + posts);
		String[] spilt = result.split(",");
		HTTPConstants.CONNECTING = "Loading...";
		if (spilt[0] != null && spilt[0].equals("FAIL"))

		{
			Toast.makeText(getApplicationContext(), spilt[1], Toast.LENGTH_LONG).show();
			finish();
		} else {

			// The order matters: the database is replaced first, then updateViews sets the button
			// text from the new data, and the mode 10 checks below read that text.
			populateLoadsToDB(posts);
			updateViews();

			if (OPERATION_ID != 10)
				UpdateAssignedLoads();
			else {

				dbAdapter.open();
				// Mode 10 with no loads in this cursor and no current load (button says Create
				// Load) leaves nothing to link, so a toast is shown and the screen closes.
				Cursor loadDates = dbAdapter.getLastSevenLoadDates();
				if (loadDates.getCount() == 0 && loadbutton.getText().toString().equals("Create Load")) {
					Toast.makeText(getApplicationContext(), "No loads to link POD", Toast.LENGTH_LONG).show();
					finish();
				} else if (loadbutton.getText().toString().equals("Create Load")) {
					loadbutton.setVisibility(View.GONE);
					assignedLoadsLayout.setVisibility(View.GONE);
					assignloadtxt.setVisibility(View.GONE);
					al.setVisibility(View.GONE);

				} else if (loadbutton.getText().toString().equals("Current Load")) {
					assignedLoadsLayout.setVisibility(View.GONE);
					assignloadtxt.setVisibility(View.GONE);
					al.setVisibility(View.GONE);

				}
				loadDates.close();
				dbAdapter.close();
			}

		}

	}

	/**
	 * Reads assigned loads into assignedloadsdata and then draws them; the adapter is closed right
	 * after the query and the cursor is read afterward. For example, columns 2 and 3 of "Austin"
	 * and "5" give the origin "Austin," followed by stateCodes[5]. An empty result hides the
	 * heading and table.
	 */
	private void UpdateAssignedLoads() {
		dbAdapter.open();
		Cursor loads = dbAdapter.getassignedLoads();
		dbAdapter.close();
		assignedloadsdata.clear();
		Log.i(TAG, String.valueOf(loads.getCount()));
		if (loads != null && loads.getCount() > 0) {
			// Moves to the first row before the do-while, so the first row is included.
			loads.moveToFirst();
			do {
				// Origin and destination are joined as "city,state code" before reaching
				// AssignedLoadModel, since initAssignedLoads prints them as given.
				assignedloadsdata.add(new AssignedLoadModel(loads.getString(0), loads.getString(1), loads
						.getString(2) + "," + stateCodes[Integer.parseInt(loads.getString(3))], loads
						.getString(4) + "," + stateCodes[Integer.parseInt(loads.getString(5))], loads
						.getString(6)));
			} while (loads.moveToNext());

			Log.i(TAG, String.valueOf(assignedloadsdata.size()));

			initAssignedLoads(assignedloadsdata);
		} else if (loads.getCount() == 0) {
			assignloadtxt.setVisibility(View.GONE);
			al.setVisibility(View.GONE);
		}
		loads.close();

	}

	/**
	 * Replaces the local copies wholesale: every row of DRIVER_lOADS, POD and POD_ITEMS is deleted
	 * before body.load_details is inserted. For each load, its POD items go in under the pod's
	 * pod_id, then the POD, then the load. After a JSON error midway, the tables hold only what
	 * was inserted before it.
	 */
	public void populateLoadsToDB(String posts) {

		JSONObject jObject;
		try {
			jObject = new JSONObject(posts);
			dbAdapter.open();
			dbAdapter.deleteAllRecords("DRIVER_lOADS");
			dbAdapter.deleteAllRecords("POD");
			dbAdapter.deleteAllRecords("POD_ITEMS");
			JSONArray loadarray = jObject.getJSONObject("body").getJSONArray("load_details");
			if (loadarray.length() > 0)
				for (int i = 0; i < loadarray.length(); i++) {
					JSONObject loadObject = loadarray.getJSONObject(i);
					// isNull is true for both a missing key and a JSON null, so a load without a
					// pod skips the POD inserts.
					if (!loadObject.isNull("pod")) {
						JSONObject podObject = loadObject.getJSONObject("pod");
						if (podObject != null) {
							if (!podObject.isNull("pod_items")) {
								JSONArray podItemsArray = podObject.getJSONArray("pod_items");
								// pod_id is read only when items exist, and each item is stored
								// under it.
								int podID = podObject.getInt("pod_id");
								if (podItemsArray.length() > 0)
									for (int j = 0; j < podItemsArray.length(); j++) {
										JSONObject podItemObject = podItemsArray.getJSONObject(j);
										dbAdapter.insertPODItems(podID, podItemObject);
									}
							}
							dbAdapter.insertPOD(podObject);
						}
					}
					dbAdapter.insertLoads(loadObject);
				}
		} catch (JSONException e) {
			e.printStackTrace();
			// Closes on error; the close after the catch runs as well.
			dbAdapter.close();
		}
		dbAdapter.close();
	}

	/**
	 * Compared with the PUSHNOTIFICATION extra in onCreate. Instance initializers run before
	 * onCreate, so it is set even though it is declared last.
	 */
	private String notification = "UDROVENOTIFICATION";

	/**
	 * Back goes to uDroveHomeActivity through the shared intent. FLAG_ACTIVITY_CLEAR_TOP removes
	 * activities above an existing instance of it in the task instead of stacking a new one, and
	 * this screen then finishes.
	 */
	public void onBackPressed() {

		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		in.setAction(Intent.ACTION_VIEW);
		in.setClassName("com.mobile.udrove.u", "com.mobile.udrove.u.uDroveHomeActivity");
		startActivity(in);
		finish();
		return;
	}
}
