/*
 * Stand-in for the DateSlider widget library (com.googlecode.android.widgets.DateSlider), which no
 * package registry serves. Own code written from the app's callers: a dialog with the pickers a
 * subclass adds, and OK/Cancel buttons; OK hands the chosen Calendar to the OnDateSetListener.
 * Built in code, so it needs no layout resources.
 */
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;

public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final OnDateSetListener onDateSetListener;
	protected final Calendar initialTime;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		this.onDateSetListener = listener;
		this.initialTime = (Calendar) initialTime.clone();
	}

	/** Adds the pickers to the dialog's layout, set to the initial time. */
	protected abstract void addPickers(LinearLayout layout, Calendar initial);

	/** The time the pickers show now. */
	protected abstract Calendar getTime();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Set date and time");

		LinearLayout main = new LinearLayout(getContext());
		main.setOrientation(LinearLayout.VERTICAL);
		addPickers(main, initialTime);

		LinearLayout buttons = new LinearLayout(getContext());
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onDateSetListener != null) {
					onDateSetListener.onDateSet(DateSlider.this, getTime());
				}
				dismiss();
			}
		});
		Button cancel = new Button(getContext());
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(ok, half);
		buttons.addView(cancel, new LinearLayout.LayoutParams(half));
		main.addView(buttons);

		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(main);
		setContentView(scroll);
	}
}
