/*
 * Callback for finished service calls, optionally with a tag passed alongside the response.
 */
package com.mobile.udrove.service;

public interface UDroveServiceListener {

	void onServiceComplete(String response);
	void onServiceComplete(String response, String tag);
}
