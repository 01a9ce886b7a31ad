package com.dallaria.sorensen;

import java.util.ArrayList;

// TransferState holds a list of waypoints, device information,
// a label and a count.
public class TransferState
{
    ArrayList<Waypoint> entries = new ArrayList<>();
    DeviceInfo deviceInfo = new DeviceInfo();
    String formatName = "";
    int count = 0;
}
