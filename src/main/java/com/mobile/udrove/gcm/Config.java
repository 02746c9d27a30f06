package com.mobile.udrove.gcm;

/**
 * Shared GCM constants; a class implementing this interface can use them without a qualifier.
 */
public interface Config {
    // Tag used for GCM log output
    public static final String TAG = "GCM ";

    // Google project id
    public static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Message received action
    public static final String DISPLAY_MESSAGE_ACTION = "GCM_RECEIVED_ACTION";

    // Message key in the intent extra
    public static final String EXTRA_MESSAGE = "message";
}
