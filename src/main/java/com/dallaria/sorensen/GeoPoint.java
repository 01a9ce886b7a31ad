/*
 * Holds a mutable longitude and latitude pair, both zero by default.
 */
package com.dallaria.sorensen;

class GeoPoint {
	
	double longitude;
	double latitude;
	
	GeoPoint() {
		longitude = 0.0;
		latitude = 0.0;
	}
	
	GeoPoint(double lon, double lat) {
		latitude = lat;
		longitude = lon;
	}
}
