/*
 * Stores and returns the same two arrays without copying; idList[i] and nameList[i] belong to one
 * duty status type, so the arrays must have equal length.
 */
package com.mobile.udrove.model;

/**
 * The duty status types as parallel arrays of ids and names.
 */
public class MetaDataModel_DutyStatus {

	private int[] idList;
	private String[] nameList;

	public MetaDataModel_DutyStatus(int[] ids, String[] names) {
		this.idList = ids;
		this.nameList = names;
	}

	public int[] getIdList() {
		return idList;
	}

	public String[] getNameList() {
		return nameList;
	}
}
