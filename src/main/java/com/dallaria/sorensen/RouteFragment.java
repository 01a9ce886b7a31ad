/*
 * Runs the route-planning screen: a list of route points with buttons to add, delete and reorder
 * points, and a menu of file, USB and Bluetooth route actions. Every handler reads and changes the
 * plan through the shared TaskFragment (routeManager), then calls recalcDistances and
 * notifyDataSetChanged so the list redraws from the plan. Long-running work is handed to a task
 * object that is registered with setActiveTask before execute, and a new file action is refused
 * while one is active. onCreate must run before onStart, and onStart before any handler, because
 * these callbacks fill the static fields the handlers use. Dialog results come back through small
 * lambdas built by the wrapper methods near the end.
 */
package com.dallaria.sorensen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.PendingIntent;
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
 * Fragment for interactive route planning.
 */
public class RouteFragment extends ListFragment implements AdapterView.OnItemLongClickListener
{
	/**
	 * The order must match onNameModeChosen: dialog index 0 becomes "ID", 1 becomes "Name", 2
	 * becomes "Merge".
	 */
	private static final CharSequence [] nameUploadChoices = {
		"Prefer waypoint ID",
		"Prefer waypoint name",
		"Merge ID and name" };
	static final String [] sectorTypes = {"IN", "OUT", "ANY" };
	static String [] entryExitModes = {"Enter", "Exit", "Enter or exit" };
	/**
	 * Indexed by RoutePoint.mode in the list rows, so a point's mode must be 0 to 2.
	 */
	static String [] crossModes = {"Enter", "Exit", "Cross" };
	/**
	 * Indexed by RoutePoint.role in the list rows, so a role must be 0 to 5. The role numbers
	 * tested in validateRoute follow this order: 2 is "SSS", 3 is "ESS", and 4 and 5 are the two
	 * goal codes.
	 */
	static final String [] typeCodes = {"TO", "TP", "SSS", "ESS", "GCY", "GLN" };
	static String [] typeNames = {"Takeoff", "Turnpoint", "Start SS", "End SS", "Goal sylinder", "Goal line" };
	/**
	 * Static and shared by every instance of this fragment. onStart sets it from the hosting
	 * GpsDump activity, so it stays null until the first onStart.
	 */
	private static TaskFragment routeManager;
	private static GpsDump gpsDump;
	private static BaseAdapter listAdapter;
	/**
	 * Index of the highlighted row, which is the insertion or edit position passed to
	 * WaypointEditDialog. Handlers keep it within the plan's size; it is 0 when the plan is empty.
	 */
	int selectedIndex;
	private TextView statusView;
	private TextView productView;
	private TextView nameView;
	private static FragmentManager fragmentManager;
	/**
	 * Application context from onCreate. It is used for the preferences, the adapter and the USB
	 * permission PendingIntent.
	 */
	private Context context;
	/**
	 * Preference value read in onStart. The literal "Ask" makes onRouteActionChosen show a choice
	 * dialog; any other value is passed on unchanged as the name upload mode.
	 */
	private static String uploadChoice;
	// Backup of the status and product labels.
	private TaskFragment.LabelPair statusHolder;

	/**
	 * Positive button of the "Clear route" confirmation. Selection goes back to 0 because the
	 * reset plan may have no points.
	 */
	private void clearRouteConfirmed(DialogInterface dialog, int which) {
		routeManager.resetPlan();
		// No route, no distance info.
		nameView.setText(R.string.route_info_no_route);
		selectedIndex = 0;
		listAdapter.notifyDataSetChanged();
	}

	private static void ignoreClick(DialogInterface dialog, int which) {

	}

	/**
	 * Entry point for the misc actions dialog; index is the row picked. Rows 5 and 12 are sent
	 * through the name-mode dialog first when the preference says "Ask", and the row number
	 * travels as the dialog's extra argument.
	 */
	private void onRouteActionChosen(int index, int tmp) {
		// If there is no active task, fall through.
		if (!routeManager.hasActiveTask()) {
			// If user asked to be asked for the name upload mode,
			// put up a choice dialog.

			if ((index == 5 || (index == 12)) &&
					(uploadChoice.compareTo("Ask") == 0)) {
					// The index passed here comes back as the second argument of onNameModeChosen,
					// so the original action is resumed once a mode is picked.
					ListChoiceDialog.newInstance(nameUploadChoices,
											 "Name upload actions",
											 nameModeCallback(),
											 index).show(fragmentManager,
														 "dlg_select_name_upload");
					return;
			}

			// Without asking, the stored preference string itself becomes the name upload mode.
			performRouteAction(index, uploadChoice);
		} else {
			// Only one background task at a time; the user just sees the name of the one running.
			showBusyMessage(routeManager.getActiveTaskName());
		}
	}

