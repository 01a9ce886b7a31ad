package com.dallaria.sorensen;

import java.util.ArrayList;

/**
 * One airspace: its name and class, its floor and ceiling (as text and decoded), and the
 * elements (points, circles and arcs) of its outline. state 0 is enabled.
 */
class Airspace {
    String name = "";
    String airspaceClass = "";
    String floorText = "";
    String ceilingText = "";
    int state = 0;
    ArrayList<Summary> elements = new ArrayList<>();
    int floorAltitude = 0;
    int ceilingAltitude = 0;
    int floorFlightLevel = 0;
    int ceilingFlightLevel = 0;
    int floorAgl = 0;
    int ceilingAgl = 0;
    int floorRef = 0;
    int ceilingRef = 0;
}
