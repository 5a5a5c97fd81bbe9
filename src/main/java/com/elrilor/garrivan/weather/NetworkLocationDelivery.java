/*
 * Deferred step posted by the network listener; when the handler runs it, it hands the held
 * location to the finder's onLocationFound.
 */
package com.elrilor.garrivan.weather;

import android.location.Location;

/**
 * Delayed delivery of a network location.
 */
class NetworkLocationDelivery implements Runnable {

	final NetworkLocationListener listener;
	final Location location;
	NetworkLocationDelivery(final NetworkLocationListener listener, final Location location) {
		this.listener = listener;
		this.location = location;
	}
	public void run() {
		listener.finder.onLocationFound(location);
	}

}
