package com.mobile.udrove.u;

import android.app.Activity;

/**
 * Common base of the app's screens.
 */
public class uDroveParentActivity extends Activity {
}
