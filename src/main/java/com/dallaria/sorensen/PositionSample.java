package com.dallaria.sorensen;

/**
 * Starts with no position, zero fixes and fix mode 'M'.
 */
class PositionSample {
	
	double longitude = 0.0;
	double latitude = 0.0;
	int fixCount = 0;
	char fixMode = 'M';
}
