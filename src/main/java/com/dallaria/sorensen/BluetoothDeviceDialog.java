/*
 * Lets the user pick a paired Bluetooth device and reports the choice to a DeviceFoundListener
 * along with a request code. onCreateDialog first checks runtime permissions, which depend on the
 * SDK level. If any are missing, it requests them and shows a single retry item; otherwise it
 * enables the adapter and lists the bonded devices by name. The click handlers are static and read
 * the static device array, listener and code that newInstance and onCreateDialog fill in.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceDialog extends DialogFragment {
    static DeviceFoundListener listener;
    static BluetoothDevice[] devices;
    static CharSequence[] deviceNames;
    static int requestCode;


    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * If the index has no matching device, as with the "No devices paired" placeholder at index 0
     * over an empty array, the listener gets null together with the request code.
     */
    private static void onDeviceClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeviceFound(which < devices.length ? devices[which] : null, requestCode);
        }
    }


    /**
     * Cancel and OK report code 0, while retry reports the original request code, so the listener
     * can tell a retry apart from a dismissal.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeviceFound(null, 0);
        }
    }


    private static void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeviceFound(null, requestCode);
        }
    }


    private static void onOkClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDeviceFound(null, 0);
        }
    }


    public static BluetoothDeviceDialog newInstance(DeviceFoundListener deviceListener, int code) {
        BluetoothDeviceDialog dialog = new BluetoothDeviceDialog();

        listener = deviceListener;
        requestCode = code;

        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> perms = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Before Android S, location permissions are checked; from S on, the Bluetooth scan and
        // connect permissions are checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN)) perms.add(Manifest.permission.BLUETOOTH_SCAN);
            if (!hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        Dialog dialog;
        AlertDialog.Builder builder;
        if (perms.isEmpty()) {
            if (adapter != null) adapter.enable();
            // A missing adapter or an empty bonded set both lead to an empty device array and the
            // placeholder name.
            Set<BluetoothDevice> pairedDevices = adapter != null ? adapter.getBondedDevices() : null;
            if (pairedDevices != null && pairedDevices.size() > 0) {
                devices = pairedDevices.toArray(new BluetoothDevice[0]);
                int count = devices.length;
                if (count > 0) {
                    deviceNames = new CharSequence[count];
                    for (int i = 0; i < count; i++) {
                        deviceNames[i] = devices[i].getName();
                    }
                } else {
                    deviceNames = new CharSequence[1];
                    deviceNames[0] = "No devices paired";
                }
            } else {
                devices = new BluetoothDevice[0];
                deviceNames = new CharSequence[1];
                deviceNames[0] = "No devices paired";
            }
            builder = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle("Select BT device")
                    .setItems(deviceNames, (dialogInterface, index) -> onDeviceClicked(dialogInterface, index))
                    .setNegativeButton("Cancel", (dialogInterface, index) -> onCancelClicked(dialogInterface, index));
        } else {
            // The permission request is fired asynchronously with request code 0, and the dialog
            // is built anyway. Its only item tells the user to try again, and choosing it triggers
            // onRetryClicked.
            ActivityCompat.requestPermissions(getActivity(), perms.toArray(new String[0]), 0);
            deviceNames = new CharSequence[1];
            deviceNames[0] = "BT permission request initiated (try again)";
            builder = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle("Select BT device")
                    .setItems(deviceNames, (dialogInterface, index) -> onRetryClicked(dialogInterface, index))
                    .setNegativeButton("Ok", (dialogInterface, index) -> onOkClicked(dialogInterface, index));
        }
        dialog = builder.create();

        return dialog;
    }
}
