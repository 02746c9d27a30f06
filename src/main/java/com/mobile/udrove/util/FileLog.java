/*
 * Passes verbose messages straight to android.util.Log.v under the caller's tag.
 */
package com.mobile.udrove.util;

import android.util.Log;

/**
 * Verbose log output.
 */
public class FileLog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
