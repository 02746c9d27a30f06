/*
 * A read-only pair set once by the constructor: a duty status type id and a number of hours, which
 * can be fractional because it is a double.
 */
package com.mobile.udrove.u;

/**
 * Hours spent in one duty status type on a day, as drawn in the HOS graph.
 */
public class DriverStatus {

	private int dutyStatusTypeId;
	private double hours;

	public DriverStatus(int dutyStatusTypeId, double hours) {
		this.dutyStatusTypeId = dutyStatusTypeId;
		this.hours = hours;
	}

	public int getDutyStatus() {
		return dutyStatusTypeId;
	}

	public double getHours() {
		return hours;
	}
}
