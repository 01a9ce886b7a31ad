/*
 * Callback that receives a discovered Bluetooth device together with its signal strength.
 */
package com.dallaria.sorensen;

import android.bluetooth.BluetoothDevice;

interface DeviceFoundListener {
    void onDeviceFound(BluetoothDevice device, int rssi);
}
