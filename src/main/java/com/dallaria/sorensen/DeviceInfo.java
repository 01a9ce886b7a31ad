package com.dallaria.sorensen;

/**
 * What a GPS reports about itself. Strings start empty, never null; summary is the one-line
 * description shown to the user.
 */
class DeviceInfo {
    String manufacturer = "";
    String model = "";
    String serialNumber = "";
    String softwareVersion = "";
    String hardwareVersion = "";
    String summary = "";
    String fileName = "";
}
