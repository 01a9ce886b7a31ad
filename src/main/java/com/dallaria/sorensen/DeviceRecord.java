package com.dallaria.sorensen;

class DeviceRecord {

    String username, password, glider;
    boolean tandem;
    String comment, filename;
    int flightType, country, takeoffCountry;


    /**
     * Strings start empty and tandem off; takeoffCountry starts at 0, with flightType 1 and
     * country 2.
     */
    DeviceRecord() {
        username = "";
        password = "";
        glider = "";
        tandem = false;
        comment = "";
        filename = "";
        flightType = 1;
        country = 2;
        takeoffCountry = 0;
    }
}
