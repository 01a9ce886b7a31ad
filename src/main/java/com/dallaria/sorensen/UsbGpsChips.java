/*
 * Sorts a USB device by vendor and product id into one of several GPS or USB-to-serial kinds, and
 * reads the device number from a USB device path. Each isX check compares against fixed ids, while
 * containsKnownChip scans a table that ends with a {0, 0} row. describeChip tries the checks in a
 * fixed order and returns the first matching label, or null if none matches. isSupportedSerial
 * accepts only ids matched by containsKnownChip or isFtdiSerial.
 */
package com.dallaria.sorensen;

class UsbGpsChips {

	// Known USB-to-serial vendor/product ids used by GPS equipment
	private static final int[][] knownChipIds = {
			{1008, 13604},
			{1043, 8449},
			{1189, 16423},
			{1211, 2563},
			{1211, 2574},
			{1208, 1313},
			{1208, 1314},
			{1256, 32769},
			{1293, 599},
			{1356, 1079},
			{1351, 8200},
			{1367, 8200},
			{1390, 20483},
			{1390, 20484},
			{1412, 45056},
			{1423, 38688},
			{1453, 4026},
			{1659, 775},
			{1659, 1211},
			{1659, 1545},
			{1659, 1553},
			{1659, 1554},
			{1659, 4660},
			{1659, 8963},
			{1659, 13082},
			{1659, 43680},
			{1659, 43682},
			{1841, 1320},
			{1841, 8195},
			{1861, 1},
			{1931, 4660},
			{1947, 39},
			{1962, 42},
			{2915, 25904},
			{2956, 8963},
			{3575, 1568},
			{3669, 4363},
			{3770, 4224},
			{3770, 8320},
			{4277, 44144},
			{4525, 1},
			{4597, 1},
			{4597, 3},
			{4597, 4},
			{4597, 5},
			{4598, 8193},
			{4599, 735},
			{5203, 16422},
			{9336, 8200},
			{21362, 8963},
			{24969, 8296},
			{0, 0}, // End marker
	};

	// Return the device number from a /dev/bus/usb/BBB/DDD path,
	// or 0 if it can't be parsed
	static int parseUsbDeviceNumber(String deviceName) {
		// The path must split into exactly six parts, with dev, bus and usb in parts 1 to 3; the
		// leading slash makes part 0 empty. E.g. "/dev/bus/usb/001/007" gives 7. A non-digit in
		// the last part, or any other shape, gives 0.
		int devno = 0;
		String arr[] = deviceName.split("/");
		if (arr.length == 6 &&
				arr[1].equals("dev") &&
				arr[2].equals("bus") &&
				arr[3].equals("usb")) {
			for (int i = 0; i < arr[5].length(); i++) {
				char c = arr[5].charAt(i);
				if (c >= '0' && c <= '9') {
					devno = devno * 10 + c - '0';
				} else
					return 0;
			}
		}
		return devno;
	}
	
	static Boolean isFlymasterNew(int vid, int pid) {
		if (vid != 0x2A62) return false;
		// Product ids match three inclusive ranges plus two single values.
		if ((pid >= 0xB201 && pid <= 0xB204) ||
			(pid >= 0xB301 && pid <= 0xB305) ||
			(pid == 0xB307) ||
			(pid == 0xB30C) ||
			(pid >= 0xB311 && pid <= 0xB315)) return true;
		return false;
	}
		
	static Boolean isAscentGps(int vid, int pid) {
		if (vid == 0x2504 && pid == 0x0300) return true;
		return false;
	}
		
	static Boolean isFtdiSerial(int vid, int pid) {
		if (vid == 0x0403) {
			if (pid == 0x6001) return true;
			if (pid == 0x6015) return true;
		}
		return false;
	}
	
	static Boolean isGarminGps(int vid, int pid) {
		if (vid == 0x091E && pid == 0x0003) return true;
		return false;
	}
	
	static Boolean isMtkPentagram(int vid, int pid) {
		if (vid == 0x0E8D && pid == 0x3329) return true;
		return false;
	}
	
	static Boolean containsKnownChip(int vid, int pid) {
		for (int i=0; true; i++) {
			// A vendor id of 0 stops the scan at the end marker, so the marker must stay last and
			// no real entry can use vendor 0.
			if (knownChipIds[i][0] == 0) return false;
			if (knownChipIds[i][0] == vid && knownChipIds[i][1] == pid) return true;
		}
	}
	
	static Boolean isSyrideGps(int vid, int pid) {
		if (vid == 0x0483 && (pid == 0x5753 || pid == 0x5754 || pid == 0x5758)) return true;
		return false;
	}

	static Boolean isSupportedSerial(int vid, int pid) {
		if (containsKnownChip(vid, pid)) return true;
		if (isFtdiSerial(vid, pid)) return true;
		return false;
	}
	
	static String describeChip(int vid, int pid) {
		// The table check runs first, so an id found in the table gets this label even if a later
		// check would also match.
		if (containsKnownChip(vid, pid)) return "PL2303 USB-to-serial";
		if (isFtdiSerial(vid, pid)) return "FTDI USB-to-serial";
		if (isAscentGps(vid, pid)) return "Ascent GPS";
		if (isGarminGps(vid, pid)) return "Garmin GPS";
		if (isSyrideGps(vid, pid)) return "Syride GPS";
		if (isFlymasterNew(vid, pid)) return "Flymaster New";
		if (isMtkPentagram(vid, pid)) return "MTK/Pentagram";
		return null;
	}
}
