/*
 * Holds a named group of airspaces, starting with an empty name and an empty list.
 */
package com.dallaria.sorensen;

import java.util.ArrayList;

public class AirspaceGroup {
	String name;
	ArrayList<Airspace> airspaces;

	AirspaceGroup() {
		name = "";
		airspaces = new ArrayList<Airspace>();
	}
}
