/*
 * Holds one fix in primitive fields that default to zero. Position, altitude, direction and speed
 * can be written here but not read, while time, city and state_id can be read.
 */
package com.mobile.udrove.model;

/**
 * A location fix: position, altitude, direction, speed and time (ms), plus the city and the state
 * (as a position in the states list).
 */
public class CurrentLocation {

	private double latitude;
	private double longitude;
	private double altitude;
	private float direction;
	private float speed;
	private long time;
	/**
	 * No method of this class assigns city or state_id, so through this code alone getCity returns
	 * null and getState_id returns 0.
	 */
	private String city;
	private int state_id;

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCity() {
		return city;
	}

	public int getState_id() {
		return state_id;
	}
}
