/*
 * Mutable holder of a route's name, times, gate count and interval, and its ordered waypoint list,
 * initially empty.
 */
package com.dallaria.sorensen;

import java.util.ArrayList;

// Class containing the route information.

public class Route {
    String name = "";
    int startTime = 0;
    int gateCount = 0;
    int gateInterval = 0;
    int endTime = 0;
    ArrayList<RoutePoint> waypoints = new ArrayList<>();
    Route() {
    }
}
