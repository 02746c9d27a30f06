/*
 * PowerUnitActivity supplies the names and is told through showNoResultTextView and
 * hideNoResultTextView. Typed text reaches getFilter, whose background pass builds a new matching
 * list from allNames. Its UI-thread publish then swaps that list into shownNames and redraws.
 * allNames is never changed, and shownNames starts as that same list.
 */
package com.mobile.udrove.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mobile.udrove.u.PowerUnitActivity;
import com.mobile.udrove.u.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * List of power unit names, filtered by a case-insensitive part of the name. The name at
 * selectedPos of the full list is highlighted; the screen is told when nothing matches.
 */
public class ValueAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private ArrayList<String> allNames;
	private ArrayList<String> shownNames;
	private PowerUnitActivity activity;
	/**
	 * Kept by name, not position, so the highlight follows the name when filtering moves it; an
	 * out-of-range selectedPos highlights nothing, and duplicate names are all highlighted.
	 */
	private String selectedName;
	private Filter filter;

	public ValueAdapter(Context context, ArrayList<String> names, PowerUnitActivity activity, int selectedPos) {
		this.context = context;
		this.allNames = names;
		this.shownNames = names;
		this.activity = activity;
		if (selectedPos >= 0 && selectedPos < names.size()) {
			selectedName = names.get(selectedPos);
		}
	}

	@Override
	public int getCount() {
		return shownNames.size();
	}

	@Override
	public Object getItem(int position) {
		return shownNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current filtered list, so they change with the filter.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.txt_listitem);
		String name = shownNames.get(position);
		text.setText(name);
		// The background is reset on every bind because a recycled row keeps the colour it had.
		convertView.setBackgroundColor(name.equals(selectedName) ? Color.LTGRAY : Color.TRANSPARENT);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused for every query.
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// A null or empty query matches every name, since every string contains "";
					// "tr" matches "Truck 12".
					String part = constraint == null ? "" : constraint.toString().toLowerCase(Locale.US);
					ArrayList<String> found = new ArrayList<String>();
					for (String name : allNames) {
						if (name.toLowerCase(Locale.US).contains(part)) {
							found.add(name);
						}
					}
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread, so the list is swapped only where getView reads it.
					shownNames = (ArrayList<String>) results.values;
					if (results.count == 0) {
						activity.showNoResultTextView();
					} else {
						activity.hideNoResultTextView();
					}
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
