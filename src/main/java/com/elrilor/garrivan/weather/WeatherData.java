package com.elrilor.garrivan.weather;

import java.util.ArrayList;

/**
 * Weather data for a single location and time.
 */
class WeatherData {
	/**
	 * Holds one location's weather. It starts with empty conditions, no forecasts and loaded
	 * false.
	 */
	final WeatherService service;

	boolean loaded;
	CurrentConditions current;
	ArrayList<DayForecast> forecasts;
	String geoHash;
	String city;

	WeatherData(final WeatherService service) {
		this.service = service;
		this.current = new CurrentConditions(service);
		this.forecasts = new ArrayList();
	}
}
