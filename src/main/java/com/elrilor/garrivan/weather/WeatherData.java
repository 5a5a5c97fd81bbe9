package com.elrilor.garrivan.weather;

import java.util.ArrayList;

/**
 * Weather data for a single location and time.
 */
class WeatherData {
	/**
	 * Holds one location's weather. It starts with empty conditions, no forecasts and fahrenheit
	 * false.
	 */
	final WeatherService service;

	boolean fahrenheit;
	CurrentConditions current;
	ArrayList<DayForecast> forecasts;
	String city;
	String location;

	WeatherData(final WeatherService service) {
		this.service = service;
		this.current = new CurrentConditions(service);
		this.forecasts = new ArrayList();
	}
}
