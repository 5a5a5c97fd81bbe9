/*
 * Holds one current weather reading as strings, together with the service it belongs to.
 */
package com.elrilor.garrivan.weather;

class CurrentConditions {
	final WeatherService service;
	String observationTime;
	String temperature;
	String weatherCode;
	String windDirection;
	String windSpeed;
	String precipitation;
	String city;

	CurrentConditions(final WeatherService service) {
		this.service = service;
	}
}
