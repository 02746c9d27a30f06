package com.mobile.udrove.model;

import java.util.ArrayList;

/**
 * Holds the GPS update settings. A new instance allows only duty status 1 until the list is
 * changed or replaced.
 */
public class Configurations {
    /*
     * This class declares the GPS related configuration values
     */

    // List Time interval
    private long gps_time_interval = 9;

    // Minimum Distance Interval
    private float gps_minimim_distance = 10;

    /* Update GPS only driver on DutyStatus on the list */
    // Allowed duties and driving
    private ArrayList<Integer> gps_allowed_dutyStatus_list = new ArrayList<Integer>();

    // constructor
    public Configurations() {
        // allowed duties default
        this.gps_allowed_dutyStatus_list.add(1);
    }

    /* getters and setters */
    public long getGps_time_interval() {
        return gps_time_interval;
    }

    public void setGps_time_interval(long gps_time_interval) {
        this.gps_time_interval = gps_time_interval;
    }

    public float getGps_minimim_distance() {
        return gps_minimim_distance;
    }

    public void setGps_minimim_distance(float gps_minimim_distance) {
        this.gps_minimim_distance = gps_minimim_distance;
    }


    /**
     * Returns the list this object holds, so a caller's changes alter the allowed statuses here.
     */
    public ArrayList<Integer> getGps_allowed_dutyStatus_list() {
        return gps_allowed_dutyStatus_list;
    }

    /**
     * Keeps the given list itself, so later changes to it by the caller also show here.
     */
    public void setGps_allowed_dutyStatus_list(ArrayList<Integer> gps_allowed_dutyStatus_list) {
        this.gps_allowed_dutyStatus_list = gps_allowed_dutyStatus_list;
    }
}
