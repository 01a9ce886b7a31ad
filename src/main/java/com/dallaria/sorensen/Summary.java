package com.dallaria.sorensen;

/**
 * All totals start at zero, and the three GeoPoint histogram fields are never null.
 */
class Summary {
    int count = 0;
    GeoPoint firstHistogram = new GeoPoint();
    GeoPoint secondHistogram = new GeoPoint();
    GeoPoint thirdHistogram = new GeoPoint();
    double minValue = 0;
    double maxValue = 0;
    double total = 0;
    int index = 0;
}
