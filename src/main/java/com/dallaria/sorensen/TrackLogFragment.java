/*
 * Runs the track log screen. Its four buttons lead through list dialogs and system document
 * pickers to background ProgressTask jobs that download tracks from USB or Bluetooth GPS units,
 * load track files, write them in several formats, send or validate them, split them, or erase
 * device logs. Each job is registered with the shared TaskFragment (taskManager) before execute,
 * and most entry points first check hasActiveTask so a new job does not start while one is
 * running. Dialog answers come back through small lambda callbacks, and picker results come back
 * through onActivityResult, where the request code given when the picker was started picks the
 * next step. The TrackLog and the mode counters belong to the TaskFragment and are fetched in
 * onStart and reload; updateStatistics draws the loaded track into the screen's text views.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

// Track log screen: download tracks from GPS units, save, send and split them
public class TrackLogFragment extends Fragment {

	/**
	 * Wraps selectGpsForPilot as the answer of the pilot data dialog, so confirmed pilot data next
	 * leads to the GPS type choice.
	 */
	private PilotDataCallback createPilotDataCallback() {
		return (data, fileType, readOnly, position) -> selectGpsForPilot(data, fileType, readOnly, position);
	}

	/**
	 * Runs only after Ok in the dialog built by confirmErase. task_id 8 keeps devices accepted by
	 * isAscentGps and 10 keeps those accepted by isMtkPentagram; any other id keeps none and ends
	 * in the "no device for selected GPS" toast. The dialog and which arguments are not used.
	 */
	private void eraseTracklogs(int task_id, DialogInterface dialog, int which) {
		Context cntx;

		// Every path that reaches the toast at the end sets both cntx and msg first; the success
		// path returns before it.
		int msg = 0;
		
		// Locate the USB device for the selected task id
		UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			// An empty device list skips the search and reports that no USB device was detected.
			if (deviceList.size() != 0) {
				Iterator<UsbDevice> iter = deviceList.values().iterator();
				ArrayList<UsbDevice> devicesFiltered = new ArrayList<UsbDevice>();

				// Find out which of the available USB devices are suitable for us now
				while(iter.hasNext()) {
					UsbDevice singleUsbDevice = iter.next();

					int VID = singleUsbDevice.getVendorId();
					int PID = singleUsbDevice.getProductId();

					// The vendor and product id pair decides whether a device fits the chosen
					// erase type.
					if ((task_id == 8 && UsbGpsChips.isAscentGps(VID, PID)) ||
							(task_id == 10 && UsbGpsChips.isMtkPentagram(VID, PID))) {
						devicesFiltered.add(singleUsbDevice);
					}			
				}

				if (devicesFiltered.size() != 0) {
					// maxValue starts at -1, so the first device whose parsed number is 0 or more
					// replaces it. If parsed numbers are 3 and 7, index of the 7 wins; if no
					// number exceeds -1, the first filtered device (index 0) is kept.
					int maxValue = -1, selection = 0;

					for(int i=0; i<devicesFiltered.size(); i++) {
						String dname = devicesFiltered.get(i).getDeviceName();

						int dev = UsbGpsChips.parseUsbDeviceNumber(dname);

						if (dev > maxValue) {
							maxValue = dev;
							selection = i;
						}
					}
					// Arbitrarily choose the GPS device with the highest device number
					try {
						ProgressTask task;
						UsbDevice device = devicesFiltered.get(selection);
						String fragHeading = getString(R.string.frag_tracklog);
						
						if (task_id == 8) {
							// Both erase tasks get selector 5 here, while onGpsActionRequested
							// passes the list's request code to the same constructors; the Ascent
							// task gets no pilot data.
							task = new AscentDownloadTask(dumpActivity, fragHeading, 5, device, null); 
						} else {
							task = new UsbTask(dumpActivity, fragHeading, 5, device);
						}
						// The task is registered and started before USB permission is requested.
						// If setActiveTask or execute throws IllegalStateException, the catch
						// below shows the "task not started" toast instead.
						taskManager.setActiveTask(task);
						task.execute(0);

						// The same action string, request code 0 and USB_ACTION_CMD extra of 1 are
						// used by every USB path in this class, so they all share one broadcast
						// PendingIntent. FLAG_IMMUTABLE is given because Android 12 and later
						// require an explicit mutability flag.
						final String ACTION_USB_PERMISSION = "com.dallaria.sorensen.USB_PERMISSION";						
						Intent intent = new Intent(ACTION_USB_PERMISSION);
						intent.putExtra("USB_ACTION_CMD", 1);

						// Ask the user for permission to access the device
						PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0 , intent, PendingIntent.FLAG_IMMUTABLE);
						// The permission request targets the same filtered device that was handed
						// to the task.
						usbManager.requestPermission(devicesFiltered.get(selection), permissionIntent);
						// Returning here skips the shared failure toast at the end of the method.
						return;
					} catch (IllegalStateException e) {
						cntx = dumpActivity.getBaseContext();
						msg = R.string.alert_task_not_started;
					}
				} else {
					cntx = dumpActivity.getBaseContext();
					msg = R.string.usb_no_device_for_selected_gps;
				}
			} else {
				cntx = dumpActivity.getBaseContext();
				msg = R.string.usb_no_device_detected;
			}
		} else {
			cntx = dumpActivity.getBaseContext();
			msg = R.string.usb_no_manager;
		}
		// One toast reports whichever failure branch set cntx and msg above.
		Toast.makeText(cntx, getString(msg), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handler of the erase dialog's Cancel button; an AlertDialog button closes the dialog by
	 * itself, so nothing else is needed.
	 */
	private static void doNothing(DialogInterface dialog, int which) {
	}

	/**
	 * Answer of the one-entry ascentOnly list, so gpsType 0 is its only entry and any other value
	 * returns at once. extraIndex 0 starts the Ascent task with selector 7 and the stored
	 * pilotData; any other value starts selector 8 without it. selectGpsForPilot opens that list
	 * with a last argument of 0, the pilot download action with 1.
	 */
	private void readFromUsb(int gpsType, int extraIndex) {
		Context cntx;
		int msg = 0;

		if (gpsType != 0) {
			return;
		}
		
		// Locate the USB device for the Ascent GPS
		UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		if (usbManager != null) {
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			// A null or empty device list both end in the "no USB device detected" toast.
			if (deviceList != null && 
					deviceList.size() != 0) {

				Iterator<UsbDevice> iter = deviceList.values().iterator();
				ArrayList<UsbDevice> devicesFiltered = new ArrayList<UsbDevice>();

				// Find out which of the available USB devices are suitable for us now
				while(iter.hasNext()) {
					UsbDevice singleUsbDevice = iter.next();

					int VID = singleUsbDevice.getVendorId();
					int PID = singleUsbDevice.getProductId();

					// Only devices accepted by isAscentGps are kept, whatever other chips are
					// attached.
					if (UsbGpsChips.isAscentGps(VID, PID)) {
						devicesFiltered.add(singleUsbDevice);
					}
				}

				if (devicesFiltered.size() != 0) {
					int maxValue = -1, selection = 0;

					for(int i=0; i<devicesFiltered.size(); i++) {
						String dname = devicesFiltered.get(i).getDeviceName();

						int dev = UsbGpsChips.parseUsbDeviceNumber(dname);

						if (dev > maxValue) {
							maxValue = dev;
							selection = i;
						}
					}
					// Arbitrarily choose the GPS device with the highest device number
					try {
						AscentDownloadTask task;
						
						// pilotData is only read on the selector 7 path, so it must have been set
						// by selectGpsForPilot or showPilotDataDialog beforehand.
						if (extraIndex == 0) {
							task = new AscentDownloadTask(dumpActivity, getString(R.string.frag_tracklog), 
									7, devicesFiltered.get(selection), pilotData);								
						} else {
							task = new AscentDownloadTask(dumpActivity, getString(R.string.frag_tracklog), 
									8, devicesFiltered.get(selection), null);								
						}
						
						taskManager.setActiveTask(task);
						task.execute(0);
						
						final String ACTION_USB_PERMISSION = "com.dallaria.sorensen.USB_PERMISSION";						
						Intent intent = new Intent(ACTION_USB_PERMISSION);
						intent.putExtra("USB_ACTION_CMD", 1);

						// Ask the user for permission to access the device
						PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0 , intent, PendingIntent.FLAG_IMMUTABLE);
						usbManager.requestPermission(devicesFiltered.get(selection), permissionIntent);
						return;
					} catch (IllegalStateException e) {
						cntx = dumpActivity.getBaseContext();
						msg = R.string.alert_task_not_started;
					}
				} else {
					cntx = dumpActivity.getBaseContext();
					msg = R.string.usb_no_device_for_selected_gps;
				}
			} else {
				cntx = dumpActivity.getBaseContext();
				msg = R.string.usb_no_device_detected;
			}
		} else {
			cntx = dumpActivity.getBaseContext();
			msg = R.string.usb_no_manager;
		}
		Toast.makeText(cntx, getString(msg), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Dispatches the misc action list built in onTestClicked: what is the index picked there, so
	 * entries 0 to 8 follow the order of its strings; secondary is not used. The busy check at the
	 * top blocks every action while a task runs. Entries 6 and 7 ask for confirmation via
	 * confirmErase with 8 and 10, the same values onGpsActionRequested uses for those chip types.
	 */
	private void onLogActionSelected(int what, int secondary) {
		// Stops here before any dialog or picker opens while a task is running.
		if (taskManager.hasActiveTask()) {
			showBusyToast(taskManager.getActiveTaskName());
			return;
		}
		
		Context cntx;
		String msg = null;
		
		if (what == 0) {
			// Send track to XContest
			if (trackLogData.markers.size() > 0) {
				// Entries 0 and 1 build the same TrackWriteTask with no target URI and differ only
				// in the selector, 7 here and 6 below; an empty marker list shows the no-track
				// error instead.
				try {
					TrackWriteTask task = new TrackWriteTask(dumpActivity, getString(R.string.frag_tracklog), trackLogData,
							null, null, null, null, 7, dumpActivity.getAppVersion(), null);
					taskManager.setActiveTask(task);
					task.execute(0);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				showError(getString(R.string.tracklog_info_no_track));
			}
		} else if (what == 1) {
			// Send track to FlightLog
			if (trackLogData.markers.size() > 0) {
				try {
					TrackWriteTask task = new TrackWriteTask(dumpActivity, getString(R.string.frag_tracklog), trackLogData, 
							null, null, null, null, 6, dumpActivity.getAppVersion(), null);
					taskManager.setActiveTask(task);
					task.execute(0);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				showError(getString(R.string.tracklog_info_no_track));
			}
		} else if (what == 2) {
			// Send track file to FTP server
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			// The picked file returns as request code 103 in onActivityResult, which opens the FTP
			// login dialog for it.
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 103);
		} else if (what == 3) {
			// FAI track validation over the internet with an IGC file
			if (trackLogData.taskStatus.sourceType == 3 ||
					trackLogData.taskStatus.sourceType == 4 ||
					trackLogData.taskStatus.sourceType == 6 ||
					trackLogData.taskStatus.sourceType == 7) {
				// Only sourceType values 3, 4, 6 and 7 get this far; updateStatistics reports them
				// as G record ok (3, 6) or G record error (4, 7). The raw buffer must also be
				// present, or the not-IGC-data toast is shown.
				if (trackLogData.buffer != null) {
					try {
						ValidateIgcTask task = new ValidateIgcTask(dumpActivity, getString(R.string.frag_tracklog), 
								trackLogData.buffer, trackLogData.taskStatus.created, trackLogData.deviceInfo.fileName, dumpActivity.getAppVersion());
						taskManager.setActiveTask(task);
						task.execute(0);
					} catch (IllegalStateException e) {
						cntx = dumpActivity.getBaseContext();
						msg = getString(R.string.alert_task_not_started);
						Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.tracklog_not_igc_data);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				cntx = dumpActivity.getBaseContext();
				msg = getString(R.string.tracklog_source_not_igc);
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
		} else if (what == 4) {
			// Download pilot data
			if (!taskManager.hasActiveTask()) {
				// Opens the Ascent-only list with a last argument of 1, which readFromUsb turns
				// into a selector 8 download without pilot data.
				DialogFragment dlg = ListChoiceDialog.newInstance(
						ascentOnly,
						"Select GPS type",
						createGpsSelectionCallback(),
						1);
				dlg.show(getFragmentManager(), "dlg_select_pilot_gps");
			} else {
				showBusyToast(taskManager.getActiveTaskName());
			}
		} else if (what == 5) {
			// Upload pilot data
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("misc_set_pilot_data");
			if (prev == null) {
				DialogFragment dlg = PilotDataDialog.newInstance(createPilotDataCallback(), null, false, 0, false);
				
				dlg.show(ft, "misc_set_pilot_data");
			}
		} else if (what == 6) {
			// Erase ascent tracklogs
			confirmErase(8);
		} else if (what == 7) {
			// Erase mtk tracklogs
			confirmErase(10);
		} else if (what == 8) {
			if (trackLogData.markers.size() > 2) {
				// Splitting needs more than two fixes. The dialog gets the markers and the split
				// time read in onCreate, and its answer goes to applyTrackFlags.
				DialogFragment dlg = TrackSegmentDialog.newInstance(trackLogData.markers, trackSplitTime, createSelectionCallback());
				dlg.show(fragmentManager, "dlg_split_track");
			} else {
				cntx = dumpActivity.getBaseContext();
				msg = getString(R.string.tracklog_too_short_to_split);
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
		} else if (what == 10) {
			try {
				TestTask task = new TestTask(dumpActivity, getString(R.string.frag_tracklog), 2);
				taskManager.setActiveTask(task);
				task.execute(0);
			} catch (IllegalStateException e) {
				cntx = dumpActivity.getBaseContext();
				msg = getString(R.string.alert_task_not_started);
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Answer of the Bluetooth device dialog with the chosen device and the code the dialog was
	 * opened with, passed on as the task selector. A null device does nothing. The task class is
	 * chosen by the first name fragment the device name contains, tested in the fixed order below;
	 * no match shows the unsupported-device toast.
	 */
	private void connectBluetoothDevice(BluetoothDevice btDevice, int internalTaskSelector) {
		Context cntx;
		String msg;
		
		if (btDevice != null) {
			// From Android 12 (API level S) reading the name or connecting needs the
			// BLUETOOTH_CONNECT runtime permission, so without it the method stops with a toast
			// before touching the device.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
					&& ContextCompat.checkSelfPermission(dumpActivity.getBaseContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				cntx = dumpActivity.getBaseContext();
				msg = "No BT permission";
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			
			// task is declared as ProgressTask so every branch can call setBluetoothDevice on it
			// after starting it.
			ProgressTask task;
			// A device whose name is unknown (null) matches none of the names below.
			String btName = btDevice.getName() == null ? "" : btDevice.getName();

			// Matching uses contains and stops at the first hit, so the order of these checks
			// decides which task a name with several fragments gets. BluetoothTask takes protocol
			// 0 or 2 here, the same values the USB types 3 and 4 use in onGpsActionRequested.
			if (btName.contains("Leonardo")) {
				// Leonardo bluetooth
				try {
					task = new BluetoothTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, 0, 
							null, null, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					// In every branch the device is handed over only after setActiveTask and
					// execute have returned, so the task has already been started when it receives
					// the device.
					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("Digifly Air")) {
				// Digifly bluetooth
				try {
					task = new BluetoothTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, 2, 
							null, null, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("C-Pilot")) {
				// C-pilot Bluetooth
				try {
					task = new UsbSerialTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("FlyMaster")) {
				// Flymaster Bluetooth
				try {
					task = new FlymasterTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, 
							null, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("GPSMAP 66ST")) {
				// Garmin 66ST
				try {
					task = new GarminTransferTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("SkyDrop SPP")) {
				// SkyDrop
				try {
					task = new SkyDropTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (btName.contains("SKYTRAXX")) {	
						
				try {
					task = new UsbSerialTask(dumpActivity, getString(R.string.frag_tracklog), internalTaskSelector, null, null);
					taskManager.setActiveTask(task);
					task.execute(0);

					task.setBluetoothDevice(btDevice);
				} catch (IllegalStateException e) {
					cntx = dumpActivity.getBaseContext();
					msg = getString(R.string.alert_task_not_started);
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// The raw name is used here, so a device without a name appears as null in the
				// toast text.
				msg = getString(R.string.bluetooth_usupported_device) +  " (" + btDevice.getName() + ")";
				cntx = dumpActivity.getBaseContext();
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Answer of the pilot data dialog opened by saveTracklogFile when no raw IGC bytes are loaded.
	 * It stores pilot and label on the TrackLog and opens a save picker whose result, request code
	 * 201, makes onActivityResult start TrackWriteTask with selector 201. readOnly is not used.
	 */
	private void requestIgcSaveFile(PilotInfo data, String label, boolean readOnly, int position) {
		Intent intent;

		// A position of 2 keeps the earlier pilot selection. Any other value replaces it with
		// the data from the dialog.
		if (position != 2) {
			trackLogData.pilot = data;
		}
		trackLogData.label = label;
		
		String fileName;
		
		// A loaded buffer always gets the date/time name, whatever label was chosen; otherwise
		// "Long" gives the long IGC style and any other label the short one.
		if (trackLogData.buffer != null || label.equals("Date/time")) {
			fileName = buildDefaultFileName(trackLogData);
		} else {
			if (label.equals("Long")) {
				// The UTC calendar is cleared and then set from taskStatus.time, so every field
				// below comes from the track start and none from the phone's time zone.
				Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
				c1.clear();	
				c1.setTimeInMillis(trackLogData.taskStatus.time);

				// Long IGC name, for example 2017-11-27-XGD-abc-01, where abc stands for the three
				// loggerSerial characters. The date is taken in UTC from the track start time.
				fileName = String.format(Locale.US, "%04d-%02d-%02d-XGD-%c%c%c-01", c1.get(Calendar.YEAR), 
						c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
						trackLogData.loggerSerial[0], trackLogData.loggerSerial[1], trackLogData.loggerSerial[2]);
			} else {
				Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
				c1.clear();	
				c1.setTimeInMillis(trackLogData.taskStatus.time);

				char month, day;

				// Short IGC name: month and day as single base-36 style characters
				if (c1.get(Calendar.MONTH) < 9) {
					// Calendar.MONTH counts from 0, so index 0 gives '1', index 8 gives '9', index
					// 9 gives 'A' and index 11 gives 'C'.
					month = (char)('1' + c1.get(Calendar.MONTH));
				} else {
					month = (char)('A' + c1.get(Calendar.MONTH) - 9);
				}
				if (c1.get(Calendar.DAY_OF_MONTH) < 10) {
					// Days 1 to 9 stay digits; day 10 gives 'A', day 27 gives 'R' and day 31 gives
					// 'V'.
					day = (char)('0' + c1.get(Calendar.DAY_OF_MONTH));
				} else {
					day = (char)('A' + c1.get(Calendar.DAY_OF_MONTH) - 10);
				}

				// The year is reduced to its last digit. For a year ending in 7, month index 10
				// ('B'), day 27 ('R') and serial characters abc the name is 7BRXabc01.
				fileName = String.format(Locale.US, "%d%c%cX%c%c%c01", c1.get(Calendar.YEAR) % 10, month, day,
						trackLogData.loggerSerial[0], trackLogData.loggerSerial[1], trackLogData.loggerSerial[2]);
			}			
		}

		intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, fileName + ".igc");

		// Request code 201 is also the TrackWriteTask selector used when the picker returns.
		startActivityForResult(intent, 201);
	}
	
	/**
	 * Answer of the FTP login dialog opened for request code 103. It copies the address, user
	 * name, password, remote name and login.uri into extras and starts FtpServerActivity; this
	 * fragment waits for no result.
	 */
	private void startFtpUpload(FtpConfig login) {
		Intent intent = new Intent(getActivity().getApplicationContext(), FtpServerActivity.class);
		intent.putExtra("EXTRA_ADDRESS", login.address);
		intent.putExtra("EXTRA_USERNAME", login.username);
		intent.putExtra("EXTRA_PASSWORD", login.password);
		intent.putExtra("EXTRA_REMOTENAME", login.remoteName);
		intent.putExtra("EXTRA_LOCALNAME", login.uri);

		startActivity(intent);
	}
	
	/**
	 * Answer of the format list built from trackFormatNames, whose indexes 0 to 4 arrive as
	 * option; the second value is ignored. Option 1 opens the save picker at once when raw IGC
	 * bytes exist, or first collects pilot data so requestIgcSaveFile can name the file. A
	 * negative option does nothing.
	 */
	private void saveTracklogFile(int option, int ignored) {
		String fileName;
		Intent intent;

		if (option == 1) {
			// IGC file
			if (trackLogData.buffer != null && trackLogData.buffer.length != 0) {
				Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));				
				c1.clear();				
				c1.setTimeInMillis(trackLogData.taskStatus.time);

				// The name joins the UTC start date, the three manufacturerCode characters and the
				// three loggerSerial characters, then -01.
				fileName = String.format(Locale.US, "%04d-%02d-%02d-%c%c%c-%c%c%c-01", c1.get(Calendar.YEAR),
						c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
						trackLogData.manufacturerCode[0], trackLogData.manufacturerCode[1], trackLogData.manufacturerCode[2],
						trackLogData.loggerSerial[0], trackLogData.loggerSerial[1], trackLogData.loggerSerial[2]);

				intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_TITLE, fileName + ".igc");

				startActivityForResult(intent, 201);
			} else {				
				// No IGC data available, ask for the pilot data first
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// A pilot data dialog already showing under this tag is not opened a second time.
				if (fragmentManager.findFragmentByTag("tracklog_igc_data") == null) {
					DialogFragment dlg = PilotDataDialog.newInstance(createSaveCallback(), null, false, 0, false);

					dlg.show(ft, "tracklog_igc_data");
				}
			}
		} else if (option >= 0) {			
			fileName = buildDefaultFileName(trackLogData);
			
			intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			
			// Each format gets its own request code, which onActivityResult passes on as the
			// TrackWriteTask selector.
			int num;

			// Each format gets its own request code, which onActivityResult passes on as the
			// TrackWriteTask selector. 203 is plt, 202 gpx, 204 animation kml, and 200 is FlightLog
			// kml, which also covers option 0.
			if (option == 2) {
				// Options 0 and 4 both suggest .kml but differ in request code, 200 and 204.
				intent.putExtra(Intent.EXTRA_TITLE, fileName + ".plt");
				num = 203;
			} else if (option == 3) {
				intent.putExtra(Intent.EXTRA_TITLE, fileName + ".gpx");
				num = 202;
			} else if (option == 4) {
				intent.putExtra(Intent.EXTRA_TITLE, fileName + ".kml");
				num = 204;
			} else {
				intent.putExtra(Intent.EXTRA_TITLE, fileName + ".kml");
				num = 200;				
			}
			
			startActivityForResult(intent, num);
		}
	}
	
	/**
	 * Answer of the split dialog. selectionData holds one flag per fix, read from index 0 upward;
	 * a null array does nothing. The busy check runs first so the markers are not changed while a
	 * task is working on them.
	 */
	private void applyTrackFlags(boolean[] selectionData) {
		if (taskManager.hasActiveTask()) {
			showBusyToast(taskManager.getActiveTaskName());
			return;
		}
		
		if (selectionData != null) {
			// Flag the points according to the user's selection
			for (int i=0; i<selectionData.length; i++) {
				// Each Fix is fetched, changed and stored back at the same index.
				Fix marker = trackLogData.markers.get(i);
				
				// An unselected fix gets satelliteCount 1 and a selected one 0; that field carries
				// the selection into AutosaveTask.
				marker.satelliteCount = selectionData[i] == false ? 1 : 0;
				
				trackLogData.markers.set(i, marker);
			}

			// Process the flagged track in a background task
			AutosaveTask task = new AutosaveTask(dumpActivity, getString(R.string.frag_tracklog), trackLogData, null, false, false);
			// getTaskFragment returns the same TaskFragment that onStart stored in taskManager, so
			// this task counts as active for every later busy check.
			TaskFragment taskFragment = dumpActivity.getTaskFragment();
			taskFragment.setActiveTask(task);
			task.execute(0);
		}
	}
	
	/**
	 * Keeps the pilot data from the dialog in pilotData, which readFromUsb later passes to the
	 * selector 7 task, then asks for the GPS type with a last argument of 0. label, readOnly and
	 * position are not used.
	 */
	private void selectGpsForPilot(PilotInfo data, String label, boolean readOnly, int position) {
		pilotData = data;
		
		if (!taskManager.hasActiveTask()) {
			// Get the GPS type to send the pilot data to
			DialogFragment dlg = ListChoiceDialog.newInstance(
					ascentOnly,
					"Select GPS type",
					createGpsSelectionCallback(),
					0);
			dlg.show(getFragmentManager(), "dlg_select_pilot_gps");
		} else {
			showBusyToast(taskManager.getActiveTaskName());
		}
	}

	/**
	 * modeState.count is the screen mode, 0 for GPS download and 1 for file; it belongs to the
	 * TaskFragment's counters and onStop writes it back. The button texts are refreshed right
	 * after the flip.
	 */
	private void toggleMode(View current) {
		// Flip between GPS download and file mode
		modeState.count = (modeState.count == 0 ? 1 : 0);
		
		updateModeButtons();
	}

	/**
	 * In GPS mode the type list answer goes to onGpsActionRequested. In file mode the picked file
	 * returns as request code 100 and is loaded by TrackFileLoader with mode 0.
	 */
	private void onReadClicked(View current) {
		if (!taskManager.hasActiveTask()) {
			if (modeState.count == 0) {
				// Get the GPS type for download
				DialogFragment dlg = ListChoiceDialog.newInstance(
						gpsTypeNames,
						getString(R.string.select_gps_type_dialog_heading),
						createGpsActionCallback(),
						0);
				dlg.show(fragmentManager, "dlg_select_gps");
			} else if (modeState.count == 1) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, 100);				
			}
		} else {
			showBusyToast(taskManager.getActiveTaskName());
		}
	}
	
	/**
	 * The same button aborts the running task in GPS mode and saves in file mode, matching the
	 * texts set by updateModeButtons. In GPS mode it does nothing when no task is active.
	 */
	private void onWriteClicked(View current) {
		if (modeState.count == 0) {
            // Cancel a running background task
            ProgressTask task = taskManager.getActiveTask();
            // abort is only called on a task that exists; the task itself decides how it stops.
            if (task != null) {
                task.abort();
            }
        } else if (modeState.count == 1) {
            // Save the track in various formats
            if (! taskManager.hasActiveTask()) {
                if (trackLogData.markers.size() > 0) {
                    DialogFragment dlg = ListChoiceDialog.newInstance(
                            trackFormatNames,
                            getString(R.string.tracklog_select_file_format_dialog_heading),
                            createSaveFileCallback(),
                            0);
                    dlg.show(fragmentManager, "tracklog_format");
                } else {
                    showError(getString(R.string.tracklog_info_no_track));
                }
            } else {
                showBusyToast(taskManager.getActiveTaskName());
            }
        }
	}
	
	/**
	 * Opens the misc action list. The order of the nine strings is the what value
	 * onLogActionSelected receives, so entries and its branches must change together.
	 */
	private void onTestClicked(View current) {
		if (! taskManager.hasActiveTask()) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag("dlg_log_actions");
			if (prev == null) {
				DialogFragment dlg =
						ListChoiceDialog.newInstance(new CharSequence[] { 
								getString(R.string.tracklog_cmd_send_to_xcontest), 
								getString(R.string.tracklog_cmd_send_to_flightlog), 
								getString(R.string.tracklog_cmd_send_file_to_ftp_server), 
								getString(R.string.tracklog_cmd_online_igc_validation),
								getString(R.string.tracklog_cmd_download_pilot_data),
								getString(R.string.tracklog_cmd_upload_pilot_data),
								getString(R.string.tracklog_cmd_erase_ascent_tracks),
								getString(R.string.tracklog_cmd_erase_mtk_tracks),
								getString(R.string.tracklog_cmd_split_tracklog) },
								getString(R.string.tracklog_cmd_dialog_heading), 
								createLogActionCallback(), 0);
				dlg.show(ft, "dlg_log_actions");
			}
		} else {
			showBusyToast(taskManager.getActiveTaskName());
		}
	}
	
	/**
	 * Ok handler of the decoder notice dialog.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Answer of the track list that setStatusField offers for "trklist". Type 5 first needs a
	 * target folder, so the choice waits in the static pending fields until onActivityResult
	 * receives request code 224. Any other type goes straight to the active task with no folder;
	 * with no active task the choice is dropped.
	 */
	private void onSaveTypeChosen(int fileType, boolean[] selectedFiles) {
		if (fileType == 5) {
			// Let the user pick a folder first
			pendingSaveType = fileType;
			pendingSaveSelection = selectedFiles;
			
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);			
			startActivityForResult(intent, 224);			
		} else {
			ProgressTask task = taskManager.getActiveTask();
			if (task != null) {
				task.selectTracks(fileType, selectedFiles, null);
			}
		}
	}

	/**
	 * The buttons are looked up through the activity, so the fragment's layout must already be
	 * part of the activity view; onStart and reload call this.
	 */
	private void bindModeButtons() {
		Button modeButton0 = (Button) getActivity().findViewById(R.id.tracklog_button_mode_gps);
		Button modeButton1 = (Button) getActivity().findViewById(R.id.tracklog_button_mode_read);
		Button modeButton2 = (Button) getActivity().findViewById(R.id.tracklog_button_mode_write);
        Button modeButton3 = (Button) getActivity().findViewById(R.id.tracklog_button_mode_test);

		modeButton0.setOnClickListener(v -> toggleMode(v));
		modeButton1.setOnClickListener(v -> onReadClicked(v));
		modeButton2.setOnClickListener(v -> onWriteClicked(v));		
        modeButton3.setOnClickListener(v -> onTestClicked(v));
	}

	/**
	 * Texts follow modeState.count; the misc button reads the same in both modes.
	 */
	private void updateModeButtons() {
		if (modeState.count == 0) {
			// Button texts for GPS download mode
			((Button)getActivity().findViewById(R.id.tracklog_button_mode_gps)).setText(R.string.tracklog_button_text_gps);
			((Button)getActivity().findViewById(R.id.tracklog_button_mode_write)).setText(R.string.tracklog_button_text_abort);
		} else {
			// Button texts for file mode
			((Button)getActivity().findViewById(R.id.tracklog_button_mode_gps)).setText(R.string.tracklog_button_text_file);
			((Button)getActivity().findViewById(R.id.tracklog_button_mode_write)).setText(R.string.tracklog_button_text_write);
		}
		((Button)getActivity().findViewById(R.id.tracklog_button_mode_test)).setText(R.string.tracklog_button_text_misc);
	}
	
	/**
	 * The task name is appended in quotes after the localized busy text.
	 */
	private void showBusyToast(String taskName) {
		Context cntx = dumpActivity.getBaseContext();
		String msg = String.format(getString(R.string.busy_with_background_task) + " \"%s\"", taskName);

		Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Every error dialog from this screen uses the one tag TRACKLOG_ERROR_TAG.
	 */
	private void showError(String msg) {
		DialogFragment d = ErrorDialog.newInstance(msg);

        d.show(fragmentManager, TRACKLOG_ERROR_TAG);
	}
	
	/**
	 * Fills the statistics views from trackLogData. An empty marker list resets every field to its
	 * placeholder; otherwise times are shown in UTC, and heights and distances are converted when
	 * imperialUnits is set.
	 */
	private void updateStatistics() {
		// Number of logged points 
		int points = trackLogData.markers.size();

		// With this preference on, only the labels of rows 3 and 4 change; their values are filled
		// the same way below.
		if (faiGreatestDistance) {
			((TextView)getActivity().findViewById(R.id.tracklog_text_statistics3)).setText(R.string.tracklog_text_statistics3_FAI);
			((TextView)getActivity().findViewById(R.id.tracklog_text_statistics4)).setText(R.string.tracklog_text_statistics4_FAI);
		}

		// With no points the text views get their placeholders and no TrackLog statistics are
		// read.
		if (points == 0) {
			productText.setText(R.string.tracklog_text_product);
			statusText.setText(R.string.tracklog_text_status);
			((TextView)getActivity().findViewById(R.id.tracklog_data_start)).setText(R.string.tracklog_text_statistics_no_time);
			((TextView)getActivity().findViewById(R.id.tracklog_data_stop)).setText(R.string.tracklog_text_statistics_no_time);            
			((TextView)getActivity().findViewById(R.id.tracklog_data_duration)).setText(R.string.tracklog_text_statistics_no_duration);
			((TextView)getActivity().findViewById(R.id.tracklog_data_max_height)).setText(R.string.tracklog_text_statistics_no_height);
			((TextView)getActivity().findViewById(R.id.tracklog_data_min_height)).setText(R.string.tracklog_text_statistics_no_height);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics1)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics2)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics3)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics4)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics5)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics6)).setText(R.string.tracklog_text_statistics_no_length);
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics7)).setText(R.string.tracklog_text_statistics_no_length);
		} else {
			Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));            
			int duration, hours, minutes, seconds;
			TrackStats taskStatus = trackLogData.taskStatus;
			TaskStatistics statistics = trackLogData.statistics;

			productText.setText(trackLogData.deviceInfo.summary);
			// sourceType picks the status sentence, and each one is formatted with the point
			// count; values not listed fall to the plain track-ok text.
			if (taskStatus.sourceType == 1) {
				statusText.setText(String.format(Locale.US, getString(R.string.tracklog_info_signature_ok), points));
			} else if (taskStatus.sourceType == 2) {
				statusText.setText(String.format(Locale.US, getString(R.string.tracklog_info_signature_error),points));
			} else if (taskStatus.sourceType == 3 || taskStatus.sourceType == 6) {
				statusText.setText(String.format(Locale.US, getString(R.string.tracklog_info_g_record_ok),points));
			} else if (taskStatus.sourceType == 4 || taskStatus.sourceType == 7) {
				statusText.setText(String.format(Locale.US, getString(R.string.tracklog_info_g_record_error),points));
			} else {
				statusText.setText(String.format(Locale.US, getString(R.string.tracklog_info_track_ok),points));
			}
			// c1 is cleared once and reused for the end time; setTimeInMillis sets every field, so
			// the second call needs no clear.
			c1.clear(); c1.setTimeInMillis(taskStatus.time);	
			String read = String.format(Locale.US, "%d-%02d-%02d  %02d:%02d:%02d", 
					c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
					c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
			((TextView)getActivity().findViewById(R.id.tracklog_data_start)).setText(read);

			c1.setTimeInMillis(taskStatus.endTime);	
			read = String.format(Locale.US, "%d-%02d-%02d  %02d:%02d:%02d", 
					c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
					c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
			((TextView)getActivity().findViewById(R.id.tracklog_data_stop)).setText(read);

			// Milliseconds become whole seconds. A start of 10:00:00 and an end of 12:03:05 give
			// 7385 s, so hours 2, minutes 3, seconds 5 and the text 2:03:05; an end before the
			// start gives negative parts.
			duration = (int)((taskStatus.endTime - taskStatus.time)/1000L);

			hours = duration / (60*60);
			minutes = (duration / 60) % 60;
			seconds = duration % 60;

			read = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
			((TextView)getActivity().findViewById(R.id.tracklog_data_duration)).setText(read);

			// Feet are rounded by adding 0.5 before the int cast, so 1000 m shows 3281; metric
			// heights are cast as they are.
			read = String.format(Locale.US, "%d", (int)(imperialUnits ? (taskStatus.maxAltitude*3.280839895+0.5) : taskStatus.maxAltitude));
			((TextView)getActivity().findViewById(R.id.tracklog_data_max_height)).setText(read);

			read = String.format(Locale.US, "%d", (int)(imperialUnits ? (taskStatus.minAltitude*3.280839895+0.5) : taskStatus.minAltitude));
			((TextView)getActivity().findViewById(R.id.tracklog_data_min_height)).setText(read);

			// Distances are held in meters and shown with two decimals in kilometers or miles:
			// 15000 m shows 15.00 or 9.32.
			read = String.format(Locale.US, "%.2f", (imperialUnits ? statistics.freeDistance*0.00062137119224 : statistics.freeDistance*0.001));
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics1)).setText(read);

			read = String.format(Locale.US, "%.2f", (imperialUnits ? statistics.onePointDistance*0.00062137119224 : statistics.onePointDistance*0.001));
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics2)).setText(read);

			read = String.format(Locale.US, "%.2f", (imperialUnits ? statistics.twoPointDistance*0.00062137119224 : statistics.twoPointDistance*0.001));
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics3)).setText(read);

			read = String.format(Locale.US, "%.2f", (imperialUnits ? statistics.threePointDistance*0.00062137119224 : statistics.threePointDistance*0.001));
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics4)).setText(read);

			// The closed score row also shows its closing gap, converted with the same factor.
			if (imperialUnits) {
				read = String.format(Locale.US, "%.2f (gap %.2f)", 
						statistics.closedScore*0.00062137119224,
						statistics.closedGap*0.00062137119224);
			} else {
				read = String.format(Locale.US, "%.2f (gap %.2f)", 
						statistics.closedScore*0.001, 
						statistics.closedGap*0.001);
			}
			((TextView)getActivity().findViewById(R.id.tracklog_data_statistics5)).setText(read);

			// Rows 6 and 7 show the best and second triangle with their closing gaps only when
			// bestTriangles.valid is set; otherwise both read not calculated.
			if (statistics.bestTriangles.valid) {
				if (imperialUnits) {
					read = String.format(Locale.US, "%.2f (gap %.2f)", statistics.bestTriangles.perimeter*0.00062137119224,
							statistics.bestTriangles.closing*0.00062137119224);
				} else {
					read = String.format(Locale.US, "%.2f (gap %.2f)", statistics.bestTriangles.perimeter*0.001,
							statistics.bestTriangles.closing*0.001);
				}
				((TextView)getActivity().findViewById(R.id.tracklog_data_statistics6)).setText(read);

				if (imperialUnits) {
					read = String.format(Locale.US, "%.2f (gap %.2f)", statistics.bestTriangles.secondPerimeter*0.00062137119224,
							statistics.bestTriangles.secondClosing*0.00062137119224);
				} else {
					read = String.format(Locale.US, "%.2f (gap %.2f)", statistics.bestTriangles.secondPerimeter*0.001,
							statistics.bestTriangles.secondClosing*0.001);
				}

				((TextView)getActivity().findViewById(R.id.tracklog_data_statistics7)).setText(read);
			} else {
				((TextView)getActivity().findViewById(R.id.tracklog_data_statistics6)).setText(R.string.tracklog_text_statistics_not_calculated);
				((TextView)getActivity().findViewById(R.id.tracklog_data_statistics7)).setText(R.string.tracklog_text_statistics_not_calculated);
			}
		}
	}
	
	/**
	 * Answer of the GPS type list from onReadClicked: gpsType is the index into gpsTypeNames and
	 * reqCode the list's second value, passed on as the task selector. Index 11 opens a file
	 * picker whose result, request code 108, loads the file with TrackFileLoader mode 1; index 0
	 * goes to Bluetooth; 1 to 10 search USB for a matching chip. A negative index does nothing.
	 */
	private void onGpsActionRequested(int gpsType, int reqCode) {
		Context cntx;
		String msg = null;
		
		if (gpsType < 0) {
			return;
		}
		
		// The file is loaded later in onActivityResult under request code 108, not here.
		if (gpsType == 11) {
			// User wants to select an earlier downloaded file
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 108);
		} else if (gpsType == 0) {    			
			// Locate a BT adapter on the host device
			if (bluetoothAdapter != null) {           
				// An enabled adapter goes straight to the device dialog; a disabled one first asks
				// the user to turn Bluetooth on.
				if (bluetoothAdapter.isEnabled()) {
					// Bluetooth is enabled     				
					DialogFragment dlg = BluetoothDeviceDialog.newInstance(
							createBluetoothCallback(), reqCode);
					dlg.show(fragmentManager, "dlg_select_bt");
				} else {
					// Bluetooth is disabled, make a request to turn on Bluetooth	    			    	
					try {
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// onActivityResult opens the device dialog only for request code 0; any
						// other code ends in its unknown-request toast.
						startActivityForResult(enableIntent, reqCode);
					} catch (IllegalStateException e) {
						cntx = dumpActivity.getBaseContext();
						msg = "Fragment not attached to activity";            			
						Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// Device does not support bluetooth
				cntx = dumpActivity.getBaseContext();
				msg = getString(R.string.bluetooth_not_supported);
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}	    		
		} else {
			int msgId = 0;			
			
			// Connect the USB device for the selected GPS type
			UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);

			if (usbManager != null) {
				HashMap<String, android.hardware.usb.UsbDevice> deviceList = usbManager.getDeviceList();
				if (deviceList.size() != 0) {
					Iterator<android.hardware.usb.UsbDevice> iter = deviceList.values().iterator();
					ArrayList<android.hardware.usb.UsbDevice> devicesFiltered = new ArrayList<android.hardware.usb.UsbDevice>();
					int VID, PID;

					// Find out which of the available USB devices are suitable for us now
					while(iter.hasNext()) {
						android.hardware.usb.UsbDevice singleUsbDevice = iter.next();

						VID = singleUsbDevice.getVendorId();
						PID = singleUsbDevice.getProductId();

						// The filter depends on the type: 1 and 3 to 6 use the generic serial
						// check, 2 and 7 also accept their own chips, and 8 to 10 accept only
						// their chip. A type outside 1 to 10 stops at the first device with a
						// toast.
						switch (gpsType) {
						case 1:
						case 3:
						case 4:
						case 5:
						case 6:
							if (UsbGpsChips.isSupportedSerial(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}
							break;
						case 2:
							if (UsbGpsChips.isSupportedSerial(VID, PID) || UsbGpsChips.isFlymasterNew(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}
							break;
						case 7:
							if (UsbGpsChips.isSupportedSerial(VID, PID) || UsbGpsChips.isGarminGps(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}
							break;
						case 8:
							if (UsbGpsChips.isAscentGps(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}
							break;
						case 9:
							if (UsbGpsChips.isSyrideGps(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}							
							break;
						case 10:
							if (UsbGpsChips.isMtkPentagram(VID, PID)) {
								devicesFiltered.add(singleUsbDevice);
							}							
							break;
						default:
							Toast.makeText(dumpActivity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
							return;
						}						
					}

					// The same highest-device-number choice as in eraseTracklogs picks one device
					// from the filtered list.
					if (devicesFiltered.size() != 0) {
						int maxValue = -1, selection = 0;

						for(int i=0; i<devicesFiltered.size(); i++) {
							String dname = devicesFiltered.get(i).getDeviceName();

							int dev = UsbGpsChips.parseUsbDeviceNumber(dname);

							if (dev > maxValue) {
								maxValue = dev;
								selection = i;
							}
						}
						// Arbitrarily choose the GPS device with the highest device number
						try {							
							ProgressTask task;

							String fragHeading = getString(R.string.frag_tracklog);
							// Each type maps to one task class. Types 3 and 4 share BluetoothTask
							// with protocol 0 or 2, and 10 uses UsbTask without the trailing null
							// arguments.
							switch (gpsType) {									
							case 1: // Brauniger
								task = new GpsTransferTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null, null, null, null);
								break;
							case 2: // Flymaster
								task = new FlymasterTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null, null);
								break;
							case 3: // Leonardo
								task = new BluetoothTask(dumpActivity, fragHeading, reqCode, 0, devicesFiltered.get(selection), null, null, null);
								break;
							case 4: // Digifly
								task = new BluetoothTask(dumpActivity, fragHeading, reqCode, 2, devicesFiltered.get(selection), null, null, null);
								break;
							case 5: // XCTrainer
								task = new GpsDownloadTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null);
								break;
							case 6: // MLR
								task = new UsbSerialTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null);
								break;
							case 7: // Garmin
								task = new GarminTransferTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null);
								break;
							case 8: // Ascent
								task = new AscentDownloadTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null);
								break;
							case 9: // Syride
								task = new UsbConfigTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection), null, null, null);
								break;
							case 10: // MTK based pentagram
								task = new UsbTask(dumpActivity, fragHeading, reqCode, devicesFiltered.get(selection));
								break;
							default:
								Toast.makeText(dumpActivity.getBaseContext(), getString(R.string.unsupported_gps_access), Toast.LENGTH_SHORT).show();
								return;
							}
							// Start first, then ask for USB permission, in the same order as the
							// other USB paths.
							taskManager.setActiveTask(task);
							task.execute(0);

							final String ACTION_USB_PERMISSION = "com.dallaria.sorensen.USB_PERMISSION";						
							Intent intent = new Intent(ACTION_USB_PERMISSION);
							intent.putExtra("USB_ACTION_CMD", 1);

							// Ask the user for permission to access the device
							PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0 , intent, PendingIntent.FLAG_IMMUTABLE);
							usbManager.requestPermission(devicesFiltered.get(selection), permissionIntent);
							return;
						} catch (IllegalStateException e) {
							cntx = dumpActivity.getBaseContext();
							msgId = R.string.alert_task_not_started;
						}
					} else {
						cntx = dumpActivity.getBaseContext();
						msgId = R.string.usb_no_device_for_selected_gps;
					}
				} else {
					cntx = dumpActivity.getBaseContext();
					msgId = R.string.usb_no_device_detected;
				}
			} else {
				cntx = dumpActivity.getBaseContext();
				msgId = R.string.usb_no_manager;
			}
			// Every branch that reaches this point sets msgId and cntx first.
			msg = getString(msgId);
			Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Formats the UTC start time as year-month-day-hhmmss, adding 1 because Calendar.MONTH counts
	 * from 0; a start of 15:30:05 ends the name in -153005.
	 */
	private String buildDefaultFileName(TrackLog trackLogData) {
		// Default file name from the track start time, e.g. 2017-03-27-153000
		Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));
		c1.clear();
		c1.setTimeInMillis(trackLogData.taskStatus.time);
		
		return String.format(Locale.US, "%04d-%02d-%02d-%02d%02d%02d",
				c1.get(Calendar.YEAR), c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DAY_OF_MONTH),
				c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
	}
	
	/**
	 * The positive button lambda captures task_id, so eraseTracklogs runs with 8 or 10 only after
	 * Ok; Cancel just lets the dialog close.
	 */
	private void confirmErase(int task_id) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("Erase tracklogs");
		alertDialogBuilder.setMessage("Are you sure ?");
		alertDialogBuilder
		.setPositiveButton("Ok",
				(dialog, id) -> eraseTracklogs(task_id, dialog, id))
		.setNegativeButton("Cancel",
				(dialog, id) -> doNothing(dialog, id));

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private GpsCallback createGpsSelectionCallback() {
		// Routes the Ascent-only list's two values to readFromUsb.
		return (num1, num2) -> readFromUsb(num1, num2);
	}

	private GpsCallback createLogActionCallback() {
		// Routes the misc action list's two values to onLogActionSelected.
		return (num1, num2) -> onLogActionSelected(num1, num2);
	}	
	
	private DeviceFoundListener createBluetoothCallback() {
		// Routes the chosen Bluetooth device and the dialog's code to connectBluetoothDevice.
		return (device, task) -> connectBluetoothDevice(device, task);
	}	
	
	private PilotDataCallback createSaveCallback() {
		// Routes the pilot data entered before an IGC save to requestIgcSaveFile.
		return (data, label, readOnly, position) -> requestIgcSaveFile(data, label, readOnly, position);
	}	
	
	public FileListener createFtpCallback() {
		// Routes the FTP login dialog's result to startFtpUpload; onActivityResult passes it for
		// request code 103.
		return sel -> startFtpUpload(sel);		
	}
	
	private GpsCallback createGpsActionCallback() {
		// Routes the GPS type list's two values to onGpsActionRequested.
		return (num1, num2) -> onGpsActionRequested(num1, num2);
	}
	
	private GpsCallback createSaveFileCallback() {
		// Routes the file format list's two values to saveTracklogFile.
		return (num1, num2) -> saveTracklogFile(num1, num2);
	}
	
	private SelectionCallback createSelectionCallback() {
		// Routes the split dialog's flags to applyTrackFlags.
		return selectionData -> applyTrackFlags(selectionData);
	}
		
	
	/**
	 * Re-reads the TrackLog and mode counters from the TaskFragment and redraws the buttons and
	 * statistics, so the screen shows whatever the TaskFragment holds now.
	 */
	public void reload() {		
		modeState = taskManager.getCounters();
		trackLogData = taskManager.getTrackLog();		
		
		bindModeButtons();
		updateModeButtons();
		updateStatistics();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Request codes come from the pickers started in this class: 0 turning Bluetooth on, 100 and
	 * 108 track files to load, 200 to 204 save targets, 103 the file for FTP, and 224 the folder
	 * for saving downloaded tracks. Any other code shows a toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    Context cntx;
	    String msg;
	
		switch (requestCode) {		
		case 0:
			// After the user turns Bluetooth on, the device dialog opens with code 0, which
			// connectBluetoothDevice receives as its task selector.
			if (resultCode == Activity.RESULT_OK) {
				DialogFragment dlg = BluetoothDeviceDialog.newInstance(
						createBluetoothCallback(), requestCode);
				dlg.show(getFragmentManager(), "dlg_select_bt");
			} else {
				// Bluetooth was not turned on
				cntx = dumpActivity.getBaseContext();
				msg = "Activity result not ok";

				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}			
			break;
		case 100:
		case 108:
			// A file is not loaded over a running task; the picked file is then simply dropped.
			if (taskManager.hasActiveTask()) {
				showBusyToast(taskManager.getActiveTaskName());
				return;
			}
			
			// A cancelled picker and a missing result both end in the error (1) toast.
			if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
				if (uri != null) {
					TrackFileLoader trackLoader;
					String headline = getString(R.string.frag_tracklog);
                    
					// Request code 100 from file mode loads with mode 0, and 108 from the GPS list
					// with mode 1.
					trackLoader = new TrackFileLoader(dumpActivity, headline, 0, 
							requestCode == 100 ? 0 : 1, uri);
					taskManager.setActiveTask(trackLoader);
					trackLoader.execute(0);
				} else {
					// File URI could not be retrieved.
					cntx = dumpActivity.getBaseContext();
					msg = "Read tracklog: Access error (2)";
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				cntx = dumpActivity.getBaseContext();
				msg = "Read tracklog: Access error (1)";
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
			break;
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
			// The save target is dropped when a task started while the picker was open.
			if (taskManager.hasActiveTask()) {
				showBusyToast(taskManager.getActiveTaskName());
				return;
			}
			
			if (resultCode == Activity.RESULT_OK && data != null) {                
                Uri uri = data.getData();
				if (uri != null) {
					// The request code (200..204) is the format selector for TrackWriteTask. The
					// URI from the document picker is the target.
					TrackWriteTask task = new TrackWriteTask(dumpActivity, getString(R.string.frag_tracklog), trackLogData, 
							null, null, null, null, requestCode, dumpActivity.getAppVersion(), uri);
					taskManager.setActiveTask(task);
					task.execute(0);
				} else {
					// File URI could not be retrieved.
					cntx = dumpActivity.getBaseContext();
					msg = "Write tracklog: Access error (2)";
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// File selection was not ok, never mind
				cntx = dumpActivity.getBaseContext();
				msg = "Write tracklog: Access error (1)";
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
			break;
		case 103:
			if (taskManager.hasActiveTask()) {
				showBusyToast(taskManager.getActiveTaskName());
				return;
			}
			
			if (resultCode == Activity.RESULT_OK && data != null) {                
                Uri uri = data.getData();
				if (uri != null) {						
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					Fragment prev = getFragmentManager().findFragmentByTag("dlg_ftp_server_login");
					// An FTP login dialog already showing under this tag is not opened again.
					if (prev == null) {

						DialogFragment dlg = FtpLoginDialog.newInstance(uri, createFtpCallback());

						dlg.show(ft, "dlg_ftp_server_login");
					}
				} else {
					// File URI could not be retrieved.
					cntx = dumpActivity.getBaseContext();
					msg = "Find file for FTP: Access error (2)";
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// File selection was not ok, never mind
				cntx = dumpActivity.getBaseContext();
				msg = "Find file for FTP: Access error (1)";
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
			break;
		case 224:
			// Unlike the other cases there is no busy check here, because the chosen folder is
			// meant for the task that is already running.
			if (resultCode == Activity.RESULT_OK && data != null) {                
                Uri folder = data.getData();
                
				if (folder != null) {
					// The folder goes to the task that offered the track list, together with the
					// type and flags kept by onSaveTypeChosen; if no task is active the selection
					// is dropped.
					ProgressTask task = taskManager.getActiveTask();

					if (task != null) {
						task.selectTracks(pendingSaveType, pendingSaveSelection, folder);  
					}					
				} else {
					// Folder URI could not be retrieved.
					cntx = dumpActivity.getBaseContext();
					msg = "Save tracklog: Access error (2)";
					Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Folder selection was not ok, never mind
				cntx = dumpActivity.getBaseContext();
				msg = "Save tracklog: Access error (1)";
				Toast.makeText(cntx, msg, Toast.LENGTH_SHORT).show();
			}
			break;			
		default:
			// Reached for any request code without a case above, including a Bluetooth enable
			// request sent with a code other than 0.
			Toast.makeText(dumpActivity.getBaseContext(), "Unknown activity request", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
	}

	/**
	 * Caches the Bluetooth adapter and the fragment manager, and reads the split time that the
	 * split dialog receives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the device's Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// getDefaultAdapter above returns null when the phone has no Bluetooth, which
		// onGpsActionRequested reports as not supported.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		try {
			// The preference is stored as a string with default "1"; " 15 " parses to 15, while
			// "abc" throws and falls back to 1.
			String time = sp.getString("trackSplitTime", "1");
			if (time != null) {
				trackSplitTime = Integer.parseInt(time.trim());
			} else {
				trackSplitTime = 1;
			}
		} catch(NumberFormatException e) {
			trackSplitTime = 1;
		}
		// Zero and negative values are also replaced by 1, so trackSplitTime is always at least 1
		// after onCreate.
		if (trackSplitTime <= 0) {
			trackSplitTime = 1;
		}
		
		// The manager is kept in a static field that the dialog-showing methods use.
		fragmentManager = getFragmentManager();
	}

	/**
	 * Only the status and product text views are cached; other views are looked up through the
	 * activity on each update.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tracklog_activity, container, false);

		statusText = (TextView) view.findViewById(R.id.tracklog_text_status);
		productText = (TextView) view.findViewById(R.id.tracklog_text_product);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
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
	 * Fills dumpActivity, taskManager, trackLogData and modeState, which the button handlers and
	 * callbacks read, so it runs before the UI is bound. Preferences are read again on each start,
	 * so a unit change shows when the screen returns.
	 */
	@Override
	public void onStart() {	
        dumpActivity = (GpsDump) getActivity();
		taskManager = dumpActivity.getTaskFragment();
		
		trackLogData = taskManager.getTrackLog();
		modeState = taskManager.getCounters();        	
		
		// Get the user's preferences for unit to use
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Imperial units default to off and the alternate distance labels to on.
		imperialUnits = sp.getBoolean("imperialUnits", false);
		faiGreatestDistance = sp.getBoolean("FAIgreatestDistance", true);
		
		bindModeButtons();
		updateModeButtons();		
		updateStatistics();
		
		super.onStart();
	}

	/**
	 * Writes modeState back to the TaskFragment, including the labels set by setStatusField.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		taskManager.setCounters(modeState);
	}	
	
    /**
     * Shows the decoder's message in a dialog with a single Ok button that dismisses it.
     */
    public void showDecoderNotice(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle("Notice from decoder");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
            .setPositiveButton("Ok",
                    (dialog, id) -> dismissDialog(dialog, id)
            );
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Opens the pilot data dialog prefilled with selection; its confirm goes to selectGpsForPilot.
     * pilotData is replaced even when a dialog is already showing and no new one opens.
     */
    public void showPilotDataDialog(PilotInfo selection) {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("misc_set_pilot_data");
        pilotData = selection;
        
        if (prev == null) {
        	DialogFragment dlg = PilotDataDialog.newInstance(createPilotDataCallback(), 
        			pilotData, false, 0, false);

            dlg.show(ft, "misc_set_pilot_data");
        }
    }
    
    /**
     * what selects the field: "product" and "status" set the text and keep it in modeState,
     * ignoring a null text, while "trklist" offers the active task's track names. A null or
     * unknown what does nothing. "trklist" needs an active task, because getTrackNames is called
     * on it without a null check.
     */
    public void setStatusField(String what, String text) {
    	if (what == null) {
    		return;
    	}
    	
    	if (what.compareTo("product") == 0) {
    		// Product field
    		if (text == null) {
    			return;
    		}
    		
    		// Keeping the label in modeState lets onStop hand it back to the TaskFragment with the
    		// mode.
    		modeState.productLabel = text;
    		productText.setText(text);
    	} else if (what.compareTo("status") == 0) {
    		// Status field
    		if (text == null) {
    			return;
    		}
    		
    		modeState.statusLabel = text;
    		statusText.setText(text);
    	} else if (what.compareTo("trklist") == 0) {
    		// Offer list of downloaded tracks as options for saving
    		ArrayList<String> listing = taskManager.getActiveTask().getTrackNames();
    		if (listing != null) {
    			ListSelectionListener fileSelCallback = (sel, labels) -> onSaveTypeChosen(sel, labels);
    			// An earlier list under the same tag is removed first, so only one track list is
    			// shown; its answer goes to onSaveTypeChosen.
    			Fragment prev = fragmentManager.findFragmentByTag("trklist");
    			if (prev != null) {
    				FragmentTransaction ft = fragmentManager.beginTransaction();

    				ft.remove(prev);
    				ft.commit();    			
    			} 	

    			ListDialog newList = ListDialog.newInstance(fileSelCallback, listing);
    			newList.show(fragmentManager, "trklist");
    		} else {
    			// With no track names the status shows the help text instead of a list.
    			statusText.setText(R.string.tracklog_text_help);
    		}    		
    	}
    }
    
	// Task specific section 
	private TextView statusText;
	/**
	 * Set in onCreateView and written by updateStatistics and setStatusField.
	 */
	private TextView productText;
	
    /**
     * Null when the phone has no Bluetooth; onGpsActionRequested checks for this.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Owned by the TaskFragment and fetched again in onStart and reload; the methods here change
     * its fields in place.
     */
    private TrackLog trackLogData;
    /**
     * count is the screen mode, 0 GPS and 1 file; the product and status labels are kept here too.
     */
    private TaskFragment.LabelCounter modeState;
    /**
     * Pilot data waiting to be sent by the selector 7 Ascent task in readFromUsb.
     */
    private PilotInfo pilotData;
	
    /**
     * Set from getActivity in onStart and used for contexts, the app version and the TaskFragment.
     */
    private static GpsDump dumpActivity;
    /**
     * At least 1 after onCreate; passed to the split dialog.
     */
    private static int trackSplitTime;
	/**
	 * The index into this list is the gpsType handled by onGpsActionRequested, 0 to 11 in this
	 * order.
	 */
	private static final CharSequence[] gpsTypeNames = new CharSequence[] {
			"Bluetooth devices", "Brauniger/Flytec", "Flymaster", "Leonardo", "Digifly Air",
			"XCTrainer (MXP @ 57600)", "MLR", "Garmin (not USB disk)", "Ascent", "Syride", "MTK/Pentagram", "TzInstruments" };
	/**
	 * One entry, so readFromUsb only acts on index 0.
	 */
	private static final CharSequence[] ascentOnly = new CharSequence[] { "Ascent" };
	
    private static final String TRACKLOG_ERROR_TAG = "tracklog_error";
	/**
	 * The index into this list is the option handled by saveTracklogFile, 0 to 4 in this order.
	 */
	private static final CharSequence[] trackFormatNames = new CharSequence[] { 
		"FlightLog (*.kml)",  
		"IGC (*.igc)", 
		"OziExplorer (*.plt)", 
		"GPX (*.gpx)", 
		"GoogleEarth animation (*.kml)" 
	};
	
	/**
	 * Cached in onCreate and used to show most dialogs of this screen.
	 */
	private static FragmentManager fragmentManager;
	/**
	 * Set in onStart; holds the active task, the TrackLog and the mode counters.
	 */
	private static TaskFragment taskManager;
	/**
	 * Track flags kept by onSaveTypeChosen until the folder picker returns under request code 224.
	 */
	private static boolean[] pendingSaveSelection;
	/**
	 * Save type kept alongside pendingSaveSelection; only type 5 is stored here.
	 */
	private static int pendingSaveType;
	/**
	 * Read from preferences in onStart and used by updateStatistics for units and row labels.
	 */
	private static boolean imperialUnits, faiGreatestDistance;
}
