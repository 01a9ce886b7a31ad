/*
 * Holds one recorded track: a list of fixes, waypoints, start and end tick counts, a pending
 * count, a byte buffer, task status and statistics, device and pilot data and a label. The
 * constructor starts the lists empty, the counters at zero, and the serial and manufacturer code
 * at three placeholder characters each. TaskFragment.updateTaskStatus matches taskStatus.created
 * against a claimed id and rewrites taskStatus.sourceType.
 */
package com.dallaria.sorensen;

import java.util.ArrayList;

public class TrackLog {

    ArrayList<Fix> markers;
    ArrayList<Waypoint> waypoints;
    long startTicks;
    long endTicks;
    int pendingCount;
    byte[] buffer;
    TrackStats taskStatus;
    TaskStatistics statistics;
    DeviceInfo deviceInfo;
    char[] loggerSerial;
    char[] manufacturerCode;
    PilotInfo pilot;
    String label;

    public TrackLog() {
        markers = new ArrayList<Fix>();
        // Reserves room for 2000 fixes so adding up to that many does not regrow the array; the
        // list itself stays empty.
        markers.ensureCapacity(2000);

        waypoints = new ArrayList<Waypoint>();
        startTicks = 0;
        endTicks = 0;
        pendingCount = 0;
        taskStatus = new TrackStats();
        statistics = new TaskStatistics();
        deviceInfo = new DeviceInfo();
        // pilot and buffer stay null until assigned.
        pilot = null;
        label = "";

        loggerSerial = new char[3];
        loggerSerial[0] = '0';
        loggerSerial[1] = '0';
        loggerSerial[2] = '0';
        manufacturerCode = new char[3];
        manufacturerCode[0] = 'X';
        manufacturerCode[1] = 'X';
        manufacturerCode[2] = 'X';

        buffer = null;
    }
}
