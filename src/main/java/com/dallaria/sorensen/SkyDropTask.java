/*
 * Background task that, in mode 0 over Bluetooth, waits until the device is ready, connects, and
 * sends a $PDGFVID query. It parses the first reply into a DeviceInfo and publishes its summary;
 * any GpsException is reported as a status message. Without Bluetooth mode no lines are read, so
 * the result is always "Missing product data". Any other mode only reports an unsupported
 * operation. onPostExecute then passes the TrackLog to the activity or clears the task, based on
 * the superclass mode. onCancelled and attachActivity handle cancellation and a re-created
 * activity.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.Locale;

public class SkyDropTask extends ProgressTask {
    private final int mode;
    private final TrackLog output;
    private DeviceInfo productInfo;


    /**
     * The bare sentence tag, used as the prefix for matching reply lines.
     */
    private byte[] productIdQuery() {
        byte[] bytes = { '$', 'P', 'D', 'G', 'F', 'V', 'I', 'D' }; // $PDGFVID
        return bytes;
    }


    /**
     * The same tag followed by a checksum field and a CR LF terminator (bytes 13, 10); this is
     * what is actually sent to the device.
     */
    private byte[] productIdCommand() {
        byte[] bytes = { '$', 'P', 'D', 'G', 'F', 'V', 'I', 'D', '*', '4', 'E', 13, 10 }; // $PDGFVID*4E
        return bytes;
    }


    private void readProductData() throws GpsErrors.GpsException {
        String line;
        ArrayList<String> lines;

        publishProgress(statusKey, "Reading product data");
        // The command is sent before reading starts; only the first returned line is parsed.
        if (bluetoothMode) {
            sendBluetooth(productIdCommand());
            lines = readBluetoothLines(productIdQuery(), 10000, 10000, 1);
        } else {
            lines = new ArrayList<>();
        }
        if (lines.size() == 0) {
            throw new GpsErrors.GpsException("Missing product data");
        }
        line = lines.get(0);
        productInfo = parseProductInfo(line);
        if (productInfo == null) {
            throw new GpsErrors.GpsException("Missing product data");
        }
        // The summary reads model, then serial number, then software version, for example "M, SNs,
        // SWv".
        productInfo.summary = String.format(Locale.US, "%s, SN%s, SW%s", productInfo.model, productInfo.serialNumber, productInfo.softwareVersion);
        publishProgress(infoKey, productInfo.summary);
    }


    //  Parses a comma separated $PDGFVID reply with at least five fields
    private DeviceInfo parseProductInfo(String line) {
        DeviceInfo product = null;
        String[] fields;

        if (line.length() > 0) {
            fields = line.split(",");
            if (fields.length < 5) fields = null;
        } else {
            fields = null;
        }
        if (fields != null) {
            if (fields[0].equals("$PDGFVID")) {
                product = new DeviceInfo();

                product.model = fields[1].trim();
                product.hardwareVersion = fields[4].trim();
                product.serialNumber = fields[3].trim();
                product.softwareVersion = fields[2].trim();
                product.manufacturer = "SkyBean";
            }
        }

        return product;
    }


    SkyDropTask(Activity activity, String device_label, int task_mode, UsbDevice usb_device) {
        super(activity, device_label, usb_device);
        mode = task_mode;
        // A TrackLog exists only in mode 0; other modes never reach the branch in onPostExecute
        // that uses it.
        output = mode == 0 ? new TrackLog() : null;
        deviceName = "GPS SkyDrop";
    }


    @Override
    protected Integer doInBackground(Integer... params) {
        if (mode == 0) {
            try {
                if (bluetoothMode) {
                    publishProgress(infoKey, "Bluetooth access");
                    publishProgress(statusKey, "Waiting for activation");
                    // Polls every 100 ms until the device reports ready, returning early if the
                    // task is cancelled.
                    while (!deviceReady) {
                        if (cancelled || isCancelled()) {
                            publishProgress(statusKey, "Task cancelled");
                            return 0;
                        }
                        pause(100);
                    }
                    connect();
                }

                readProductData();
                // Resources are released on both the success and the error path before the method
                // returns.
                releaseResources();

            } catch (GpsErrors.GpsException gpsException) {
                releaseResources();
                publishProgress(statusKey, gpsException.getMessage());
            }
        } else {
            publishProgress(statusKey, "Unsupported operation");
        }

        return 0;
    }


    @Override
    protected void onPostExecute(Integer result) {
        finished = true;
        if (gpsDump != null) {
            if (mode == 0 && !cancelled) {
                // This is the superclass mode, which is separate from this task's own mode. Mode 2
                // shows the log directly, while 3 and 4 show it with a login and pass 3 or 2
                // respectively. If 3 or 4 has no output name, or any other mode is set, the task
                // is cleared.
                if (super.mode == 2) {
                    gpsDump.showTrackLog(output, null);
                } else if (super.mode == 3) {
                    if (outputName != null) {
                        gpsDump.showTrackLogWithLogin(output, outputName, 3);
                    } else {
                        gpsDump.onClearTask();
                    }
                } else if (super.mode == 4) {
                    if (outputName != null) {
                        gpsDump.showTrackLogWithLogin(output, outputName, 2);
                    } else {
                        gpsDump.onClearTask();
                    }
                } else {
                    gpsDump.onClearTask();
                }
            } else {
                gpsDump.onClearTask();
            }
        }

        releaseResources();
        finishTask();
    }


    @Override
    protected void onProgressUpdate(String... values) {
        // Each publishProgress call in this class sends a key followed by a message, so the first
        // two values are always present.
        String key = values[0], message = values[1];
        if (gpsDump != null) {
            gpsDump.dispatchMessage(taskId, key, message);
        }
    }


    @Override
    protected void onCancelled() {
        finished = true;
        cancelled = true;
        if (gpsDump != null) {
            gpsDump.onCancelTask();
        }
        releaseResources();
        finishTask();
    }


    @Override
    protected void onPreExecute() {
        gpsDump.onNoOp();
    }


    @Override
    public void attachActivity(Activity activity) {
        // Reattaching after the task has finished delivers the pending result and releases
        // everything through onPostExecute.
        gpsDump = (GpsDump) activity;
        if (finished && gpsDump != null) {
            onPostExecute(0);
        }
    }
}
