/*
 * Looks up the city name for one latitude/longitude pair through the service on a background
 * thread. Back on the main thread, it stores that name with the coordinates. The raw AsyncTask
 * overrides cast into the typed helpers.
 */
package com.elrilor.garrivan.weather;

import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * This task looks up the city name for a location.
 */
class CityLookupTask extends AsyncTask {
	
	final WeatherService service;
	private double latitude;
	private double longitude;
	
	CityLookupTask(final WeatherService service, final double lat, final double lng) {
		super();
		this.service = service;
		this.latitude = lat;
		this.longitude = lng;
	}

	protected String lookUpCity(final Void... params) {
		return service.fetchCityName(latitude, longitude);
	}
	
	protected void saveCity(final String cityName) {
		// An empty or null name leaves the stored location untouched.
		if (!TextUtils.isEmpty(cityName)) {
			service.saveLocation(cityName, String.valueOf(latitude), String.valueOf(longitude)); 
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return lookUpCity((Void[])params);
	}
    
	@Override
	protected void onPostExecute(Object result) {
		saveCity((String)result);
	}
	
}
