/*
 * Callback that receives a selected USB or Bluetooth device together with device type, operation
 * and sub-format codes.
 */
package com.dallaria.sorensen;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

interface DeviceSelectionListener {

    void onDeviceSelected(UsbDevice usbDevice, BluetoothDevice bluetoothDevice, int deviceType, int operation, int subFormat);
}
