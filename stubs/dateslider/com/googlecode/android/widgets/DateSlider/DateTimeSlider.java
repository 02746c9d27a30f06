/*
 * Stand-in for the DateSlider widget library (com.googlecode.android.widgets.DateSlider), which no
 * package registry serves. Own code written from the app's callers: a date picker and a 24-hour time
 * picker; the minutes handed to the listener are floored to MINUTEINTERVAL.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {

	public static final int MINUTEINTERVAL = 15;

	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void addPickers(LinearLayout layout, Calendar initial) {
		datePicker = new DatePicker(getContext());
		datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null);
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(initial.get(Calendar.MINUTE) / MINUTEINTERVAL * MINUTEINTERVAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Calendar getTime() {
		Calendar time = (Calendar) initialTime.clone();
		time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute() / MINUTEINTERVAL * MINUTEINTERVAL, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}
}
