/*
 * Mutable holder for one defect's photo and remarks, both strings that start as null.
 */
package com.mobile.udrove.model;

/**
 * One DVIR defect: its photo URI, remarks and defect id (the id may be null).
 */
public class DVIRItemModel {

	private String imageUri;
	private String remarks;
	/**
	 * Boxed so that null can mean no id; it can be set here but has no getter.
	 */
	private Integer defectId;

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public void setDefectId(Integer defectId) {
		this.defectId = defectId;
	}
}
