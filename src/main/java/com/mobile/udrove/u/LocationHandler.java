/*
 * A LocationListener that keeps the latest fix's coordinates and Location. It resets the
 * coordinates to 0.0 whenever the provider is disabled, out of service or temporarily unavailable,
 * so 0.0, 0.0 marks no current fix.
 */
package com.mobile.udrove.u;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationHandler implements LocationListener{

	public double lastKnownLatitude ;
	public double lastKnownLongitude;
	public Location location; 
	public LocationHandler(){
		lastKnownLatitude=0.0;
		lastKnownLongitude=0.0;
	}
	
	@Override
	public void onLocationChanged(Location mlocation) {
		
		// Null updates are ignored, leaving the previous values in place.
		if (mlocation != null) {
            
			lastKnownLatitude = mlocation.getLatitude();
			lastKnownLongitude = mlocation.getLongitude();
            location = mlocation;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only the coordinates are reset; location keeps the last fix.
		lastKnownLatitude=0.0;
		lastKnownLongitude=0.0;
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	
		if ((status == LocationProvider.OUT_OF_SERVICE) || (status == LocationProvider.TEMPORARILY_UNAVAILABLE)) {
			lastKnownLatitude=0.0;
			lastKnownLongitude=0.0;
		}
		
		
	}

}
