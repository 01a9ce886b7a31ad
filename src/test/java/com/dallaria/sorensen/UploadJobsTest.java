/*
 * Tests the track-log tab's upload jobs end to end: each test starts local stub servers, writes
 * their addresses or ports into the default shared preferences, drives the app or one upload
 * activity, and then checks both the dialog or status text the app shows and what the stub
 * received. The helpers split into two paths: openTrack, misc, dialogView and startedActivity
 * follow the UI from the tab to the activity it launches, while start, intent and flightlogUpload
 * build an activity straight from the extras the UI would send. Settings must be written before
 * the step that reads them, and every stub a test creates is stopped at its end.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.FlightlogServer;
import stubs.FtpStandIn;
import stubs.HttpUploadServer;
import stubs.IgcValidationServer;
import stubs.XcontestServer;

/**
 * The upload jobs of the track-log tab's misc menu (XContest, FlightLog, FTP, online IGC validation)
 * and HttpServerActivity, each against its stand-in in stubs/ on localhost, with the settings
 * pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    /**
     * Five B fixes ten seconds apart, from 12:00:00 to 12:00:40, with no G record; this is the
     * file the G-record refusal test uploads unsigned.
     */
    private static final String FLIGHT = "AXTS001 Stand-in logger\r\nHFDTE150723\r\nHFPLTPILOTINCHARGE:Test Pilot\r\n"
            + "HFGTYGLIDERTYPE:Test Wing\r\nB1200004603123N00812345EA0150001600\r\n"
            + "B1200104603150N00812390EA0152001620\r\nB1200204603180N00812440EA0154001640\r\n"
            + "B1200304603210N00812490EA0156001660\r\nB1200404603240N00812540EA0158001680\r\n";
    /**
     * The same five fixes followed by one G line, so tests that count fixes still expect 5.
     */
    private static final String SIGNED = FLIGHT + "G3A5F0C11D2E4B7A9\r\n";
    /** A fix added after the G record, which then no longer covers the file. */
    private static final String EDITED = SIGNED + "B1200504603270N00812590EA0160001700\r\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Created in the constructor, which JUnit runs once per test method, so each test gets its own
     * validation stub and its own list of validations; stopStandIns stops it after every test.
     */
    private final IgcValidationServer vali;

    public UploadJobsTest() throws Exception {
        vali = new IgcValidationServer();
    }

    @After
    public void stopStandIns() {
        vali.stop();
    }

    @Test
    public void validatesIgcFilesOnlineWhenOpenedAndFromTheMiscMenu() throws Exception {
        // Written before the app starts, so the validation made on opening the file already goes
        // to this stub.
        setting("igcValidationServer", vali.url());
        GpsDump app = AppDriver.start();
        openTrack(app, file("signed.igc", SIGNED));
        assertEquals("G record OK, 5 points", text(app, R.id.tracklog_text_status));
        // Item 3 of the misc list asks for the loaded file to be validated again; the status must
        // come out the same as after opening.
        misc(app, 3);
        AppDriver.finishTasks();
        assertEquals("G record OK, 5 points", text(app, R.id.tracklog_text_status));

        // openTrack works on an app whose mode button is already in file mode, because it only
        // presses that button when it still shows the GPS label.
        openTrack(app, file("edited.igc", EDITED));
        assertEquals("G record error, 5 points", text(app, R.id.tracklog_text_status));
        misc(app, 3);
        AppDriver.finishTasks();
        assertEquals("G record error, 5 points", text(app, R.id.tracklog_text_status));
        // Four requests in order: opening signed.igc, the menu check, opening edited.igc, and the
        // menu check again, so index 3 is the menu check on the edited file and carries its bytes
        // unchanged.
        assertEquals(4, vali.validations().size());
        assertArrayEquals(EDITED.getBytes(StandardCharsets.ISO_8859_1), vali.validations().get(3).data);
    }

    @Test
    public void uploadsAFlightToXcontestAnsweringItsFormOnce() throws Exception {
        XcontestServer xcontest = new XcontestServer("YOUR_XCONTEST_API_KEY", "YOUR_XCONTEST_API_SECRET");
        xcontest.addUser("pilot", "secret");
        xcontest.addTakeoff("101", "Far Hill", 46.5, 8.5);
        xcontest.addTakeoff("102", "Near Hill", 46.052, 8.206);
        setting("igcValidationServer", vali.url());
        setting("xcontestServer", xcontest.url());
        GpsDump app = AppDriver.start();
        openTrack(app, file("signed.igc", SIGNED));
        misc(app, 0);
        AppDriver.finishTasks();
        // The login dialog only appears after the tasks started by the menu item have finished,
        // which is why finishTasks comes first.
        View login = dialogView(app, "dlg_xcontest_login");
        type(login, R.id.xcontest_login_username_input, "pilot");
        type(login, R.id.xcontest_login_password_input, "secret");
        type(login, R.id.xcontest_login_glider_name_input, "Test Wing");
        login.findViewById(R.id.xcontest_login_button_ok).performClick();

        // The login OK button launches XcontestActivity through an intent; the test builds that
        // activity from the same intent.
        ActivityController<XcontestActivity> started = startedActivity(app, XcontestActivity.class);
        AppDriver.finishTasks();
        // The activity is recreated after its first tasks end and before the takeoff list is read,
        // so the list and the form answers have to still be there in the new instance.
        started.recreate();
        Activity upload = started.get();
        Spinner takeoff = find(upload.findViewById(R.id.xcontest_container), Spinner.class);
        // Near Hill is placed at the first fix: 4603123N and 00812345E are 46°03.123' and
        // 8°12.345', about 46.0521 and 8.2058, so the shown distance rounds to 0.0 km, while Far
        // Hill is roughly 50 km away.
        assertEquals("Near Hill (0.0 km)", ((TextView) takeoff.getAdapter().getView(1, null, takeoff)).getText().toString());
        takeoff.setSelection(1);
        AppDriver.idle();
        upload.findViewById(R.id.xcontest_button_submit).performClick();
        AppDriver.finishTasks();

        assertEquals("The tracklog was accepted by the Xcontest server\n\nFlight of pilot from Near Hill with 5 fixes"
                + " is stored", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        XcontestServer.Flight flight = xcontest.flights().get(0);
        assertEquals("Near Hill", flight.takeoff);
        assertEquals("Test Wing", flight.gliderName);
        // The track is sent byte for byte, G line included.
        assertArrayEquals(SIGNED.getBytes(StandardCharsets.ISO_8859_1), flight.tracklog);
        xcontest.stop();
    }

    @Test
    public void uploadsAFlightToFlightlogAndEntersACompetition() throws Exception {
        FlightlogServer flightlog = new FlightlogServer();
        flightlog.addUser("pilot", "secret");
        flightlog.addTakeoff("Near Hill", 46.052, 8.206);
        flightlog.addCompetition("comp_12", "1", "Norway Cup", "1");
        flightlog.addCompetition("comp_15", "y", "XC League", "1");
        setting("igcValidationServer", vali.url());
        setting("flightlogServer", flightlog.url());
        GpsDump app = AppDriver.start();
        openTrack(app, file("signed.igc", SIGNED));
        misc(app, 1);
        AppDriver.finishTasks();
        View login = dialogView(app, "dlg_flightlog_login");
        type(login, R.id.flightlog_login_username_input, "pilot");
        type(login, R.id.flightlog_login_password_input, "secret");
        type(login, R.id.flightlog_login_glider_input, "Test Wing");
        login.findViewById(R.id.flightlog_login_button_ok).performClick();

        Activity upload = startedActivity(app, FlightlogActivity.class).get();
        ViewGroup comps = upload.findViewById(R.id.flightlog_container);
        // The competition list is filled in after a server reply, so the test polls until its
        // submit Button exists before touching the checkbox.
        waitUntil(() -> find(comps, Button.class) != null);
        // Only the first checkbox found is ticked; the trip must then list Norway Cup alone.
        find(comps, CheckBox.class).performClick();
        find(comps, Button.class).performClick();
        AppDriver.finishTasks();

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The result dialog has one line per file sent; a single file gives a single line ending
        // in ": Ok".
        assertEquals(1, done.getListView().getAdapter().getCount());
        assertTrue(done.getListView().getAdapter().getItem(0).toString().endsWith(": Ok"));
        FlightlogServer.Trip trip = flightlog.trips().get(0);
        assertEquals("Near Hill", trip.start);
        assertEquals(5, trip.points);
        assertEquals("[Norway Cup]", trip.competitions.toString());
        // A count of zero means the upload has ended the session its login opened.
        assertEquals(0, flightlog.sessions());
        flightlog.stop();
    }

    @Test
    public void sendsAFileToAnFtpServer() throws Exception {
        File home = temp.newFolder("ftp");
        FtpStandIn ftp = new FtpStandIn(home, "pilot", "secret");
        // Only the port is a setting; the host is typed into the login dialog below.
        setting("ftpServerPort", Integer.toString(ftp.port()));
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 0);
        misc(app, 2);
        // The FTP item first asks for a document and only then shows the login dialog, so the
        // document is answered before dialogView.
        AppDriver.answerDocument(app, AppDriver.document(file("signed.igc", SIGNED)));
        View login = dialogView(app, "dlg_ftp_server_login");
        type(login, R.id.ftp_server_login_address_input, FtpStandIn.host());
        type(login, R.id.ftp_server_login_username_input, "pilot");
        type(login, R.id.ftp_server_login_password_input, "secret");
        type(login, R.id.ftp_server_login_remote_name_input, "flight.igc");
        login.findViewById(R.id.ftp_server_login_button_ok).performClick();

        startedActivity(app, FtpServerActivity.class);
        AppDriver.finishTasks();
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertArrayEquals(SIGNED.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(new File(home, "flight.igc").toPath()));
        ftp.stop();
    }

    @Test
    public void postsAFileToAnHttpServer() throws Exception {
        // HttpServerActivity is started directly from its intent extras rather than through the
        // tab menu.
        HttpUploadServer http = new HttpUploadServer();
        http.addUser("pilot", "secret");
        File flight = file("signed.igc", SIGNED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HttpServerActivity.class)
                .putExtra("EXTRA_ADDRESS", http.address() + "/upload")
                .putExtra("EXTRA_USERNAME", "pilot")
                .putExtra("EXTRA_PASSWORD", "secret")
                .putExtra("EXTRA_LOCALNAME", AppDriver.document(flight))
                .putExtra("EXTRA_VERSION", "1.0");
        Activity upload = Robolectric.buildActivity(HttpServerActivity.class, intent).setup().get();
        AppDriver.finishTasks();
        // SIGNED is all ASCII, so its character count equals the number of bytes the server
        // reports storing.
        assertEquals("Response:\nStored signed.igc (" + SIGNED.length() + " bytes) for pilot\nIGC file with 5 fixes\n",
                text(upload, R.id.http_server_text_status));
        assertArrayEquals(SIGNED.getBytes(StandardCharsets.ISO_8859_1), http.file("pilot", "signed.igc"));
        http.stop();
    }

    @Test
    public void wrongPasswordsEndInTheServersRefusal() throws Exception {
        XcontestServer xcontest = new XcontestServer("YOUR_XCONTEST_API_KEY", "YOUR_XCONTEST_API_SECRET");
        FlightlogServer flightlog = new FlightlogServer();
        HttpUploadServer http = new HttpUploadServer();
        FtpStandIn ftp = new FtpStandIn(temp.newFolder("ftp"), "pilot", "secret");
        xcontest.addUser("pilot", "secret");
        flightlog.addUser("pilot", "secret");
        http.addUser("pilot", "secret");
        setting("xcontestServer", xcontest.url());
        setting("flightlogServer", flightlog.url());
        setting("ftpServerPort", Integer.toString(ftp.port()));
        File flight = file("signed.igc", SIGNED);
        // Activities given EXTRA_FILENAME read the name from the app's external files directory,
        // so the signed file is copied there; FTP and HTTP take a document Uri instead.
        FileUtils.copyFile(flight, new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "signed.igc"));

        // Each activity runs with the right user and the wrong password, and its refusal message
        // is read from the latest alert dialog, except for HTTP, which writes it to a status view.
        start(XcontestActivity.class, "EXTRA_FILENAME", "signed.igc", "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "wrong",
                "EXTRA_FAI_CLASS", "3", "EXTRA_GLIDER_NAME", "Test Wing", "EXTRA_GLIDER_CATEGORY", "B", "EXTRA_COMMENT", "");
        assertEquals("Login failed: wrong username or password", latestMessage());
        start(FlightlogActivity.class, "EXTRA_FILENAME", "signed.igc", "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "wrong",
                "EXTRA_GLIDER", "Test Wing", "EXTRA_COMMENT", "");
        assertEquals("Wrong password", latestMessage());
        start(FtpServerActivity.class, "EXTRA_ADDRESS", FtpStandIn.host(), "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "wrong",
                "EXTRA_REMOTENAME", "flight.igc", "EXTRA_LOCALNAME", AppDriver.document(flight));
        assertEquals("FTP server login error", latestMessage());
        Activity upload = start(HttpServerActivity.class, "EXTRA_ADDRESS", http.address(), "EXTRA_USERNAME", "pilot",
                "EXTRA_PASSWORD", "wrong", "EXTRA_LOCALNAME", AppDriver.document(flight), "EXTRA_VERSION", "1.0");
        assertEquals("Error:\nHTTP response code 401", text(upload, R.id.http_server_text_status));
        // Neither server may have stored anything after its refused login.
        assertEquals(0, xcontest.flights().size() + flightlog.trips().size());
        assertNull(http.file("pilot", "signed.igc"));
        xcontest.stop();
        flightlog.stop();
        http.stop();
        ftp.stop();
    }

    @Test
    public void flightlogResendsWithAnUnknownStartAwayFromRegisteredTakeoffs() throws Exception {
        FlightlogServer flightlog = new FlightlogServer();
        flightlog.addUser("pilot", "secret");
        // The only registered takeoff is about 50 km from the KML start at 46.0520, 8.2057, so no
        // takeoff matches and the trip's start is sent as unknown.
        flightlog.addTakeoff("Far Hill", 46.5, 8.5);
        setting("flightlogServer", flightlog.url());
        flightKml();

        start(FlightlogActivity.class, "EXTRA_FILENAME", "flight.kml", "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "secret",
                "EXTRA_GLIDER", "Test Wing", "EXTRA_COMMENT", "");
        assertEquals("flight: Ok, no comps to select",
                ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
        assertEquals("unknown", flightlog.trips().get(0).start);
        // Exactly one trip, so the retry with the unknown start replaces the failed first try
        // instead of adding a second stored trip.
        assertEquals(1, flightlog.trips().size());
        flightlog.stop();
    }

    @Test
    public void flightlogSendsABatchWithABlankLineOnceThroughARecreation() throws Exception {
        FlightlogServer flightlog = new FlightlogServer();
        flightlog.addUser("pilot", "secret");
        setting("flightlogServer", flightlog.url());
        AppDriver.start();
        // A batch file lists one name per line; the leading blank line becomes an empty name,
        // reported as ": File does not exist", and the second line sends flight.kml.
        Files.write(new File(flightKml().getParentFile(), "server.txt").toPath(), "\nflight.kml\n".getBytes(StandardCharsets.UTF_8));

        ActivityController<FlightlogActivity> upload = flightlogUpload("server.txt");
        AppDriver.finishTasks();
        ListAdapter lines = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(": File does not exist", lines.getItem(0).toString());
        assertEquals("flight: Ok, no comps to select", lines.getItem(1).toString());
        // Recreating after the batch has finished must not send it again: the trip count stays at
        // one and no session is left open.
        upload.recreate();
        AppDriver.finishTasks();
        assertEquals(1, flightlog.trips().size());
        assertEquals(0, flightlog.sessions());
        flightlog.stop();
    }

    @Test
    public void leavingTheFlightlogCompetitionListEndsTheUpload() throws Exception {
        AppDriver.start();
        flightKml();
        FlightlogServer flightlog = new FlightlogServer();
        flightlog.addUser("pilot", "secret");
        flightlog.addTakeoff("Near Hill", 46.052, 8.206);
        flightlog.addCompetition("comp_12", "1", "Norway Cup", "1");
        setting("flightlogServer", flightlog.url());

        ActivityController<FlightlogActivity> upload = flightlogUpload("flight.kml");
        ViewGroup comps = upload.get().findViewById(R.id.flightlog_container);
        waitUntil(() -> find(comps, Button.class) != null);
        // The activity is closed while the competition list is showing; the trip is still stored,
        // with no competitions, and the session is ended.
        upload.get().finish();
        upload.pause().stop().destroy();
        AppDriver.finishTasks();
        assertEquals("[]", flightlog.trips().get(0).competitions.toString());
        assertEquals(0, flightlog.sessions());
        flightlog.stop();
    }

    @Test
    public void xcontestRefusesATracklogWithoutGRecord() throws Exception {
        XcontestServer xcontest = new XcontestServer("YOUR_XCONTEST_API_KEY", "YOUR_XCONTEST_API_SECRET");
        xcontest.addUser("pilot", "secret");
        setting("xcontestServer", xcontest.url());
        Files.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "unsigned.igc").toPath(),
                FLIGHT.getBytes(StandardCharsets.ISO_8859_1));

        start(XcontestActivity.class, "EXTRA_FILENAME", "unsigned.igc", "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "secret",
                "EXTRA_FAI_CLASS", "3", "EXTRA_GLIDER_NAME", "Test Wing", "EXTRA_GLIDER_CATEGORY", "B", "EXTRA_COMMENT", "");
        // FLIGHT has no G line, so the upload stops with this message and nothing is stored.
        assertEquals("no G record", latestMessage());
        assertEquals(0, xcontest.flights().size());
        xcontest.stop();
    }

    /** Starts an activity from an intent with these extras, as the app would, and lets its upload end. */
    private static Activity start(Class<? extends Activity> type, Object... extras) {
        // setup runs create, start and resume; finishTasks then lets the upload that the activity
        // begins reach its result dialog.
        Activity activity = Robolectric.buildActivity(type, intent(type, extras)).setup().get();
        AppDriver.finishTasks();
        return activity;
    }

    private static Intent intent(Class<? extends Activity> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // extras alternate key and value, so an odd count overruns the array; values must be
        // String or Uri, and anything else fails the String cast.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Uri) {
                intent.putExtra((String) extras[i], (Uri) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return intent;
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private File file(String name, String content) throws Exception {
        File f = new File(temp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /** Starts FlightlogActivity as the upload dialog does, sending {@code filename} as pilot. */
    private static ActivityController<FlightlogActivity> flightlogUpload(String filename) {
        // No finishTasks here, so callers can look at the activity while its upload is still in
        // progress.
        return Robolectric.buildActivity(FlightlogActivity.class, intent(FlightlogActivity.class, "EXTRA_FILENAME", filename,
                "EXTRA_USERNAME", "pilot", "EXTRA_PASSWORD", "secret", "EXTRA_GLIDER", "Test Wing", "EXTRA_COMMENT", "")).setup();
    }

    /** A two-point KML track near Near Hill, as flight.kml in the external files directory. */
    private static File flightKml() throws Exception {
        // The coordinates are longitude, latitude and altitude, as KML orders them, so the track
        // starts beside Near Hill at 46.0520, 8.2057.
        File kml = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "flight.kml");
        Files.write(kml.toPath(), ("<kml><Document><Placemark><LineString><coordinates>8.2057,46.0520,1600 8.2065,46.0525,1620"
                + "</coordinates></LineString></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
        return kml;
    }

    private static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, value).commit();
    }

    /** Opens a track file in the track-log tab, as the file-mode read button and the picker do. */
    private static void openTrack(GpsDump app, File track) {
        AppDriver.tab(app, 0);
        TextView mode = app.findViewById(R.id.tracklog_button_mode_gps);
        // The mode button toggles between GPS and file mode; it is pressed only while it shows the
        // GPS label, so calling this again leaves file mode on.
        if (mode.getText().toString().equals(app.getString(R.string.tracklog_button_text_gps))) {
            mode.performClick();
        }
        app.findViewById(R.id.tracklog_button_mode_read).performClick();
        AppDriver.answerDocument(app, AppDriver.document(track));
        AppDriver.finishTasks();
    }

    /** Taps the track-log tab's misc button and item {@code index} of its list. */
    private static void misc(GpsDump app, int index) {
        // The tracklog_button_mode_test button opens the misc list tagged dlg_log_actions.
        app.findViewById(R.id.tracklog_button_mode_test).performClick();
        AppDriver.pick(app, "dlg_log_actions", index);
    }

    private static View dialogView(Activity app, String tag) {
        // Idling first lets the dialog fragment be committed; if no fragment has this tag, getView
        // is called on null and throws.
        AppDriver.idle();
        Fragment dialog = app.getFragmentManager().findFragmentByTag(tag);
        return dialog.getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Builds the activity that {@code app} started, from its intent, as the system would. */
    private static <T extends Activity> ActivityController<T> startedActivity(Activity app, Class<T> type) {
        AppDriver.idle();
        // Takes the next started-activity intent from the shadow's queue, so each launch can be
        // read only once; with none queued, getComponent throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // An exact class match rather than instanceof, because CheckBox is itself a Button
        // subclass and would otherwise be found when looking for the submit Button.
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, returning the first match, or null when the subtree has
            // none.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s of real time, since the server reply is not driven by
        // the looper; it idles the main looper between checks so posted UI updates run, and fails
        // with "timed out" when the deadline passes.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppDriver.idle();
        }
    }

    private static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
