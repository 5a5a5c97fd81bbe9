package com.elrilor.garrivan.weather;

/**
 * One day's forecast; high and low are kept as strings.
 */
class DayForecast {
	final WeatherService service;
	int day;
	String high;
	String low;
	String condition;
	String icon;

	DayForecast(final WeatherService service) {
		this.service = service;
	}
}
