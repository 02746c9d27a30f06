/*
 * Holds one POD entry: an image URI kept as a string, a numeric type id with a separate type name,
 * and a text field. Nothing ties the id to the name, so a caller must set both to keep them
 * consistent.
 */
package com.mobile.udrove.model;

public class PODModel {

	private String imageuri;
	private int podTypeId;
	private String podtype;
    private String podString;



	public String getImageuri() {
		return imageuri;
	}
	
	public void setImageuri(String imageuri) {
		this.imageuri = imageuri;
	}

	public int getPodTypeId() {
		return podTypeId;
	}
	
	public void setPodTypeId(int podTypeId) {
		this.podTypeId = podTypeId;
	}

	public void setPodtype(String podtype) {
		this.podtype = podtype;
	}

	public String getPodtype() {
		return podtype;
	}

    public String getPodString() {
        return podString;
    }

    public void setPodString(String podString) {
        this.podString = podString;
    }


}
