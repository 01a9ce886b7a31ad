/*
 * Runs a background transfer with a GPS device, reached through either a USB-to-serial adapter or
 * a Bluetooth serial socket, and turns what it reads into checksummed sentences, raw bytes, flight
 * statistics and saved files. On USB, openDevice, readDeviceDescriptor (which sets the chip type
 * and picks endpoints) and configurePort must run before any read or write; on Bluetooth,
 * setBluetoothDevice and connect come first, and then the stream readers and sendBluetooth apply.
 * Every polling loop checks both the cancelled flag and isCancelled() about every 200 ms and
 * reports progress through publishProgress as a key plus a message. Choosing tracks or routes is a
 * handshake: waitForTrackList or waitForRouteList publishes a request and polls a state field
 * until selectTracks or selectRoute sets it. Finished tracks get statistics from RouteFinder, are
 * written as KML or IGC, and can be checked by an online validator.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import androidx.documentfile.provider.DocumentFile;

/**
 * Base for device-specific tasks: subclasses supply doInBackground and build on the shared
 * transport, parsing and saving helpers, while the fields below carry connection and selection
 * state between the calls of one run.
 */
public class ProgressTask extends AsyncTask<Integer, String, Integer> {
    protected String taskId;
    protected GpsDump gpsDump;
    /**
     * Set by abort() and checked alongside AsyncTask's own isCancelled(), so either route stops
     * the polling loops.
     */
    protected boolean cancelled;
    protected boolean finished;
    protected boolean calculateTriangles;
    protected boolean faiGreatestDistance;
    /**
     * Null unless the dumpDebugData preference is on; every write to it is guarded by a null
     * check, and saveDebugLog stores its contents as debug.log.
     */
    GrowableByteBuffer debugLog;
    /**
     * infoKey and statusKey are sent as the first publishProgress value so the receiver can tell a
     * product line from a status line; both are fixed in the constructor.
     */
    protected String infoKey;
    protected String statusKey;
    /**
     * Gap value passed to RouteFinder for best-route and triangle searches; the constructor
     * guarantees it is positive.
     */
    protected int loopFlightGap;
    protected String deviceName;
    int ctrWarningDistance;

    /**
     * Output format stored by selectTracks; saveTrackToFile writes KML for 3, IGC for 4 and
     * nothing for any other value.
     */
    int mode;
    Uri outputUri;
    ArrayList<String> trackList;
    /**
     * One flag per entry of trackList; nextTrackIndex and nextTrackNumber clear flags as they hand
     * out tracks, so the array is used up as the run proceeds.
     */
    private boolean[] trackSelection;
    /**
     * Handshake value with selectTracks: 0 while waiting, 1 once a selection is accepted, -1 to -5
     * when it is rejected.
     */
    private int taskState;
    ArrayList<String> routeList;
    /**
     * Same handshake for routes; selectRoute sets it to 1.
     */
    private int routeState;
    int selectedIndex;
    Route route;
    String outputName;
    TrackLog trackLog;
    TransferState transferState;
    ArrayList<Airspace> airspaces;
    boolean bluetoothMode;

    int vendorId;
    int productId;
    int deviceClass;
    /**
     * Stays 0 until readDeviceDescriptor identifies the adapter: 1 takes the PL2303 configuration
     * path and 2 the FTDI path, which also strips two status bytes from the start of every
     * received packet.
     */
    int chipType;
    /**
     * bcdDevice from the device descriptor; ftdiChipIndex maps it to one of the baud divisor
     * schemes.
     */
    private int deviceRelease;
    /**
     * Control endpoint packet size from the descriptor, limited to 8, 16, 32 or 64, and used to
     * pick the PL2303 setup value.
     */
    private int ep0PacketSize;

    UsbDevice usbDevice;
    UsbInterface interface0;
    UsbInterface interface1;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    InputStream inputStream;
    OutputStream outputStream;

    UsbEndpoint interruptEndpoint;
    UsbEndpoint bulkOutEndpoint;
    UsbEndpoint bulkInEndpoint;
    /**
     * Maximum packet sizes of the chosen endpoints: readers allocate buffers of bulkInPacketSize,
     * and writeBytes splits output into bulkOutPacketSize chunks.
     */
    int interruptSize;
    int bulkOutPacketSize;
    int bulkInPacketSize;
    UsbDeviceConnection connection;

    /**
     * Set by onUsbPermission or setBluetoothDevice; openDevice polls it before it touches the USB
     * device.
     */
    boolean deviceReady;
    protected String appVersion;
    Context context;


