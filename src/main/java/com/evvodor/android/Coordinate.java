/*
 * Holds a latitude and longitude pair; toString joins them with a comma, e.g. 39.8 and -89.6 give
 * "39.8,-89.6".
 */
package com.evvodor.android;

public class Coordinate {
	public double Latitude;
	public double Longitude;

	public Coordinate(final double latitude, final double longitude) {
		Latitude = latitude;
		Longitude = longitude;
	}

	@Override
	public String toString() {
		return Latitude + "," + Longitude;
	}
}
