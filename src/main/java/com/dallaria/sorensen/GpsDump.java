/*
 * Main screen that hosts six action-bar tabs and routes the results of background device and file
 * tasks to the tab fragments. Each tab's fragment is built on selection by FragmentTabListener and
 * found again by its tag through the FragmentManager. A TaskFragment, found or created under the
 * tag gpsdump_task, holds the active task and the shared data (track log, waypoints, airspace
 * entries, route plan). Tasks call back into the public show and set methods, each of which first
 * calls stopTask, then stores the result in the TaskFragment and asks the matching fragment to
 * refresh. A broadcast receiver passes USB detach and permission events to the active task, and
 * the language chosen in the options menu is saved and applied to the resources.
 */
package com.dallaria.sorensen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Locale;

public class GpsDump extends Activity {

    /**
     * Static, so every instance of this activity shares the same locale code. onCreate reads it
     * from preferences, defaulting to "en", and the language menu items overwrite it.
     */
    public static String language = "";
    /**
     * Read from the package info in onCreate, or "0.0" if the package lookup fails.
     */
    private String appVersion;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Assigned in onCreate. Every other method dereferences it without a null check, so none of
     * them may run before onCreate.
     */
    private TaskFragment taskFragment;

/* UI Event START */

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public TaskFragment getTaskFragment() {
        return taskFragment;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void onCancelTask() {
        taskFragment.stopTask();
    }

    /**
     * Does exactly what onCancelTask does: both stop the task through the TaskFragment.
     */
    public void onClearTask() {
        taskFragment.stopTask();
    }

/* UI Event END */

    private TrackResultListener flightlogLoginListener() {
        // Passed to the Flightlog login dialog, which calls it back with the entered values so
        // that startFlightlog launches the upload activity.
        return params -> startFlightlog(params);
    }

    private XcontestLoginCallback xcontestLoginListener() {
        return params -> startXcontest(params);
    }

    private void startFlightlog(DeviceRecord params) {
        // Stores the comment as the session tag. Later login dialogs receive it from
        // getSessionTag, so it stays until showTrackLog or showTrackLogWithLogin resets it to an
        // empty string.
        taskFragment.setSessionTag(params.comment);

        Intent intent = new Intent(this, FlightlogActivity.class);

        intent.putExtra("EXTRA_FILENAME", params.filename);
        intent.putExtra("EXTRA_USERNAME", params.username);
        intent.putExtra("EXTRA_PASSWORD", params.password);
        intent.putExtra("EXTRA_COUNTRY", params.country);
        intent.putExtra("EXTRA_TAKEOFF_COUNTRY", params.takeoffCountry);
        intent.putExtra("EXTRA_GLIDER", params.glider);
        intent.putExtra("EXTRA_TANDEM", params.tandem);
        intent.putExtra("EXTRA_COMMENT", params.comment);
        intent.putExtra("EXTRA_FLIGHT_TYPE", params.flightType);

        startActivity(intent);
    }

    /**
     * Unlike startFlightlog, this leaves the session tag unchanged.
     */
    private void startXcontest(XcontestParams params) {
        Intent intent = new Intent(this, XcontestActivity.class);

        intent.putExtra("EXTRA_FILENAME", params.filename);
        intent.putExtra("EXTRA_USERNAME", params.username);
        intent.putExtra("EXTRA_PASSWORD", params.password);
        intent.putExtra("EXTRA_FAI_CLASS", params.faiClass);
        intent.putExtra("EXTRA_GLIDER_NAME", params.gliderName);
        intent.putExtra("EXTRA_GLIDER_CATEGORY", params.gliderCategory);
        intent.putExtra("EXTRA_COMMENT", params.comment);

        startActivity(intent);
    }

    // A FragmentTabListener adds and removes fragments when the user switches between tabs.
    private static class FragmentTabListener<T extends Fragment>
            implements ActionBar.TabListener {
        /**
         * Holds the last instance added by onTabSelected. onTabUnselected removes that instance
         * but keeps the reference, so the next selection removes it again before adding a new one.
         */
        private Fragment fragment;
        private final Activity activity;
        private final String tag;
        private final Class<T> fragmentClass;

        FragmentTabListener(Activity activity, String tag, Class<T> cls) {
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = cls;

            // A previous instance of the fragment may exist. If so, remove it.
            fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();

                ft.remove(fragment);
                ft.commit();
            }
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                ft.remove(fragment);
            }

            // A new instance is created on every selection, so fragment state is not carried
            // across tab switches. The tag given to add is what the activity's findFragmentByTag
            // calls rely on.
            fragment = Fragment.instantiate(activity, fragmentClass.getName());
            ft.add(android.R.id.content, fragment, tag);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment != null) {
                ft.remove(fragment);
            }
        }

        /**
         * Reselecting the current tab keeps the current fragment as it is.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Tab order sets the navigation indices: the track-log tab is index 0, which
     * setSelectedNavigationItem(0) elsewhere relies on to open it.
     */
    private void setupTabs(ActionBar actionBar) {

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_tracklog)
                .setTabListener(
                        new FragmentTabListener<TrackLogFragment>(
                                this, getString(R.string.frag_tracklog), TrackLogFragment.class))
        );

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_trail)
                .setTabListener(
                        new FragmentTabListener<TrailFragment>(
                                this, getString(R.string.frag_trail), TrailFragment.class))
        );

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_waypoint)
                .setTabListener(
                        new FragmentTabListener<WaypointFragment>(
                                this, getString(R.string.frag_waypoint),  WaypointFragment.class))
        );

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_route)
                .setTabListener(
                        new FragmentTabListener<RouteFragment>(
                                this, getString(R.string.frag_route),  RouteFragment.class))
        );

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_airspace)
                .setTabListener(
                        new FragmentTabListener<AirspaceFragment>(
                                this, getString(R.string.frag_airspace),  AirspaceFragment.class))
        );

        // This tab uses the literal tag "misc". dispatchMessage has no branch for it, so only
        // "toast" actions reach it.
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.tab_misc)
                .setTabListener(
                        new FragmentTabListener<MenuFragment>(this, "misc",  MenuFragment.class))
        );
    }

    /**
     * Stops the task, then stores the transfer result in the TaskFragment before refreshing. With
     * isRoute true the route tab is refreshed, otherwise the waypoint tab. If transferState is
     * null, nothing beyond stopping happens, and error is shown only with data and only when that
     * tab exists.
     */
    public void showRouteOrWaypoint(TransferState transferState, String error, boolean isRoute) {
        taskFragment.stopTask();

        if (transferState != null) {
            taskFragment.addWaypoints(transferState);

            FragmentManager fm = getFragmentManager();

            if (isRoute) {
                Fragment fragment = fm.findFragmentByTag(getString(R.string.frag_route));
                if (fragment != null) {
                    RouteFragment _fragment = (RouteFragment) fragment;
                    _fragment.showWaypointListUpdated();

                    if (error != null) {
                        _fragment.showDecoderNotice(error);
                    }
                }
            }
            else {
                Fragment fragment = fm.findFragmentByTag(getString(R.string.frag_waypoint));
                if (fragment != null) {
                    WaypointFragment _fragment = (WaypointFragment) fragment;
                    _fragment.refreshList();

                    if (error != null) {
                        _fragment.showNotice(error);
                    }
                }
            }
        }
    }

    /* USB status monitor START */

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            String action = intent.getAction();

            if (action == null) {
                return ;
            }

            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {

                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (device != null) {

                    ProgressTask task = taskFragment.getActiveTask();

                    // Only a task using the detached device is aborted; unplugging any other USB
                    // device leaves the task running.
                    if (task != null && device.equals(task.getUsbDevice())) {
                        Log.d("GPS", "GpsDump: Aborting task");

                        // Inform the task that its device was detached
                        task.abort();
                    }
                }
            }
            else if (action.equals("com.dallaria.sorensen.USB_PERMISSION")) {

                // Locks the receiver object itself. The permission broadcast goes to any active
                // task, whatever device or result it carries.
                synchronized (this) {

                    ProgressTask task = taskFragment.getActiveTask();

                    if (task != null) {

                        task.onUsbPermission();
                    }
                }
            }
        }
    };

    /* USB status monitor END */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default cookie handler so that java.net HTTP connections keep
        // cookies, accepting cookies from every site.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

