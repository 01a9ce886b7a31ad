package com.dallaria.sorensen;

import java.util.ArrayList;

public class TrackLog {

    ArrayList<Fix> markers;
    ArrayList<Waypoint> data;
    long startTicks;
    long endTicks;
    int pendingCount;
    byte[] buffer;
    TrackStats taskStatus;
    TaskStatistics settings;
    DeviceInfo totals;
    char[] zeroCode;
    char[] placeholder;
    PilotInfo selection;
    String label;

    public TrackLog() {
        markers = new ArrayList<Fix>();
        // Reserves room for 2000 fixes up front, which limits reallocation as fixes are added.
        markers.ensureCapacity(2000);

        data = new ArrayList<Waypoint>();
        startTicks = 0;
        endTicks = 0;
        pendingCount = 0;
        taskStatus = new TrackStats();
        settings = new TaskStatistics();
        totals = new DeviceInfo();
        // selection and buffer stay null until assigned.
        selection = null;
        label = "";

        zeroCode = new char[3];
        zeroCode[0] = '0';
        zeroCode[1] = '0';
        zeroCode[2] = '0';
        placeholder = new char[3];
        placeholder[0] = 'X';
        placeholder[1] = 'X';
        placeholder[2] = 'X';

        buffer = null;
    }
}
