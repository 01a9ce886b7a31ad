/*
 * Shows the airspace entries held by the TaskFragment as a colour-coded list. Users can mark a
 * range of rows, switch entries between enabled (state 0) and disabled, edit a single entry as
 * OpenAir text, and start background tasks that read, filter, write or send airspaces. Buttons and
 * dialog callbacks either open a system document picker with a request code, which
 * onActivityResult turns into a TrackFileLoader or TrackWriteTask, or start a Bluetooth or USB
 * transfer task. The static selectedAirspaces list is filled before a picker or GPS dialog opens
 * and is read when the result or device choice returns. onStart must run before the other
 * handlers, because it sets activity, taskFragment and settings.
 */
package com.dallaria.sorensen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * Registers itself as the long-click listener in onStart so a long press opens the edit dialog,
 * while plain clicks go to onListItemClick.
 */
public class AirspaceFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
	
	/**
	 * The index of each entry is the args value that applyListAction switches on: 0 and 1 change
	 * state over the marked range, 2 to 4 write it to a file, and 5 sends it to a GPS.
	 */
	private final static CharSequence [] markMenuItems = new CharSequence [] {
    			"Disable from mark",
    			"Enable from mark",
    			"Write OpenAir file",
    			"Write OpenAir file (no arcs)",
    			"Write .gpx file (no arcs)",
    			"Send selected to GPS"
			};
    /**
     * The index of each entry is the args value that applyMenuAction switches on, from 0 (OpenAir
     * file) to 8 (check binary).
     */
    private final static CharSequence [] airspaceMenuItems = new CharSequence [] {
    			"Write OpenAir file", "Write OpenAir file (no arcs)", "Write .gpx file (no arcs)",
    			"Enable all airspaces", "Disable all airspaces", "Remove disabled airspaces", "Set filter",
    			"Make binary", "Check binary" 
			};
    /**
     * The index chosen from these names arrives as whichDevice in readFromGps and writeToGps: 0
     * opens the Bluetooth picker and 1 scans USB devices.
     */
    public	final static CharSequence [] gpsTypeNames = new CharSequence [] {
				"Bluetooth devices", "Brauniger/Flytec (USB)" 
			};
	
	private Context				appContext;
    private TextView			statusText;
    private TextView 			productText;
    private TextView 			nameText;
    /**
     * Static, so it is shared by every instance; onCreate replaces it each time a fragment is
     * created.
     */
    private static BaseAdapter	adapter;

    /**
     * -1 means no row is marked; otherwise it holds the row tapped first, which anchors a range
     * and is drawn green by the adapter.
     */
    int							selectedPosition;
    /**
     * Time of the first tap on the marked row; a second tap on that row less than 300 ms later
     * toggles its state.
     */
    long						lastClickTime;
    /**
     * Filled by saveBinary and read only when request 223 returns.
     */
    private byte				[]binaryBuffer;

    /**
     * Static list rebuilt just before a picker or GPS dialog opens; onActivityResult and the
     * Bluetooth and USB tasks read it later, so it must already hold the entries when those run.
     */
    private static ArrayList<Airspace>	selectedAirspaces;
    private static GpsDump					activity;
    private TaskFragment				    taskFragment;
    /**
     * Holds the product and status labels, the mode in count (0 for file, 1 for GPS) and the
     * filter counters; onStop hands it back to the TaskFragment.
     */
    private TaskFragment.LabelsWithTracker	settings;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
       	super.onActivityResult(requestCode, resultCode, data);
       	TrackFileLoader targ;

    	// The request codes tie each document picker to its task. 102 reads an airspace file and
    	// 107 checks a binary; these pass mode 2 or 4 to TrackFileLoader. 218, 219 and 220 write
    	// OpenAir, OpenAir without arcs and .gpx. 222 makes a binary and 223 writes the buffer
    	// from saveBinary.
    	switch(requestCode) {
    	case 102:
        	if (taskFragment.hasActiveTask()) {
        		showBusyToast(taskFragment.getActiveTaskName());
           		break;
        	}
			if (resultCode == Activity.RESULT_OK) { 
				// Error (1) means the picker did not return RESULT_OK, and (2) means it returned
				// no document URI.
				Uri docUri = (data != null) ? data.getData() : null;
				if (docUri != null) {
			    	targ = new TrackFileLoader(activity, getString(R.string.frag_airspace), 2, 0, docUri);
					// The task is registered before execute, so hasActiveTask reports it while it
					// runs and blocks other starts.
					taskFragment.setActiveTask(targ);
			    	targ.execute(0);
				} else 
					Toast.makeText(activity.getBaseContext(), "Read airspaces: Access error (2)", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(activity.getBaseContext(), "Read airspaces: Access error (1)", Toast.LENGTH_SHORT).show();
        	break;
    	case 107:
        	if (taskFragment.hasActiveTask()) {
        		showBusyToast(taskFragment.getActiveTaskName());
           		break;
        	}
			if (resultCode == Activity.RESULT_OK) { 
				Uri docUri = (data != null) ? data.getData() : null;
				if (docUri != null) {
			    	targ = new TrackFileLoader(activity, getString(R.string.frag_airspace), 4, 0, docUri);
					taskFragment.setActiveTask(targ);
			    	targ.execute(0);
				} else 
					Toast.makeText(activity.getBaseContext(), "Read airspaces: Access error (2)", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(activity.getBaseContext(), "Read airspaces: Access error (1)", Toast.LENGTH_SHORT).show();  		
    		break;
    	case 218:
    	case 219:
    	case 220:
        	if (taskFragment.hasActiveTask()) {
        		showBusyToast(taskFragment.getActiveTaskName());
           		break;
        	}
			if (resultCode == Activity.RESULT_OK) { 
				Uri docUri = (data != null) ? data.getData() : null;
				if (docUri != null) {
					// The request code is passed through, so one constructor call serves 218, 219
					// and 220. The airspace list is the selectedAirspaces that was built before
					// the picker opened.
					TrackWriteTask wrt = new TrackWriteTask(
							activity, getString(R.string.frag_airspace), 
							null, null, selectedAirspaces, null, null, requestCode,
							activity.getAppVersion(), docUri);
					taskFragment.setActiveTask(wrt); 
					wrt.execute(0);
				} else 
					Toast.makeText(activity.getBaseContext(), "Write airspace: Access error (2)", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(activity.getBaseContext(), "Write airspace: Access error (1)", Toast.LENGTH_SHORT).show();
    		break;
    	case 222:
        	if (taskFragment.hasActiveTask()) {
        		showBusyToast(taskFragment.getActiveTaskName());
           		break;
        	}
			if (resultCode == Activity.RESULT_OK) { 
				Uri docUri = (data != null) ? data.getData() : null;
				if (docUri != null) {
					// Writes the selectedAirspaces gathered in case 7 of applyMenuAction, which
					// holds only enabled entries.
					TrackWriteTask wrt = new TrackWriteTask(
							activity, getString(R.string.frag_airspace), 
							null, null, selectedAirspaces, null, null, requestCode,
							activity.getAppVersion(), docUri);
					taskFragment.setActiveTask(wrt); 
					wrt.execute(0);
				} else 
					Toast.makeText(activity.getBaseContext(), "Write airspace: Access error (2)", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(activity.getBaseContext(), "Write airspace: Access error (1)", Toast.LENGTH_SHORT).show();
    		break;
    	case 223:
        	// The buffer is checked before the busy check, so a missing buffer is reported even
        	// while another task runs.
        	if ((binaryBuffer == null) || (binaryBuffer.length == 0)) {
        		Toast.makeText(activity.getBaseContext(), "Format binary airspace: No source", Toast.LENGTH_SHORT).show();
           		break;
        	}
        	if (taskFragment.hasActiveTask()) {
        		showBusyToast(taskFragment.getActiveTaskName());
           		break;
        	}
			if (resultCode == Activity.RESULT_OK) { 
				Uri docUri = (data != null) ? data.getData() : null;
				if (docUri != null) {
					// Only the byte buffer is passed here; the airspace list slot stays null.
					TrackWriteTask wrt = new TrackWriteTask(
							activity, getString(R.string.frag_airspace), 
							null, null, null, null, binaryBuffer, requestCode,
							activity.getAppVersion(), docUri);
					taskFragment.setActiveTask(wrt); 
					wrt.execute(0);
				} else 
					Toast.makeText(activity.getBaseContext(), "Format binary airspace: Access error (2)", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(activity.getBaseContext(), "Format binary airspace: Access error (1)", Toast.LENGTH_SHORT).show();
    		break;
    	default:
    		// Reached for any request code this fragment did not start, including results routed
    		// here from elsewhere.
    		Toast.makeText(activity.getBaseContext(), "Unknown activity request", Toast.LENGTH_SHORT).show();
    		break;
    	}
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// The application context is used for the adapter's inflater and for the USB permission
		// PendingIntent.
		appContext = getActivity().getApplicationContext();
		// The adapter exists before onStart sets taskFragment, so until then getCount returns 0.
		adapter = new AirspaceAdapter(appContext);
		setListAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.airspace_activity, container, false);
	    statusText = v.findViewById(R.id.airspace_text_status);
	    productText = v.findViewById(R.id.airspace_text_product);
	    nameText = v.findViewById(R.id.airspace_text_name);
	    return v;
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
	public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// The tag check keeps repeated long presses from stacking a second edit dialog.
		if (fm.findFragmentByTag("dlg_airspace_edit") == null) {
			Airspace src = taskFragment.getEntry(position);
			// The dialog gets the entry formatted as OpenAir text plus its row; the edited text
			// comes back through importAirspace with the same position.
			AirspaceEditDialog.newInstance(decodedTextCallback(), src.name, RouteEncoder.formatAirspace(src), position).show(ft, "dlg_airspace_edit");
	   		
		}
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// The first tap marks a row. A tap on another row opens the range action menu. A tap on
		// the marked row clears the mark and toggles the row if it came quickly. For example,
		// tapping row 3 at 1000 ms and again at 1200 ms gives 200 < 300, so the row toggles; a
		// second tap at 1500 ms only clears the mark.
		long clickTime = System.currentTimeMillis();
		
		if (selectedPosition >= 0)
			if (position != selectedPosition) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The tag check stops a second menu opening. The tapped row is passed along so
				// applyListAction can form the range with selectedPosition.
				if (fm.findFragmentByTag("dlg_airspace_list_operation") == null)
					ListChoiceDialog.newInstance(markMenuItems, "Airspace list action", listOperationCallback(), position).show(ft, "dlg_airspace_list_operation"); 
				// Returns without redrawing; the mark stays until applyListAction clears it.
				return;
			} else {
				if ((clickTime - lastClickTime) < 300)
					setAirspacesEnabled(position, position, (taskFragment.getEntry(position).state == 0) ? 1 : 0);
				nameText.setText("");
				selectedPosition = -1;
				lastClickTime = 0;
			}
		else {
			selectedPosition = position;
			nameText.setText(taskFragment.getEntry(position).name);
			lastClickTime = clickTime;
		}
		adapter.notifyDataSetChanged();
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
	
	@Override
	public void onStart() {
	    super.onStart();

	    // Stored in a static field that the private handlers and onActivityResult use for toasts
	    // and task construction.
	    activity = (GpsDump)getActivity();
	    taskFragment = activity.getTaskFragment();
	    settings = taskFragment.getTracker();
	    
		// Every start clears any mark left from before.
		selectedPosition = -1;
		lastClickTime = 0;
	    bindButtons();
	    updateButtonLabels();
	    productText.setText(settings.productLabel);
	    statusText.setText(settings.statusLabel);
	    nameText.setText(getString(R.string.airspace_text_name));
	    getListView().setOnItemLongClickListener(this);
	    adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		// Saves labels, mode and counters back, so they reappear when onStart reads them again.
		taskFragment.setTracker(settings);
	    super.onStop();
	}

	//=====================
	// Private methods
	//=====================
	
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * The filter dialog returns the chosen counters and a merge flag into loadAirspaceFile.
	 */
	private AirspaceFilterListener filterCallback() {
		return this::loadAirspaceFile;
	}
	
	/**
	 * The edit dialog returns the edited OpenAir text and its row into importAirspace.
	 */
	private ResultCallback decodedTextCallback() {
		return this::importAirspace;
	}
	
	/**
	 * The Bluetooth dialog returns the chosen device and the action code given to newInstance (3
	 * to read, 4 to write).
	 */
	private DeviceFoundListener bluetoothDeviceCallback() {
		return this::onBluetoothDeviceSelected;
	}
	
	/**
	 * The range menu returns the chosen item index and the tapped row.
	 */
	private GpsCallback listOperationCallback() {
		return this::applyListAction;
	}

	/**
	 * Runs AirspaceFilterTask over the current entries. The counters are stored in settings first,
	 * so the filter dialog shows them next time even if the task fails to start.
	 */
	private void loadAirspaceFile(Counters counters, boolean merge) {
    	if (taskFragment.hasActiveTask()) {
    		showBusyToast(taskFragment.getActiveTaskName());
    		return;
    	}
    	settings.counters = counters;
    	if (taskFragment.getEntryCount() != 0)
    		try {
    	    	AirspaceFilterTask filter = new AirspaceFilterTask(
    	    			activity, getString(R.string.frag_airspace), taskFragment.getEntries(),
    	    			counters, merge); 
    	    	taskFragment.setActiveTask(filter);
    	    	filter.execute(0);		
    		} catch(IllegalStateException exc) {
    			Toast.makeText(activity.getBaseContext(), "Unable to start task. Screen may have\nbeen rotated. Please try again.", Toast.LENGTH_SHORT).show();
    		}
    	else
    		Toast.makeText(activity.getBaseContext(), "Empty airspace list", Toast.LENGTH_SHORT).show();
    }

	private void onBluetoothDeviceSelected(BluetoothDevice selectedDevice, int action) {
		Toast toast;
	    BluetoothTask task;

	    // A null device, such as one from a dismissed picker, does nothing.
	    if (selectedDevice == null)
	    	return;
	    // From Android 12 (API S) BLUETOOTH_CONNECT is a runtime permission, and getName below
	    // needs it.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
	    		&& ContextCompat.checkSelfPermission(activity.getBaseContext(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(activity.getBaseContext(), "No BT permission", Toast.LENGTH_SHORT).show();
			return;
	    }
	    // Only devices whose name contains "Digifly Air" start a task; any other name gets the
	    // unsupported toast with that name appended.
	    if ((selectedDevice.getName() != null) && selectedDevice.getName().contains("Digifly Air"))
			try {
				// Action 3 reads from the device. Action 4 sends selectedAirspaces, which the
				// caller must have filled.
				switch (action) {
				case 3:
					task = new BluetoothTask(activity, getString(R.string.frag_airspace), 
							3, 2,
							null, null, null, null);
					taskFragment.setActiveTask(task);
					task.execute(0);
					break;
				case 4:
					task = new BluetoothTask(activity, getString(R.string.frag_airspace), 
							4, 2,
							null, null, selectedAirspaces, null);
					taskFragment.setActiveTask(task);
					task.execute(0);
					break;
				default:
					// Any other action returns silently, with no task and no toast.
					return;
				}
				// The device is handed to the task after execute has been called on it.
				task.setBluetoothDevice(selectedDevice);
				return;
			} catch(IllegalStateException exc) {
				toast = Toast.makeText(activity.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT);
			}
		else
			toast = Toast.makeText(activity.getBaseContext(),
    				getString(R.string.bluetooth_usupported_device) + " (" + selectedDevice.getName() + ")", Toast.LENGTH_SHORT);
        toast.show();
	}
	
	private static void onCancelClick(DialogInterface dialog, int which) {
	}
	
	private void readFromGps(int whichDevice, int gpsType) {
		
		// whichDevice is the index picked from gpsTypeNames.
		if (whichDevice == 0) {
	 		BluetoothDeviceDialog dlg = BluetoothDeviceDialog.newInstance(bluetoothDeviceCallback(), 3);
	 		dlg.show(getFragmentManager(), "dlg_select_bt");	      
		} else if (whichDevice == 1) {
		    
			ArrayList<UsbDevice> otgDevs;
			UsbManager usbMgr = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
			
			if (usbMgr != null) {
				HashMap<String, UsbDevice> deviceList = usbMgr.getDeviceList();
				if (deviceList.size() != 0) {
		 			Iterator<UsbDevice> deviceIter = deviceList.values().iterator();
		 			otgDevs = new ArrayList<>();
		 			while (deviceIter.hasNext()) {
		 				UsbDevice dev = deviceIter.next();
			    		// Keeps only devices whose vendor and product IDs UsbGpsChips reports as a
			    		// supported serial chip.
			    		if (UsbGpsChips.isSupportedSerial(dev.getVendorId(), dev.getProductId()))
			    			otgDevs.add(dev);
		 			}
			    	if (otgDevs.size() != 0) {
			    		// Picks the device whose name yields the highest number. nLast starts at
			    		// -1, so any number from 0 up wins; if none parses above -1, ndx stays 0.
			    		// For example, numbers 2 and 5 select the second device.
			    		int nLast = -1, ndx = 0;

                        for (int i = 0; i < otgDevs.size(); i++) {
							int nDev = UsbGpsChips.parseUsbDeviceNumber(otgDevs.get(i).getDeviceName());
			 				if (nDev > nLast) {
			 					nLast = nDev;
			 					ndx = i;
			 				}
			 			}
                        try {
							// The task is started first and USB permission is requested after it.
							// The grant comes back as the USB_PERMISSION broadcast with
							// USB_ACTION_CMD 1.
							GpsTransferTask dcr = new GpsTransferTask(
									activity, getString(R.string.frag_airspace), 3, otgDevs.get(ndx), 
									null, null, null, null);
							taskFragment.setActiveTask(dcr);
							dcr.execute(0);
			                Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
							intent.putExtra("USB_ACTION_CMD", 1);
			                int requestCode = 0;
							PendingIntent mPermissionIntent = PendingIntent.getBroadcast(appContext, 
									requestCode, intent, PendingIntent.FLAG_IMMUTABLE); 
							usbMgr.requestPermission(otgDevs.get(ndx), mPermissionIntent);
			    		} catch(IllegalStateException exc) {
			    			Toast.makeText(activity.getBaseContext(), 
			    					"Unable to start task. Screen may have\nbeen rotated. Please try again.", Toast.LENGTH_SHORT).show();
			    		}
			    	} else
			    		Toast.makeText(activity.getBaseContext(), "No USB device for selected GPS found", Toast.LENGTH_SHORT).show();
				} else
			    	Toast.makeText(activity.getBaseContext(), "No USB device detected", Toast.LENGTH_SHORT).show();
			} else
		    	Toast.makeText(activity.getBaseContext(), "No USB manager", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mirrors readFromGps with action 4, passing selectedAirspaces to the task; callers fill that
	 * list before the GPS type dialog opens.
	 */
	private void writeToGps(int whichDevice, int gpsType) {
		
		if (whichDevice == 0) {
	 		BluetoothDeviceDialog dlg = BluetoothDeviceDialog.newInstance(bluetoothDeviceCallback(), 4);
	 		dlg.show(getFragmentManager(), "dlg_select_bt");
		} else if (whichDevice == 1) {
		    
			ArrayList<UsbDevice> otgDevs;
			UsbManager usbMgr = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
			
			if (usbMgr != null) {
				HashMap<String, UsbDevice> deviceList = usbMgr.getDeviceList();
				if (deviceList.size() != 0) {
					Iterator<UsbDevice> deviceIter = deviceList.values().iterator();
		 			otgDevs = new ArrayList<UsbDevice>();
		 			while (deviceIter.hasNext()) {
		 				UsbDevice dev = deviceIter.next();
			    		if (UsbGpsChips.isSupportedSerial(dev.getVendorId(), dev.getProductId()))
			    			otgDevs.add(dev);
		 			}
			    	if (otgDevs.size() != 0) {
			    		// Same rule as in readFromGps: the supported device with the highest
			    		// parsed number is used, or the first if none parses above -1.
			    		int nLast = -1, ndx = 0;
			    		
			    		for (int i = 0; i < otgDevs.size(); i++) {
							int nDev = UsbGpsChips.parseUsbDeviceNumber(otgDevs.get(i).getDeviceName());
			 				if (nDev > nLast) {
			 					nLast = nDev;
			 					ndx = i;
			 				}
			 			}
			    		try {
							GpsTransferTask dcr = new GpsTransferTask(
									activity, getString(R.string.frag_airspace), 4, otgDevs.get(ndx), 
									null, null, selectedAirspaces, null);
							taskFragment.setActiveTask(dcr);
							dcr.execute(0);
							
			                Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
							intent.putExtra("USB_ACTION_CMD", 1);
			                int requestCode = 0;
			                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(appContext, 
									requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
			                usbMgr.requestPermission(otgDevs.get(ndx), mPermissionIntent);
			    		} catch(IllegalStateException exc) {
			    			Toast.makeText(activity.getBaseContext(), 
			    					"Unable to start task. Screen may have\nbeen rotated. Please try again.", Toast.LENGTH_SHORT).show();
			    		}
			    	} else
			    		Toast.makeText(activity.getBaseContext(), "No USB device for selected GPS found", Toast.LENGTH_SHORT).show();
				} else
			    	Toast.makeText(activity.getBaseContext(), "No USB device detected", Toast.LENGTH_SHORT).show();
			} else
		    	Toast.makeText(activity.getBaseContext(), "No USB manager", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sets state on rows from to to, both inclusive, then recounts the whole list for the status
	 * line. For example, with 10 entries and rows 2 to 4 set to 1 and no other disabled rows, it
	 * shows "10 airspaces, 3 disabled". If from > to, as with 0 and -1 on an empty list, only the
	 * recount runs.
	 */
	private void setAirspacesEnabled(int from, int to, int state) {
		Airspace dat;
		int nAirspaces;
		
		for (int i = from; i <= to; i++)  {
			dat = taskFragment.getEntry(i);
			dat.state = state;
			taskFragment.setEntry(dat, i);
		}
		nAirspaces = taskFragment.getEntryCount();
		int nDisabled = 0;
		for (int i = 0; i < nAirspaces; i++)  {
			dat = taskFragment.getEntry(i);
			if (dat.state != 0)
				nDisabled ++;
		}	
	    // Locale.US keeps the digits ASCII whatever the device locale.
	    settings.statusLabel = String.format(Locale.US, "%d airspaces, %d disabled", nAirspaces, nDisabled);
		statusText.setText(settings.statusLabel);
	}

	/**
	 * args is the index picked from markMenuItems; a negative value, or no mark, leaves everything
	 * unchanged. The range is ordered so start <= end; for example, a mark on row 7 and a tap on
	 * row 3 gives rows 3 to 7.
	 */
	private void applyListAction(int args, int position) {
		int start, end;
		
		if ((args < 0) || (selectedPosition < 0)) 
			return;
		
    	if (position > selectedPosition) {
    		end = position;
    		start = selectedPosition;
    	} else {
    		end = selectedPosition;
    		start = position;
    	}
    	// The mark is cleared before the action, so the green highlight is gone on the redraw
    	// below.
    	selectedPosition = -1;
		
		switch (args) {
		case 0:
		case 1:
		    setAirspacesEnabled(start, end, (args == 0) ? 1 : 0);
		    break;
		case 2:
		case 3:
		case 4:
		case 5:
	    	if (!taskFragment.hasActiveTask()) {
				// Cases 2 to 5 copy the marked range, enabled or not, into selectedAirspaces
				// before any dialog opens.
				selectedAirspaces = new ArrayList<Airspace>();
				for (int i = start; i <= end; i++)
					selectedAirspaces.add(taskFragment.getEntry(i));
				if (args == 5) {
			 		ListChoiceDialog ldlg = ListChoiceDialog.newInstance(gpsTypeNames, "Select GPS type", writeTypeCallback(), 0);
			 		FragmentManager fm = getFragmentManager();
				    ldlg.show(fm, "dlg_select_gps"); 
				} else {
					Intent intent;
					// Defaults to 220, which covers case 4 (.gpx); cases 2 and 3 pick the two
					// OpenAir codes.
					int code = 220;
					
					switch (args) {
					case 2:
						code = 218; break;
					case 3:
						code = 219; break;
					}
					intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        intent.putExtra(Intent.EXTRA_TITLE, "airspace.txt");
			        startActivityForResult(intent, code);
				}
	    	} else
	    		showBusyToast(taskFragment.getActiveTaskName());
    		break;
		}
	    nameText.setText("");
 		adapter.notifyDataSetChanged();
    }
	
	private void showBusyToast(String msg) {
		// Names the running task so the user knows what blocks the request.
		Toast.makeText(activity.getBaseContext(), String.format("Busy with background task \"%s\"", msg), Toast.LENGTH_SHORT).show();
	}
	
	private GpsCallback writeTypeCallback() {
		return this::writeToGps;
	}
	
	/**
	 * Keeps only entries with state 0 and hands that list to setEntries. The mark is cleared
	 * because the row indexes shift.
	 */
	private void removeDisabledAirspaces(DialogInterface dialog, int which) {
	    Airspace airspace;
		
    	selectedPosition = -1;
		selectedAirspaces = new ArrayList<>();
		for (int i = 0; i < taskFragment.getEntryCount(); i++)  {
			airspace = taskFragment.getEntry(i);
			if (airspace.state == 0)
				selectedAirspaces.add(airspace);
		}
		taskFragment.setEntries(selectedAirspaces);
	    settings.statusLabel = String.format(Locale.US, "%d airspaces", selectedAirspaces.size());
		statusText.setText(settings.statusLabel);
	    nameText.setText("");
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * args is the index picked from airspaceMenuItems; position is unused by these cases.
	 */
	private void applyMenuAction(int args, int position) { 
		Intent intent;
		FragmentTransaction ft;
		
		switch(args) {
		case 0:
		case 1:
		case 2:
			if (!taskFragment.hasActiveTask()) {
				// Exports use only enabled entries, and an empty result stops with a toast before
				// any picker opens.
				selectedAirspaces = new ArrayList<Airspace>();
				for (int i = 0; i < taskFragment.getEntryCount(); i++) {
					Airspace airspace = taskFragment.getEntry(i);
					if (airspace.state == 0)
						selectedAirspaces.add(airspace);
				}
				if (selectedAirspaces.size() != 0) {
					// 0 maps to 218 and 1 to 219; case 2 keeps the default 220.
					int code = 220;
					switch (args) {
					case 0:
						code = 218; break;
					case 1:
						code = 219; break;
					}
					intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        intent.putExtra(Intent.EXTRA_TITLE, "airspace.txt");
			        startActivityForResult(intent, code);
				} else
		    		Toast.makeText(activity.getBaseContext(), "No enabled airspaces", Toast.LENGTH_SHORT).show();
			} else
	    		showBusyToast(taskFragment.getActiveTaskName());
			break;
	    case 3:	
	    	selectedPosition = -1;
		    // The range covers every row; on an empty list it is 0 to -1, so only the status line
		    // updates.
		    setAirspacesEnabled(0, taskFragment.getEntryCount() - 1, 0);
		    nameText.setText("");
    	   	adapter.notifyDataSetChanged();
	    	break;		    	
	    case 4:
	    	selectedPosition = -1;
		    setAirspacesEnabled(0, taskFragment.getEntryCount() - 1, 1);
		    nameText.setText("");
    	   	adapter.notifyDataSetChanged();
	    	break;
	    case 5:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Remove disabled Airspaces");
			// Removal happens only after OK in this confirmation dialog.
			builder.setPositiveButton("OK", this::removeDisabledAirspaces);
			builder.setNegativeButton("Cancel", AirspaceFragment::onCancelClick);
            Dialog dialog = builder.create();
            dialog.show();
			break;
        case 6:
    		ft = getFragmentManager().beginTransaction();
	    	if (getFragmentManager().findFragmentByTag("airspace_filter") == null) {
   		 		// The current mark is passed as is, and it may be -1.
   		 		AirspaceFilterDialog.newInstance(settings.counters, selectedPosition, filterCallback()).show(ft, "airspace_filter");
	    	}
        	break;
	    case 7:
	    	// Gathers enabled entries for the binary export. It has no empty or busy check of its
	    	// own; the busy check runs in onActivityResult for request 222.
	    	selectedAirspaces = new ArrayList<>();
	    	for (int i = 0; i < taskFragment.getEntryCount(); i++)  {
	    		Airspace airspace = taskFragment.getEntry(i);
	    		if (airspace.state == 0)
	    			selectedAirspaces.add(airspace);
	    	}
	    	intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.setType("*/*");
	        intent.putExtra(Intent.EXTRA_TITLE, "binary_ctr.dat");
	        startActivityForResult(intent, 222);
	        break;
	    // Check binary reads a chosen file through request 107, which is TrackFileLoader mode 4.
	    case 8:
	        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.setType("*/*");
	        startActivityForResult(intent, 107);
	        break;
		}
	}
	
	private void bindButtons() {
		// The buttons are found in the activity's view hierarchy, so the activity layout must
		// contain these IDs.
		Button btn = getActivity().findViewById(R.id.airspace_button_mode);
		btn.setOnClickListener(this::toggleMode);
		btn = getActivity().findViewById(R.id.airspace_button_read);
		btn.setOnClickListener(this::onReadClick);
		btn = getActivity().findViewById(R.id.airspace_button_write);
		btn.setOnClickListener(this::onWriteClick);
		btn = getActivity().findViewById(R.id.airspace_button_misc);
		btn.setOnClickListener(this::onMiscClick);
	}
	
	private void updateButtonLabels() {
	    // In GPS mode (count 1) the misc button becomes an abort button, matching what onMiscClick
	    // does.
	    if (settings.count == 1) {
			((Button)getActivity().findViewById(R.id.airspace_button_mode)).setText(getString(R.string.airspace_button_text_gps)); 
			((Button)getActivity().findViewById(R.id.airspace_button_misc)).setText(getString(R.string.airspace_button_text_abort));
	    } else {
			((Button)getActivity().findViewById(R.id.airspace_button_mode)).setText(getString(R.string.airspace_button_text_file));
			((Button)getActivity().findViewById(R.id.airspace_button_misc)).setText(getString(R.string.airspace_button_text_misc));
	    }
	}

	private GpsCallback actionMenuCallback() {
		return this::applyMenuAction;
	}
	
	private GpsCallback readTypeCallback() {
		return this::readFromGps;
	}
	
	/**
	 * Null text, as from a cancelled edit, does nothing. A non-empty group name is shown as a
	 * toast instead of applying the edit. Otherwise only the first parsed airspace replaces the
	 * row, and any further ones are dropped.
	 */
	private void importAirspace(int position, String openAirSrc) {
		if (openAirSrc != null) {
			AirspaceGroup airspaces = RouteEncoder.parseOpenAir(openAirSrc);
			
			if (airspaces.name.length() == 0)
				if (airspaces.airspaces.size() != 0) {
					taskFragment.setEntry(airspaces.airspaces.get(0), position);
					adapter.notifyDataSetChanged();
				} else
					Toast.makeText(activity.getBaseContext(), "No airspaces", Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(activity.getBaseContext(), airspaces.name, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void toggleMode(View view) {
		// Any value other than 1 becomes 1, so the mode always ends as 0 or 1.
		if (settings.count == 1)
			settings.count = 0;
		else
			settings.count = 1;
	    updateButtonLabels();
	}
	
	private void onReadClick(View view) {
		int code;
		Intent intent;
		
	    if (taskFragment.hasActiveTask()) {
	    	showBusyToast(taskFragment.getActiveTaskName());
	    	return;
	    }
	    // File mode opens a picker for request 102; GPS mode asks for the device type. Any other
	    // count does nothing.
	    switch(settings.count) {
	    case 0:  	    
			code = 102;
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.setType("*/*");
	        startActivityForResult(intent, code);
	        break;
	    case 1:
	 		ListChoiceDialog dlg = ListChoiceDialog.newInstance(gpsTypeNames, "Select GPS type", readTypeCallback(), 0);
			FragmentManager fm = getFragmentManager();
	    	dlg.show(fm, "dlg_select_gps");  
	    	break;
	    }
	}	

	private void onWriteClick(View view) {
	    Airspace airspace;
	    
	    // Writes only enabled entries. In file mode it always uses request 218, OpenAir with arcs.
	    if (!taskFragment.hasActiveTask()) {
	    	selectedAirspaces = new ArrayList<Airspace>();
	    	for (int i = 0; i < taskFragment.getEntryCount(); i++)  {
	    		airspace = taskFragment.getEntry(i);
	    		if (airspace.state == 0)
	    			selectedAirspaces.add(airspace);
	    	}
	        if (selectedAirspaces.size() != 0) {
			    switch(settings.count) {
	    	    case 1:
			 		ListChoiceDialog dlg = ListChoiceDialog.newInstance(gpsTypeNames, "Select GPS type", writeTypeCallback(), 0); 
					FragmentManager fm = getFragmentManager();
			    	dlg.show(fm, "dlg_select_gps");
		    		break;
			    case 0:
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			        intent.addCategory(Intent.CATEGORY_OPENABLE);
			        intent.setType("*/*");
			        intent.putExtra(Intent.EXTRA_TITLE, "airspace.txt");
			        startActivityForResult(intent, 218);
			        break;
			    } 
	        } else
	    		Toast.makeText(activity.getBaseContext(), "No enabled airspaces", Toast.LENGTH_SHORT).show();
	    } else
	    	showBusyToast(taskFragment.getActiveTaskName());
	}
	
	private void onMiscClick(View view) {
	   	FragmentManager fm;
	   	FragmentTransaction ft;

		// In GPS mode this aborts the running task, if there is one; otherwise it opens the
		// airspace action menu.
		if (settings.count == 1) {
            ProgressTask task = taskFragment.getActiveTask();
            if (task != null)
	    	    task.abort();
		} else {
	    	ft = getFragmentManager().beginTransaction();
	    	fm = getFragmentManager();
	    	if (fm.findFragmentByTag("dlg_ctr_actions") == null) {
		 		ListChoiceDialog dlg = ListChoiceDialog.newInstance(airspaceMenuItems, "Airspace actions", actionMenuCallback(), 0); 
		    	dlg.show(ft, "dlg_ctr_actions");
	    	}
		}
	}

	/**
	 * Accepts only "product" or "status". A null message or any other field ID is ignored. The
	 * text is also stored in settings, so onStart can restore it.
	 */
	public void setStatusField(String fieldId, String message) {
		if (fieldId != null) {
			TextView wrt = null;
			if (fieldId.compareTo("product") == 0) {
				if (message == null)
					return;
				settings.productLabel = message;
				wrt = productText;
			} else if (fieldId.compareTo("status") == 0) {
				if (message == null) 
					return;
				settings.statusLabel = message;
				wrt = statusText;
			} else
				return;
			wrt.setText(message);
		}
	}

	public void showDecoderNotice(String message) {
		// Shows the message in a modal dialog whose Ok button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Notice from decoder");
		builder.setMessage(message);
		builder.setPositiveButton("Ok", AirspaceFragment::dismissDialog); 
        Dialog dialog = builder.create();
        dialog.show();
	}
	
	public void refreshList() {
		// Redraws rows after entries change outside this fragment.
		adapter.notifyDataSetChanged();
	}

	// Keeps the buffer and asks for a target document to write it to
	public void saveBinary(byte[] buffer) {
		// The buffer stays in binaryBuffer until request 223 returns; the suggested name ends in
		// .txt, unlike the .dat used in case 7.
		if (buffer != null) {
			binaryBuffer = buffer;
			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.setType("*/*");
	        intent.putExtra(Intent.EXTRA_TITLE, "binary_ctr.txt");
	        startActivityForResult(intent, 223);
		} else
			Toast.makeText(activity.getBaseContext(), "Format binary: No file buffer", Toast.LENGTH_SHORT).show();
	}
	
	// Data array adapter
	private class AirspaceAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		AirspaceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Before onStart sets taskFragment the list reports no rows, so getView is not asked
			// for any.
			return (taskFragment == null) ? 0 : taskFragment.getEntryCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Airspace; rows read entries straight from the
			// TaskFragment.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowViews myViews;
			int color;
			
			Airspace src = taskFragment.getEntry(position);
	        // New rows cache their four TextViews in a RowViews tag, and recycled rows reuse them
	        // instead of searching again.
	        if (convertView == null) {
                convertView = inflater.inflate(R.layout.airspace_list_row, parent, false);
                myViews = new RowViews();
                
		        myViews.typeText = convertView.findViewById(R.id.airspace_list_row_type);
		        myViews.rowNameText = convertView.findViewById(R.id.airspace_list_row_name);
		        myViews.floorText = convertView.findViewById(R.id.airspace_list_row_floor);
		        myViews.ceilingText = convertView.findViewById(R.id.airspace_list_row_ceiling);
		        convertView.setTag(myViews);
	        } else 
	            myViews = (RowViews) convertView.getTag();
	        // The marked row is green; otherwise disabled rows (nonzero state) are red and enabled
	        // rows white.
	        if (position == selectedPosition)
	        	color = Color.GREEN;
	        else
		        color = (src.state != 0) ? Color.RED : Color.WHITE; 
	        myViews.typeText.setText(src.airspaceClass);
	        myViews.rowNameText.setText(src.name);
	        myViews.floorText.setText(src.floorText);
	        myViews.ceilingText.setText(src.ceilingText);
	        myViews.typeText.setTextColor(color);
	        myViews.rowNameText.setTextColor(color);
	        myViews.floorText.setTextColor(color);
	        myViews.ceilingText.setTextColor(color);

	        return convertView;
		}
		
		/**
		 * View holder kept in each row's tag.
		 */
		class RowViews {
			TextView typeText;
			TextView rowNameText;
			TextView floorText;
			TextView ceilingText;
		}
	}
}