    /**
     * The activity is cast to GpsDump, so any other activity type throws here; it is later used
     * for the USB system service and the app version.
     */
    public ProgressTask(Activity activity, String deviceName, UsbDevice device) {
        this.gpsDump = (GpsDump)activity;
        this.taskId = deviceName;
        this.usbDevice = device;
        bluetoothMode = device == null;
        context = activity.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.gpsDump.getBaseContext());
        try {
            // A missing, non-numeric or non-positive setting falls back to the default, so "abc",
            // "0" and "-5" all give 800, while surrounding spaces are trimmed first, so " 900 "
            // gives 900.
            String val = prefs.getString("loopFlightGap", "800");
            this.loopFlightGap = val == null ? 800 : Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            this.loopFlightGap = 800;
        }
        if (this.loopFlightGap <= 0) {
            this.loopFlightGap = 800;
        }
        try {
            // Same fallback rule, with 400 as the default.
            String val = prefs.getString("ctrWarningDistance", "400");
            this.ctrWarningDistance = val == null ? 400 : Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            this.ctrWarningDistance = 400;
        }
        if (this.ctrWarningDistance <= 0) {
            this.ctrWarningDistance = 400;
        }
        this.debugLog = prefs.getBoolean("dumpDebugData", false) ? new GrowableByteBuffer(10000) : null;
        this.calculateTriangles = prefs.getBoolean("loopFlightTriangleCalculation", false);
        this.faiGreatestDistance = prefs.getBoolean("FAIgreatestDistance", true);
        finished = false;
        deviceReady = false;
        cancelled = false;
        infoKey = "product";
        statusKey = "status";
        appVersion = this.gpsDump.getAppVersion();
    }

    /**
     * Subclasses must override this; running the base class directly throws AbstractMethodError.
     */
    @Override
    protected Integer doInBackground(Integer... integers) {
        throw new AbstractMethodError();
    }

    /**
     * Combines a little-endian byte pair, for example low 0x00 and high 0x06 give 0x0600; only the
     * low byte is masked to the range 0 to 255.
     */
    private int toUnsignedLe(byte low, byte high) {
        return ((int)low & 0xFF) + ((int)high << 8);
    }

    /**
     * Sleeps on the calling thread; an interrupt or any other Throwable only ends the sleep early
     * and is noted in the debug log.
     */
    protected void pause(int nMillis) {
        try {
            Thread.sleep(nMillis);
        } catch (Throwable e) {
            if (null != debugLog) {
                debugLog.writeString("\r\nSleep exception\r\n");
            }
        }
    }

    /**
     * Only raises the flag; loops that poll it throw "Task aborted" or "Task cancelled" within
     * about 200 ms.
     */
    void abort() {
        cancelled = true;
    }

    /**
     * Releases whichever USB interfaces were claimed before it closes the connection, then closes
     * and forgets the Bluetooth socket; each part is skipped when its transport was never opened.
     */
    protected void releaseResources() {
        if (null != connection) {
            if (null != interface0) {
                connection.releaseInterface(interface0);
            }
            if (null != interface1) {
                connection.releaseInterface(interface1);
            }
            connection.close();
        }
        if (null != bluetoothSocket) {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                if (null != debugLog) {
                    debugLog.writeString("\r\nBT socket exception\r\n");
                }
            }
            bluetoothSocket = null;
        }
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Get a list of short descriptions of the available tracks
     * @return list of track descriptions
     */
    ArrayList<String> getTrackNames() {
        // Each entry is split on runs of spaces and its first four fields are joined with three,
        // two and two spaces, so "a b  c d e" gives "a   b  c  d"; trackList must be set, and
        // every entry needs at least four fields or the indexing throws.
        ArrayList<String> shortNames = new ArrayList<>();
        for (int i = 0; i < trackList.size(); i += 1) {
            String[] parts = trackList.get(i).split(" +");
            shortNames.add(String.format(
                    Locale.US,
                    "%s   %s  %s  %s",
                    parts[0], parts[1], parts[2], parts[3]
            ));
        }
        return shortNames;
    }

    ArrayList<String> getRouteList() {
        return routeList;
    }

    /**
     * Needs setBluetoothDevice first. The socket's connect call blocks until the link is up or
     * fails, and only then are the streams taken; IOException and SecurityException both become
     * GpsException, keeping the original message when there is one.
     */
    void connect() throws GpsErrors.GpsException {
        try {
            // Serial Port Profile UUID
            UUID deviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(deviceUuid);
            publishProgress(statusKey, "Socket created");
            bluetoothSocket.connect();
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();
            publishProgress(infoKey, bluetoothDevice.getName());
        } catch (IOException e) {
            String message = e.getMessage();
            if (null != message) {
                throw new GpsErrors.GpsException(message);
            }
            else {
                throw new GpsErrors.GpsException("Bluetooth IOException");
            }
        } catch (SecurityException e) {
            String message = e.getMessage();
            if (null != message) {
                throw new GpsErrors.GpsException(message);
            }
            else {
                throw new GpsErrors.GpsException("Bluetooth security exception");
            }
        }
    }

    /**
     * Answers waitForRouteList from outside the task; routeState is written last, so selectedIndex
     * is already set when the waiting loop sees the change.
     */
    void selectRoute(int index) {
        selectedIndex = index;
        // Lets the waiting task continue
        routeState = 1;
    }

    /**
     * Blocks the background thread until a route is chosen: it clears the selection, publishes a
     * "routelist" request and polls every 200 ms. With no routeList it returns at once with
     * routeState set to 1.
     */
    void waitForRouteList() throws GpsErrors.GpsException {
        if (routeList != null) {
            selectedIndex = -1;
            routeState = 0;
            // Invoke routeList task
            publishProgress("routelist", null);
            // Wait for completion
            while (!cancelled && !isCancelled() && routeState >= 0) {
                if (routeState > 0) {
                    // Success
                    return;
                }
                pause(200);
            }
            // The message tells an abort apart from AsyncTask cancellation and from a rejected
            // choice, whose negative code appears negated, so state -2 gives "Task cancelled (2)".
            if (cancelled) {
                throw new GpsErrors.GpsException("Task aborted");
            }
            else if (isCancelled()) {
                throw new GpsErrors.GpsException("Task cancelled");
            }
            else {
                throw new GpsErrors.GpsException(String.format(Locale.US, "Task cancelled (%d)", -routeState));
            }
        }
        else {
            // No route list to choose from
            routeState = 1;
        }
    }

    /**
     * Stores the device for connect and marks it ready; the socket is cleared so connect creates a
     * fresh one.
     */
    void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
        bluetoothSocket = null;
        deviceReady = true;
    }

    /**
     * Signals that USB permission was granted, which ends the wait in openDevice.
     */
    void onUsbPermission() {
        deviceReady = true;
    }

    /**
     * Returns true only once interface 0 is claimed; every failure publishes a status and returns
     * false, and any connection already opened is left for releaseResources.
     */
    protected boolean openDevice() {
        publishProgress(infoKey, "USB access");
        publishProgress(statusKey, "Waiting for activation");
        // Wait for access to be granted
        {
            // Logs both flags once before the wait; the same line is logged again if the wait ends
            // by cancellation.
            boolean canceled = isCancelled();
            Log.d("GPS", String.format(
                    Locale.US, "Wait for USB access, %s, %s",
                    cancelled ? "aborted" : "running",
                    canceled ? "canceled" : "not canceled"
            ));
        }
        // Polls every 200 ms until permission arrives or either cancel flag is set.
        while (!deviceReady) {
            boolean canceled = isCancelled();
            if (canceled || cancelled) {
                Log.d("GPS", String.format(
                        Locale.US, "Wait for USB access, %s, %s",
                        cancelled ? "aborted" : "running",
                        canceled ? "canceled" : "not canceled"
                ));
                publishProgress(statusKey, "Task cancelled");
                return false;
            }
            pause(200);
        }
        // Open the device
        UsbManager usbManager = (UsbManager)gpsDump.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            publishProgress(statusKey, "USB device: No USB manager");
            return false;
        }
        connection = usbManager.openDevice(usbDevice);
        if (null == connection)
        {
            publishProgress(statusKey, "USB device: Could not connect");
            return false;
        }
        int nInterfaces = usbDevice.getInterfaceCount();
        if (0 == nInterfaces) {
            publishProgress(statusKey, "USB device: No interfaces");
            return false;
        }
        interface0 = usbDevice.getInterface(0);
        if (null == interface0) {
            publishProgress(statusKey, "USB device: Could not get interface 0");
            return false;
        }
        // Claims with force set to true, which lets Android detach a kernel driver bound to the
        // interface.
        if (!connection.claimInterface(interface0, true)) {
            publishProgress(statusKey, "USB device: Could not claim interface 0");
            return false;
        }
        // Interface 1 is optional: a failure to get or claim it is reported, but the open still
        // succeeds with interface1 left null.
        if (nInterfaces >= 2) {
            interface1 = usbDevice.getInterface(1);
            if (null != interface1) {
                if (!connection.claimInterface(interface1, true)) {
                    interface1 = null;
                    publishProgress(statusKey, "USB device: Could not claim interface 1");
                }
            } else {
                publishProgress(statusKey, "USB device: Could not get interface 1");
            }
        }
        else {
            interface1 = null;
        }
        vendorId = usbDevice.getVendorId();
        productId = usbDevice.getProductId();
        deviceClass = usbDevice.getDeviceClass();
        // chipType is reset here and set only by readDeviceDescriptor, which must run next.
        chipType = 0;
        if (null != debugLog) {
            // Debug marker made of UUUU followed by the vendor and product ids as four hex digits
            // each, so vendor 0x1234 with product 0x0001 gives UUUU12340001.
            debugLog.writeString(String.format("UUUU%04x%04x\n", vendorId, productId));
        }
        publishProgress(statusKey, "USB device: Interface 0 claimed");
        pause(300);
        return true;
    }

    /**
     * Reads the 18-byte standard device descriptor over endpoint 0 and checks its length, type,
     * control packet size and configuration count. It then decides the chip type from the ids and
     * selects endpoints on interface 0. Any failed check throws and leaves chipType at 0.
     */
    void readDeviceDescriptor() throws GpsErrors.GpsException {
        int class_desc_type = UsbConstants.USB_TYPE_STANDARD;
        int desc_dir = UsbConstants.USB_DIR_IN;
        int bmRequestType = desc_dir | class_desc_type;
        // GET_DESCRIPTOR
        int bRequest = 6;
        int wIndex = 0;
        // Device descriptor
        int bDescriptorType = 1;
        byte bDescriptorIndex = 0;
        // wValue holds the descriptor type in the high byte and the index in the low byte, so this
        // requests 0x0100.
        int wValue = bDescriptorType << 8 | bDescriptorIndex;
        byte[] buffer = new byte[0x12];
        int nBytes = connection.controlTransfer(
                bmRequestType,
                bRequest,
                wValue,
                wIndex,
                buffer,
                buffer.length,
                1000
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB: Error getting device descr.");
        }
        // Byte 0 is bLength and byte 1 is bDescriptorType; both must match what was requested.
        int n = (0xff & (int)buffer[0]);
        if (0x12 != n) {
            throw new GpsErrors.GpsException("USB: Bad device descr. length");
        }
        n = (0xff & (int)buffer[1]);
        if (bDescriptorType != n) {
            throw new GpsErrors.GpsException("USB: Bad device descr. ID");
        }
        // Byte 7 is bMaxPacketSize0, for which USB allows only these four values.
        ep0PacketSize = (int)buffer[7];
        switch (ep0PacketSize) {
            case 8:
            case 16:
            case 32:
            case 64:
                break;
            default:
                throw new GpsErrors.GpsException("USB: Bad endpoint ctrl. size");
        }
        // Bytes 12 and 13 hold bcdDevice, and byte 17 holds the number of configurations.
        deviceRelease = toUnsignedLe(buffer[12], buffer[13]);
        n = (0xff & (int)buffer[17]);
        if (0 == n) {
            throw new GpsErrors.GpsException("USB: No configurations");
        }
        // Adapters in the known list win over the FTDI check, and any other adapter is rejected.
        if (UsbGpsChips.containsKnownChip(vendorId, productId)) {
            chipType = 1;
        } else if (UsbGpsChips.isFtdiSerial(vendorId, productId)) {
            chipType = 2;
        } else {
            throw new GpsErrors.GpsException("USB: Unsupported USB-to-serial adapter");
        }
        selectEndpoints(0);
    }

    /**
     * Clears all three endpoints, then keeps the first interrupt endpoint, the first bulk OUT and
     * the first bulk IN of the chosen interface and ignores any other type. Packet sizes are
     * written only when an endpoint is found, so callers test the endpoint for null as well as its
     * size. A nonzero interfaceNo needs interface1 to be set.
     */
    void selectEndpoints(int interfaceNo) {
        UsbInterface iface = (0 == interfaceNo) ? interface0 : interface1;
        int nEnd = iface.getEndpointCount();
        interruptEndpoint = null;
        bulkOutEndpoint = null;
        bulkInEndpoint = null;
        for (int i = 0; i < nEnd; i += 1) {
            UsbEndpoint end = (0 == interfaceNo) ? interface0.getEndpoint(i) : interface1.getEndpoint(i);
            if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (null == interruptEndpoint) {
                    interruptEndpoint = end;
                    interruptSize = end.getMaxPacketSize();
                }
                continue;
            }
            if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (UsbConstants.USB_DIR_OUT == end.getDirection()) {
                    if (null == bulkOutEndpoint) {
                        bulkOutEndpoint = end;
                        bulkOutPacketSize = end.getMaxPacketSize();
                    }
                }
                else {
                    if (null == bulkInEndpoint) {
                        bulkInEndpoint = end;
                        bulkInPacketSize = end.getMaxPacketSize();
                    }
                }
            }
        }
    }

    /**
     * Dispatches on chipType; with chipType 0 nothing is sent and only the 200 ms pause runs.
     */
    void configurePort(int baudRate, int dataBits) throws GpsErrors.GpsException {
        if (1 == chipType) {
            configurePl2303(baudRate, dataBits);
        } else if (2 == chipType) {
            configureFtdi(baudRate, dataBits);
        }
        pause(200);
    }

    /**
     * Changes only the speed. PL2303 sends the line coding again with dataBits 2, and FTDI sends
     * request 3 with the 32-bit code split into wValue (low 16 bits) and wIndex (high 16 bits).
     */
    void setBaudRate(int baudRate) throws GpsErrors.GpsException {
        if (1 == chipType) {
            setPl2303LineCoding(baudRate, 2);
        } else if (2 == chipType) {
            int chipIndex = ftdiChipIndex(deviceRelease);
            int baudCode = ftdiBaudCode(chipIndex, baudRate);
            if (0 == baudCode) {
                throw new GpsErrors.GpsException("USB device: Unsupported baud rate");
            }
            byte bmRequestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
            int nBytes = connection.controlTransfer(
                    bmRequestType,
                    3,
                    baudCode & 0xffff,
                    (baudCode >> 16) & 0xffff,
                    null,
                    0,
                    100
            );
            if (nBytes < 0) {
                throw new GpsErrors.GpsException("USB device: FTDI conrol error");
            }
        }
        pause(100);
    }

    /**
     * Requires both bulk endpoints, a single claimed interface and a chip index of at least 1. It
     * then sends four vendor requests in order: 0, then 4 with the line setting, then 3 with the
     * baud code, then 2. The first one that fails throws, and the rest are not sent.
     */
    private void configureFtdi(int baudRate, int dataBits) throws GpsErrors.GpsException {
        int nBytes;
        if ((null == bulkOutEndpoint) || (0 == bulkOutPacketSize)) {
            throw new GpsErrors.GpsException("USB device: FTDI Bulk out error");
        }
        if ((null == bulkInEndpoint) || (0 == bulkInPacketSize)) {
            throw new GpsErrors.GpsException("USB device: FTDI Bulk in error");
        }
        if (null != interface1) {
            throw new GpsErrors.GpsException("USB device: Multiple interfaces not supported");
        }
        int chipIndex = ftdiChipIndex(deviceRelease);
        if (0 == chipIndex) {
            throw new GpsErrors.GpsException("USB device: No support for old chip");
        }
        byte bmRequestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        nBytes = connection.controlTransfer(
                bmRequestType,
                0,
                0,
                0,
                null,
                0,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: FTDI conrol error");
        }
        // dataBits 1 keeps the value at 8; any other value adds 0x1000, so 2 gives 0x1008.
        int lineConfig = 8;
        switch (dataBits) {
            case 1:
                break;
            case 2:
            default:
                lineConfig |= 0x1000;
                break;
        }
        nBytes = connection.controlTransfer(
                bmRequestType,
                4,
                lineConfig,
                0,
                null,
                0,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: FTDI conrol error");
        }
        int baudCode = ftdiBaudCode(chipIndex, baudRate);
        if (0 == baudCode) {
            throw new GpsErrors.GpsException("USB device: Unsupported baud rate");
        }
        nBytes = connection.controlTransfer(
                bmRequestType,
                3,
                baudCode & 0xffff,
                (baudCode >> 16) & 0xffff,
                null,
                0,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: FTDI conrol error");
        }
        nBytes = connection.controlTransfer(
                bmRequestType,
                2,
                0,
                0,
                null,
                0,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: FTDI control error");
        }
    }

    /**
     * Returns 0 for an unsupported rate or an unknown chip, and callers treat 0 as an error. Chip
     * 4 uses the high-speed code from 1200 baud upward and the type 2 code below that.
     */
    private int ftdiBaudCode(int chipIndex, int baudRate) {
        //
        // Change between the available baud rate line ups according to chip type
        //
        switch (chipIndex) {
            case 0:
                return legacyBaudCode(baudRate);
            case 1:
                return ftdiDivisorType1(baudRate);
            case 2:
                return ftdiDivisorType2(baudRate);
            case 3:
                return ftdiDivisorType2(baudRate);
            case 4:
                if (baudRate < 1200) {
                    return ftdiDivisorType2(baudRate);
                }
                return ftdiDivisorHighSpeed(baudRate);
            case 5:
                return ftdiDivisorType2(baudRate);
            default:
                // Unknown
                return 0;
        }
    }

    /**
     * Fixed table for chip 0; any rate not listed gives 0.
     */
    private int legacyBaudCode(int baudRate) {
        switch (baudRate) {
            case 600: return 1;
            case 1200: return 2;
            case 2400: return 3;
            case 4800: return 4;
            case 9600: return 5;
            case 19200: return 6;
            case 38400: return 7;
            case 57600: return 8;
            case 115200: return 9;
        }
        return 0;
    }

    /**
     * Divides 24000000 by the baud rate to get the divisor in eighths: the upper bits become the
     * whole divisor and the lowest three bits choose a fraction flag. A remainder of 7 is rounded
     * up into the next whole step. For example, 19200 gives 1250, which is 156 remainder 2, so the
     * code is 156 | 0x8000 = 0x809C.
     */
    private int ftdiDivisorType1(int baudRate) {
        int divisorType1 = 24000000 / baudRate;
        if ((divisorType1 & 7) == 7) {
            divisorType1 += 1;
        }
        int code = divisorType1 >> 3;
        switch (divisorType1 & 7) {
            case 1:
                code |= 0xC000;
                break;
            case 4:
            case 5:
            case 6:
                code |= 0x4000;
                break;
            case 0:
                break;
            default:
                code |= 0x8000;
                break;
        }
        return code;
    }

    /**
     * Uses the same eighths division as type 1, but every remainder from 0 to 7 maps to its own
     * three-bit code placed at bit 14. For example, 9600 gives 2500, which is 312 remainder 4, so
     * the code is 312 | 1 << 14 = 0x4138.
     */
    private int ftdiDivisorType2(int baudRate) {
        int divisorType2 = 24000000 / baudRate;
        int divisor = divisorType2 >> 3;
        int fractionalCode;
        switch (divisorType2 & 7) {
            case 1:
                fractionalCode = 3;
                break;
            case 2:
                fractionalCode = 2;
                break;
            case 3:
                fractionalCode = 4;
                break;
            case 4:
                fractionalCode = 1;
                break;
            case 5:
                fractionalCode = 5;
                break;
            case 6:
                fractionalCode = 6;
                break;
            case 7:
                fractionalCode = 7;
                break;
            default:
                fractionalCode = 0;
                break;
        }
        divisor |= fractionalCode << 14;
        // Two results are replaced by fixed codes: a bare divisor of 1 becomes 0, and 1 with
        // fraction code 1 (16385) becomes 1.
        if (1 == divisor) {
            divisor = 0;
        }
        else if (16385 == divisor) {
            divisor = 1;
        }
        return divisor;
    }

    private int ftdiDivisorHighSpeed(int baudRate) {
        // Divisor in eighths, computed as 96000000 / baud without floating point. For 115200 baud:
        // 960000000 / 1152000 = 833, whole part 104, remainder 1.
        int divisorType2 = 960000000 / (baudRate * 10);
        int divisor = divisorType2 >> 3;
        int fractionalCode;
        switch (divisorType2 & 7) {
            case 1:
                fractionalCode = 3;
                break;
            case 2:
                fractionalCode = 2;
                break;
            case 3:
                fractionalCode = 4;
                break;
            case 4:
                fractionalCode = 1;
                break;
            case 5:
                fractionalCode = 5;
                break;
            case 6:
                fractionalCode = 6;
                break;
            case 7:
                fractionalCode = 7;
                break;
            default:
                fractionalCode = 0;
                break;
        }
        divisor |= fractionalCode << 14;
        if (1 == divisor) {
            divisor = 0;
        }
        else if (16385 == divisor) {
            divisor = 1;
        }
        // Bit 17 marks a high-speed divisor and ends up in wIndex when the code is split. 115200
        // baud gives 0xC068 | 0x20000 = 0x2C068, sent as wValue 0xC068 and wIndex 0x0002.
        divisor |= 0x00020000;
        return divisor;
    }

    /**
     * Maps bcdDevice to a chip index by thresholds checked from the highest down: 0x0800 still
     * gives 3, 0x0900 gives 4, 0x1000 or more gives 5, and anything below 0x0200 gives 0.
     */
    private int ftdiChipIndex(int deviceRelease) {
        if (deviceRelease >= 0x1000) {
            return 5;
        }
        else if (deviceRelease >= 0x0900) {
            return 4;
        }
        else if (deviceRelease >= 0x0600) {
            return 3;
        }
        else if (deviceRelease >= 0x0400) {
            return 2;
        }
        else if (deviceRelease >= 0x0200) {
            return 1;
        }
        return 0;
    }

    /**
     * Needs both bulk endpoints. It runs a fixed sequence of vendor reads and writes, sets the
     * line coding, writes value 0 with index 0 and sets line control; any transfer that fails
     * throws and stops the sequence at that point.
     */
    private void configurePl2303(int baudRate, int dataBits) throws GpsErrors.GpsException {
        if ((null == bulkOutEndpoint) || (0 == bulkOutPacketSize)) {
            throw new GpsErrors.GpsException("USB device: PL2303 Bulk out error");
        }
        if ((null == bulkInEndpoint) || (0 == bulkInPacketSize)) {
            throw new GpsErrors.GpsException("USB device: PL2303 Bulk in error");
        }
        // 2 selects the alternate setup value below
        int chipVariant = 0;
        // Variant 2 is chosen only for a device outside the communications class that reports a
        // 64-byte control packet size; it sends 0x44 instead of 0x24 as the index for value 2.
        if (UsbConstants.USB_CLASS_COMM != deviceClass) {
            if (64 == ep0PacketSize) {
                chipVariant = 2;
            }
            else if (UsbConstants.USB_CLASS_PER_INTERFACE == deviceClass
                    || UsbConstants.USB_CLASS_VENDOR_SPEC == deviceClass) {
                chipVariant = 1;
            }
        }
        //
        // Vendor specific initialisation sequence
        //
        readPl2303Vendor(0x8484);
        writePl2303Vendor(0x0404, 0);
        readPl2303Vendor(0x8484);
        readPl2303Vendor(0x8383);
        readPl2303Vendor(0x8484);
        writePl2303Vendor(0x0404, 1);
        readPl2303Vendor(0x8484);
        readPl2303Vendor(0x8383);
        writePl2303Vendor(0, 1);
        writePl2303Vendor(1, 0);
        writePl2303Vendor(2, (2 == chipVariant) ? 0x44 : 0x24);
        //
        // Set line coding
        //
        setPl2303LineCoding(baudRate, dataBits);
        writePl2303Vendor(0, 0);
        setPl2303LineControl();
        pause(100);
    }

    /**
     * Builds the seven-byte line coding block. Bytes 0 to 3 hold the baud rate little-endian, byte
     * 4 is 0 when dataBits is 1 and 2 otherwise, byte 5 is 0 and byte 6 is 8. For example, 9600
     * (0x2580) fills the first four bytes as 80 25 00 00. The | 1 in the request type addresses
     * the interface as recipient.
     */
    private void setPl2303LineCoding(int baudRate, int dataBits) throws GpsErrors.GpsException {
        byte[] buffer = new byte[7];
        buffer[0] = (byte)baudRate;
        buffer[1] = (byte)(baudRate >> 8);
        buffer[2] = (byte)(baudRate >> 16);
        buffer[3] = (byte)(baudRate >> 24);
        buffer[4] = (byte)((1 == dataBits) ? 0 : 2);
        buffer[5] = 0;
        buffer[6] = 8;
        byte bmRequestType = UsbConstants.USB_TYPE_CLASS | 1;
        int nBytes = connection.controlTransfer(
                bmRequestType,
                0x20,
                0,
                0,
                buffer,
                7,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: PL2303 Line setup error");
        }
    }

    /**
     * Sends class request 0x22 with value 3 and no data stage, with a 1000 ms timeout rather than
     * the 100 ms used by the other setup requests.
     */
    private void setPl2303LineControl() throws GpsErrors.GpsException {
        byte bmRequestType = UsbConstants.USB_TYPE_CLASS | 1;
        int value = 3;
        int nBytes = connection.controlTransfer(
                bmRequestType,
                0x22,
                value,
                0,
                null,
                0,
                1000
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: PL2303 Line control error");
        }
    }

    /**
     * Reads one byte of vendor data; the byte is discarded, and only a failed transfer matters.
     */
    private void readPl2303Vendor(int value) throws GpsErrors.GpsException {
        int nBytes;
        int bmRequestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
        byte[] buffer = new byte[1];
        nBytes = connection.controlTransfer(
                bmRequestType,
                1,
                value,
                0,
                buffer,
                buffer.length,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: PL2303 Vendor read error");
        }
    }

    /**
     * Vendor write with no data stage, so value and index carry the whole request.
     */
    private void writePl2303Vendor(int value, int index) throws GpsErrors.GpsException {
        int nBytes;
        byte bmRequestType = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        nBytes = connection.controlTransfer(
                bmRequestType,
                1,
                value,
                index,
                null,
                0,
                100
        );
        if (nBytes < 0) {
            throw new GpsErrors.GpsException("USB device: PL2303 Vendor write error");
        }
    }

    /**
     * Read one "$...*hh" sentence over USB. Returns an empty string when the
     * sentence does not start with the given prefix.
     */
    String readUsbSentence(byte[] prefix, int firstTimeout, int nextTimeout) throws GpsErrors.GpsException {
        byte[] buffer = new byte[bulkInPacketSize];
        GrowableByteBuffer sentence = new GrowableByteBuffer(1000);
        long lastData = System.currentTimeMillis();
        long lastCancelCheck = lastData;
        long lastProgress = lastData;
        int timeout = firstTimeout;
        int nRead = 0;
        // Parser states: 0 waits for '$', 1 collects the body and XORs it into computed, 2 and 3
        // read the two checksum hex digits into received, 4 waits for the newline, and 99 marks a
        // finished sentence. The stored sentence keeps the '$' but not the '*' or the checksum.
        int state = 0;
        int received = 0;
        int computed = 0;
        boolean hasChecksum = false;
        while (true) {
            long now = System.currentTimeMillis();
            // firstTimeout applies until the first packet arrives. After that, nextTimeout is
            // counted from the last packet with data bytes, and an FTDI packet holding only its
            // status bytes does not restart it.
            if (now - lastData >= timeout) {
                // Timing out throws instead of returning, so callers can tell a silent device from
                // a sentence with the wrong prefix.
                throw new GpsErrors.GpsException(String.format(Locale.US, "Timeout (%d bytes read)", nRead));
            }
            if (now - lastCancelCheck >= 200L) {
                if (cancelled || isCancelled()) {
                    throw new GpsErrors.GpsException("Task cancelled");
                }
                lastCancelCheck += 200L;
            }
            if (now - lastProgress >= 1000L) {
                if (0 != nRead) {
                    publishProgress(statusKey, String.format(Locale.US, "%d bytes read", nRead));
                }
                lastProgress += 1000L;
            }
            // Each bulk read waits at most 50 ms, which keeps the timeout, cancel and progress
            // checks running while the device is silent.
            int nBytes = connection.bulkTransfer(bulkInEndpoint, buffer, bulkInPacketSize, 50);
            if (nBytes > 0) {
                nRead += nBytes;
                // FTDI packets start with two status bytes
                int start = (2 == chipType) ? 2 : 0;
                if (nBytes > start) {
                    if (null != debugLog) {
                        debugLog.writeByteRange(buffer, 0, nBytes);
                    }
                    for (int k = start; k < nBytes; k += 1) {
                        // ch keeps the signed byte value, so bytes above 0x7F are negative and
                        // still XOR into computed; only the low eight bits are compared later.
                        int ch = buffer[k];
                        if (0 == state) {
                            if ('$' == ch) {
                                sentence.writeByte((byte)ch);
                                state = 1;
                                received = 0;
                                computed = 0;
                            }
                        }
                        else if (1 == state) {
                            // A newline before '*' ends the sentence without a checksum, so no
                            // checksum test is applied to it.
                            if ('\n' == ch) {
                                state = 99;
                            }
                            else if ('*' == ch) {
                                state = 2;
                            }
                            else if (0x11 != ch && 0x13 != ch) {
                                // XON/XOFF are skipped
                                sentence.writeByte((byte)ch);
                                computed ^= ch;
                            }
                        }
                        else if (2 == state || 3 == state) {
                            int digit;
                            if (ch >= '0' && ch <= '9') {
                                digit = ch - '0';
                            }
                            else if (ch >= 'A' && ch <= 'F') {
                                digit = ch - 'A' + 10;
                            }
                            else if (ch >= 'a' && ch <= 'f') {
                                digit = ch - 'a' + 10;
                            }
                            else {
                                sentence.reset();
                                state = 0;
                                continue;
                            }
                            state += 1;
                            received = (received << 4) + digit;
                        }
                        else if ('\n' == ch) {
                            state = 99;
                            hasChecksum = true;
                        }
                        if (99 == state) {
                            // For example, the body "AB" XORs 0x41 and 0x42 to 0x03, so "$AB*03"
                            // passes and "$AB*04" throws.
                            if (hasChecksum && 0 != ((received ^ computed) & 0xff)) {
                                throw new GpsErrors.GpsException("Bad checksum");
                            }
                            // A prefix that does not match, or is longer than the sentence,
                            // empties it, so the method returns "" and the rest of that packet is
                            // not parsed.
                            if (0 != prefix.length) {
                                boolean matched = prefix.length <= sentence.size();
                                for (int m = 0; matched && m < prefix.length; m += 1) {
                                    if (prefix[m] != sentence.byteAt(m)) {
                                        matched = false;
                                    }
                                }
                                if (!matched) {
                                    sentence.reset();
                                }
                            }
                            if (0 != sentence.size()) {
                                StringBuilder builder = new StringBuilder();
                                for (int m = 0; m < sentence.size(); m += 1) {
                                    // Each stored byte becomes a character through CharTable,
                                    // indexed by the byte plus 128.
                                    builder.append(CharTable.chars[sentence.byteAt(m) + 128]);
                                }
                                return builder.toString();
                            }
                            return "";
                        }
                    }
                    timeout = nextTimeout;
                    lastData = now;
                }
            }
        }
    }

    /**
     * Read one "$...*hh" sentence over Bluetooth.
     */
    String readBluetoothSentence(byte[] prefix, int firstTimeout, int nextTimeout) throws GpsErrors.GpsException {
        // Runs the same state machine over the socket stream, with these differences: bytes are
        // masked to 0 to 255, XON/XOFF bytes are kept, a newline before '*' becomes part of the
        // body, every sentence needs a matching checksum, and a checksum or prefix mismatch drops
        // the sentence and keeps reading instead of throwing or returning "". Any IOException
        // becomes "Bluetooth error".
        byte[] buffer = new byte[1024];
        GrowableByteBuffer sentence = new GrowableByteBuffer(1000);
        long lastData = System.currentTimeMillis();
        long lastCancelCheck = lastData;
        long lastProgress = lastData;
        int timeout = firstTimeout;
        int nRead = 0;
        int state = 0;
        int received = 0;
        int computed = 0;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                if (now - lastData >= timeout) {
                    throw new GpsErrors.GpsException(String.format(Locale.US, "Timeout (%d bytes read)", nRead));
                }
                // available() is checked first so that read does not block and the timeout and
                // cancel checks stay live; when nothing is pending, the loop polls again at once.
                if (inputStream.available() > 0) {
                    int nBytes = inputStream.read(buffer);
                    if (nBytes > 0) {
                        if (null != debugLog) {
                            debugLog.writeByteRange(buffer, 0, nBytes);
                        }
                        nRead += nBytes;
                        for (int k = 0; k < nBytes; k += 1) {
                            int ch = buffer[k] & 0xff;
                            if (0 == state) {
                                if ('$' == ch) {
                                    sentence.writeByte((byte)ch);
                                    state = 1;
                                    received = 0;
                                    computed = 0;
                                }
                            }
                            else if (1 == state) {
                                if ('*' == ch) {
                                    state = 2;
                                }
                                else {
                                    sentence.writeByte((byte)ch);
                                    computed ^= ch;
                                }
                            }
                            else if (2 == state || 3 == state) {
                                int digit;
                                if (ch >= '0' && ch <= '9') {
                                    digit = ch - '0';
                                }
                                else if (ch >= 'A' && ch <= 'F') {
                                    digit = ch - 'A' + 10;
                                }
                                else if (ch >= 'a' && ch <= 'f') {
                                    digit = ch - 'a' + 10;
                                }
                                else {
                                    sentence.reset();
                                    state = 0;
                                    continue;
                                }
                                received = (received << 4) + digit;
                                state += 1;
                            }
                            else if ('\n' == ch) {
                                // A sentence is returned only when its checksum matches and it is
                                // at least as long as the prefix and starts with it; otherwise it
                                // is dropped and scanning goes on to the next '$'.
                                if (0 == ((received ^ computed) & 0xff)) {
                                    if (0 == prefix.length || prefix.length <= sentence.size()) {
                                        for (int m = 0; m < prefix.length; m += 1) {
                                            if (prefix[m] != sentence.byteAt(m)) {
                                                sentence.reset();
                                                break;
                                            }
                                        }
                                        if (0 != sentence.size()) {
                                            StringBuilder builder = new StringBuilder();
                                            for (int m = 0; m < sentence.size(); m += 1) {
                                                builder.append(CharTable.chars[sentence.byteAt(m) + 128]);
                                            }
                                            return builder.toString();
                                        }
                                    }
                                }
                                sentence.reset();
                                state = 0;
                            }
                        }
                        // Every read that delivered bytes switches to nextTimeout and restarts the
                        // idle clock, whether or not a sentence was found.
                        timeout = nextTimeout;
                        lastData = now;
                    }
                }
                // Here the cancel and progress checks run after the read, on the same 200 ms and 1
                // s steps as the USB reader.
                if (now - lastCancelCheck >= 200L) {
                    if (cancelled || isCancelled()) {
                        throw new GpsErrors.GpsException("Task cancelled");
                    }
                    lastCancelCheck += 200L;
                }
                if (now - lastProgress >= 1000L) {
                    if (nRead > 0) {
                        publishProgress(statusKey, String.format(Locale.US, "%d bytes read", nRead));
                    }
                    lastProgress += 1000L;
                }
            }
        } catch (IOException e) {
            throw new GpsErrors.GpsException("Bluetooth error");
        }
    }

    /**
     * Collect "$...*hh" sentences starting with the prefix over USB until the
     * timeout expires or maxCount sentences (if positive) have been read.
     */
    ArrayList<String> readSerialLines(byte[] prefix, int firstTimeout, int nextTimeout, int maxCount) throws GpsErrors.GpsException {
        ArrayList<String> sentences = new ArrayList<>();
        byte[] buffer = new byte[bulkInPacketSize];
        GrowableByteBuffer sentence = new GrowableByteBuffer(1000);
        long lastData = System.currentTimeMillis();
        long lastCancelCheck = lastData;
        long lastProgress = lastData;
        // timeout starts as firstTimeout and becomes nextTimeout after the first accepted
        // sentence. Only accepted sentences restart the idle clock, so a stream of rejected lines
        // still ends the collection.
        int timeout = firstTimeout;
        int nRead = 0;
        int state = 0;
        int received = 0;
        int computed = 0;
        boolean hasChecksum = false;
        while (true) {
            long now = System.currentTimeMillis();
            // Running out of time is the normal way to finish, and whatever was collected is
            // returned, possibly an empty list.
            if (now - lastData >= timeout) {
                return sentences;
            }
            if (now - lastCancelCheck >= 200L) {
                if (cancelled || isCancelled()) {
                    throw new GpsErrors.GpsException("Task cancelled");
                }
                lastCancelCheck += 200L;
            }
            if (now - lastProgress >= 1000L) {
                if (0 != nRead) {
                    publishProgress(statusKey, String.format(Locale.US, "%d bytes read", nRead));
                }
                lastProgress += 1000L;
            }
            int nBytes = connection.bulkTransfer(bulkInEndpoint, buffer, bulkInPacketSize, 50);
            if (nBytes > 0) {
                nRead += nBytes;
                int start = 0;
                // Unlike readUsbSentence, a packet holding only status bytes is skipped entirely,
                // and the debug log records just the payload.
                if (2 == chipType) {
                    // FTDI packets start with two status bytes
                    if (nBytes <= 2) {
                        continue;
                    }
                    start = 2;
                }
                if (null != debugLog) {
                    debugLog.writeByteRange(buffer, start, nBytes - start);
                }
                for (int k = start; k < nBytes; k += 1) {
                    int ch = buffer[k];
                    if (0 == state) {
                        if ('$' == ch) {
                            sentence.writeByte((byte)ch);
                            received = 0;
                            computed = 0;
                            state = 1;
                        }
                    }
                    else if (1 == state) {
                        // hasChecksum is set again on every completion, so a sentence without a
                        // checksum is never judged by the previous sentence's flag.
                        if ('\n' == ch) {
                            state = 99;
                            hasChecksum = false;
                        }
                        else if ('*' == ch) {
                            state = 2;
                        }
                        else if (0x11 != ch && 0x13 != ch) {
                            sentence.writeByte((byte)ch);
                            computed ^= ch;
                        }
                    }
                    else if (2 == state || 3 == state) {
                        int digit;
                        if (ch >= '0' && ch <= '9') {
                            digit = ch - '0';
                        }
                        else if (ch >= 'A' && ch <= 'F') {
                            digit = ch - 'A' + 10;
                        }
                        else if (ch >= 'a' && ch <= 'f') {
                            digit = ch - 'a' + 10;
                        }
                        else {
                            sentence.reset();
                            state = 0;
                            continue;
                        }
                        received = (received << 4) + digit;
                        state += 1;
                    }
                    else if ('\n' == ch) {
                        state = 99;
                        hasChecksum = true;
                    }
                    if (99 != state) {
                        continue;
                    }
                    // A sentence is kept when its checksum matches or it had none, the prefix is
                    // non-empty and no longer than the sentence, and every prefix byte matches. In
                    // every case the buffer is then cleared, and parsing continues within the same
                    // packet.
                    if ((!hasChecksum || 0 == ((received ^ computed) & 0xff))
                            && 0 != prefix.length && prefix.length <= sentence.size()) {
                        for (int m = 0; m < prefix.length; m += 1) {
                            if (prefix[m] != sentence.byteAt(m)) {
                                sentence.reset();
                                break;
                            }
                        }
                        if (0 != sentence.size()) {
                            StringBuilder builder = new StringBuilder();
                            for (int m = 0; m < sentence.size(); m += 1) {
                                builder.append(CharTable.chars[sentence.byteAt(m) + 128]);
                            }
                            sentences.add(builder.toString());
                            lastData = System.currentTimeMillis();
                            // A maxCount of zero or less means no count limit; maxCount 1 returns
                            // as soon as the first match is stored.
                            if (maxCount > 0 && sentences.size() >= maxCount) {
                                return sentences;
                            }
                            timeout = nextTimeout;
                        }
                    }
                    sentence.reset();
                    state = 0;
                }
            }
        }
    }

    /**
     * Collect "$...*hh" sentences starting with the prefix over Bluetooth until
     * the timeout expires or maxCount sentences (if positive) have been read.
     */
    ArrayList<String> readBluetoothLines(byte[] prefix, int firstTimeout, int nextTimeout, int maxCount) throws GpsErrors.GpsException {
        // Applies the same collection rules as readSerialLines to the socket stream: bytes are
        // masked to 0 to 255, XON/XOFF bytes stay in the body, and an IOException ends the call
        // with "Bluetooth error", discarding what was collected.
        ArrayList<String> sentences = new ArrayList<>();
        byte[] buffer = new byte[1024];
        GrowableByteBuffer sentence = new GrowableByteBuffer(1000);
        long lastData = System.currentTimeMillis();
        long lastCancelCheck = lastData;
        long lastProgress = lastData;
        int timeout = firstTimeout;
        int nRead = 0;
        int state = 0;
        int received = 0;
        int computed = 0;
        boolean hasChecksum = false;
        try {
            while (true) {
                long now = System.currentTimeMillis();
                if (now - lastData >= timeout) {
                    return sentences;
                }
                if (inputStream.available() > 0) {
                    int nBytes = inputStream.read(buffer);
                    if (nBytes > 0) {
                        if (null != debugLog) {
                            debugLog.writeByteRange(buffer, 0, nBytes);
                        }
                        nRead += nBytes;
                        for (int k = 0; k < nBytes; k += 1) {
                            int ch = buffer[k] & 0xff;
                            if (0 == state) {
                                if ('$' == ch) {
                                    sentence.writeByte((byte)ch);
                                    state = 1;
                                    received = 0;
                                    computed = 0;
                                }
                            }
                            else if (1 == state) {
                                if ('\n' == ch) {
                                    state = 99;
                                    hasChecksum = false;
                                }
                                else if ('*' == ch) {
                                    state = 2;
                                }
                                else {
                                    sentence.writeByte((byte)ch);
                                    computed ^= ch;
                                }
                            }
                            else if (2 == state || 3 == state) {
                                int digit;
                                if (ch >= '0' && ch <= '9') {
                                    digit = ch - '0';
                                }
                                else if (ch >= 'A' && ch <= 'F') {
                                    digit = ch - 'A' + 10;
                                }
                                else if (ch >= 'a' && ch <= 'f') {
                                    digit = ch - 'a' + 10;
                                }
                                else {
                                    sentence.reset();
                                    state = 0;
                                    continue;
                                }
                                state += 1;
                                received = (received << 4) + digit;
                            }
                            else if ('\n' == ch) {
                                state = 99;
                                hasChecksum = true;
                            }
                            if (99 != state) {
                                continue;
                            }
                            if ((!hasChecksum || 0 == ((received ^ computed) & 0xff))
                                    && 0 != prefix.length && prefix.length <= sentence.size()) {
                                for (int m = 0; m < prefix.length; m += 1) {
                                    if (prefix[m] != sentence.byteAt(m)) {
                                        sentence.reset();
                                        break;
                                    }
                                }
                                if (0 != sentence.size()) {
                                    StringBuilder builder = new StringBuilder();
                                    for (int m = 0; m < sentence.size(); m += 1) {
                                        builder.append(CharTable.chars[sentence.byteAt(m) + 128]);
                                    }
                                    sentences.add(builder.toString());
                                    lastData = System.currentTimeMillis();
                                    if (maxCount > 0 && sentences.size() >= maxCount) {
                                        return sentences;
                                    }
                                    timeout = nextTimeout;
                                }
                            }
                            sentence.reset();
                            state = 0;
                        }
                    }
                }
                if (now - lastCancelCheck >= 200L) {
                    if (cancelled || isCancelled()) {
                        throw new GpsErrors.GpsException("Task cancelled");
                    }
                    lastCancelCheck += 200L;
                }
                if (now - lastProgress >= 1000L) {
                    if (0 != nRead) {
                        publishProgress(statusKey, String.format(Locale.US, "%d bytes read", nRead));
                    }
                    lastProgress += 1000L;
                }
            }
        } catch (IOException e) {
            throw new GpsErrors.GpsException("Bluetooth error");
        }
    }

    /**
     * Does one bulk read of up to 50 ms. It returns a new array holding only the payload, or null
     * when nothing arrived, the read failed or an FTDI packet carried only its status bytes.
     */
    byte[] readPacket() {
        int size = bulkInPacketSize;
        byte[] buffer = new byte[size];
        int nBytes = connection.bulkTransfer(bulkInEndpoint, buffer, size, 50);
        byte[] packet = null;
        if (nBytes > 0) {
            int offset = 0;
            if (2 == chipType) {
                // FTDI packets start with two status bytes
                offset = 2;
                nBytes -= 2;
                if (nBytes <= 0) {
                    return null;
                }
            }
            packet = new byte[nBytes];
            System.arraycopy(buffer, offset, packet, 0, nBytes);
        }
        return packet;
    }

    /**
     * Collects raw payload bytes until the line has been idle for the current timeout, then
     * returns them, possibly as an empty array, since timing out is not an error here. Only
     * packets that carry payload switch to nextTimeout and restart the idle clock.
     */
    byte[] readUsbData(int firstTimeout, int nextTimeout) throws GpsErrors.GpsException {
        byte[] buffer = new byte[bulkInPacketSize];
        GrowableByteBuffer data = new GrowableByteBuffer(1000);
        long lastCancelCheck = System.currentTimeMillis();
        long lastProgress = lastCancelCheck;
        long lastData = lastCancelCheck;
        int timeout = firstTimeout;
        while (true) {
            long now = System.currentTimeMillis();
            if (now - lastData >= timeout) {
                return data.toByteArray();
            }
            int nBytes = connection.bulkTransfer(bulkInEndpoint, buffer, bulkInPacketSize, 50);
            if (nBytes > 0) {
                if (2 == chipType) {
                    if (nBytes > 2) {
                        nBytes -= 2;
                        data.writeByteRange(buffer, 2, nBytes);
                        timeout = nextTimeout;
                        lastData = now;
                    }
                }
                else {
                    data.writeByteRange(buffer, 0, nBytes);
                    timeout = nextTimeout;
                    lastData = now;
                }
            }
            if (now - lastCancelCheck >= 200L) {
                if (cancelled || isCancelled()) {
                    throw new GpsErrors.GpsException("Task cancelled");
                }
                lastCancelCheck += 200L;
            }
            if (now - lastProgress >= 1000L) {
                if (0 != data.size()) {
                    publishProgress(statusKey, String.format(Locale.US, "%d bytes read", data.size()));
                }
                lastProgress += 1000L;
            }
        }
    }

    /**
     * Like readUsbData, but drops XON/XOFF bytes.
     */
    byte[] readDataLong(int firstTimeout, int nextTimeout) throws GpsErrors.GpsException {
        // Every received byte equal to 0x11 or 0x13 is removed wherever it appears; the timeout
        // rules are the same as in readUsbData.
        byte[] buffer = new byte[bulkInPacketSize];
        GrowableByteBuffer data = new GrowableByteBuffer(1000);
        long lastProgress = System.currentTimeMillis();
        long lastCancelCheck = lastProgress;
        long lastData = lastProgress;
        int timeout = firstTimeout;
        while (true) {
            long now = System.currentTimeMillis();
            if (now - lastData >= timeout) {
                return data.toByteArray();
            }
            // Each read can wait up to 500 ms, so the idle timeout, the cancel check and the
            // progress report can each come that much late.
            int nBytes = connection.bulkTransfer(bulkInEndpoint, buffer, bulkInPacketSize, 500);
            if (nBytes > 0) {
                if (2 == chipType) {
                    if (nBytes > 2) {
                        for (int k = 2; k < nBytes; k += 1) {
                            if (0x11 != buffer[k] && 0x13 != buffer[k]) {
                                data.writeByte(buffer[k]);
                            }
                        }
                        timeout = nextTimeout;
                        lastData = now;
                    }
                }
                else {
                    for (int k = 0; k < nBytes; k += 1) {
                        if (0x11 != buffer[k] && 0x13 != buffer[k]) {
                            data.writeByte(buffer[k]);
                        }
                    }
                    timeout = nextTimeout;
                    lastData = now;
                }
            }
            if (now - lastCancelCheck >= 200L) {
                if (cancelled || isCancelled()) {
                    throw new GpsErrors.GpsException("Task cancelled");
                }
                lastCancelCheck += 200L;
            }
            if (now - lastProgress >= 1000L) {
                if (0 != data.size()) {
                    publishProgress(statusKey, String.format(Locale.US, "%d bytes read", data.size()));
                }
                lastProgress += 1000L;
            }
        }
    }

    /**
     * Altitude range plus best speed and climb/sink over 10 and 60 second windows.
     */
    protected TrackStats computeStats(ArrayList<Fix> points) {
        // Needs at least one point, because an empty list throws on get(0). stats.time is the
        // first timestamp and endTime the last.
        TrackStats stats = new TrackStats();
        stats.created = System.currentTimeMillis();
        stats.time = points.get(0).timestamp;
        // If any point has a non-zero pressure, climb and sink use pressure for every point, while
        // the altitude range always uses altitude.
        for (int i = 0; i < points.size(); i += 1) {
            if (0 != points.get(i).pressure) {
                stats.hasBaroAltitude = true;
                break;
            }
        }
        Fix first = points.get(0);
        stats.minAltitude = stats.maxAltitude = first.altitude;
        stats.endTime = first.timestamp;
        for (int i = 1; i < points.size(); i += 1) {
            Fix point = points.get(i);
            int altitude = point.altitude;
            // The else-if is enough because both limits start at the first point, so one value
            // cannot be both a new minimum and a new maximum.
            if (altitude < stats.minAltitude) {
                stats.minAltitude = altitude;
            }
            else if (altitude > stats.maxAltitude) {
                stats.maxAltitude = altitude;
            }
            long time = point.timestamp;
            stats.endTime = time;
            if (stats.hasBaroAltitude) {
                altitude = point.pressure;
            }
            double latitude = point.latitude;
            double longitude = point.longitude;
            double distance10 = 0.0;
            boolean done10 = false;
            int prevAltitude = altitude;
            double distance60 = 0.0;
            long prevTime = time;
            // Walk backwards until the 10 s and 60 s windows are covered
            for (int back = 1; back <= i; back += 1) {
                Fix earlier = points.get(i - back);
                long earlierTime = earlier.timestamp;
                if (earlierTime < prevTime) {
                    double earlierLatitude = earlier.latitude;
                    double earlierLongitude = earlier.longitude;
                    double step = RouteFinder.vincentyDistance(latitude, longitude, earlierLatitude, earlierLongitude);
                    distance10 += step;
                    distance60 += step;
                    int earlierAltitude;
                    if (stats.hasBaroAltitude) {
                        earlierAltitude = earlier.pressure;
                    }
                    else {
                        earlierAltitude = earlier.altitude;
                    }
                    long span = time - earlierTime;
                    // For example, time 20000, prevTime 12000 and earlierTime 8000 give span 12000
                    // and fraction (20000 - 10000 - 8000) / 4000 = 0.5. Half of the last segment
                    // is removed, and the climb compares altitude with the value halfway between
                    // the two earlier points.
                    if (span >= 10000L && !done10) {
                        // Interpolate to exactly 10 s
                        double fraction = (double)(time - 10000L - earlierTime) / (prevTime - earlierTime);
                        distance10 -= fraction * step;
                        double speed = distance10 / 10.0;
                        if (speed > stats.maxSpeed10s) {
                            stats.maxSpeed10s = speed;
                        }
                        double climb = (altitude - earlierAltitude - (prevAltitude - earlierAltitude) * fraction) / 10.0;
                        if (climb < stats.maxSink10s) {
                            stats.maxSink10s = climb;
                        }
                        else if (climb > stats.maxClimb10s) {
                            stats.maxClimb10s = climb;
                        }
                        done10 = true;
                    }
                    // The 60 s window is evaluated the first time span reaches 60 s, when the 10 s
                    // window is always already done, and it ends the walk; its sum is trimmed the
                    // same way but only in a local value. When no point lies 60 s back, the walk
                    // runs to the first point.
                    if (span >= 60000L && done10) {
                        // Interpolate to exactly 60 s
                        double fraction = (double)(time - 60000L - earlierTime) / (prevTime - earlierTime);
                        double speed = (distance60 - step * fraction) / 60.0;
                        if (speed > stats.maxSpeed60s) {
                            stats.maxSpeed60s = speed;
                        }
                        double climb = (altitude - earlierAltitude - (prevAltitude - earlierAltitude) * fraction) / 60.0;
                        if (climb < stats.maxSink60s) {
                            stats.maxSink60s = climb;
                            break;
                        }
                        if (climb > stats.maxClimb60s) {
                            stats.maxClimb60s = climb;
                        }
                        break;
                    }
                    // The walk moves its reference to the earlier point so that the next step
                    // measures the next segment back.
                    prevAltitude = earlierAltitude;
                    prevTime = earlierTime;
                    longitude = earlierLongitude;
                    latitude = earlierLatitude;
                }
            }
        }
        return stats;
    }

    /**
     * Null data is ignored; a failed write becomes GpsException with the stream's message or a
     * fixed text, and the stream must come from connect.
     */
    void sendBluetooth(byte[] data) throws GpsErrors.GpsException {
        if (null == data) {
            return;
        }
        try {
            outputStream.write(data);
        } catch (IOException e) {
            String message = e.getMessage();
            if (null != message) {
                throw new GpsErrors.GpsException(message);
            }
            else {
                throw new GpsErrors.GpsException("Bluetooth error");
            }
        }
    }

    /**
     * Splits data into packets no larger than bulkOutPacketSize, so 150 bytes with 64-byte packets
     * go out as 64, 64 and 22. The offset advances by the count the transfer reports, so after a
     * short transfer the next chunk starts with the unsent rest; a negative result throws.
     */
    void writeBytes(byte[] data) throws GpsErrors.GpsException {
        if (null == data) {
            return;
        }
        int nBytes = data.length;
        int offset = 0;
        while (nBytes > 0) {
            int nChunk = Math.min(nBytes, bulkOutPacketSize);
            byte[] chunk = new byte[nChunk];
            System.arraycopy(data, offset, chunk, 0, nChunk);
            int result = connection.bulkTransfer(
                    bulkOutEndpoint,
                    chunk,
                    chunk.length,
                    100
            );
            if (result < 0) {
                throw new GpsErrors.GpsException("USB device: Bulk out error");
            }
            offset += result;
            nBytes -= result;
        }
    }

    /**
     * Same handshake as waitForRouteList, using "trklist" and taskState. selectTracks ends the
     * wait with 1 on success or with a negative code that becomes the message number, so -4 gives
     * "Task cancelled (4)".
     */
    void waitForTrackList() throws GpsErrors.GpsException {
        if (trackList != null) {
            trackSelection = null;
            taskState = 0;
            // Invoke trackList task
            publishProgress("trklist", null);
            // Wait for completion
            while (!cancelled && !isCancelled() && taskState >= 0) {
                if (taskState > 0) {
                    // Success
                    return;
                }
                pause(200);
            }
            if (cancelled) {
                throw new GpsErrors.GpsException("Task aborted");
            }
            else if (isCancelled()) {
                throw new GpsErrors.GpsException("Task cancelled");
            }
            else {
                throw new GpsErrors.GpsException(String.format(Locale.US, "Task cancelled (%d)", -taskState));
            }
        }
        else {
            // No track list to choose from
            taskState = 1;
        }
    }

    /**
     * Rejects format 0 with -1, format 1 with -2, a null selection with -3, an empty one with -4
     * and one with no flag set with -5. Otherwise it stores the selection, format and output Uri
     * before setting 1, so the waiting task sees them when it resumes.
     */
    void selectTracks(int format, boolean[] trackSelection, Uri outputUri) {
        if (0 == format) {
            taskState = -1;
            return;
        }
        if (1 == format) {
            taskState = -2;
            return;
        }
        if (null == trackSelection) {
            taskState = -3;
            return;
        }
        int n = trackSelection.length;
        if (0 == n) {
            taskState = -4;
            return;
        }
        n = 0;
        for (boolean selected : trackSelection) {
            if (selected) {
                n += 1;
            }
        }
        if (0 == n) {
            taskState = -5;
            return;
        }
        // The track selection can be used as-is
        this.trackSelection = trackSelection;
        this.mode = format;
        this.outputUri = outputUri;
        taskState = 1;
    }

    /**
     * Hands out selected tracks from the front as 1-based numbers and clears each flag, so the
     * selection true, false, true gives 1, then 3, then -1. It returns 0 when there is no track
     * list and -1 when nothing was selected.
     */
    int nextTrackIndex() {
        if (null == trackList) {
            return 0;
        }
        if (null == trackSelection) {
            return -1;
        }
        for (int i = 0; i < trackSelection.length; i += 1) {
            if (trackSelection[i]) {
                trackSelection[i] = false;
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Works like nextTrackIndex but from the back, so true, false, true gives 3, then 1, then -1.
     */
    int nextTrackNumber() {
        if (null == trackList) {
            return 0;
        }
        if (null == trackSelection) {
            return -1;
        }
        int n = trackSelection.length;
        while (n > 0) {
            if (trackSelection[n - 1]) {
                trackSelection[n - 1] = false;
                return n;
            }
            n -= 1;
        }
        return -1;
    }

    /**
     * Writes output as ISO-8859-1 to server.txt in the app's external files directory, replacing
     * any old file. outputName stays "Error" unless the write succeeds, so callers can test it
     * afterwards.
     */
    void saveBatchFile(String output) {
        File file;
        outputName = "Error";
        if (0 == output.length()) {
            publishProgress(statusKey, "Batch file is empty");
            return;
        }
        file = new File(context.getExternalFilesDir(null), "server.txt");
        if (file.exists()) {
            if (!file.delete()) {
                publishProgress(statusKey, "Failed to delete old batch file");
                return;
            }
        }
        try {
            FileUtils.writeStringToFile(file, output, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            publishProgress(statusKey, "Failed to save batch file");
            return;
        }
        publishProgress(statusKey, "Download completed");
        outputName = "server.txt";
    }

    /**
     * Computes the best route, plus triangles when enabled, into track.statistics, then writes one
     * file named after the track time in UTC. Mode 3 writes KML as UTF-8; mode 4 writes the raw
     * IGC bytes when track.buffer is set and a built IGC text otherwise. Each saved name is
     * appended to lst followed by a newline.
     */
    void saveTrackToFile(TrackLog track, int trackNo, StringBuilder lst) {
        publishProgress(statusKey, String.format(Locale.US, "Track %d: Getting statistics", trackNo));
        track.statistics = RouteFinder.findBestRoute(
                track.markers,
                loopFlightGap,
                faiGreatestDistance
        );
        pause(500);
        if (calculateTriangles) {
            publishProgress(statusKey, String.format(Locale.US, "Track %d: Getting triangles", trackNo));
            track.statistics.bestTriangles = RouteFinder.findBestPolygon(track.markers, loopFlightGap);
            pause(500);
        }
        // Names take the form yyyyMMdd-HHmmss in UTC; Calendar numbers months from 0, hence the +
        // 1.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        calendar.clear();
        calendar.setTimeInMillis(track.taskStatus.time);
        String ymd = String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
        );
        String fname;
        File file;
        switch (mode) {
            case 3:
                // KML
                fname = ymd + ".kml";
                file = new File(context.getExternalFilesDir(null), fname);
                // A file that cannot be deleted is reported, but the write is still attempted and
                // overwrites it.
                if (file.exists()) {
                    if (!file.delete()) {
                        publishProgress(statusKey, String.format(Locale.US, "Track %d: Could not delete existing file", trackNo));
                    }
                }
                try {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: Saving kml file", trackNo));
                    FileUtils.writeStringToFile(file, Checksum.buildKml(track, 0, appVersion, faiGreatestDistance), StandardCharsets.UTF_8);
                    lst.append(ymd);
                    lst.append(".kml\n");
                } catch (IOException e) {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: Failed to save kml file", trackNo));
                }
                pause(500);
                break;
            case 4:
                // IGC
                fname = ymd + ".igc";
                file = new File(context.getExternalFilesDir(null), fname);
                if (file.exists()) {
                    if (!file.delete()) {
                        publishProgress(statusKey, String.format(Locale.US, "Track %d: Could not delete existing file", trackNo));
                    }
                }
                try {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: Saving igc file", trackNo));
                    if (null != track.buffer) {
                        // The stream is closed in finally, so a failed write still releases the
                        // file.
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                            os.write(track.buffer);
                        } finally {
                            os.close();
                        }
                    }
                    else {
                        String igc = Checksum.buildIgc(track, appVersion);
                        FileUtils.writeStringToFile(file, igc, StandardCharsets.ISO_8859_1);
                    }
                    lst.append(ymd);
                    lst.append(".igc\n");
                } catch (IOException e) {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: Failed to save igc file", trackNo));
                }
                pause(500);
                break;
        }
    }

    /**
     * Runs the same statistics step as saveTrackToFile, then always writes both a KML and an IGC
     * file into the given DocumentFile directory, reporting each step through statusKey.
     */
    void writeTrackToFolder(DocumentFile directory, TrackLog track, int trackNo) {
        publishProgress(statusKey, String.format(Locale.US, "Track %d: Getting statistics", trackNo));
        track.statistics = RouteFinder.findBestRoute(
                track.markers,
                loopFlightGap,
                faiGreatestDistance
        );
        pause(500);
        if (calculateTriangles) {
            publishProgress(statusKey, String.format(Locale.US, "Track %d: Getting triangles", trackNo));
            track.statistics.bestTriangles = RouteFinder.findBestPolygon(track.markers, loopFlightGap);
            pause(500);
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
        calendar.clear();
        calendar.setTimeInMillis(track.taskStatus.time);
        String ymd = String.format(Locale.US, "%04d%02d%02d-%02d%02d%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)
        );
        publishProgress(statusKey, String.format(Locale.US, "Track %d: Saving kml file", trackNo));
        String fname = ymd + ".kml";
        DocumentFile file;
        // createFile returns null on failure; for the KML file that case is skipped without a
        // status, while for the IGC file it is reported.
        file = directory.createFile("application/random", fname);
        if (null != file) {
            ContentResolver resolver = context.getContentResolver();
            try {
                // Opened in write mode; the stream is closed first and the descriptor in an inner
                // finally, so the descriptor is closed even when closing the stream throws.
                ParcelFileDescriptor outputDesc = resolver.openFileDescriptor(file.getUri(), "w");
                if (null != outputDesc) {
                    FileOutputStream outputStream = new FileOutputStream(outputDesc.getFileDescriptor());
                    try {
                        outputStream.write(Checksum.buildKml(track, 0, appVersion, faiGreatestDistance).getBytes(StandardCharsets.UTF_8));
                    } finally {
                        try {
                            outputStream.close();
                        } finally {
                            outputDesc.close();
                        }
                    }
                }
                else {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: kml file bad descr", trackNo));
                }
            } catch (IOException e) {
                publishProgress(statusKey, String.format(Locale.US, "Track %d: kml file write error", trackNo));
            }
        }
        pause(500);
        publishProgress(statusKey, String.format(Locale.US, "Track %d: Saving igc file", trackNo));
        fname = ymd + ".igc";
        file = directory.createFile("application/random", fname);
        if (null != file) {
            ContentResolver resolver = context.getContentResolver();
            try {
                ParcelFileDescriptor outputDesc = resolver.openFileDescriptor(file.getUri(), "w");
                if (null != outputDesc) {
                    FileOutputStream outputStream = new FileOutputStream(outputDesc.getFileDescriptor());
                    try {
                        if (null != track.buffer) {
                            outputStream.write(track.buffer);
                        }
                        else {
                            String content = Checksum.buildIgc(track, appVersion);
                            outputStream.write(content.getBytes(StandardCharsets.ISO_8859_1));
                        }
                    } finally {
                        try {
                            outputStream.close();
                        } finally {
                            outputDesc.close();
                        }
                    }
                    pause(500);
                }
                else {
                    publishProgress(statusKey, String.format(Locale.US, "Track %d: igc file bad descr", trackNo));
                }
            } catch (IOException e) {
                publishProgress(statusKey, String.format(Locale.US, "Track %d: igc file write error", trackNo));
            }
        }
        else {
            publishProgress(statusKey, String.format(Locale.US, "Track %d: Create igc file failed", trackNo));
        }
        pause(500);
    }

    /**
     * Maps the result of validateOnline to a state code: 1 (rejected) gives 8, 0 (passed) gives 6,
     * and 2, 3 or 4, where no usable answer came back, give 7.
     */
    int validateIgc(int trackNo, byte[] buffer, String fileName, String version) {
        publishProgress(statusKey, String.format(Locale.US, "Track %d: Validating IGC data", trackNo));
        int result = validateOnline(buffer, fileName, version);
        int validationState;
        if (1 == result) {
            validationState = 8;
            publishProgress(statusKey, String.format(Locale.US, "Track %d: IGC data error", trackNo));
        }
        else if (0 == result) {
            validationState = 6;
            publishProgress(statusKey, String.format(Locale.US, "Track %d: IGC data valid", trackNo));
        }
        else {
            validationState = 7;
            publishProgress(statusKey, String.format(Locale.US, "Track %d: IGC data unchecked", trackNo));
        }
        return validationState;
    }

    /**
     * Posts the IGC bytes as a single multipart file part. It returns 0 when the server reports a
     * pass, 1 for a failed or unreadable verdict, 2 for a malformed server URL, 3 for an I/O
     * failure and 4 for a response other than 200.
     */
    int validateOnline(byte[] buffer, String fileName, String version) {
        String boundary = "BoundaryForGpsDumpOnlineIgcValidation";
        try {
            // The server comes from the igcValidationServer setting, e.g. http://localhost:8080.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("igcValidationServer", "https://vali.fai-civl.org") + "/api/vali/json");
            String partHeader;
            partHeader = String.format("\r\n--%s\r\nContent-Disposition: form-data; "
                            + "name=\"igcfile\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\n\r\n",
                    boundary,
                    fileName);
            String closingBoundary = String.format("\r\n--%s--\r\n", boundary);
            HttpURLConnection connect;
            connect = (HttpURLConnection)url.openConnection();
            connect.setConnectTimeout(10000);
            connect.setReadTimeout(10000);
            connect.setDefaultUseCaches(false);
            // The fixed length uses String.length(), which equals the byte count because
            // DataOutputStream.writeBytes writes one byte per char.
            connect.setFixedLengthStreamingMode(partHeader.length() + buffer.length + closingBoundary.length());
            connect.setRequestMethod("POST");
            String userAgent = String.format("GpsDump %s (Android)", version);
            connect.setRequestProperty("User-Agent", userAgent);
            connect.setRequestProperty("Accept", "text/html,*/*");
            String contentType = String.format("multipart/form-data; boundary=%s", boundary);
            connect.setRequestProperty("Content-Type", contentType);
            // Host is set from the URL authority, so a non-default port is kept.
            String hostProp = url.getAuthority();
            connect.setRequestProperty("Host", hostProp);
            connect.setDoInput(true);
            connect.setDoOutput(true);
            DataOutputStream request = new DataOutputStream(connect.getOutputStream());
            request.writeBytes(partHeader);
            request.write(buffer, 0, buffer.length);
            request.writeBytes(closingBoundary);
            request.flush();
            request.close();
            int responseCode = connect.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (debugLog != null) {
                    String message = String.format(Locale.US, "HTTP response code %d", responseCode);
                    debugLog.writeString(message);
                }
                connect.disconnect();
                return 4;
            }
            BufferedReader input;
            // The body is read with the platform default charset, and its lines are joined without
            // separators before parsing.
            input = new BufferedReader(new InputStreamReader(connect.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while((line = input.readLine()) != null) {
                stringBuilder.append(line);
            }
            input.close();
            String summary = stringBuilder.toString();
            int result = parseStatusJson(summary);
            connect.disconnect();
            return result;
        } catch (MalformedURLException e) {
            String message = e.getMessage();
            if ((null != debugLog) && (null != message)) {
                debugLog.writeString(message);
            }
            return 2;
        } catch (IOException e) {
            String message = e.getMessage();
            if ((null != debugLog) && (null != message)) {
                debugLog.writeString(message);
            }
        }
        return 3;
    }

    /**
     * Scans one flat JSON object with JsonScanner, where each member must be a quoted name, a
     * colon and a value, separated by commas. Only "status" and "result" are kept, "msg" is read
     * and dropped, and other values are skipped. It returns 0 only when result is PASSED and
     * status is IGC_PASSED; any malformed token or truncated input gives 1.
     */
    private int parseStatusJson(String summary) {
        // Expects e.g. {"result":"PASSED","status":"IGC_PASSED"}
        int result = 1;
        if (null != debugLog) {
            debugLog.writeString(summary);
        }
        CharBuffer input = CharBuffer.wrap(summary);
        try {
            char ch = JsonScanner.nextNonWhitespace(input);
            if (ch != '{') {
                return result;
            }
            String status = "";
            String resultMsg = "";
            for (;;) {
                ch = JsonScanner.nextNonWhitespace(input);
                if (ch != '"') {
                    return result;
                }
                String name = JsonScanner.readString(input, false);
                ch = JsonScanner.nextNonWhitespace(input);
                if (ch != ':') {
                    return result;
                }
                switch (name) {
                    case "status":
                        status = JsonScanner.readString(input, true);
                        break;
                    case "msg":
                        JsonScanner.readString(input, true);
                        break;
                    case "result":
                        resultMsg = JsonScanner.readString(input, true);
                        break;
                    default:
                        JsonScanner.skipValue(input);
                        break;
                }
                ch = JsonScanner.nextNonWhitespace(input);
                if (ch == ',') {
                    continue;
                }
                if (ch != '}') {
                    return result;
                }
                break;
            }
            if (!resultMsg.equals("PASSED")) {
                return result;
            }
            if (status.equals("IGC_PASSED")) {
                result = 0;
                return result;
            }
        } catch (BufferUnderflowException e) {
            return result;
        }
        return result;
    }

    /**
     * Does nothing without debug data; otherwise it replaces debug.log in the app's external files
     * directory and reports failures through the "toast" key.
     */
    void saveDebugLog() {
        if ((null != debugLog) && (0 != debugLog.size())) {
            File file = new File(context.getExternalFilesDir(null), "debug.log");
            if (file.exists()) {
                if (!file.delete()) {
                    publishProgress("toast", "Failed to save debug data (2)");
                    return;
                }
            }
            try {
                FileUtils.writeByteArrayToFile(file, debugLog.toByteArray());
            } catch (IOException e) {
                publishProgress("toast", "Failed to save debug data (3)");
            }
        }
    }

    /**
     * Replaces the GpsDump reference used for the USB system service; the argument must be a
     * GpsDump or the cast throws.
     */
    public void attachActivity(Activity activity) {
        this.gpsDump = (GpsDump)activity;
    }

    /**
     * Drops the activity reference, so openDevice must not run after this, since it looks up the
     * USB service through gpsDump.
     */
    public void finishTask() {
        if (null != gpsDump) {
            gpsDump = null;
        }
    }
}
