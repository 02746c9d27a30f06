/*
 * Hands encoding straight to android.util.Base64; flags such as NO_WRAP pass through unchanged.
 */
package com.mobile.udrove.util;

import android.util.Base64;

/**
 * Base64 encoding, handed on to android.util.Base64.
 */
public class uDroveBase64 {

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
