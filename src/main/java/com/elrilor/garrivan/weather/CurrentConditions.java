package com.elrilor.garrivan.weather;

class CurrentConditions {
	final WeatherService service;
	/**
	 * Current readings, each kept as a string.
	 */
	String temperature;
	String humidity;
	String wind;
	String pressure;
	String dewPoint;
	String visibility;
	String conditionText;

	CurrentConditions(final WeatherService service) {
		this.service = service;
	}
}
