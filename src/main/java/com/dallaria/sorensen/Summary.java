/*
 * Mutable record; numeric fields start at zero and each point at its own new GeoPoint.
 */
package com.dallaria.sorensen;

class Summary {
    int type = 0;
    GeoPoint center = new GeoPoint();
    GeoPoint start = new GeoPoint();
    GeoPoint end = new GeoPoint();
    double radius = 0;
    double startAngle = 0;
    double endAngle = 0;
    int direction = 0;
}
