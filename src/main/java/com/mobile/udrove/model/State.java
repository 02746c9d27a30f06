/*
 * Mutable holder whose id and name can only be written; the code is the one value that can be read
 * back, and it stays null until setStateCode runs.
 */
package com.mobile.udrove.model;

/**
 * One state of the states list: id, name and code.
 */
public class State {

	private int stateId;
	private String stateName;
	private String stateCode;

	public void setStateId(int stateId) {
		this.stateId = stateId;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateCode() {
		return stateCode;
	}
}
