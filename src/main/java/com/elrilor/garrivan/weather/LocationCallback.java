/*
 * Receives a location result, which may be null when none was found.
 */
package com.elrilor.garrivan.weather;

import android.location.Location;

public interface LocationCallback {
	void onLocation(Location location);
}
