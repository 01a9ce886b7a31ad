package com.dallaria.sorensen;

/**
 * Summary of one track: where it came from, its validation state, its time span, altitude range
 * and the best speed, climb and sink over 10 and 60 second windows. Times are in milliseconds.
 */
class TrackStats {
    boolean valid = false;
    // Source or validation code: 3/6 G record ok, 4/7 G record error, 5 not IGC.
    int sourceType = 0;
    long time = 0;
    long endTime = 0;
    long created = 0;
    int minAltitude = 0;
    int maxAltitude = 0;
    boolean hasBaroAltitude = false;
    boolean hasGpsAltitude = false;
    double maxSpeed10s = 0;
    double maxSpeed60s = 0;
    double maxClimb10s = 0;
    double maxClimb60s = 0;
    double maxSink10s = 0;
    double maxSink60s = 0;
}
