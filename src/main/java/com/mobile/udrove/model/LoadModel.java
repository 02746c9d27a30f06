/*
 * Mutable holder of six strings with a getter and a setter each and no validation, so the caller
 * decides formats such as that of endDate; every field reads null until it is set.
 */
package com.mobile.udrove.model;

/**
 * One load of the load list: id, end date, and origin and destination city and state code.
 */
public class LoadModel {

	private String loadId;
	private String endDate;
	/**
	 * Origin and destination keep city and state as separate strings, so any combined label must
	 * be joined by the caller.
	 */
	private String originCity;
	private String originState;
	private String destCity;
	private String destState;

	public String getLoadId() {
		return loadId;
	}

	public void setLoadId(String loadId) {
		this.loadId = loadId;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getOriginCity() {
		return originCity;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public String getOriginState() {
		return originState;
	}

	public void setOriginState(String originState) {
		this.originState = originState;
	}

	public String getDestCity() {
		return destCity;
	}

	public void setDestCity(String destCity) {
		this.destCity = destCity;
	}

	public String getDestState() {
		return destState;
	}

	public void setDestState(String destState) {
		this.destState = destState;
	}
}
