/*
 * Keeps the three arrays exactly as passed, without copying, and the getters return those same
 * arrays. Entry i of each array describes one item, and a change made through any getter is seen
 * by every holder.
 */
package com.mobile.udrove.model;

/**
 * A meta data list (states, power units, POD types) as parallel arrays: ids, names and, for states,
 * codes.
 */
public class MetaDataModel {

	private int[] idList;
	private String[] nameList;
	private String[] codeList;

	public MetaDataModel(int[] ids, String[] names, String[] codes) {
		this.idList = ids;
		this.nameList = names;
		this.codeList = codes;
	}

	public int[] getIdList() {
		return idList;
	}

	public String[] getNameList() {
		return nameList;
	}

	public String[] getCodeList() {
		return codeList;
	}
}
