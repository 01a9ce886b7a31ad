package com.dallaria.sorensen;

import java.util.ArrayList;

// Class containing the route information.

public class Route {
    String name = "";
    int startType = 0;
    int finishType = 0;
    int timeLimit = 0;
    int speedLimit = 0;
    /**
     * Point order is route order. WaypointEditDialog inserts and replaces entries by index.
     */
    ArrayList<RoutePoint> waypoints = new ArrayList<>();
    Route() {
    }
}