	/**
	 * Initiate an asynchronous background task for communication with a Bluetooth device.
	 * @param btDevice Bluetooth device.
	 * @see DeviceFoundListener
	 */
	private void connectBluetoothDevice(BluetoothDevice btDevice, int taskCode) {
		// A null device means nothing was picked, so the method returns silently.
		if (btDevice != null) {
			// On API 31 and later, BLUETOOTH_CONNECT must be granted before device names can be
			// read, so the method stops early without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(gpsDump.getBaseContext(),
										   Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(gpsDump.getBaseContext(), "No BT permission", Toast.LENGTH_SHORT).show();
				return;
			}

			// Otherwise, setup the connection to the bluetooth device
			// We only support Digifly Air
			String deviceName = btDevice.getName();
			// Only devices whose name contains this exact string are accepted; a null name falls
			// through to the unsupported-device toast.
			if (deviceName != null && deviceName.contains("Digifly Air")) {
				try {
					BluetoothTask btTask = null;
					// Device type 2 is the Digifly Air
					if (taskCode == 11) {
						// taskCode 11 starts a task with no plan attached. taskCode 10 is the same
						// call but also passes the current plan. In both the fourth argument is 2,
						// the device-type value this code always uses.
						btTask = new BluetoothTask(gpsDump, getString(R.string.frag_route),
												   11,
												   2,
												   null, null, null, null);
						routeManager.setActiveTask(btTask);
						btTask.execute(0);
					} else if (taskCode == 10) {
						btTask = new BluetoothTask(gpsDump, getString(R.string.frag_route),
												   10,
												   2,
												   null, null, null, routeManager.getPlan());
						routeManager.setActiveTask(btTask);
						btTask.execute(0);
					} else {
						return;
					}
					// The device is attached after execute has been called, so the task itself
					// must not need it at construction time. Any taskCode other than 10 or 11
					// returns before this line.
					btTask.setBluetoothDevice(btDevice);
				} catch (IllegalStateException ise) {
					Toast.makeText(gpsDump.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(gpsDump.getBaseContext(),
							   getString(R.string.bluetooth_usupported_device) +
							   " (" + deviceName + ")",
							   Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handle user interaction with the route point list.
	 */
	private void advanceSelection(boolean finished) {
		// A true flag moves the highlight one row down, for example from 2 to 3. A plan with
		// exactly one point always pins the highlight to 0.
		if (finished) {
			// The 1 point route is a degenerate case.
		    selectedIndex = (routeManager.getPlanPointCount() == 1) ? 0 : selectedIndex + 1;
		}
		recalcDistances();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Passes the route chosen in the route list dialog to the active task.
	 */
	private static void forwardTrackPoint(int trackIndex, int trackFormat) {
		// Only the route index is forwarded; the task's selectRoute decides what to do with it.
		if (routeManager.hasActiveTask()) {
			ProgressTask activeTask = routeManager.getActiveTask();
			// The chosen route index reaches the task through selectRoute.
			if (activeTask != null)
			    activeTask.selectRoute(trackIndex);
		}
	}

	/**
	 * Callback for the name upload mode choice.
	 */
	private void onNameModeChosen(int index, int choice) {
		// An index outside 0 to 2, such as a cancelled dialog, drops the action without running
		// it.
		String s = null;
		if (index == 0) {
			s = "ID";
		} else if (index == 1) {
			s = "Name";
		} else if (index == 2) {
			s = "Merge";
		} else {
			return;
		}

		performRouteAction(choice, s);
    }


	/**
	 * Applies the route set up in the route setup dialog.
	 */
	private void onRouteSelected(Route route) {
		// Show summary info
		nameView.setText(route.name);

		// The second argument is true here; the merge rules themselves are in TaskFragment.
		// Distances are recomputed afterwards because points may have been added or changed.
		routeManager.mergePlan(route, true);
		recalcDistances();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles a click on the new route point button.
	 * @param caller The clicked button.
	 */
	private void onNewRouteClicked(View caller)
	{
		// Adding a point needs at least one known waypoint to pick from; otherwise only a toast is
		// shown.
		if (routeManager.getWaypointCount() != 0) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag("dlg_edit_route");

			// The tag check stops a second edit dialog from opening on a quick double tap. The
			// final true marks the dialog as creating a new point at selectedIndex.
			if (prev == null)
				WaypointEditDialog.newInstance(editCallback(),
											   routeManager.getPlan(),
										       routeManager.getWaypointList(),
										       selectedIndex, true).show(ft, "dlg_edit_route");
		} else {
			Toast.makeText(gpsDump.getBaseContext(), getString(R.string.route_info_no_wpt_list), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles a click on the delete point of the selected item.
	 * @param caller The clicked button.
	 */
	private void onDeleteClicked(View caller)
	{
		// After removal the highlight is clamped. For example, with 3 points and row 2 selected,
		// deleting leaves 2 points and the highlight moves to row 1. With 0 points left it resets
		// to 0.
		if (selectedIndex >= 0) {
			routeManager.removePlanPoint(selectedIndex);
			int remainingWpts = routeManager.getPlanPointCount();
			if (remainingWpts == 0)
				selectedIndex = 0;
			else if (remainingWpts <= selectedIndex)
					  selectedIndex = remainingWpts - 1;
			recalcDistances();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Moves the selected item one step up.
	 */
	private void onMoveUpClicked(View caller) {
		// Row 0 cannot move up. Moving the point above down by one is how the selected point moves
		// up, and the highlight follows it.
		if (selectedIndex > 0) {
			routeManager.moveRoutePointDown(selectedIndex - 1);
			--selectedIndex;
			recalcDistances();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Moves the selected item one step down.
	 */
	private void onMoveDownClicked(View caller) {
		// The last row cannot move down; for a 4-point plan only rows 0 to 2 qualify.
		if (selectedIndex >= 0 &&
			selectedIndex < routeManager.getPlanPointCount() - 1) {
			routeManager.moveRoutePointDown(selectedIndex);
			++selectedIndex;
			recalcDistances();
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Pops up the misc task dialog.
	 */
	private void onMiscClicked(View caller) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// The position of each label in this array is the action index given to
		// onRouteActionChosen and performRouteAction, so reordering it changes which action each
		// row runs.
		if (fragmentManager.findFragmentByTag("dlg_route_actions") == null)
			ListChoiceDialog.newInstance(new CharSequence [] {
					getString(R.string.route_cmd_read_route_file_dgr),
					getString(R.string.route_cmd_read_route_file_xctrack),
					getString(R.string.route_cmd_read_route_file_wpts),
					getString(R.string.route_cmd_write_route_file),
					getString(R.string.route_cmd_send_route_to_digifly),
					getString(R.string.route_cmd_send_route_to_syride),
					getString(R.string.route_cmd_send_route_to_flytec),
					getString(R.string.route_cmd_clear_route),
					getString(R.string.route_cmd_read_syride_waypoints),
					getString(R.string.route_cmd_read_flytec_waypoints),
					getString(R.string.route_cmd_read_syride_route),
					getString(R.string.route_cmd_read_digifly_route) },
				getString(R.string.route_cmd_dialog_heading),
				routeActionCallback(), 0).show(ft, "dlg_route_actions");
	}

	private void onRouteNameClicked(View caller) {
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// The setup dialog edits the current plan; its result comes back through onRouteSelected.
		if (fragmentManager.findFragmentByTag("dlg_edit_route_setup") == null)
			RouteSetupDialog.newInstance(routeNameCallback(),
										 routeManager.getPlan()).show(ft,"dlg_edit_route_setup");
	}

    private static void dismissNotice(DialogInterface dialog, int which) {
		dialog.dismiss();
    }

    private static void dismissUploadWarning(DialogInterface dialog, int which) {
		dialog.dismiss();
    }

    /**
     * "Upload anyway" continues with the same Bluetooth device dialog that a clean validation
     * opens, using taskCode 10.
     */
    private void proceedWithUpload(DialogInterface dialog, int which) {
	    BluetoothDeviceDialog.newInstance(bluetoothCallback(),
										  10).show
			(getFragmentManager(), "dlg_select_bt");
    }

	/**
	 * The localized busy text is followed by the task name in quotes.
	 */
	private void showBusyMessage(String activeTaskName) {
		Toast.makeText(gpsDump.getBaseContext(),
					   String.format(getString(R.string.busy_with_background_task) +
									 " \"%s\"", activeTaskName),
					   Toast.LENGTH_SHORT).show();
    }

	/**
	 * Collects every problem found as newline-separated lines, then either shows them with a
	 * choice to cancel or continue, or goes straight to Bluetooth device selection when nothing
	 * was found.
	 */
	private void validateRoute() {
		StringBuilder sb = new StringBuilder();

		// Check that we have a name
		if (routeManager.getPlanName().length() == 0) {
			sb.append("Missing route name\n");
		}

		// Search for errors in points
		int ssIndex = -1;
		int essIndex = -1;
		int goalIndex = -1;
		// One pass over the plan records the first index of each role. A repeated role adds a
		// "Multiple" line instead of replacing that index.
		for (int i = 0; i < routeManager.getPlanPointCount(); ++i) {
			RoutePoint wpt = routeManager.getPlanPoint(i);
			// Check SSS
			if (wpt.role == 2) {
				if (ssIndex < 0) {
					// ESS before SSS is an error
					if (essIndex >= 0)
						sb.append("ESS before SSS\n");
					// A start time of 0 is reported as a midnight start.
					if (wpt.startTime == 0)
						sb.append("Start time is 00:00\n");
					ssIndex = i;
				} else {
					sb.append("Multiple SSS\n");
				}
			}
			// Check ESS
			if (wpt.role == 3) {
				if (essIndex < 0)
					essIndex = i;
				else
					sb.append("Multiple ESS\n");
			}
			// Check goal
			if (wpt.role == 4 || wpt.role == 5) {
				if (goalIndex < 0)
					goalIndex = i;
				else
					sb.append("Multiple goals\n");
			}
		}

		// Check that SSS and ESS are paired
		if (ssIndex >= 0 && essIndex < 0)
			sb.append("SSS without ESS\n");
		if (essIndex >= 0 && ssIndex < 0)
			sb.append("ESS without SSS\n");
		// Order is checked only when both goal and ESS exist. A goal at index 3 with ESS at index
		// 5 gives "Goal before ESS".
		if (goalIndex >= 0 && essIndex >= 0 && goalIndex < essIndex)
			sb.append("Goal before ESS\n");

		// If there are errors, show notice
		if (sb.length() != 0) {
			// Nothing is uploaded from here; the buttons either dismiss the dialog or call
			// proceedWithUpload.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Notice from validator");
			builder.setMessage(sb.toString());
			builder.setNegativeButton("Cancel upload",
					(dialog, which) -> dismissUploadWarning(dialog, which));
			builder.setPositiveButton("Upload anyway",
					(dialog, which) -> proceedWithUpload(dialog, which));
			builder.create().show();
		} else {
			// No errors, proceed with upload
			BluetoothDeviceDialog.newInstance(bluetoothCallback(),
											  10).show
				(getFragmentManager(), "dlg_select_bt");
		}
	}
	/**
     * Initiate route action other than add/edit/delete.
     *
     * @param taskCode  Index of the chosen route action.
     * @param nameMerge Name upload mode.
     */
    private void performRouteAction(int taskCode, String nameMerge) {
		Intent intent;

		// Action 0 opens a document picker with request code 104. onActivityResult turns that into
		// loader type 0.
		if (taskCode == 0) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 104);
			return;
		}

		// Action 1 uses request code 106, which becomes loader type 2, not 1.
		if (taskCode == 1) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 106);
			return;
		} 

		// Action 2 uses request code 105, which becomes loader type 1.
		if (taskCode == 2) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, 105);
			return;
		} 

		// Action 3 saves the plan through a create-document picker suggesting "route.dgr", but
		// only when the plan has a name; the write itself happens in onActivityResult under
		// request code 221.
		if (taskCode == 3) {
			if (routeManager.getPlanName().length() != 0) {
				intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_TITLE, "route.dgr");
				startActivityForResult(intent, 221);
				return;
			} else {
				// No route name, no action.
				Toast.makeText(gpsDump.getBaseContext(),
							   getString(R.string.route_info_missing_name),
							   Toast.LENGTH_SHORT).show();
				return;
			}
	    }

		// Action 7 clears only after the user confirms in a dialog; clearRouteConfirmed does the
		// reset.
		if (taskCode == 7) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Clear route");
			builder.setMessage("Are you sure ?");
			builder.setPositiveButton("Ok",
					(dialog, which) -> clearRouteConfirmed(dialog, which));
			builder.setNegativeButton("Cancel",
					(dialog, which) -> ignoreClick(dialog, which));
			builder.create().show();
			return;
	    }

		// Action 12 starts the USB config task with a null device, so it skips the USB device
		// search below and no permission is requested here.
		if (taskCode == 12) {
			String hdr = getString(R.string.frag_route);
			UsbConfigTask syridePutTask = new UsbConfigTask(gpsDump, hdr,
													 10,
													 null, null, nameMerge, routeManager.getPlan());
			routeManager.setActiveTask(syridePutTask);
			syridePutTask.execute(0);
			return;
	    }

		// Action 4 validates first, and validateRoute leads to the Bluetooth upload with taskCode
		// 10.
		if (taskCode == 4) {
			validateRoute();
			return;
		}
			
		// Actions 5 and 6 send the plan and need a non-empty plan name; the check runs before any
		// USB lookup.
		if ((taskCode == 5 || taskCode == 6) &&
			routeManager.getPlanName().length() == 0) {
			// An upload task requires a valid name.
			Toast.makeText(gpsDump.getBaseContext(),
						   getString(R.string.route_info_missing_name),
						   Toast.LENGTH_SHORT).show();
			return;
		}

		// Throw up a dialog for selecting a bluetooth device.
		if (taskCode == 11) {
			// Action 11 goes through Bluetooth device selection; connectBluetoothDevice receives
			// the 11 back.
			BluetoothDeviceDialog.newInstance(bluetoothCallback(),
					11).show(getFragmentManager(), "dlg_select_bt");
			return;
		}

		// Handle USB devices.
		UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		// See if we have a USB capability at all ...
		if (manager != null) {
			// ... and devices attached
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			// Each attached device is filtered by vendor and product ID. Actions 6 and 9 accept
			// devices that pass either the serial-chip or the Garmin check; actions 5, 8 and 10
			// accept only devices that pass the isSyrideGps check.
			if (deviceList.size() != 0) {
				UsbDevice device = null;
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				// Collect the attached devices matching the selected GPS type.

				ArrayList<UsbDevice> foundDevices = new ArrayList<>();

		        while (deviceIterator.hasNext()){
		            device = deviceIterator.next();
					int vendorId = device.getVendorId();
					int productId = device.getProductId();
					// An action code outside these five matches no device, so it ends in the "no
					// device for selected GPS" toast.
					if ((taskCode == 9 || taskCode == 6) &&
						(UsbGpsChips.isSupportedSerial(vendorId, productId) ||
						 UsbGpsChips.isGarminGps(vendorId, productId))) {
						foundDevices.add(device);
					} else if ((taskCode == 8 || taskCode == 5 || taskCode == 10) &&
							   UsbGpsChips.isSyrideGps(vendorId, productId)) {
						foundDevices.add(device);
					}
				}

				// Among matching devices, the one with the highest parseUsbDeviceNumber value
				// wins, and ties keep the earlier one. If every value is -1 or lower, index 0
				// stays selected.
				if (foundDevices.size() != 0) {

					// Find device with largest number
					int bestScore = -1;
					int bestDeviceIndex = 0;
					int currentScore;
					for (int i = 0; i < foundDevices.size(); ++i) {
						String deviceName = foundDevices.get(i).getDeviceName();
						currentScore = UsbGpsChips.parseUsbDeviceNumber(deviceName);
						if (currentScore > bestScore) {
							bestDeviceIndex = i;
							bestScore = currentScore;
						}
					}

					// If constructing or starting a task throws IllegalStateException, a "task not
					// started" toast is shown and the method ends.
					try {
						device = foundDevices.get(bestDeviceIndex);
						Intent permIntent;
						String hdr = getString(R.string.frag_route);
						ProgressTask syridePutTask;
						// Instantiate download task for the selected device
						switch (taskCode) {
							// Each action maps to a task class and an operation number: 5 becomes
							// UsbConfigTask 10 with the plan, 6 becomes GpsTransferTask 10 with
							// the plan, 8 becomes UsbConfigTask 9, 9 becomes GpsTransferTask 9,
							// and 10 becomes UsbConfigTask 11.
							case 5:
								syridePutTask = new UsbConfigTask(gpsDump, hdr,
																  10,
																  device, null, nameMerge, routeManager.getPlan());
								break;
							case 6:
								syridePutTask = new GpsTransferTask(gpsDump, hdr,
																	10,
																	device, null, null, null, routeManager.getPlan());
								break;
							case 8:
								syridePutTask = new UsbConfigTask(gpsDump, hdr,
																  9,
																  device, null, null, null);
								break;
							case 9:
								syridePutTask = new GpsTransferTask(gpsDump, hdr,
																	9,
																	device, null, null, null, null);
								break;
							case 10:
								syridePutTask = new UsbConfigTask(gpsDump, hdr,
																  11,
																  device, null, null, null);
								break;
							default:
								Toast.makeText(gpsDump.getBaseContext(),
											   getString(R.string.unsupported_gps_access),
											   Toast.LENGTH_SHORT).show();
								return;
						}

						// The task is registered and started before USB permission is requested,
						// so it must be able to wait for the device that the permission broadcast
						// delivers.
						routeManager.setActiveTask(syridePutTask);
						syridePutTask.execute(0);
						// Ask for access to the device; the receiver opens it
						permIntent =
							new Intent("com.dallaria.sorensen.USB_PERMISSION");
						// The broadcast carries command 1 in "USB_ACTION_CMD". The PendingIntent
						// is immutable because recent Android versions require mutability to be
						// stated explicitly.
						permIntent.putExtra("USB_ACTION_CMD",
											1);
						manager.requestPermission
							(device, PendingIntent.getBroadcast(context, 0, permIntent, PendingIntent.FLAG_IMMUTABLE));
						return;
					} catch (IllegalStateException ise) {
						Toast.makeText(gpsDump.getBaseContext(), getString(R.string.alert_task_not_started), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(gpsDump.getBaseContext(),
								   getString(R.string.usb_no_device_for_selected_gps),
								   Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(gpsDump.getBaseContext(),
							   getString(R.string.usb_no_device_detected),
							   Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(gpsDump.getBaseContext(),
						   getString(R.string.usb_no_manager),
						   Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Recalculates the distance of each route point from the previous one
	 * and copies the start settings of the task into SSS points.
	 */
	private void recalcDistances() {
		// Each point's distance is the length of its own leg from the point before it, not a
		// running total. The first point's distance is 0, and an empty plan returns at once.
		int retvtmp;
		double lastLat, lastLon;


		// Sanity
		retvtmp = routeManager.getPlanPointCount();
		if (retvtmp <= 0)
			return;

		RoutePoint nextWaypoint, wptCandidate;

		// First point: set distance to 0
		wptCandidate = routeManager.getPlanPoint(0);
		// If a SSS, copy config from task
		if (wptCandidate.role == 2) {
			// Every start point (role 2) gets the plan's start time, gate count and gate interval
			// copied in, so those values stay in step with the plan settings.
			wptCandidate.startTime = routeManager.getPlanStartTime();
			wptCandidate.gateCount = routeManager.getPlanGateCount();
			wptCandidate.gateInterval = routeManager.getPlanGateInterval();
		}
		lastLat = wptCandidate.latitude;
		lastLon = wptCandidate.longitude;
		// Points are written back with setPlanPoint after each change, not only changed in place.
		wptCandidate.distance = 0;
		routeManager.setPlanPoint(0, wptCandidate);
		if (retvtmp > 1) {
			// Loop through the task
			for (int idx = 1; idx < retvtmp; ++idx) {
				// Get point
				wptCandidate = routeManager.getPlanPoint(idx);
				// If a SSS, copy config from task
				if (wptCandidate.role == 2) {
					wptCandidate.startTime = routeManager.getPlanStartTime();
					wptCandidate.gateCount = routeManager.getPlanGateCount();
					wptCandidate.gateInterval = routeManager.getPlanGateInterval();
				}
				// Calculate distance from previous point
				wptCandidate.distance = (int)RouteFinder.vincentyDistance(lastLat, lastLon,
																	   wptCandidate.latitude,
 																	   wptCandidate.longitude);
				// Update list item
				routeManager.setPlanPoint(idx, wptCandidate);
				// The next leg starts from this point's coordinates.
				lastLat = wptCandidate.latitude;
				lastLon = wptCandidate.longitude;
			}
		}
	}

	/**
	 * Display helper.
	 */
	void refreshView() {
		// The last point is highlighted: a 4-point plan selects row 3, and an empty plan keeps 0.
		if (routeManager.hasPlan()) {
			String routeName = routeManager.getPlanName();
			if (routeName.length() == 0)
				nameView.setText(R.string.route_info_no_name);
			else {
				nameView.setText(routeName);
				}

			// Now, make sure that everything is marked correctly
			selectedIndex = routeManager.getPlanPointCount();
			if (selectedIndex > 0)
				--selectedIndex;
			recalcDistances();
		} else {
			// No route, no distance info.
			nameView.setText(R.string.route_info_no_route);
			selectedIndex = 0;
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Display a notice from the decoder.
	 */
	public void showDecoderNotice(String message) {
		// Shown for messages from the file decoder; the only button closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Notice from decoder");
		builder.setMessage(message);
		builder.setPositiveButton("Ok",
								  (dialog, which) -> dismissNotice(dialog, which));
		builder.create().show();
	}

	/**
	 * Assign value to one of the text labels.
	 */
	public void updateStatus(String fieldName, String tmpStatus) {
		// Sanity
		if (fieldName == null)
			return;

		// Update status line
		if (fieldName.compareTo("product") == 0) {
			// The new value is stored in statusHolder as well as on screen, so onStop can hand it
			// back to TaskFragment and the next onStart can restore it.
			if (tmpStatus == null)
				return;
			statusHolder.productLabel = tmpStatus;
			productView.setText(tmpStatus);
			return;
		} else if (fieldName.compareTo("status") == 0) {
			if (tmpStatus == null)
				return;
			statusHolder.statusLabel = tmpStatus;
			statusView.setText(tmpStatus);
			return;
		} else if (fieldName.compareTo("routelist") == 0) {
			// Let the user pick one of the routes found by the active task
			ArrayList<String> tracks = routeManager.getActiveTask().getRouteList();
			// Each route name found by the active task becomes a dialog row, and the picked index
			// reaches the task through forwardTrackPoint. A null list shows help text instead.
			if (tracks != null) {
				CharSequence [] trk = new CharSequence[tracks.size()];
				for (int i = 0; i < tracks.size(); ++i)
					trk[i] = tracks.get(i);
				// The "trklist" tag keeps repeated updates from stacking duplicate dialogs.
				if (fragmentManager.findFragmentByTag("trklist") == null) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ListChoiceDialog.newInstance(trk,
											 "Select route",
											 trackCallback(), 0).show(ft, "trklist");
				}
			} else {
				statusView.setText(R.string.tracklog_text_help);
			}
			return;
		}
	}

	/**
	 * Tells the user that the waypoint list was updated.
	 */
	public void showWaypointListUpdated() {
		Toast.makeText(gpsDump.getBaseContext(), getString(R.string.route_info_wpt_list_updated), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Handle the result from the document picker for reading or writing a route file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// All three read request codes share one path that differs only in the loader type. A busy
		// check runs first, so a result that arrives while another task is running is dropped.
		if (requestCode == 104 || requestCode == 105 || requestCode == 106) {
			if (routeManager.hasActiveTask()) {
				showBusyMessage(routeManager.getActiveTaskName());
				return;
			}

			if (resultCode == Activity.RESULT_OK && resultData != null) {
				Uri uri = resultData.getData();
				if (uri != null) {
					// Mapping: 104 becomes 0, 105 becomes 1, and every other read code (only 106
					// reaches here) becomes 2.
					int typeOfCall;
					if (requestCode == 104) {
						typeOfCall = 0;
					} else if (requestCode == 105) {
						typeOfCall = 1;
					} else {
						typeOfCall = 2;
					}
					TrackFileLoader readTask =
						new TrackFileLoader(gpsDump, getString(R.string.frag_route),
										  3, typeOfCall, uri);
					routeManager.setActiveTask(readTask);
					readTask.execute(0);
				} else {
					Toast.makeText(gpsDump.getBaseContext(),
								   "Read route: Access error (2)",
								   Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(gpsDump.getBaseContext(),
							   "Read route: Access error (1)", Toast.LENGTH_SHORT).show();
			}
			return;
		} else if (requestCode == 221) {
			if (routeManager.hasActiveTask()) {
				showBusyMessage(routeManager.getActiveTaskName());
				return;
			}

			// The write task gets the current plan, the request code and the app version along
			// with the chosen URI.
			if (resultCode == Activity.RESULT_OK && resultData != null) {
				Uri uri = resultData.getData();
				if (uri != null) {
					TrackWriteTask writeTask =
						new TrackWriteTask(gpsDump, getString(R.string.frag_route),
										   null, null, null, routeManager.getPlan(), null, requestCode,
										   gpsDump.getAppVersion(), uri);
					routeManager.setActiveTask(writeTask);
					writeTask.execute(0);
				} else {
					Toast.makeText(gpsDump.getBaseContext(),
								   "Write route file: Access error (2)",
								   Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(gpsDump.getBaseContext(),
							   "Write route file: Access error (1)", Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// Reached only for request codes other than 104, 105, 106 and 221.
		Toast.makeText(gpsDump.getBaseContext(), "Unknown activity request",
					   Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored in a static field, so all instances share the latest fragment manager.
		fragmentManager = getFragmentManager();
		context = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Only the text labels are looked up here; the buttons are in the activity layout and are
		// wired up in onStart.
		View rv = inflater.inflate(R.layout.route_activity, container, false);

		// Look up the text labels
		statusView = (TextView) rv.findViewById(R.id.route_text_status);
		productView = (TextView) rv.findViewById(R.id.route_text_product);
		nameView = (TextView) rv.findViewById(R.id.route_text_name);
		return rv;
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
	 * Handle a long click on a list item by opening the edit dialog for that point.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view,
								   int position, long id) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dlg_edit_route_wpt");

		// The long-pressed row becomes the selection, and the dialog opens with false to edit the
		// existing point rather than add one.
		selectedIndex = position;
		if (prev == null)
			WaypointEditDialog.newInstance(editCallback(),
										   routeManager.getPlan(),
										   routeManager.getWaypointList(),
										   selectedIndex, false).show(ft, "dlg_edit_route_wpt");
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A short tap only moves the highlight; the adapter colours the selected row green.
		selectedIndex = position;
		listAdapter.notifyDataSetChanged();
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
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
	}

	@Override
	public void onStart() {
		// The shared state is taken from the hosting activity, which must be a GpsDump.
		gpsDump = (GpsDump)getActivity();
		routeManager = gpsDump.getTaskFragment();
        // The label pair is restored from TaskFragment, so status texts survive the fragment being
        // stopped and started again.
        statusHolder = routeManager.getLabels();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "Ask" is the default when the preference has never been set.
        uploadChoice = prefs.getString("waypointNameUploadChoiceSyride", "Ask");

		Button btnNew = (Button)getActivity().findViewById(R.id.route_button_new);
		btnNew.setText(getString(R.string.route_button_text_new));
		btnNew.setOnClickListener(view -> onNewRouteClicked(view));

		Button btnDelete =
			(Button)getActivity().findViewById(R.id.route_button_delete);
		btnDelete.setText(getString(R.string.route_button_text_delete));
		btnDelete.setOnClickListener(view -> onDeleteClicked(view));

		Button btnUp = (Button)getActivity().findViewById(R.id.route_button_up);
		btnUp.setText(getString(R.string.route_button_text_up));
		btnUp.setOnClickListener(view -> onMoveUpClicked(view));

		Button btnDown =
			(Button)getActivity().findViewById(R.id.route_button_down);
		btnDown.setText(getString(R.string.route_button_text_down));
		btnDown.setOnClickListener(view -> onMoveDownClicked(view));

		Button btnMisc = (Button)getActivity().findViewById(R.id.route_button_misc);
		btnMisc.setText(getString(R.string.route_button_text_misc));
		btnMisc.setOnClickListener(view -> onMiscClicked(view));

		// Update standard labels
        productView.setText(statusHolder.productLabel);
        statusView.setText(statusHolder.statusLabel);
		nameView.setOnClickListener(view -> onRouteNameClicked(view));

		if (routeManager.hasPlan()) {
			String planName = routeManager.getPlanName();

			if (planName.length() == 0)
				nameView.setText(R.string.route_info_no_name);
			else {
				nameView.setText(planName);
			}
			// Select the last point
			selectedIndex = routeManager.getPlanPointCount();
			if (selectedIndex > 0)
				--selectedIndex;
		} else {
			// No route, no distance info.
			nameView.setText(R.string.route_info_no_route);
			selectedIndex = 0;
		}

		// Link data and view via an adapter.
		listAdapter = new RouteListAdapter(getActivity().getApplicationContext());
		// A new adapter is made on every start, replacing the static reference used by all
		// handlers.
		setListAdapter(listAdapter);
	    getListView().setOnItemLongClickListener(this);
		// Distances are recomputed before the first draw, so rows reflect the current plan even if
		// it changed while the fragment was stopped.
		recalcDistances();
		listAdapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	    // Hands the possibly updated labels back to TaskFragment for the next onStart.
	    routeManager.setLabels(statusHolder);
	}

	// Some convenience or context-creating wrappers
	private GpsCallback routeActionCallback()
	{
		// The wrappers below capture this instance, so dialog results call its instance methods.
		return (resultCode, trackType) -> onRouteActionChosen(resultCode, trackType);
	}

	private DeviceFoundListener bluetoothCallback() {
		return (device, taskCode) -> connectBluetoothDevice(device, taskCode);
	}

	/**
	 * The edit dialog's boolean decides in advanceSelection whether the highlight moves down one
	 * row.
	 */
	private EditListener editCallback() {
		return (isNewRoute) -> advanceSelection(isNewRoute);
	}

    private GpsCallback trackCallback() {
        return (trackIndex, trackFormat) -> forwardTrackPoint(trackIndex, trackFormat);
    }

	private GpsCallback nameModeCallback() {
	    return (listIndex, trackType) -> onNameModeChosen(listIndex, trackType);
    }

	private ResultCallback2 routeNameCallback() {
		return (route) -> onRouteSelected(route);
	}

	/**
	 * Row source for the list. It reads points straight from the plan each time, so any plan
	 * change needs only notifyDataSetChanged to show.
	 */
	private class RouteListAdapter extends BaseAdapter {
		/**
		 * Holds a row's text views in the row's tag, so recycled rows skip findViewById.
		 */
		class RowViews {
			TextView idText;
			TextView nameText;
			TextView heightText;
			TextView shapeTypeText;
			TextView shapeValueText;
			TextView wptModeText;
			TextView distanceText;
		}
	
		private final LayoutInflater inflater;
	
		RouteListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
	
		@Override
		public int getCount()
		{
		    // Returning 0 before onStart has set routeManager keeps the list empty instead of
		    // failing.
		    if (routeManager == null)
			   return 0;
			else
				return routeManager.getPlanPointCount();
		}
	
		@Override
		public Object getItem(int position)
		{
			// The item is just its position; rows load the RoutePoint themselves in getView.
			return position;
		}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RowViews rowViews;
			View rowView;
			RoutePoint wpt = routeManager.getPlanPoint(position);
	
			// A null convertView means a new row is inflated and its views cached. Otherwise the
			// cached holder from the recycled row's tag is reused.
			if (convertView == null) {
				rowView =
					inflater.inflate(R.layout.route_list_row, parent, false);
				rowViews = new RowViews();
			
				rowViews.idText =
					(TextView)rowView.findViewById(R.id.route_list_row_id);
				rowViews.nameText =
					(TextView)rowView.findViewById(R.id.route_list_row_name);
				rowViews.heightText = 
					(TextView)rowView.findViewById(R.id.route_list_row_height);
				rowViews.shapeTypeText =
					(TextView)rowView.findViewById(R.id.route_list_shape_type);
				rowViews.shapeValueText =
					(TextView)rowView.findViewById(R.id.route_list_shape_value);
				rowViews.wptModeText =
					(TextView)rowView.findViewById(R.id.route_list_row_wpt_mode);
				rowViews.distanceText =
					(TextView)rowView.findViewById(R.id.route_list_row_distance);
				rowView.setTag(rowViews);
			} else {
				rowView = convertView;
				rowViews = (RowViews)rowView.getTag();
			}
	
			// Handle selected item different from all others
			int color;
			// Every text in the selected row is green and all others white, so each row must reset
			// its colour, because recycled views keep the previous one.
			if (position == selectedIndex)
				color = Color.GREEN;
			else
				color = Color.WHITE;
	
			rowViews.idText.setText(wpt.name);
			rowViews.idText.setTextColor(color);
	
			rowViews.nameText.setText(wpt.description);
			rowViews.nameText.setTextColor(color);
	
			rowViews.heightText.setText(String.format(Locale.US, "%d", wpt.altitude));
			rowViews.heightText.setTextColor(color);
	
			// The role and mode are used directly as array indexes; see the typeCodes and
			// crossModes ranges.
			rowViews.shapeTypeText.setText(typeCodes[wpt.role]);
			rowViews.shapeTypeText.setTextColor(color);
	
			rowViews.shapeValueText.setText(String.format(Locale.US, "%d m",
														  wpt.radius));
			rowViews.shapeValueText.setTextColor(color);
	
			rowViews.wptModeText.setText(crossModes[wpt.mode]);
			rowViews.wptModeText.setTextColor(color);
	
			// The integer distance is split into a whole part and a three-digit remainder, so
			// 12345 shows as "12.345 km" and 7 shows as "0.007 km".
			rowViews.distanceText.setText
				(String.format(Locale.US, "%d.%03d km",
							   wpt.distance / 1000, wpt.distance % 1000));
			rowViews.distanceText.setTextColor(color);
	
			return rowView;
		}
	}
}
