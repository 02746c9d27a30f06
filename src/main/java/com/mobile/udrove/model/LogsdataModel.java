/*
 * Pairs a status id with an hours value, both kept as strings and null until set; neither setter
 * checks or changes the other field.
 */
package com.mobile.udrove.model;

public class LogsdataModel {

    private String status_id = null;
    private String hours = null;

    public void setStatus_id(String status_id) {
        this.status_id = status_id;
    }

    public String getStatus_id() {
        return status_id;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getHours() {
        return hours;
    }
}
