/*
 * Plain mutable holder of one status entry: an int status that defaults to 0 and six strings that
 * default to null, each with a getter and setter and no check on format or range.
 */
package com.mobile.udrove.model;

/**
 * One duty status as the old store uDroveDbAdapter keeps it. Its columns other than status are not
 * null, so every string must be set before it is stored.
 */
public class uDroveDriverStatus {

    private int status;
    private String city;
    private String state;
    /**
     * The odometer and both date-times are kept as text, so nothing here checks that they parse or
     * that the end comes after the start.
     */
    private String odometer;
    private String remarks;
    private String startDateTime;
    private String endDateTime;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOdometer() {
        return odometer;
    }

    public void setOdometer(String odometer) {
        this.odometer = odometer;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * These accessors are spelled getstartDateTime and setstartDateTime, so callers must use
     * exactly these names.
     */
    public String getstartDateTime() {
        return startDateTime;
    }

    public void setstartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getendDateTime() {
        return endDateTime;
    }

    public void setendDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }
}