/* Locate or create the task Fragment */
        FragmentManager fm = getFragmentManager();
        // The TaskFragment is located or created before anything else, because the receiver, the
        // tabs and every callback read taskFragment.
        taskFragment = (TaskFragment)fm.findFragmentByTag("gpsdump_task");

        if (taskFragment == null) {
            taskFragment = new TaskFragment();
            fm.beginTransaction().add(taskFragment, "gpsdump_task").commit();
        }

        taskFragment.attachActivity(this);

        // getDefaultAdapter returns null on hardware without Bluetooth, so users of
        // getBluetoothAdapter must allow for null.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        try {
            appVersion = getApplicationContext().getPackageManager()
                    .getPackageInfo("com.dallaria.sorensen", 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            appVersion = "0.0";
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dallaria.sorensen.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Paired with unregisterReceiver in onStop. onRestart registers it again, so each onStart
        // is preceded by exactly one registration.
        registerReceiver(usbReceiver, filter);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

        // Applied before the tabs are built, so resources read after this point use the stored
        // language.
        language = sp.getString(getString(R.string.preferences_key_language), "en");
        applyLanguage();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            setupTabs(actionBar);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (savedInstanceState == null && Intent.ACTION_SEND.equals(action) && type != null && "*/*".equals(type)) {

            // Handle the sharing of something from the system
            Uri uri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);

            // Opened as a track file, as the track-log tab's Read in file mode does.
            if (uri != null) {
                TrackFileLoader trackLoader = new TrackFileLoader(this, getString(R.string.frag_tracklog), 0, 0, uri);
                // The loader is registered as the active task before it runs, so onBackPressed and
                // onDestroy see it while it works.
                taskFragment.setActiveTask(trackLoader);
                trackLoader.execute(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while a task runs, so the task is not stopped by Back.
        if (taskFragment.hasActiveTask()) {
            Toast.makeText(getApplicationContext(), "Background task is running", Toast.LENGTH_SHORT).show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gps_dump, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated, as on
        // rotation. The task is cancelled only when the activity is really closing.
        if (isFinishing()) {
            // The activity is about to be destroyed so any task must be canceled!
            taskFragment.cancelTask();
        }

        super.onDestroy();
    }

/* Options menu START */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        SharedPreferences.Editor editor = sp.edit();

        // Set only when the chosen language differs from the current one. For example, choosing
        // Italian while language is "it" leaves it false and writes nothing. It gates only the
        // apply-and-save step below.
        boolean restart = false;

        switch (item.getItemId()) {
            case R.id.language_en:
                if (!language.equals("en")) {
                    language = "en";
                    restart = true;
                }

                break ;
            case R.id.language_it:
                if (!language.equals("it")) {
                    language = "it";
                    restart = true;
                }

                break ;
            case R.id.language_sl:
                if (!language.equals("sl")) {
                    language = "sl";
                    restart = true;
                }

                break ;
        }

        if (restart == true) {
            applyLanguage();

            editor.putString(getString(R.string.preferences_key_language), language);
            editor.apply();
        }

        // Returns true for every item, including ids not handled by the switch.
        return true;
    }

    // Sets the locale of this activity's resources to the language field.
    private void applyLanguage() {
        Resources res = getResources();
        Configuration config = res.getConfiguration();

        // Built from the bare language code, such as "sl", with no country part.
        Locale myLocale = new Locale(language);

        config.locale = myLocale;
        res.updateConfiguration(config, null);
    }

/* Options menu END */

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dallaria.sorensen.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        registerReceiver(usbReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            outState.putInt("tab", actionBar.getSelectedNavigationIndex());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the receiver while the activity is not visible. Detach and permission broadcasts
        // arriving in that time are not delivered to the task.
        unregisterReceiver(usbReceiver);
    }

    /**
     * Stores a track log only if it has at least one marker. It resets the count to 1 and the
     * session tag to "", then reloads the track-log tab or selects tab 0 to create it. The type
     * then picks the login dialog: 2 for XContest, 3 for Flightlog, anything else shows none. For
     * example, type 3 with a non-empty log opens the Flightlog dialog with the session tag "".
     */
    public void showTrackLogWithLogin(TrackLog trackLog, String filename, int type) {
        taskFragment.stopTask();

        if (trackLog != null && trackLog.markers.size() > 0) {
            taskFragment.setTrackLog(trackLog);
            taskFragment.setCount(1);
            taskFragment.setSessionTag("");

            Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_tracklog));
            if (fragment != null) {
                TrackLogFragment _fragment = (TrackLogFragment) fragment;
                _fragment.reload();
            }
            else {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setSelectedNavigationItem(0);
                }
            }
        }

        FragmentTransaction ft;

        switch (type) {
            case 2: {
                ft = getFragmentManager().beginTransaction();

                Fragment prevDlg = getFragmentManager().findFragmentByTag("dlg_xcontest_login");

                // A dialog already showing under this tag is kept, and no second one is opened.
                if (prevDlg != null) {
                    return ;
                }

                DialogFragment dialog = XcontestLoginDialog.newInstance(filename,
                        xcontestLoginListener(), taskFragment.getSessionTag());

                dialog.show(ft, "dlg_xcontest_login");

                break;
            }

            case 3: {
                ft = getFragmentManager().beginTransaction();

                Fragment prevDlg = getFragmentManager().findFragmentByTag("dlg_flightlog_login");

                if (prevDlg != null) {
                    return ;
                }

                DialogFragment dialog = FlightlogLoginFragment.newInstance(filename,
                        flightlogLoginListener(), taskFragment.getSessionTag());

                dialog.show(ft, "dlg_flightlog_login");

                break;
            }

            default:
                return ;
        }
    }

    /**
     * Same storing and refresh as showTrackLogWithLogin without a dialog. The decoder notice is
     * shown only when the log has markers and the track-log tab already exists.
     */
    public void showTrackLog(TrackLog trackLog, String error) {

        taskFragment.stopTask();

        if (trackLog != null && trackLog.markers.size() > 0) {
            taskFragment.setTrackLog(trackLog);
            taskFragment.setCount(1);
            taskFragment.setSessionTag("");

            Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_tracklog));
            if (fragment != null) {
                TrackLogFragment _fragment = (TrackLogFragment) fragment;
                _fragment.reload();

                if (error != null) {
                    _fragment.showDecoderNotice(error);
                }
            }
            else {
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setSelectedNavigationItem(0);
                }
            }
        }
    }

    /**
     * Nothing is stored unless the airspace tab exists. Entries are kept only when the list is
     * non-empty and there are no errors. If errors are present, only the notice is shown and the
     * list is dropped, and an empty list without errors does nothing.
     */
    public void showAirspaceList(ArrayList<Airspace> ad, String errors) {

        taskFragment.stopTask();

        Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_airspace));
        if (fragment == null) {
            return ;
        }

        AirspaceFragment _fragment = (AirspaceFragment) fragment;

        if (ad != null && ad.size() != 0 && errors == null) {
            taskFragment.setEntries(ad);

            _fragment.refreshList();
        }
        else if (errors != null) {
            _fragment.showDecoderNotice(errors);
        }
    }

    public void setRecording(boolean recording, long timestamp) {
        Fragment fragment;
        taskFragment.stopTask();

        // The recording state goes to the TaskFragment, then the track-log tab is reloaded or, if
        // absent, opened at index 0 so it is built from that state.
        taskFragment.updateTaskStatus(recording, timestamp);

        fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_tracklog));
        if (fragment != null) {
            TrackLogFragment _fragment = (TrackLogFragment) fragment;
            _fragment.reload();
        }
        else {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(0);
            }
        }
    }

    public void showAirspaceData(byte[] buffer, int responseType) {
        Fragment fragment;

        taskFragment.stopTask();

        if (buffer == null) {
            return ;
        }

        // Response types 3 and 4 are handled the same way. Any other type, or a missing airspace
        // tab, discards the buffer.
        switch (responseType) {
            case 4: {
                fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_airspace));
                if (fragment == null) {
                    return ;
                }

                AirspaceFragment _fragment = (AirspaceFragment) fragment;
                _fragment.saveBinary(buffer);
                break ;
            }
            case 3: {
                fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_airspace));
                if (fragment == null) {
                    return ;
                }

                AirspaceFragment _fragment = (AirspaceFragment) fragment;
                _fragment.saveBinary(buffer);
                break ;
            }
        }
    }

    public void showRouteData(Route rd) {
        taskFragment.stopTask();

        // A null route returns right after stopping the task. A non-null route is stored even when
        // the route tab is absent.
        if (rd != null) {
            taskFragment.setPlan(rd);
        }
        else {
            return ;
        }

        Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_route));
        if (fragment == null) {
            return ;
        }

        RouteFragment _fragment = (RouteFragment) fragment;
        _fragment.refreshView();
    }

    /**
     * Works like the dialog part of showTrackLogWithLogin but keeps the current session tag, so a
     * comment saved by startFlightlog is passed to the new dialog.
     */
    public void showLoginDialog(String filename, int type) {
        FragmentTransaction ft;

        taskFragment.stopTask();

        switch (type) {
            case 2: {
                ft = getFragmentManager().beginTransaction();

                Fragment prevDlg = getFragmentManager().findFragmentByTag("dlg_xcontest_login");

                if (prevDlg != null) {
                    return ;
                }

                DialogFragment dialog = XcontestLoginDialog
                        .newInstance(filename, xcontestLoginListener(), taskFragment.getSessionTag());

                dialog.show(ft, "dlg_xcontest_login");

                break;
            }
            case 3: {
                ft = getFragmentManager().beginTransaction();

                Fragment prevDlg = getFragmentManager().findFragmentByTag("dlg_flightlog_login");

                if (prevDlg != null) {
                    return ;
                }

                DialogFragment dialog = FlightlogLoginFragment.newInstance(filename,
                        flightlogLoginListener(), taskFragment.getSessionTag());

                dialog.show(ft, "dlg_flightlog_login");

                break;
            }
        }
    }

    public void showPilotData(PilotInfo pilot) {
        taskFragment.stopTask();

        // Without the track-log tab the pilot data is not shown.
        Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_tracklog));
        if (fragment == null) {
            return ;
        }

        ((TrackLogFragment)fragment).showPilotDataDialog(pilot);
    }

    /**
     * Unlike showRouteData, the route is stored only when the route tab exists and msg is null,
     * and a null rd is stored as it is. With a message, only the notice is shown.
     */
    public void showRouteDataWithMessage(Route rd, String msg) {
        taskFragment.stopTask();

        Fragment fragment = getFragmentManager().findFragmentByTag(getString(R.string.frag_route));
        if (fragment == null) {
            return ;
        }

        RouteFragment _fragment = (RouteFragment) fragment;

        if (msg == null) {
            taskFragment.setPlan(rd);
            _fragment.refreshView();
        }
        else {
            _fragment.showDecoderNotice(msg);
        }
    }

    public void onNoOp() {
    }

    /**
     * Delivers a status message to the fragment with the given tag, doing nothing if that fragment
     * is absent. The action "toast" is checked first and shows a toast for any existing fragment.
     * Otherwise the tag selects the fragment type to cast to; for example ("frag_route" tag,
     * "status", "Done") calls updateStatus on the route fragment. Unknown tags are ignored.
     */
    public void dispatchMessage(String fragment, String action, String message) {
        Fragment frag = getFragmentManager().findFragmentByTag(fragment);

        if (frag == null) {
            return ;
        }
        else {
            if (action.compareTo("toast") == 0) {

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
            else if (fragment.compareTo(getString(R.string.frag_tracklog)) == 0) {
                TrackLogFragment _frag = (TrackLogFragment)frag;
                _frag.setStatusField(action, message);
            }
            else if (fragment.compareTo(getString(R.string.frag_waypoint)) == 0) {
                WaypointFragment _frag = (WaypointFragment)frag;
                _frag.updateHeader(action, message);
            }
            else if (fragment.compareTo(getString(R.string.frag_trail)) == 0) {
                TrailFragment _frag = (TrailFragment)frag;
                _frag.updateInfoField(action, message);
            }
            else if (fragment.compareTo(getString(R.string.frag_airspace)) == 0) {
                AirspaceFragment _frag = (AirspaceFragment)frag;
                _frag.setStatusField(action, message);
            }
            else if (fragment.compareTo(getString(R.string.frag_route)) == 0) {
                RouteFragment _frag = (RouteFragment)frag;
                _frag.updateStatus(action, message);
            }
        }
    }
}
