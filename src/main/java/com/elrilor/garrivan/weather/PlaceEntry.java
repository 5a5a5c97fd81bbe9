package com.elrilor.garrivan.weather;

/**
 * A place found by the geocoder: the name listed, the city stored for the weather and its
 * coordinates.
 */
class PlaceEntry {
	private final String name;
	private final String city;
	private final double latitude;
	private final double longitude;

	PlaceEntry(final String name, final String city, final double latitude, final double longitude) {
		this.name = name;
		this.city = city;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	String getName() {
		return name;
	}

	String getCity() {
		return city;
	}

	double getLatitude() {
		return latitude;
	}

	double getLongitude() {
		return longitude;
	}
}
