/*
 * Runs when the location search times out. It unregisters whichever listeners the finder holds and
 * reports the best last-known fix to the finder's callback.
 */
package com.elrilor.garrivan.weather;

import android.location.Location;
import android.location.LocationManager;

import com.garrivan.wallpaper.GarrivanUtils;

/**
 * Timeout task that removes the listeners and falls back to the last known location.
 */
class LocationTimeoutTask implements Runnable {

	final LocationFinder finder;
	LocationTimeoutTask(final LocationFinder finder) {
		this.finder = finder;
	}
	
	public void run() {
		if (finder.gpsListener != null) {
			finder.locationManager.removeUpdates(finder.gpsListener);
			GarrivanUtils.logErrorMessage("GPS locaiton listeners removed by timer");
		}
		if (finder.networkListener != null) {
			finder.locationManager.removeUpdates(finder.networkListener);
			GarrivanUtils.logErrorMessage("Network locaiton listener removed by timer");
		}
		// A provider with no cached fix gives null. With both fixes, isBetterLocation judges the
		// GPS fix against the network one. With only one fix, that one is sent. With none, the
		// callback gets null, so it must accept null.
		Location lastGpsLocation = finder.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastNetworkLocation = finder.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastGpsLocation != null && lastNetworkLocation != null) {
			if (LocationFinder.isBetterLocation(lastGpsLocation, lastNetworkLocation)) {
				finder.callback.onLocation(lastGpsLocation);
			} else {
				finder.callback.onLocation(lastNetworkLocation);
			}
		} else if (lastGpsLocation != null && lastNetworkLocation == null) {
			finder.callback.onLocation(lastGpsLocation);
		} else if (lastGpsLocation == null && lastNetworkLocation != null) {
			finder.callback.onLocation(lastNetworkLocation);
		} else {
			finder.callback.onLocation(null);
		}
	}

}
