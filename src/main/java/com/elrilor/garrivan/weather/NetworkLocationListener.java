/*
 * Takes one network fix for a LocationFinder and unregisters itself at once.
 */
package com.elrilor.garrivan.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.garrivan.wallpaper.GarrivanUtils;

class NetworkLocationListener implements LocationListener {
	final LocationFinder finder;
	
	NetworkLocationListener(final LocationFinder finder) {
		this.finder = finder;
	}

	public void onLocationChanged(final Location location) {
		finder.locationManager.removeUpdates(this);
		GarrivanUtils.logErrorAt(2, "Network Location: " + location);
		// Fixes with accuracy of 100 m or better go straight to the finder. Coarser ones are
		// posted to the finder's handler for delivery 15 seconds later. For example, 250 m waits,
		// while 80 m goes at once.
		if (location.getAccuracy() <= 100.0f) {
			finder.onLocationFound(location);
		} else {
			finder.handler.postDelayed(new NetworkLocationDelivery(this, location), 15000);
		}
	}

	public void onProviderDisabled(final String provider) {

	}

	public void onProviderEnabled(final String provider) {

	}

	public void onStatusChanged(final String provider, final int status, final Bundle extras) {

	}

}
