/*
 * Serialises a Route as CRLF-separated text, column by column. A header holds 16, the turnpoint
 * count plus 2 and the indices 1 to n. After it, each waypoint field is written as a block of one
 * line per turnpoint, with blocks divided by two empty lines. Latitudes and longitudes are
 * converted from radians to degrees and written unsigned, each followed by a separate hemisphere
 * block.
 */
package com.dallaria.sorensen;

import java.util.Locale;

public class IgcWriter {

    /**
     * Every block walks the waypoints in the same order, so line k of each block belongs to
     * waypoint k; with two waypoints the text starts 16, 4, an empty line, then 1 and 2.
     */
    static String toDgrText(Route route) {
        int numberOfTurnpoints = route.waypoints.size();
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format(Locale.US, "%d\r\n", 0x10));
        stringBuilder.append(String.format(Locale.US, "%d\r\n", numberOfTurnpoints + 2));
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++)
            stringBuilder.append(String.format(Locale.US, "%d\r\n", i + 1));

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%s\r\n", route.waypoints.get(i).name));
        }

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            // 57.29577951308 is 180/π, so a latitude of -0.5 radians is written as 28.647890 here
            // and as S in the next block.
            stringBuilder.append(String.format(Locale.US, "%.6f\r\n", Math.abs(route.waypoints.get(i).latitude * 57.29577951308)));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%c\r\n", route.waypoints.get(i).latitude < 0 ? 'S' : 'N'));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            // As with latitude, the sign is dropped here and carried by W or E in the next block.
            stringBuilder.append(String.format(Locale.US, "%.6f\r\n", Math.abs(route.waypoints.get(i).longitude * 57.29577951308)));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%c\r\n", route.waypoints.get(i).longitude < 0 ? 'W' : 'E'));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++)
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).altitude));

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++)
            stringBuilder.append(String.format(Locale.US, "%s\r\n", route.waypoints.get(i).description));

        stringBuilder.append(route.name + "\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%c\r\n", route.waypoints.get(i).flag));
        }

        // The route name went into the last row of the description block, so this one stays empty.
        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).radius));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            // mode here and role below are used as array indexes, so a value outside sectorTypes
            // or typeCodes throws ArrayIndexOutOfBoundsException.
            stringBuilder.append(String.format(Locale.US, "%s\r\n", RouteFragment.sectorTypes[route.waypoints.get(i).mode]));
        }

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            // role indexes typeCodes, the turnpoint types the reader matches.
            stringBuilder.append(String.format(Locale.US, "%s\r\n", RouteFragment.typeCodes[route.waypoints.get(i).role]));
        }

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            // The start time in minutes is split into hours and minutes, so 125 becomes 2 here and
            // 5 below.
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).startTime / 60));
        }

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).startTime % 60));
        }

        stringBuilder.append("\r\n");;
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).gateCount));
        }

        stringBuilder.append("\r\n");
        stringBuilder.append("\r\n");

        for (int i = 0; i < numberOfTurnpoints; i++) {
            stringBuilder.append(String.format(Locale.US, "%d\r\n", route.waypoints.get(i).gateInterval));
        }

        // The last block ends with a single line break, not the two used between blocks.
        stringBuilder.append("\r\n");

        return(stringBuilder.toString());
    }
}
