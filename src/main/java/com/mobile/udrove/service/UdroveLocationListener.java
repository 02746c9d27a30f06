/*
 * Callback that receives a CurrentLocation once a location has been found.
 */
package com.mobile.udrove.service;

import com.mobile.udrove.model.CurrentLocation;

public interface UdroveLocationListener {
	void OnLocationFound(CurrentLocation currentLocation);
}
