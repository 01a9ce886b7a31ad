/*
 * Drives the waypoint screen: a list of waypoints kept by the activity's task fragment, plus
 * buttons that read waypoints from a GPS or a file, write them to a GPS or a file, create new ones
 * and run bulk operations. Each action passes through a chain of dialogs whose callbacks lead to a
 * method that builds a background task, registers it with the task fragment through setActiveTask
 * and starts it; the USB paths then ask the USB manager for device permission through a broadcast.
 * Static fields (activity, task fragment, adapter, preferences, mode) are shared with the nested
 * adapter and the static refresh callback, and onCreate and onStart fill them, so they must run
 * before any handler. fileMode switches the read, write and third buttons between GPS and file
 * behaviour, and picker results come back through onActivityResult, keyed by request code.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;


/**
 * Shows one row per waypoint from the task fragment through WaypointAdapter; clicking a row opens
 * WaypointEditFragment for that position.
 */
public class WaypointFragment extends ListFragment {

    /**
     * The index in this array is the GPS type code used by startGpsRead, uploadNamesFor,
     * startUsbWrite and startUsbTask: 0 Brauniger/Flytec, 1 Flymaster, 2 Leonardo, 3 Digifly Air,
     * 4 XCTrainer, 5 Garmin, 6 Syride, 7 Bluetooth. Reordering the entries would change which
     * device path each choice takes.
     */
    public static final CharSequence[] gpsTypeNames = {
            "Brauniger/Flytec", "Flymaster", "Leonardo", "Digifly Air", "XCTrainer",
            "Garmin (not USB disk)", "Syride", "Bluetooth devices"
    };
    /**
     * Same order as gpsTypeNames and shown by the write dialog; the entries marked (*) are the
     * three types (0, 1 and 6) whose uploads consult a stored name-upload setting in
     * uploadNamesFor.
     */
    public static final CharSequence[] gpsTypeNamesMarked = {
            "Brauniger/Flytec (*)", "Flymaster (*)", "Leonardo", "Digifly Air", "XCTrainer",
            "Garmin (not USB disk)", "Syride (*)", "Bluetooth devices"
    };
    /**
     * Index i becomes request code 210 + i in writeFile, and onActivityResult accepts exactly 210
     * to 217, so this array must keep eight entries in this order.
     */
    public static final CharSequence[] fileFormatNames = {
            "GpsDump/geo (*.wpt)", "OziExplorer (*.wpt)", "GoogleEarth (*.kml)",
            "WinPilot (*.dat)", "CompeGPS (*.wpt)", "SeeYou (*.cup)",
            "GPX (*.gpx)", "UTM (*.wpt)"
    };

    /**
     * The index is the option handed to handleWaypointAction: 0 to 3 open the editor with action
     * -1 to -4, and 4 fills the list with generated test waypoints.
     */
    private final static CharSequence[] waypointTypeNames = {
            "Empty", "CIVLID", "COMPID", "Random", "Test"
    };

    /**
     * The index is the rule code for uploadWithNameRule: 0 becomes "ID", 1 "Name" and 2 "Merge".
     */
    private final static CharSequence[] nameUploadActions = {
            "Prefer waypoint ID", "Prefer waypoint name", "Merge ID and name"
    };

    /**
     * Static state shared with the static WaypointAdapter and notifyAdapterChanged. activity and
     * gpsManager are assigned in onStart, and adapter and fragmentManager in onCreate. Because
     * they are static, they keep the values of the last instance that set them.
     */
    private static GpsDump activity;
    private static BaseAdapter adapter;
    private static FragmentManager fragmentManager;
    /**
     * Task fragment owned by the activity; it holds the waypoint list, the header tallies and the
     * active background task that every read and write checks through hasActiveTask.
     */
    private static TaskFragment gpsManager;
    /**
     * Boxed Boolean read from preferences in onStart; getView unboxes it, so rows must not be
     * drawn before onStart has set it.
     */
    private static Boolean imperialUnits;
    /**
     * Each of the three holds either "Ask", which makes uploadNamesFor show the name-rule dialog,
     * or a rule string passed unchanged to startUsbWrite. Each defaults to "Ask" when its
     * preference is unset.
     */
    private static String nameUploadCompeo;
    private static String nameUploadSyride;
    private static String nameUploadFlymaster;
    /**
     * 0 means GPS mode and 1 file mode; toggleMode flips it and updateButtonLabels relabels the
     * mode and third buttons. Being static, it keeps its value when the fragment is recreated
     * within the same process.
     */
    private static int fileMode;
    private TextView statusText;
    private TextView productText;
    /**
     * Header labels kept in the task fragment: fetched with getTallies in onStart, changed by
     * updateHeader and written back with setTallies in onStop.
     */
    private TaskFragment.ListingLabels waypointStatus;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Application context from onCreate, used for the adapter's inflater, preference reads, the
     * Bluetooth permission check and the USB permission PendingIntent.
     */
    private Context appContext;

    /**
     * Shared by every DeviceChoiceDialog, whether opened for a USB or a Bluetooth device.
     * Whichever of device or btDevice is non-null is forwarded to startUsbTask together with the
     * chosen waypoint type.
     */
    private DeviceSelectionListener usbDeviceCallback() {
        return new DeviceSelectionListener() {
            @Override
            public void onDeviceSelected(UsbDevice device, BluetoothDevice btDevice, int gpsTypeMode, int operationMode, int wptIndex) {
                startUsbTask(device, btDevice, gpsTypeMode, operationMode, wptIndex);
            }
        };
    }

