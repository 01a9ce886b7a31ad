package com.dallaria.sorensen;

/**
 * A UTM position: northing, easting, zone and latitude band. Starts at zone 0, band 'M'.
 */
class PositionSample {
	
	double northing = 0.0;
	double easting = 0.0;
	int zone = 0;
	char band = 'M';
}
