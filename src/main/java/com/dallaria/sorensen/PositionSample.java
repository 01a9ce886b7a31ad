package com.dallaria.sorensen;

/**
 * Starts with no position, zero fixes and fix mode 'M'.
 */
class PositionSample {
	
	double northing = 0.0;
	double easting = 0.0;
	int fixCount = 0;
	char band = 'M';
}
