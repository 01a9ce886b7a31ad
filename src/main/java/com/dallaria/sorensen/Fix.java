/*
 * Mutable record of coordinates, altitude, pressure, timestamp and satellite and pressure-sample
 * counts, all starting at zero.
 */
package com.dallaria.sorensen;

public class Fix {
    double latitude = 0;
    double longitude = 0;
    int altitude = 0;
    int pressure = 0;
    long timestamp = 0;
    int satelliteCount = 0;
    int pressureSamples = 0;
}
