package com.dallaria.sorensen;

class DeviceRecord {

    String label, model, serial;
    boolean connected;
    String firmware, hardware;
    int defaultLevel, maxLevel, level;


    /**
     * Strings start empty and the device starts disconnected; level starts at 0, with defaultLevel
     * 1 and maxLevel 2.
     */
    DeviceRecord() {
        label = "";
        model = "";
        serial = "";
        connected = false;
        firmware = "";
        hardware = "";
        defaultLevel = 1;
        maxLevel = 2;
        level = 0;
    }
}
