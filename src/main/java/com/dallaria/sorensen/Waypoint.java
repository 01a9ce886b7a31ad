package com.dallaria.sorensen;

/**
 * Holds a named waypoint's position, elevation, time, number and two state flags.
 */
public class Waypoint {

	String name = "";
	String description = "";
	boolean isActive = false;
	double latitude = 0.0;
	double longitude = 0.0;
	int elevation = 0;
	long time = 0;
	int number = 0;
	
	boolean isSelected = false;
}
