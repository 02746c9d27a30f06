/*
 * A read-only value: the constructor sets all five strings once and only getters follow, so a
 * changed load needs a new instance.
 */
package com.mobile.udrove.model;

/**
 * One assigned load as listed: id, date-time, source and destination ("city,STATECODE") and load
 * status type.
 */
public class AssignedLoadModel {

	private String loadId;
	private String dateTime;
	private String source;
	private String destination;
	private String loadStatusType;

	/**
	 * All five parameters are strings, so swapping two still compiles; keep the order id,
	 * date-time, source, destination, status type.
	 */
	public AssignedLoadModel(String loadId, String dateTime, String source, String destination, String loadStatusType) {
		this.loadId = loadId;
		this.dateTime = dateTime;
		this.source = source;
		this.destination = destination;
		this.loadStatusType = loadStatusType;
	}

	public String getLoadId() {
		return loadId;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getSource() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public String getLoadStatusType() {
		return loadStatusType;
	}
}
