/*
 * Holds one day's forecast: day index, date, high, low and weather code.
 */
package com.elrilor.garrivan.weather;

class DayForecast {
	final WeatherService service;
	int day;
	String date;
	String high;
	String low;
	String weatherCode;

	DayForecast(final WeatherService service) {
		this.service = service;
	}
}
