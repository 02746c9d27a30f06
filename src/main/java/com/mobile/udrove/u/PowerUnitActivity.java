/*
 * Shows a searchable list of power unit names read from the database and returns the tapped one.
 * initData fills mStringList and creates the text watcher, and onCreate must call it before
 * building the adapter and registering that watcher. An incoming "PowerUnit" extra is turned into
 * a list position that ValueAdapter receives for preselection. Typing filters the adapter, and
 * choosing an item returns its name under "PowerUnit" with result code 100.
 */
package com.mobile.udrove.u;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.udrove.app.uDroveApplication;
import com.mobile.udrove.db.uDroveDataBaseAdapter;
import com.mobile.udrove.model.MetaDataModel;
import com.mobile.udrove.util.ValueAdapter;

import java.util.ArrayList;

public class PowerUnitActivity extends uDroveParentActivity implements View.OnClickListener{

	private EditText mSearchEdt;
	private ValueAdapter valueAdapter;
	private Button mCancelBtn;
	private TextView mNoResultTextView;

	private ListView mSearchNFilterLv;
	private ArrayList<String> mStringList;

	/**
	 * Index in mStringList of the incoming unit, or -1 when none was passed or it is not in the
	 * list.
	 */
	private int itemPos;
	private TextWatcher mSearchTw;
	private String mPU;
	uDroveApplication udroveapp;

	String[] powerUnitNames;
	int[] powerUnitIds;

	uDroveDataBaseAdapter dbAdapter;
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long l) {

			// pos refers to the adapter's current, possibly filtered, items, so getItem returns
			// the name actually shown. The footer is not selectable and never reaches here.
			Intent data = new Intent();
			data.putExtra("PowerUnit",
					valueAdapter.getItem(pos).toString());
			// The result code is 100, not RESULT_OK, so the caller must check for 100.
			setResult(100, data);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powerunit_filter_list);
		udroveapp = (uDroveApplication) getApplication();
		mSearchNFilterLv = (ListView) findViewById(R.id.list_view);
		mNoResultTextView = (TextView) findViewById(R.id.noResultsFoundView); // Getting
																				// the
																				// no
																				// result
																				// TextView
																				// Object
		
		// adding padding to list view
		View view = new View(this);
		// One-pixel footer for bottom padding; it cannot be selected, so it is never taken as a unit.
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
		mSearchNFilterLv.addFooterView(view, null, false);
		

		mSearchEdt = (EditText) findViewById(R.id.txt_search);
		mCancelBtn = (Button) findViewById(R.id.cancelButton);

		findViewById(R.id.back_header_button).setOnClickListener(this);

		// With an empty search box at start, the no-results message stays hidden.
		if (mSearchEdt.getText().toString().equals("")) {
			mNoResultTextView.setVisibility(View.GONE);
		}
		mCancelBtn.setOnClickListener(this);

		// Must precede the adapter and watcher setup: it fills mStringList and assigns mSearchTw,
		// which would otherwise still be null at the listener call.
		initData();

		if (getIntent().getExtras() != null) {
			mPU = getIntent().getExtras().getString("PowerUnit");
		}

		// For example, an extra matching the third name gives itemPos 2.
		itemPos = -1;
		if (mPU != null)
			itemPos = getItemPosition(mPU);
		valueAdapter = new ValueAdapter(this, mStringList, this, itemPos);

		mSearchNFilterLv.setAdapter(valueAdapter);
		mSearchNFilterLv.setOnItemClickListener(itemClickListener);

		mSearchNFilterLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mSearchEdt.addTextChangedListener(mSearchTw);

	}

	private void initData() {

		mStringList = new ArrayList<String>();
		

		dbAdapter = new uDroveDataBaseAdapter(PowerUnitActivity.this);
		dbAdapter.open();
		// The returned value is not used here.
		dbAdapter.getCurrentDayOrLastLogInfo();
		MetaDataModel puModal = dbAdapter.getPowerUnitsTypes();
		dbAdapter.close();

		
		// Without a model the list stays empty and the screen shows no units.
		if (puModal != null) {
			powerUnitIds = puModal.getIdList();
			powerUnitNames = puModal.getNameList();
			
			for (int i = 0; i < powerUnitNames.length; i++) {
				mStringList.add(powerUnitNames[i]);
			}
		}

		mSearchTw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Refilters on every change; clearing the text restores the full list and hides
				// the no-results message.
				valueAdapter.getFilter().filter(s);

				if (s.toString().equals("")) {
					hideNoResultTextView();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_header_button:
			uDroveApplication.setFromBackButton(true);
			finish();
			break;

		case R.id.cancelButton:
			// Clearing the text fires the watcher, which refilters to the full list.
			mSearchEdt.setText("");
			mNoResultTextView.setVisibility(View.GONE);
			break;

		}

	}

	private int getItemPosition(String name) {

		// Exact, case-sensitive match; the first matching index is returned.
		if (mStringList != null && mStringList.size() > 0) {

			for (int i = 0; i < mStringList.size(); i++) {

				if (mStringList.get(i).equals(name)) {
					return i;
				}
			}

		}
		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Hardware back is swallowed; only the header back button leaves without a choice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true; // Consumes the event.
		}

		return super.onKeyDown(keyCode, event);
	}

	public void showNoResultTextView() {
		mNoResultTextView.setVisibility(View.VISIBLE);
	}

	public void hideNoResultTextView() {
		mNoResultTextView.setVisibility(View.GONE);
	}
}
