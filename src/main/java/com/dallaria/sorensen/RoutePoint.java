package com.dallaria.sorensen;

/**
 * One turnpoint of a route (competition task). name is the short ID and description the long
 * name, as in Waypoint. role is the turnpoint type (2 = SSS, 3 = ESS) and mode the cross mode
 * (Enter/Exit/Cross, the IN/OUT/ANY sector type of .dgr files). startTime is in minutes.
 * distance is the leg length in metres from the previous point.
 */
class RoutePoint {
    String name = "";
    String description = "";
    String code = "";
    double latitude = 0.0;
    double longitude = 0.0;
    int altitude = 0;
    char flag = ' ';
    int radius = 0;
    int role = 0;
    int mode = 0;
    int startTime = 0;
    int gateCount = 0;
    int gateInterval = 0;
    int distance = 0;
    int startMode = 0;
    int startParam = 0;
}
