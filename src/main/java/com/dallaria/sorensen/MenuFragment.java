/*
 * Shows a fixed menu of tools. Tapping a row opens a dialog, lists attached USB devices or paired
 * Bluetooth devices, opens the preferences screen, or shows two test toasts. The host activity is
 * kept in a static field set when the fragment starts, and the click handlers and the USB callback
 * read it, so they depend on onStart having run. Choosing a USB entry hands its position to a
 * callback that fetches the device list again and asks the system for permission to use that
 * device. Bluetooth names reach a nested dialog through a static array set just before it is
 * shown.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class MenuFragment extends ListFragment {
	
	/**
	 * Set in onStart and shared by all instances; the handlers below use it for context and for
	 * the Bluetooth adapter.
	 */
	private static GpsDump gpsActivity;
	/**
	 * Order matters: onListItemClick selects by row id, which for this ArrayAdapter equals the
	 * position, so id 0 is About and id 7, Test, falls to the final else.
	 */
	private static String []menuItems = {
		"About GpsDump",
		"Calculate distance",
		"Convert coordinates",
		"Coordinate input formats",		
		"Enumerate USB",
		"Enumerate BT",
		"Preferences",
		"Test"
	};

    /**
     * Builds the callback handed to the USB choice dialog; index is the chosen row, and a negative
     * index ends without any action.
     */
    private GpsCallback usbPermissionCallback() {
    	return new GpsCallback() {
			@Override
			public void onPairChanged(int index, int userCode) {
				if (index < 0)
					return;
				UsbManager usbManager = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
				if (usbManager == null) {
					Toast.makeText(gpsActivity.getBaseContext(), "No USB manager", Toast.LENGTH_SHORT).show();
					return;
				}
				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				if (deviceList == null) {
					Toast.makeText(gpsActivity.getBaseContext(), "No USB device list", Toast.LENGTH_SHORT).show();
					return;
				}
				if (index >= deviceList.size()) {
					Toast.makeText(gpsActivity.getBaseContext(), "Bad device index", Toast.LENGTH_SHORT).show();
					return;
				}
				// The device is found by walking the map values to the same position. It therefore
				// matches the chosen row only while the attached devices and their iteration order
				// are as they were when the list was built. For index 2, the third value is taken.
				int n = 0;
				for (UsbDevice device : deviceList.values()) {
					if (n++ == index) {
						Intent intent = new Intent("com.dallaria.sorensen.USB_PERMISSION");
						intent.putExtra("USB_ACTION_CMD", 2);
				        // The system replies by sending this broadcast with the action set above,
				        // so the reply goes to whichever receiver listens for that action.
				        PendingIntent permissionIntent = PendingIntent.getBroadcast(gpsActivity.getApplicationContext(), 
				        		0, intent, PendingIntent.FLAG_IMMUTABLE);
						usbManager.requestPermission(device, permissionIntent);
						break;
					}
				}
			}
    	};
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
     
        // Populate list with our static array of titles.
        setListAdapter(new ArrayAdapter<String>(getActivity(), 
                android.R.layout.simple_list_item_1, menuItems));
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	DialogFragment dlg;
    	FragmentTransaction ft;
    	String tag;

    	if (id == 0) {
    		tag = "misc_about_gpsdump";
    		ft = getFragmentManager().beginTransaction();
    		// Ignores the tap if a dialog with this tag is already attached, so a double tap does
    		// not stack two copies; the other dialogs use the same check.
    		if (getFragmentManager().findFragmentByTag(tag) != null)
    			return;
    		dlg = AboutDialogFragment.newInstance();
    		dlg.show(ft, tag);
    	}
    	else if (id == 1) {
    		tag = "misc_calculate_dist";
    		ft = getFragmentManager().beginTransaction();
    		if (getFragmentManager().findFragmentByTag(tag) != null)
    			return;
    		dlg = DistanceDialog.newInstance();
    		dlg.show(ft, tag);
    	}
    	else if (id == 2) {
    		tag = "misc_convert_pos";
    		ft = getFragmentManager().beginTransaction();
    		if (getFragmentManager().findFragmentByTag(tag) != null)
    			return;
    		dlg = CoordinateConvertDialog.newInstance();
    		dlg.show(ft, tag);
    	}
    	else if (id == 3) {
    		tag = "misc_pos_input_formats";
    		ft = getFragmentManager().beginTransaction();
    		if (getFragmentManager().findFragmentByTag(tag) != null)
    			return;
    		dlg = InputFormatsDialog.newInstance();
    		dlg.show(ft, tag);
    	}
    	else if (id == 4) {
    		UsbManager usbManager = (UsbManager)getActivity().getSystemService(Context.USB_SERVICE);
			if (usbManager == null) {
				Toast.makeText(gpsActivity.getBaseContext(), "No USB manager", Toast.LENGTH_SHORT).show();
				return;
			}
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (deviceList == null) {
				Toast.makeText(gpsActivity.getBaseContext(), "No USB device list", Toast.LENGTH_SHORT).show();
				return;
			}
			if (deviceList.size() == 0) {
				Toast.makeText(gpsActivity.getBaseContext(), "No USB device detected", Toast.LENGTH_SHORT).show();
				return;
			}
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			ArrayList<CharSequence> list = new ArrayList<CharSequence>();
			while (deviceIterator.hasNext()) {
    			UsbDevice device = deviceIterator.next();
    			int vendorId = device.getVendorId();
    			int productId = device.getProductId();
    			// A null description is shown as Unknown in the entry text.
    			String chipName = UsbGpsChips.describeChip(vendorId, productId);
    			list.add(String.format(Locale.US, "%s\nVID %d, PID %d\n%s", device.getDeviceName(), 
    					vendorId, productId, chipName != null ? chipName : "Unknown"));
			}
			CharSequence []items = new CharSequence[list.size()];
			items = list.toArray(items);
    		// Rows in this dialog follow the map's value order, which the permission callback
    		// repeats when it resolves the chosen index.
    		ListChoiceDialog.newInstance(items, "Select USB interface", usbPermissionCallback(), 0)
    				.show(getFragmentManager(), "dlg_select_usb_device");
    	}
    	else if (id == 5) {
    		if (gpsActivity.getBluetoothAdapter() == null) {
    			Toast.makeText(gpsActivity.getBaseContext(), "Could not get BluetoothAdapter", 
    					Toast.LENGTH_SHORT).show();
    			return;
    		}
            // On Android 12 (API level S) and later, listing bonded devices needs the
            // BLUETOOTH_CONNECT runtime permission; without it the handler stops here and does not
            // request it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            		&& ContextCompat.checkSelfPermission(gpsActivity.getBaseContext(), 
            		Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            	Toast.makeText(gpsActivity.getBaseContext(), "No BT permission", Toast.LENGTH_SHORT).show();
            	return;
            }    		
    		Set<BluetoothDevice> pairedDevices = gpsActivity.getBluetoothAdapter().getBondedDevices();
    		if (pairedDevices.size() <= 0) {
    			Toast.makeText(gpsActivity.getBaseContext(), "No paired BT devices listed", 
    					Toast.LENGTH_SHORT).show();
    			return;
    		}

    		BluetoothDevice[] bonded = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
    		int k = bonded.length;
    		if (k <= 0) {
    			Toast.makeText(gpsActivity.getBaseContext(), "No paired BT devices", 
    					Toast.LENGTH_SHORT).show();
    			return;
    		}

    		CharSequence []cs = new CharSequence[k];
    		for (int i=0; i<k; i++)
    			cs[i] = bonded[i].getName();
    		
    		tag = "dlg_show_bt_list";
    		ft = getFragmentManager().beginTransaction();
    		if (getFragmentManager().findFragmentByTag(tag) != null)
    			return;
    		dlg = BluetoothListDialog.newInstance(cs);
    		dlg.show(ft, tag);
    	}
    	else if (id == 6) {
    		startActivity(new Intent(getActivity().getBaseContext(), Preferences.class));
    	}
    	else {
    		Toast.makeText(getActivity().getBaseContext(), 
    				String.format(Locale.US, "%d", System.currentTimeMillis()/1000), 
    				Toast.LENGTH_SHORT).show();
    		Toast.makeText(getActivity().getBaseContext(), 
    				Environment.getExternalStorageDirectory().getPath(), 
    				Toast.LENGTH_SHORT).show();
    	}
    }  
    
	@Override
    public void onStart() {
		// Stored before super.onStart so it is in place before any click can arrive; the cast
		// requires the host activity to be a GpsDump.
		gpsActivity = (GpsDump)getActivity();
		super.onStart();
	}
	
	public static class BluetoothListDialog extends DialogFragment { 
		
		/**
		 * Static, so newInstance sets it for the next dialog, and a dialog rebuilt by the system
		 * shows whatever list was stored last.
		 */
		static CharSequence []items;
		
		public static BluetoothListDialog newInstance(CharSequence []itemList) {
			BluetoothListDialog f = new BluetoothListDialog();
			items = itemList;
			return f;
		}
		
		private void onOkClicked(DialogInterface dialog, int whichButton) {
			dismiss();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {        		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		
    		// Not cancelable, so back and outside taps do not close it and Ok is the only exit;
    		// the items get no click listener.
    		builder.setCancelable(false).
    			setTitle("Paired BT devices").
    			setItems(items, null).
    			setPositiveButton("Ok", (dialog, whichButton) -> onOkClicked(dialog, whichButton));
    		AlertDialog dlg = builder.create();
    		
    		return dlg;
    	}
	}
}
