/*
 * Stores and reads a single registration id in the private "UdrovePro" shared-preferences file,
 * through one editor created per instance.
 */
package com.mobile.udrove.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @description Represents SessionManager Handling Class
 */
public class SessionManager {

    SharedPreferences.Editor editor;
    SharedPreferences pref;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "UdrovePro";
    private static final String REGISTRATIONID = "Registrationid";
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime, so every later write goes through this
        // same editor.
        editor = pref.edit();
    }

    public void createRegistrationId(String registrationid) {

        editor.putString(REGISTRATIONID, registrationid);
        // commit() writes synchronously, so a read made right after returns the new value.
        editor.commit();
    }


    public String getRegistrationdetails() {

        // When no id was ever stored, this returns "A" instead of null.
        return pref.getString(REGISTRATIONID, "A");
    }
}
