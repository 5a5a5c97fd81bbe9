/*
 * Ends a LocationFinder's search on the first GPS fix, working on the finder's shared manager,
 * handler, timeout task and network listener.
 */
package com.elrilor.garrivan.weather;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.garrivan.wallpaper.GarrivanUtils;

class GpsLocationListener implements LocationListener {
	final LocationFinder finder;
	
	GpsLocationListener(final LocationFinder finder) {
		this.finder = finder;
	}

	public void onLocationChanged(final Location location) {
		// Unregistering and cancelling the timeout stop further GPS fixes and the fallback, and
		// the network listener is dropped too.
		finder.locationManager.removeUpdates(this);
		GarrivanUtils.logErrorAt(2, "GPS Location: " + location);
		finder.handler.removeCallbacks(finder.timeoutTask);
		GarrivanUtils.logErrorMessage("Location update timeout removed by GPS location listener");
		if (finder.networkListener != null) {
			finder.locationManager.removeUpdates(finder.networkListener);
			GarrivanUtils.logErrorMessage("Network locaiton listener removed by GPS location listener");
		}
		finder.callback.onLocation(location);
	}

	public void onProviderDisabled(final String provider) {
		
	}

	public void onProviderEnabled(final String provider) {

	}

	public void onStatusChanged(String provider, int status, final Bundle extras) {

	}

}
