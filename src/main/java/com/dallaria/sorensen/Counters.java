package com.dallaria.sorensen;

/**
 * Airspace filter settings: a box, or a radius around the marked airspace, and limits on the
 * altitude and on the number of nodes. Nothing is enabled at first.
 */
class Counters {
    boolean boxMode = false;
    boolean circleMode = false;
    boolean centreRadius = false;
    boolean maxAltitudeSet = false;
    boolean maxNodesSet = false;
    double minLat = 0;
    double minLon = 0;
    double maxLat = 0;
    double maxLon = 0;
    double radius = 0;
    int centreIndex = 0;
    int maxNodes = 0;
    int maxAltitude = 0;
}
