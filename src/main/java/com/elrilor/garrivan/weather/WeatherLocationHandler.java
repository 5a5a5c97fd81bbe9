/*
 * Turns a found location into a city lookup. It geohashes the coordinates and skips the lookup
 * when a city is stored and the five-character hash matches the stored one. Otherwise it saves the
 * coordinates and hash, clears the city and starts a CityLookupTask.
 */
package com.elrilor.garrivan.weather;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

class WeatherLocationHandler implements LocationCallback {
	final WeatherService service;
	WeatherLocationHandler(final WeatherService service) {
		this.service = service;
	}
	
	public void onLocation(final Location location) {
		if (service.debug) {
			Log.d("WX", "OnCurrentLocation");
		}
		if (location == null) {
			return;
		}
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		double[] gpsLocation = { lat, lng };
		GeoHash geoHash = new GeoHash();
		String newGeoHashFull = geoHash.encode(gpsLocation[0], gpsLocation[1]);
		if (service.debug) {
			Log.d("WX", "Full GeoHash " + newGeoHashFull + " for " + gpsLocation[0] + "," + gpsLocation[1]);
		}
		// Nearby points often share this five-character prefix, so small moves reuse the stored
		// city.
		String newGeoHash = newGeoHashFull.substring(0, 5);
		SharedPreferences preferences = service.getSharedPreferences("settings", WeatherService.MODE_PRIVATE);
		if (!TextUtils.isEmpty(preferences.getString("city_location", null))) {
			String curGeoHash = preferences.getString("GeoHash", "None");
			if (newGeoHash.equals(curGeoHash)) {
				if (service.debug) {
					Log.d("WX", "GeoHash " + newGeoHash + " equals previous. Skipping lookup");
				}
				return;
			} else if (service.debug) {
				Log.d("WX", "New GeoHash " + newGeoHash + " != curGeoHash " + curGeoHash);
			}
		} else if (service.debug) {
			Log.d("WX", "City is null, so looking up city with geoHash=" + newGeoHash);
		}
		final SharedPreferences.Editor editor = preferences.edit();
		//Set them now in anticipation of the task completing.
		editor.putString("GPS_location", String.valueOf(gpsLocation[0]) + "," + String.valueOf(gpsLocation[1]));
		editor.putString("GeoHash", newGeoHash);
		// With the city removed before the lookup, a failed or empty lookup leaves no city. The
		// next location then triggers a lookup even when the hash is unchanged.
		editor.remove("city_location");
		editor.commit();
		CityLookupTask task = new CityLookupTask(service, gpsLocation[0], gpsLocation[1]);
		task.execute(new Void[0]);
	}

}
