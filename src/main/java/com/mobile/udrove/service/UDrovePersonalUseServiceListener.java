/*
 * Callback carrying the outcome, personal conveyance flag and message of a request.
 */
package com.mobile.udrove.service;

public interface UDrovePersonalUseServiceListener {

	void onPersonalUseStatus(boolean success, boolean personalConveyanceOn, String message);
}
