/*
 * Describes one POD item with a numeric id, a type id, an image name and a posted flag kept as a
 * string. The int fields read 0 and the string fields read null until their setters run; no setter
 * checks its value.
 */
package com.mobile.udrove.model;

public class PODItemModel {

    private int podId;
    private int podTypeId;
    private String podImageName;
    private String isPosted;

    public int getPodId() {
        return podId;
    }

    public void setPodId(int podId) {
        this.podId = podId;
    }

    public int getPodTypeId() {
        return podTypeId;
    }

    public void setPodTypeId(int podTypeId) {
        this.podTypeId = podTypeId;
    }

    public String getPodImageName() {
        return podImageName;
    }

    public void setPodImageName(String podImageName) {
        this.podImageName = podImageName;
    }

    public String getIsPosted() {
        return isPosted;
    }

    public void setIsPosted(String isPosted) {
        this.isPosted = isPosted;
    }
}