    /**
     * Starts the Leonardo/Digifly transfer after the waypoint-type dialog. operationMode 1 reads
     * from the device and passes no list; 2 writes the task fragment's current waypoint list. A
     * USB device takes priority over a Bluetooth one when both are given. Example: Digifly (3)
     * with wptIndex 2 and mode 2 gives gpsWptType 3 and a write task carrying the list.
     */
    private void startUsbTask(
            UsbDevice device,
            BluetoothDevice btDevice,
            int gpsTypeMode,
            int operationMode,
            int wptIndex )
    {
        // Any mode other than read (1) or write (2) returns without feedback.
        if ( operationMode != 1 && operationMode != 2 )
            return;

        int gpsWptType;
        // Folds the device type and the chosen waypoint type into one code for BluetoothTask.
        // Leonardo 1/2 becomes 0/1 and Digifly 1/2 becomes 2/3. Any other pair returns without
        // starting anything or showing a message.
        if ( gpsTypeMode == 2 && wptIndex == 1 ) // Leonardo
            gpsWptType = 0;
        else if ( gpsTypeMode == 2 && wptIndex == 2 ) // Leonardo
            gpsWptType = 1;
        else if ( gpsTypeMode == 3 && wptIndex == 1 ) // Digifly
            gpsWptType = 2;
        else if ( gpsTypeMode == 3 && wptIndex == 2 ) // Digifly
            gpsWptType = 3;
        else
            return;

        if ( device != null ) {
            try {
                UsbManager usb = (UsbManager) getActivity().getSystemService(Activity.USB_SERVICE);
                if (usb != null) {
                    BluetoothTask task = new BluetoothTask(
                            activity, getString(R.string.frag_waypoint), operationMode, gpsWptType,
                            device, (operationMode == 1 ? null : gpsManager.getWaypointList()),
                            null, null);
                    // The task is registered and started before permission is asked for. The
                    // answer arrives as the USB_PERMISSION broadcast built below, with
                    // USB_ACTION_CMD set to 1.
                    gpsManager.setActiveTask(task);
                    task.execute(0);
                    Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
                    intent.putExtra("USB_ACTION_CMD", 1);
                    // Android 12 and later require an explicit mutability flag on a PendingIntent.
                    // Request code 0 is used by every USB permission request in this class.
                    PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                    usb.requestPermission(device, pi);
                }
                else
                    Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_manager), Toast.LENGTH_SHORT).show();
            }
            catch ( IllegalStateException e ) {
                // Caught failures are shown as a "not started" toast; getString on a fragment that
                // is no longer attached is one source of this exception.
                Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
            }
        }
        else if ( btDevice != null ) {
            try {
                BluetoothTask task = new BluetoothTask(
                        activity, getString(R.string.frag_waypoint), operationMode, gpsWptType,
                        null, (operationMode == 1 ? null : gpsManager.getWaypointList()),
                        null, null);
                gpsManager.setActiveTask(task);
                task.execute(0);
                // The Bluetooth path needs no USB permission; the device reaches the task through
                // setBluetoothDevice after execute instead of through the constructor.
                task.setBluetoothDevice(btDevice);
            }
            catch ( IllegalStateException e ) {
                Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns a device picked in BluetoothDeviceDialog into a Leonardo or Digifly transfer;
     * operationMode is that dialog's request code, 1 for read and 2 for write. The GPS type comes
     * from the device name: a name containing "Leonardo" maps to 2 and one containing "Digifly
     * Air" maps to 3. A missing name, or a name without either marker, is rejected with a toast. A
     * null device does nothing.
     */
    private void onBluetoothDeviceSelected(BluetoothDevice btDevice, int operationMode) {
        // Called when a Bluetooth device has been selected by the user.
        if ( btDevice != null ) {
            // From Android 12 (API 31), reading a Bluetooth device's name needs BLUETOOTH_CONNECT,
            // so this check comes before getName.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
                Toast.makeText(activity.getBaseContext(), "No BT permission", Toast.LENGTH_SHORT).show();
                return;
            }
            int gpsType;
            String btName = btDevice.getName();
            if ( btName != null && btName.contains("Leonardo") )
                gpsType = 2;
            else if ( btName != null && btName.contains("Digifly Air") )
                gpsType = 3;
            else {
                Toast.makeText(activity.getBaseContext(), getString(R.string.bluetooth_usupported_device), Toast.LENGTH_SHORT).show();
                return;
            }
            // Same waypoint-type dialog as the USB path but with no USB device, so startUsbTask
            // later takes its Bluetooth branch.
            DialogFragment dialog = DeviceChoiceDialog.newInstance(null, btDevice, gpsType, operationMode, usbDeviceCallback());
            dialog.show(getFragmentManager(), "dlg_leonardo_waypoint_type");
        }
    }

    /**
     * Callback for the name-rule dialog opened by uploadNamesFor: x is the chosen rule and y is
     * the GPS type that uploadNamesFor passed as the dialog's last argument.
     */
    private GpsCallback nameUploadCallback() {
        return new GpsCallback() {
            @Override
            public void onPairChanged(int x, int y) {
                uploadWithNameRule(x, y);
            }
        };
    }

    /**
     * Callback for the new-waypoint dialog from onAbortClick; x is the chosen waypointTypeNames
     * index.
     */
    private GpsCallback waypointTypeCallback() {
        return new GpsCallback() {
            @Override
            public void onPairChanged(int x, int y) {
                handleWaypointAction(x, y);
            }
        };
    }

    /**
     * Callback for the GPS-type dialog from onReadClick; x is the gpsTypeNames index and goes to
     * startGpsRead.
     */
    private GpsCallback gpsTypeCallback() {
        return new GpsCallback() {
            @Override
            public void onPairChanged(int x, int y) {
                startGpsRead(x, y);
            }
        };
    }

    /**
     * Callback for the GpsTypeDialog from onWriteClick; the selected index goes to uploadNamesFor.
     */
    private IntCallback gpsSelectCallback() {
        return new IntCallback() {
            @Override
            public void onValue(int x) {
                uploadNamesFor(x);
            }
        };
    }

    /**
     * Erases waypoints on an attached Syride device using UsbConfigTask with operation code 6,
     * then asks for USB permission as the other USB paths do. The scan follows the HashMap's
     * iteration order and returns after the first match, even if that task could not start, so at
     * most one device is handled. If devices are attached but none is a Syride, it returns without
     * a message.
     */
    private void eraseSyrideWaypoints() {
        UsbManager usb = (UsbManager) getActivity().getSystemService(Activity.USB_SERVICE);
        if ( usb != null ) {
            HashMap<String, UsbDevice> deviceList = usb.getDeviceList();
            if ( deviceList.size() != 0 ) {
                for ( UsbDevice dev : deviceList.values() ) {
                    int vendor = dev.getVendorId();
                    int product = dev.getProductId();
                    if ( UsbGpsChips.isSyrideGps(vendor, product) ) {
                        try {
                            UsbConfigTask task = new UsbConfigTask(
                                    activity, getString(R.string.frag_waypoint), 6,
                                    dev, null, null, null);
                            gpsManager.setActiveTask(task);
                            task.execute(0);
                            Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
                            intent.putExtra("USB_ACTION_CMD", 1);
                            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            usb.requestPermission(dev, pi);
                        }
                        catch ( IllegalStateException e ) {
                            Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
            }
            else
                Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_device_detected), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_manager), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the bulk action chosen in the misc menu; operationIndex is the position in
     * onMiscClick's list, and operationCommand is not read. Nothing runs while a background task
     * is active. Sorting maps menu positions to sortWaypoints keys: 3 (ID) becomes 1, 4 (name)
     * becomes 0 and 5 (height) becomes 2.
     */
    private void onOperationSelected(int operationIndex, int operationCommand) {
        if ( gpsManager.hasActiveTask() )
            showBusyMessage(gpsManager.getActiveTaskName());
        else {
            if (operationIndex == 0) {
                // An empty list returns here, before the adapter is notified.
                int n = gpsManager.getWaypointCount();
                if (gpsManager.getWaypointCount() <= 0)
                    return;
                TransferState wps = gpsManager.getWaypointList();
                for (int i = 0; i < n; i++) {
                    Waypoint wp = wps.entries.get(i);
                    wp.isSelected = false;
                    // The selection flag is what the adapter shows as white (selected) or red (not
                    // selected). Writing the entry back and calling setWaypointList stores the
                    // changed list in the task fragment.
                    wps.entries.set(i, wp);
                }
                gpsManager.setWaypointList(wps);
            }
            else if (operationIndex == 1) {
                int n = gpsManager.getWaypointCount();
                if (gpsManager.getWaypointCount() <= 0)
                    return;
                TransferState wps = gpsManager.getWaypointList();
                for (int i = 0; i < n; i++) {
                    Waypoint wp = wps.entries.get(i);
                    wp.isSelected = true;
                    wps.entries.set(i, wp);
                }
                gpsManager.setWaypointList(wps);
            }
            else if (operationIndex == 2) {
                if (gpsManager.getWaypointCount() <= 0)
                    return;
                // Removal waits for confirmation, and clearListCallback does the clearing and the
                // refresh, so this branch returns instead of reaching the notify at the end.
                DialogFragment dialog = ClearWaypointsDialog.newInstance(clearListCallback());
                dialog.show(fragmentManager, "dlg_clear_wpt_list");
                return;
            }
            else if (operationIndex == 3) {
                // A false result from sortWaypoints skips the refresh, so the list is redrawn only
                // when sorting reports success.
                if (!gpsManager.sortWaypoints(1))
                    return;
            }
            else if (operationIndex == 4) {
                if (!gpsManager.sortWaypoints(0))
                    return;
            }
            else if (operationIndex == 5) {
                if (!gpsManager.sortWaypoints(2))
                    return;
            }
            else if (operationIndex == 6) {
                // The same confirmation dialog guards the Syride erase, and eraseSyrideWaypoints
                // runs only after it is confirmed.
                DialogFragment dialog = ClearWaypointsDialog.newInstance(eraseSyrideCallback());
                dialog.show(fragmentManager, "dlg_clear_wpt_list");
                return;
            }
            else if (operationIndex == 7) {
                // Index 7 opens a document for reading with request code 101, the same path the
                // read button takes in file mode.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 101);
                return;
            }
            else
                return;
            // Reached only by the enable, disable and sort branches; the branches that show a
            // dialog or a picker return earlier.
            adapter.notifyDataSetChanged();
        }
    }

    private Callback eraseSyrideCallback() {
        return new Callback() {
            @Override
            public void onFinished() {
                eraseSyrideWaypoints();
            }
        };
    }

    /**
     * Confirmation callback for operation 2: empties the list in the task fragment, puts the
     * default texts back into both header views and redraws the list.
     */
    private Callback clearListCallback() {
        return new Callback() {
            @Override
            public void onFinished() {
                gpsManager.clearWaypoints();
                productText.setText(getString(R.string.waypoint_text_product));
                statusText.setText(getString(R.string.waypoint_text_status));
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * An anonymous class created in a static method holds no reference to a fragment instance; it
     * refreshes the list through the static adapter once the edit dialog reports completion.
     */
    private static DoneListener notifyCallback() {
        return new DoneListener() {
            @Override
            public void onDone() {
                notifyAdapterChanged();
            }
        };
    }

    private static void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the system save dialog for the chosen format; the file itself is written later, from
     * onActivityResult. An empty list shows an error dialog instead. EXTRA_TITLE is only the
     * suggested file name, which the user can change.
     */
    private void writeFile(int type) {
        if ( gpsManager.getWaypointCount() > 0 ) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // The request code is 210 plus the index in fileFormatNames, for example SeeYou (5) →
            // 215. onActivityResult hands this code to TrackWriteTask, so it selects the output
            // format. An index outside 0–7 starts nothing.
            switch ( type ) {
                case 0:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.wpt");
                    startActivityForResult(intent, 210);
                    break;
                case 1:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.wpt");
                    startActivityForResult(intent, 211);
                    break;
                case 2:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.kml");
                    startActivityForResult(intent, 212);
                    break;
                case 3:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.dat");
                    startActivityForResult(intent, 213);
                    break;
                case 4:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.wpt");
                    startActivityForResult(intent, 214);
                    break;
                case 5:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.cup");
                    startActivityForResult(intent, 215);
                    break;
                case 6:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.gpx");
                    startActivityForResult(intent, 216);
                    break;
                case 7:
                    intent.putExtra(Intent.EXTRA_TITLE, "waypoints.wpt");
                    startActivityForResult(intent, 217);
                    break;
            }
        }
        else
            showErrorMessage("No active waypoints");
    }

    /**
     * Bridges BluetoothDeviceDialog to onBluetoothDeviceSelected. requestCode is the code the
     * dialog was created with (1 for read, 2 for write) and is used as the operation mode.
     */
    private DeviceFoundListener bluetoothCallback() {
        return new DeviceFoundListener() {
            @Override
            public void onDeviceFound(BluetoothDevice device, int requestCode) {
                onBluetoothDeviceSelected(device, requestCode);
            }
        };
    }

    /**
     * Lists fileFormatNames. The callback's first value is the format index, which writeFile turns
     * into request code 210 plus that index; its second value is ignored.
     */
    private void chooseFileFormat() {
        DialogFragment dialog = ListChoiceDialog.newInstance(
                fileFormatNames, getString(R.string.tracklog_select_file_format_dialog_heading),
                (format, selection) -> WaypointFragment.this.writeFile(format), 0);
        dialog.show(fragmentManager, "waypoint_format");
    }

    /**
     * Handles the new-waypoint type dialog. Option 4 replaces the whole list with eight generated
     * test waypoints. Options 0 to 3 open WaypointEditFragment with a negative action (-1 to -4),
     * unlike onListItemClick, which passes a row position of 0 or more. Any other option does
     * nothing.
     */
    private void handleWaypointAction(int option, int data) {
        if ( option == 4 ) {
                TransferState wpTr = new TransferState();
                // Each entry is inserted at index 0, so the list ends up reversed: TEST07 first
                // and TEST00 last. Elevations run from 1234 to 1241.
                for ( int i = 0; i < 8; ++i ) {
                    Waypoint wp = new Waypoint();
                    wp.name = String.format(Locale.US, "TEST%02d",i);
                    wp.description = String.format(Locale.US, "Name%02d", i);
                    wp.elevation = 1234 + i;
                    // Latitude grows by 0.02 per entry and is negated for i < 4, so i = 3 gives
                    // -1.06 and i = 4 gives 1.08. Longitude grows by 0.025 and is negated for i =
                    // 3 to 5, so i = 5 gives -1.125.
                    wp.latitude = 1.0 + 0.02 * i;
                    if ( i < 4 )
                        wp.latitude = -wp.latitude;
                    wp.longitude = 1.0 + 0.025 * i;
                    if ( i > 2 && i < 6 )
                        wp.longitude = -wp.longitude;
                    // Only TEST07 is active, so only its row shows the "A" marker; all eight start
                    // selected and are drawn in white.
                    wp.isActive = (i == 7);
                    wp.isSelected = true;
                    wpTr.entries.add(0, wp);
                }
                wpTr.deviceInfo.summary = "Test";
                gpsManager.setWaypointList(wpTr);
                productText.setText(getString(R.string.waypoint_new_listProductTextView));
                statusText.setText(getString(R.string.waypoint_new_listStatusTextView));
                adapter.notifyDataSetChanged();
        }
        else {
            // An unknown option leaves action at 0, which the check below treats as no action.
            final int action;
            if ( option == 0 )
                action = -1;
            else if ( option == 1 )
                action = -2;
            else if ( option == 2 )
                action = -3;
            else if ( option == 3 )
                action = -4;
            else
                action = 0;
            if ( action < 0 ) {
                // The tag check keeps a second editor from opening while one is already shown.
                if ( getFragmentManager().findFragmentByTag("waypoint_edit") == null )
                    WaypointEditFragment.newInstance(
                            notifyCallback(), gpsManager.getWaypointList(), action)
                            .show(getFragmentManager().beginTransaction(), "waypoint_edit");
            }
        }
    }

    /**
     * Maps the chosen name rule to the string the upload tasks receive and starts the USB write
     * for gpsType; an unknown rule index does nothing.
     */
    private void uploadWithNameRule(int rule, int gpsType) {
        String s;
        if ( rule == 0 ) // Prefer ID
            s = "ID";
        else if ( rule == 1 ) // Prefer Name
            s = "Name";
        else if ( rule == 2 ) // Merge
            s = "Merge";
        else
            return;
        startUsbWrite(gpsType, s);
    }

    /**
     * Starts a read from the GPS type chosen in the read dialog. Type 7 goes through Bluetooth: if
     * the adapter is on, the device dialog opens with request code 1; if not, the system is asked
     * to enable Bluetooth, and onActivityResult reopens the dialog with the same code. Other types
     * scan the attached USB devices, keep those whose vendor and product IDs match the type, pick
     * one and start the matching task. Leonardo and Digifly first ask for the waypoint type.
     */
    private void startGpsRead(int gpsType, int data) {
        if ( gpsType < 0 )
            return;
        if ( gpsType == 7 ) {
            // Bluetooth
            if ( bluetoothAdapter != null ) {
                if ( bluetoothAdapter.isEnabled() ) {
                    DialogFragment dialog = BluetoothDeviceDialog.newInstance(
                            bluetoothCallback(), 1);
                    dialog.show(fragmentManager, "dlg_select_bt");
                }
                else {
                    try {
                        // Fragment.startActivityForResult throws IllegalStateException when the
                        // fragment is not attached to an activity, which this toast reports.
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                    }
                    catch ( IllegalStateException e ) {
                        Toast.makeText(activity.getBaseContext(), "Fragment not attached to activity", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
                Toast.makeText(activity.getBaseContext(), getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT).show();
        }
        else {
            UsbManager usb = (UsbManager) getActivity().getSystemService(Activity.USB_SERVICE);
            if ( usb != null ) {
                HashMap<String, UsbDevice> deviceList = usb.getDeviceList();
                if ( deviceList.size() != 0 ) {
                    Iterator<UsbDevice> i = deviceList.values().iterator();
                    ArrayList<UsbDevice> devList = new ArrayList<>();
                    while (i.hasNext()) {
                        UsbDevice dev = i.next();
                        int vendor = dev.getVendorId();
                        int product = dev.getProductId();
                        // Filter per type: 0, 2, 3 and 4 accept only supported serial chips; 1 and
                        // 5 also accept their own USB IDs; 6 accepts only Syride IDs. Any other
                        // type shows a toast and stops at the first device examined.
                        if ( gpsType == 0 || gpsType == 2 || gpsType == 3 || gpsType == 4 ) {
                            // Brauniger/Flytec, Leonardo, Digifly Air and XCTrainer
                            if ( UsbGpsChips.isSupportedSerial(vendor, product) )
                                devList.add(dev);
                        }
                        else if ( gpsType == 1 ) {
                            // Flymaster
                            if ( UsbGpsChips.isSupportedSerial(vendor, product) || UsbGpsChips.isFlymasterNew(vendor, product) )
                                devList.add(dev);
                        }
                        else if ( gpsType == 5 ) {
                            // Garmin
                            if ( UsbGpsChips.isSupportedSerial(vendor, product) || UsbGpsChips.isGarminGps(vendor, product) )
                                devList.add(dev);
                        }
                        else if ( gpsType == 6 ) {
                            // Syride
                            if ( UsbGpsChips.isSyrideGps(vendor, product) )
                                devList.add(dev);
                        }
                        else {
                            Toast.makeText(activity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // An empty devList means devices are attached but none matches the chosen
                    // type, which the toast at the end reports.
                    if ( devList.size() != 0 ) {
                        // Use the device with the highest node number
                        int lastNode = -1;
                        int lastDevice = 0;
                        // lastNode starts at -1, so the first device whose parsed number is 0 or
                        // more wins. Ties keep the earlier device, and if no number exceeds -1,
                        // the first device (index 0) is used. Example: nodes 3, 7 and 5 select
                        // index 1.
                        for ( int n = 0; n < devList.size(); ++n ) {
                            String devName = devList.get(n).getDeviceName();
                            int node = UsbGpsChips.parseUsbDeviceNumber(devName);
                            if ( node > lastNode ) {
                                lastDevice = n;
                                lastNode = node;
                            }
                        }
                        try {
                            UsbDevice dev = devList.get(lastDevice);
                            ProgressTask task;
                            String activityName = getString(R.string.frag_waypoint);
                            // Reads pass 1 as the operation argument and no waypoint list;
                            // startUsbWrite passes 2 and the current list to the same task
                            // classes.
                            if ( gpsType == 0 ) { // Brauniger
                                task = new GpsTransferTask(
                                        activity, activityName, 1, dev, null, null, null, null);
                            }
                            else if ( gpsType == 1 ) { // Flymaster
                                task = new FlymasterTask(
                                        activity, activityName, 1, dev, null, null);
                            }
                            else if ( gpsType == 2 || gpsType == 3 ) { // Leonardo / Digifly
                                    // DeviceChoiceDialog in mode 1 leads to startUsbTask, which
                                    // builds the task there, so this branch returns without a
                                    // task.
                                    DialogFragment dialog = DeviceChoiceDialog.newInstance(
                                            dev, null, gpsType, 1, usbDeviceCallback());
                                    dialog.show(getFragmentManager(), "dlg_leonardo_waypoint_type");
                                    return;
                            }
                            else if ( gpsType == 4 ) { // XCT
                                task = new GpsDownloadTask(
                                        activity, activityName, 1, dev, null);
                            }
                            else if ( gpsType == 5 ) { // Garmin
                                task = new GarminTransferTask(
                                        activity, activityName, 1, dev, null);
                            }
                            else if ( gpsType == 6 ) { // Syride
                                task = new UsbConfigTask(
                                        activity, activityName, 1, dev, null, null, null);
                            }
                            else {
                                Toast.makeText(activity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Same order as the other USB paths: register and start the task, then
                            // ask for permission on the chosen device.
                            gpsManager.setActiveTask(task);
                            task.execute(0);
                            Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
                            intent.putExtra("USB_ACTION_CMD", 1);
                            PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            usb.requestPermission(dev, pi);
                        }
                        catch ( IllegalStateException e ) {
                            Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                        Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_device_for_selected_gps), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_device_detected), Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_manager), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for writes to a GPS. Bluetooth (7) opens the device dialog with request code 2,
     * asking to enable Bluetooth first if needed. Brauniger/Flytec (0), Flymaster (1) and Syride
     * (6) use their stored name rule, or show the rule dialog when it is "Ask". Every other USB
     * type goes to startUsbWrite with a null rule.
     */
    private void uploadNamesFor(int gpsType) {
        if ( gpsType < 0 )
            return;
        if ( gpsType == 7 ) {
            // Bluetooth
            if ( bluetoothAdapter != null ) {
                if ( bluetoothAdapter.isEnabled() ) {
                    // Bluetooth is enabled
                    DialogFragment dialog = BluetoothDeviceDialog.newInstance(
                            bluetoothCallback(), 2);
                    dialog.show(fragmentManager, "dlg_select_bt");
                }
                else {
                    try {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
                    }
                    catch ( IllegalStateException e ) {
                        Toast.makeText(activity.getBaseContext(), "Fragment not attached to activity", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
                Toast.makeText(activity.getBaseContext(), getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT).show();
        }
        else {
            // USB devices
            String s = null;
            if ( gpsType == 0 ) {
                // Brauniger/Flytec. Check if we need to ask about waypoint names
                if ( nameUploadCompeo.compareTo("Ask") == 0 ) {
                    // The dialog's last argument carries gpsType through to uploadWithNameRule,
                    // which then calls startUsbWrite with the mapped rule string.
                    DialogFragment dialog = ListChoiceDialog.newInstance(
                            nameUploadActions, "Name upload actions", nameUploadCallback(), gpsType);
                    dialog.show(fragmentManager, "dlg_select_name_upload");
                    return;
                }
                else
                    s = nameUploadCompeo;
            } else if ( gpsType == 6 ) {
                // Syride. Check if we need to ask about waypoint names
                if ( nameUploadSyride.compareTo("Ask") == 0 ) {
                    DialogFragment dialog = ListChoiceDialog.newInstance(
                            nameUploadActions, "Name upload actions", nameUploadCallback(), gpsType);
                    dialog.show(fragmentManager, "dlg_select_name_upload");
                    return;
                }
                else
                    s = nameUploadSyride;
            }
            else if ( gpsType == 1 ) {
                // Flymaster. Check if we need to ask about waypoint names
                if ( nameUploadFlymaster.compareTo("Ask") == 0 ) {
                    DialogFragment dialog = ListChoiceDialog.newInstance(
                            nameUploadActions, "Name upload actions", nameUploadCallback(), gpsType);
                    dialog.show(fragmentManager, "dlg_select_name_upload");
                    return;
                }
                else
                    s = nameUploadFlymaster;
            }
            // Reached with the stored rule string, for example "Merge", or with null for types
            // that take no name rule.
            startUsbWrite(gpsType, s);
        }
    }

    /**
     * Finds the USB device for gpsType and starts a write of the current waypoint list. Filtering
     * and device choice follow startGpsRead, but here only types 0, 1, 2, 3, 5 and 6 have a
     * filter, and any other type gets the unsupported toast. Leonardo and Digifly again go through
     * the waypoint-type dialog, now in write mode (2).
     */
    private void startUsbWrite(int gpsType, String nameRule) {
        UsbManager usb = (UsbManager) getActivity().getSystemService(Activity.USB_SERVICE);
        if ( usb != null ) {
            HashMap<String, UsbDevice> deviceList = usb.getDeviceList();
            if ( deviceList.size() != 0 ) {
                Iterator<UsbDevice> i = deviceList.values().iterator();
                ArrayList<UsbDevice> devList = new ArrayList<>();
                while (i.hasNext()) {
                    UsbDevice dev = i.next();
                    int vendor = dev.getVendorId();
                    int product = dev.getProductId();
                    if ( gpsType == 0 || gpsType == 2 || gpsType == 3 ) {
                        // Brauniger/Flytec, Leonardo, Digifly
                        if ( UsbGpsChips.isSupportedSerial(vendor, product) )
                            devList.add(dev);
                    }
                    else if ( gpsType == 1 ) {
                        // Flymaster
                        if ( UsbGpsChips.isSupportedSerial(vendor, product) || UsbGpsChips.isFlymasterNew(vendor, product) )
                            devList.add(dev);
                    }
                    else if ( gpsType == 5 ) {
                        // Garmin
                        if ( UsbGpsChips.isSupportedSerial(vendor, product) || UsbGpsChips.isGarminGps(vendor, product) )
                            devList.add(dev);
                    }
                    else if ( gpsType == 6 ) {
                        // Syride
                        if ( UsbGpsChips.isSyrideGps(vendor, product) )
                            devList.add(dev);
                    }
                    else {
                        Toast.makeText(activity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if ( devList.size() != 0 ) {
                    // Use the device with the highest node number
                    int lastNode = -1;
                    int lastDevice = 0;
                    for ( int n = 0; n < devList.size(); ++n ) {
                        String devName = devList.get(n).getDeviceName();
                        int node = UsbGpsChips.parseUsbDeviceNumber(devName);
                        // Logs each candidate with its parsed node number, which helps check which
                        // device the selection picks.
                        Log.d("GPS", String.format(Locale.US, "USB list: i=%d, node=%d, name=%s", n, node, devName));
                        if ( node > lastNode ) {
                            lastDevice = n;
                            lastNode = node;
                        }
                    }
                    try {
                        UsbDevice dev = devList.get(lastDevice);
                        String s = getString(R.string.frag_waypoint);
                        ProgressTask task;
                        // Only the Brauniger/Flytec, Flymaster and Syride tasks receive nameRule;
                        // the Garmin task gets just the list.
                        if ( gpsType == 0 ) // Brauniger
                            task = new GpsTransferTask(
                                    activity, s, 2,
                                    dev, gpsManager.getWaypointList(), nameRule, null, null);
                        else if ( gpsType == 1 ) // Flymaster
                            task = new FlymasterTask(
                                    activity, s, 2,
                                    dev, gpsManager.getWaypointList(), nameRule);
                        else if ( gpsType == 2 || gpsType == 3 ) {
                                DialogFragment dialog = DeviceChoiceDialog.newInstance(
                                        dev, null, gpsType, 2, usbDeviceCallback());
                                dialog.show(getFragmentManager(), "dlg_leonardo_waypoint_type");
                                return;
                        }
                        else if ( gpsType == 5 ) // Garmin
                            task = new GarminTransferTask(
                                    activity, s, 2,
                                    dev, gpsManager.getWaypointList());
                        else if ( gpsType== 6 ) // Syride
                            task = new UsbConfigTask(
                                    activity, s, 2,
                                    dev, gpsManager.getWaypointList(), nameRule, null);
                        else {
                            Toast.makeText(activity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        gpsManager.setActiveTask(task);
                        task.execute(0);
                        Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
                        intent.putExtra("USB_ACTION_CMD", 1);
                        PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                        usb.requestPermission(dev, pi);
                    }
                    catch ( IllegalStateException e ) {
                        Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_device_for_selected_gps), Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_device_detected), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(activity.getBaseContext(), getString(R.string.usb_no_manager), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends the active task's name, in double quotes, to the busy text from the string resource.
     */
    private void showBusyMessage(String task) {
        Toast.makeText(
                activity.getBaseContext(),
                String.format(getString(R.string.busy_with_background_task) + " \"%s\"", task),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Switching mode changes only fileMode and the labels; the next read, write or third-button
     * press acts on the new mode.
     */
    private void toggleMode(View v) {
        fileMode = (fileMode == 0 ? 1 : 0);
        updateButtonLabels();
    }

    /**
     * A running task blocks the read. In file mode a document picker opens (request 101); in GPS
     * mode the GPS type list opens, and the choice reaches startGpsRead.
     */
    private void onReadClick(View v) {
        if ( gpsManager.hasActiveTask() ) {
            showBusyMessage(gpsManager.getActiveTaskName());
            return;
        }
        if ( fileMode == 1 ) {
            // File mode
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 101);
        }
        else {
            // GPS mode
            DialogFragment dialog = ListChoiceDialog.newInstance(
                    gpsTypeNames,
                    getString(R.string.select_gps_type_dialog_heading),
                    gpsTypeCallback(), 0);
            dialog.show(fragmentManager, "dlg_select_gps");
        }
    }

    /**
     * Writing needs at least one selected waypoint, checked before the busy check. File mode then
     * asks for the output format, and GPS mode asks for the device type.
     */
    private void onWriteClick(View v) {
        if ( gpsManager.countSelected() == 0 ) {
            showErrorMessage("Empty list or all wpts. inactive");
            return;
        }
        if ( gpsManager.hasActiveTask() ) {
            showBusyMessage(gpsManager.getActiveTaskName());
            return;
        }
        if ( fileMode == 1 ) {
            // File mode
            chooseFileFormat();
        }
        else {
            // GPS mode
            DialogFragment dialog = GpsTypeDialog.newInstance(
                    gpsTypeNamesMarked,
                    gpsSelectCallback());
            dialog.show(fragmentManager, "dlg_select_gps");
        }
    }

    /**
     * In GPS mode the third button does nothing here. In file mode it is labelled as "new" and
     * offers waypointTypeNames, whose choice goes to handleWaypointAction.
     */
    private void onAbortClick(View v) {
        if ( fileMode == 0 ) {
            // GPS mode
            return;
        }
        else {
            // File mode
            // New waypoint
            DialogFragment dialog = ListChoiceDialog.newInstance(
                    waypointTypeNames,
                    "Select waypoint type",
                    waypointTypeCallback(), 0);
            dialog.show(fragmentManager, "dlg_select_wpt_type");
        }
    }

    /**
     * The order of this list defines the operationIndex values handled in onOperationSelected, so
     * its entries must stay in step with those branches.
     */
    private void onMiscClick(View v) {
        DialogFragment fragment = ListChoiceDialog.newInstance(
                new CharSequence[]{
                        getString(R.string.waypoint_cmd_disable_all_wpts), // Disable all
                        getString(R.string.waypoint_cmd_enable_all_wpts), // Enable all
                        getString(R.string.waypoint_cmd_remove_all_wpts), // Remove all
                        getString(R.string.waypoint_cmd_sort_on_id), // Sort on ID
                        getString(R.string.waypoint_cmd_sort_on_name), // Sort on name
                        getString(R.string.waypoint_cmd_sort_on_height), // Sort on altitude
                        getString(R.string.waypoint_cmd_erase_syride_wpts) // Erase from Syride device
                },
                getString(R.string.waypoint_cmd_dialog_heading),
                operationCallback(), 0);
        fragment.show(fragmentManager, "dlg_select_wpt_operation");
    }

    /**
     * Static helper behind showNotice's OK button; the click id is ignored.
     */
    private static void dismissDialog(DialogInterface dlg, int id) {
        dlg.dismiss();
    }

    /**
     * Can be called from outside the fragment to show a message in a plain alert dialog; OK only
     * dismisses it.
     */
    public void showNotice(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Notice from decoder")
                .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WaypointFragment.dismissDialog(dialog, which);
                    }
                });
        builder.create().show();
    }

    /**
     * Uses the live getFragmentManager() rather than the static fragmentManager, so the dialog
     * goes to the fragment's current manager.
     */
    private void showErrorMessage(String msg) {
        DialogFragment fragment = ErrorDialog.newInstance(msg);
        fragment.show(getFragmentManager(), "waypoint_error");
    }

    /**
     * Finds the five buttons through getActivity().findViewById, so they must already be in the
     * activity's view hierarchy when onStart calls this. Each call replaces the earlier listeners.
     */
    private void bindButtons() {
        Button button;
        button = (Button) getActivity().findViewById(R.id.waypoint_button_mode);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode(v);
            }
        });
        button = (Button) getActivity().findViewById(R.id.waypoint_button_read);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReadClick(v);
            }
        });
        button = (Button) getActivity().findViewById(R.id.waypoint_button_write);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWriteClick(v);
            }
        });
        button = (Button) getActivity().findViewById(R.id.waypoint_button_abort);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAbortClick(v);
            }
        });
        button = (Button) getActivity().findViewById(R.id.waypoint_button_misc);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMiscClick(v);
            }
        });
    }

    /**
     * The mode button shows the current mode; the third button reads "new" in file mode and
     * "abort" in GPS mode.
     */
    private void updateButtonLabels() {
        if ( fileMode == 1 ) {
            Button button = (Button) getActivity().findViewById(R.id.waypoint_button_mode);
            button.setText(getString(R.string.waypoint_button_text_file));
            button = (Button) getActivity().findViewById(R.id.waypoint_button_abort);
            button.setText(getString(R.string.waypoint_button_text_new));
        }
        else {
            Button button = (Button) getActivity().findViewById(R.id.waypoint_button_mode);
            button.setText(getString(R.string.waypoint_button_text_gps));
            button = (Button) getActivity().findViewById(R.id.waypoint_button_abort);
            button.setText(getString(R.string.waypoint_button_text_abort));
        }
    }

    /**
     * Callback for the misc menu; x is the chosen operation index.
     */
    private GpsCallback operationCallback() {
        return new GpsCallback() {
            @Override
            public void onPairChanged(int x, int y) {
                onOperationSelected(x, y);
            }
        };
    }

    /**
     * Dispatches the results of activities started here by request code. 1 and 2 follow a
     * Bluetooth enable request (for read and for write), 101 a document opened for reading, and
     * 210 to 217 a document created for writing. Results for file tasks are refused while a task
     * is active. Each failure sets a message that is shown as a toast at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        String message = null;
        switch ( requestCode ) {
            case 1:
            case 2:
                // Bluetooth has been enabled
                if ( resultCode == Activity.RESULT_OK ) {
                    // Reopens the device dialog with the original request code, so the choice
                    // between read and write carries through the enable prompt.
                    DialogFragment dialog = BluetoothDeviceDialog.newInstance(
                            bluetoothCallback(), requestCode);
                    dialog.show(getFragmentManager(), "dlg_select_bt");
                }
                else
                    message = "Activity result not ok";
                break;
            case 101:
                if ( gpsManager.hasActiveTask() ) {
                    showBusyMessage(gpsManager.getActiveTaskName());
                }
                else {
                    // A cancelled picker returns without RESULT_OK and ends in "Access error (1)";
                    // a result without a URI gives error (2).
                    if ( resultCode == Activity.RESULT_OK && resultData != null ) {
                        Uri uri = resultData.getData();
                        if ( uri != null ) {
                            // Loads the chosen file in the background through TrackFileLoader,
                            // registered as the active task.
                            TrackFileLoader task = new TrackFileLoader(
                                    activity, getString(R.string.frag_waypoint), 1, 0, uri);
                            gpsManager.setActiveTask(task);
                            task.execute(0);
                        } else
                            message = "Read waypoints: Access error (2)";
                    } else
                        message = "Read waypoints: Access error (1)";
                }
                break;
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
                if ( gpsManager.hasActiveTask() ) {
                    showBusyMessage(gpsManager.getActiveTaskName());
                }
                else {
                    if ( resultCode == Activity.RESULT_OK && resultData != null ) {
                        Uri uri = resultData.getData();
                        if ( uri != null ) {
                            // The request code (210–217) goes to TrackWriteTask, so the chosen
                            // format travels through the picker round trip.
                            TrackWriteTask task = new TrackWriteTask(
                                    activity, getString(R.string.frag_waypoint), null, gpsManager.getWaypointList(),
                                    null, null, null, requestCode, activity.getAppVersion(), uri);
                            gpsManager.setActiveTask(task);
                            task.execute(0);
                        } else
                            message = "Write tracklog: Access error (2)";
                    } else
                        message = "Write tracklog: Access error (1)";
                }
                break;
            default:
                message = "Unknown activity request";
                break;
        }
        // At most one toast is shown per result, for whichever branch set a message.
        if ( message != null )
            Toast.makeText(activity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adapter over the task fragment's waypoint list, read through the static gpsManager each time
     * a row is drawn, so it holds no copy of the data and shows changes after
     * notifyDataSetChanged. Selected rows are white and unselected rows red; active waypoints show
     * "A".
     */
    static class WaypointAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        WaypointAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // gpsManager is static and first set in onStart; until then the list has no rows.
            if ( gpsManager == null )
                return 0;
            return gpsManager.getWaypointCount();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified only by position; onListItemClick turns the id back into the
            // index it gives the editor.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Waypoint wp = gpsManager.getWaypoint(position);
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored as the view's tag, so findViewById runs
            // only when a row is first inflated.
            if ( view == null ) {
                view = inflater.inflate(R.layout.waypoint_list_row, parent, false);
                holder = new ViewHolder();
                holder.idView = view.findViewById(R.id.waypoint_list_row_id);
                holder.heightView = view.findViewById(R.id.waypoint_list_row_height);
                holder.airfieldView = view.findViewById(R.id.waypoint_list_row_airfield);
                holder.nameView = view.findViewById(R.id.waypoint_list_row_name);
                view.setTag(holder);
            }
            else
                holder = (ViewHolder) view.getTag();
            // Height in feet when imperial units are selected
            int height = (int) (imperialUnits ? 0.5 + 3.280839895 * wp.elevation : wp.elevation);
            // The cast truncates after 0.5 is added, so with imperial units 1234 m becomes 4048.56
            // + 0.5, which shows as 4049; metric heights are shown as stored.
            String h = String.format(Locale.US, "%d", height);
            int colour;
            if ( wp.isSelected )
                colour = Color.WHITE;
            else
                colour = Color.RED;
            holder.idView.setText(wp.name);
            holder.nameView.setText(wp.description);
            holder.heightView.setText(h);
            holder.airfieldView.setText(wp.isActive ? "A" : "");
            holder.idView.setTextColor(colour);
            holder.nameView.setTextColor(colour);
            holder.heightView.setTextColor(colour);
            holder.airfieldView.setTextColor(colour);
            return view;
        }

        /**
         * Caches the four TextViews of one inflated row.
         */
        static class ViewHolder {
            TextView idView;
            TextView nameView;
            TextView heightView;
            TextView airfieldView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Creates the adapter and stores the fragment manager and the Bluetooth adapter.
     * getDefaultAdapter returns null on devices without Bluetooth, a case the Bluetooth branches
     * check for. This runs before onStart, so the list is attached before gpsManager is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        adapter = new WaypointAdapter(appContext);
        setListAdapter(adapter);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        fragmentManager = getFragmentManager();
    }

    /**
     * Inflates the layout and keeps the two header TextViews; the buttons are bound later, in
     * onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.waypoint_activity, container, false);
        statusText = viewer.findViewById(R.id.waypoint_text_status);
        productText = viewer.findViewById(R.id.waypoint_text_product);
        return viewer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Opens the editor for the clicked row; id equals the position (see getItemId), and the tag
     * check keeps editors from stacking.
     */
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if ( getFragmentManager().findFragmentByTag("waypoint_edit") == null )
            WaypointEditFragment.newInstance(
                    notifyCallback(), gpsManager.getWaypointList(), (int) id)
                    .show(transaction, "waypoint_edit");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes all shared state each time the fragment starts: the activity, the task fragment,
     * the header tallies, and the unit and name-rule preferences, so changed settings take effect
     * when the user returns. gpsManager must be assigned before the rows are drawn. The header
     * shows the defaults when the list is empty; otherwise it shows the loaded summary and a count
     * such as "12 waypoints".
     */
    @Override
    public void onStart() {
        activity = (GpsDump) getActivity();
        gpsManager = activity.getTaskFragment();
        waypointStatus = gpsManager.getTallies();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        imperialUnits = settings.getBoolean("imperialUnits", false);
        nameUploadCompeo = settings.getString("waypointNameUploadChoiceCompeo", "Ask");
        nameUploadSyride = settings.getString("waypointNameUploadChoiceSyride", "Ask");
        nameUploadFlymaster = settings.getString("waypointNameUploadChoiceFlymaster", "Ask");
        bindButtons();
        updateButtonLabels();
        int n = gpsManager.getWaypointCount();
        if ( n == 0 ) {
            waypointStatus.productLabel = getString(R.string.waypoint_text_product);
            waypointStatus.statusLabel = getString(R.string.waypoint_text_status);
        }
        else {
            waypointStatus.productLabel = gpsManager.getTotals().summary;
            waypointStatus.statusLabel = String.format(Locale.US, "%d waypoints", n);
        }
        productText.setText(waypointStatus.productLabel);
        statusText.setText(waypointStatus.statusLabel);
        adapter.notifyDataSetChanged();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Keep the header labels in the task fragment
        gpsManager.setTallies(waypointStatus);
    }

    /**
     * Redraws the rows from the task fragment's current list.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates one header line: "product" or "status" selects the line. The new text is stored in
     * waypointStatus as well as shown, so onStop saves it with setTallies. Null data or any other
     * key changes nothing.
     */
    public void updateHeader(String what, String data) {
        if ( what != null ) {
            if ( what.compareTo("product") == 0 ) {
                if ( data == null )
                    return;
                waypointStatus.productLabel = data;
                productText.setText(data);
            }
            else if ( what.compareTo("status") == 0 ) {
                if ( data == null )
                    return;
                waypointStatus.statusLabel = data;
                statusText.setText(data);
            }
        }
    }
}
