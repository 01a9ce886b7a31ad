/*
 * Drives the track-log tab, tab 0, under Robolectric as a user would: it opens files through the
 * document picker or a share, saves in each format and reads the files back, splits a log into
 * flights, and reports errors. The helpers press a button and idle, answer the picker with a
 * file's Uri through AppDriver, and run the loader or writer task to its end before the status and
 * data texts are read. twoFlights builds the IGC input of most tests, and the @Before points
 * online IGC validation at a closed local port, so the check fails the same way every time.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The track-log tab's jobs on files and on the loaded track, pressed as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class TrackLogJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opening an IGC file validates it online: here at a closed port of this machine. */
    @Before
    public void noValidationServer() {
        // commit() writes synchronously, so the setting is in place before the app starts; port 1
        // on localhost refuses the connection.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("igcValidationServer", "http://localhost:1").commit();
    }

    /**
     * IGC text of two flights on 1 June 2024, 30 fixes each, 10 s apart, from 10:00:00 and from
     * {@code second}; each flies north 100 thousandths of a minute and east 50 per fix and climbs 10 m.
     */
    static String twoFlights(int second, String eol) {
        StringBuilder igc = new StringBuilder("AXXX001" + eol + "HFDTE010624" + eol
                + "HFPLTPILOTINCHARGE:Test Pilot" + eol);
        for (int f = 0; f < 2; f++) {
            for (int i = 0; i < 30; i++) {
                // t is seconds from midnight: 36000 is 10:00:00, and the last fix of a flight is
                // 290 s after its first, 10:04:50 or 12:04:50.
                int t = (f == 0 ? 36000 : second) + i * 10;
                // Pressure altitude runs 1200 to 1490 and GPS altitude 1210 to 1500, which are the
                // 1210 minimum and 1500 maximum the statistics show; the second flight starts 5000
                // thousandths of a minute further east.
                igc.append(String.format(Locale.US, "B%02d%02d%02d46%05dN007%05dEA%05d%05d%s",
                        t / 3600, t / 60 % 60, t % 60, 30000 + i * 100, 30000 + f * 5000 + i * 50,
                        1200 + i * 10, 1210 + i * 10, eol));
            }
        }
        return igc.toString();
    }

    static String twoFlights() {
        // The second flight starts at 12:00:00, and lines end in CRLF.
        return twoFlights(12 * 3600, "\r\n");
    }

    File write(String name, String text) throws IOException {
        // Writing to the same name replaces the file, which opensAFileSharedToIt uses to change a
        // shared file.
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    static String text(GpsDump app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static void press(GpsDump app, int id) {
        ((Button) app.findViewById(id)).performClick();
        AppDriver.idle();
    }

    static GpsDump trackLogTab() {
        GpsDump app = AppDriver.start();
        // Tab 0 is the track-log tab.
        AppDriver.tab(app, 0);
        return app;
    }

    /** File mode, Read, the picker answers with {@code file}; the loader runs to its end. */
    static void open(GpsDump app, File file) {
        // The label "GPS" means GPS mode; one press switches to File, where Read opens the picker.
        if (text(app, R.id.tracklog_button_mode_gps).equals("GPS")) {
            press(app, R.id.tracklog_button_mode_gps);
        }
        press(app, R.id.tracklog_button_mode_read);
        AppDriver.answerDocument(app, AppDriver.document(file));
        AppDriver.finishActiveTask(app);
    }

    /** The name that the last save offered the picker. */
    private String offered;

    /** Write, format {@code format} of the list, the picker answers with a new file {@code name}. */
    File save(GpsDump app, int format, String name) {
        // The file is only named here, and the app's write creates it.
        File file = new File(tmp.getRoot(), name);
        press(app, R.id.tracklog_button_mode_write);
        AppDriver.pick(app, "tracklog_format", format);
        // The picker request's EXTRA_TITLE is the file name the app suggests.
        offered = AppDriver.answerDocument(app, AppDriver.document(file)).getStringExtra(Intent.EXTRA_TITLE);
        AppDriver.finishActiveTask(app);
        return file;
    }

    /** Misc, item {@code item} of the action list. */
    static void misc(GpsDump app, int item) {
        // The button with the test id opens the dlg_log_actions list.
        press(app, R.id.tracklog_button_mode_test);
        AppDriver.pick(app, "dlg_log_actions", item);
    }

    static void assertTrack(GpsDump app, int points, String start, String stop) {
        // The status ends in " N points", and the start and stop texts put two spaces between date
        // and time.
        assertTrue(text(app, R.id.tracklog_text_status), text(app, R.id.tracklog_text_status).endsWith(" " + points + " points"));
        assertEquals(start, text(app, R.id.tracklog_data_start));
        assertEquals(stop, text(app, R.id.tracklog_data_stop));
    }

    @Test
    public void switchesBetweenGpsAndFileMode() {
        GpsDump app = trackLogTab();
        assertEquals("GPS", text(app, R.id.tracklog_button_mode_gps));
        // In GPS mode the write button reads Abort; in File mode it reads Write.
        assertEquals("Abort", text(app, R.id.tracklog_button_mode_write));
        press(app, R.id.tracklog_button_mode_gps);
        assertEquals("File", text(app, R.id.tracklog_button_mode_gps));
        assertEquals("Write", text(app, R.id.tracklog_button_mode_write));
        // File mode: Read asks the picker for a document
        press(app, R.id.tracklog_button_mode_read);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        press(app, R.id.tracklog_button_mode_gps);
        assertEquals("GPS", text(app, R.id.tracklog_button_mode_gps));
        assertEquals("Abort", text(app, R.id.tracklog_button_mode_write));
    }

    @Test
    public void opensAnIgcFileAndShowsItsStatistics() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        // 60 points from 10:00:00 to the second flight's last fix at 12:04:50.
        assertTrack(app, 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
        // The duration runs from the first fix to the last, across the gap between the flights.
        assertEquals("2:04:50", text(app, R.id.tracklog_data_duration));
        assertEquals("1500", text(app, R.id.tracklog_data_max_height));
        assertEquals("1210", text(app, R.id.tracklog_data_min_height));
        assertEquals("9.84", text(app, R.id.tracklog_data_statistics1));
        assertEquals("12.72", text(app, R.id.tracklog_data_statistics2));
    }

    /** Starts GpsDump as another app's share of {@code file} (ACTION_SEND, EXTRA_STREAM, type any). */
    static ActivityController<GpsDump> share(File file) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, AppDriver.document(file));
        // setup() runs the activity through create, start and resume with the share as its intent.
        ActivityController<GpsDump> app = Robolectric.buildActivity(GpsDump.class, send).setup();
        // Runs the load that the share started.
        AppDriver.finishActiveTask(app.get());
        return app;
    }

    // from a share: the shared file opens in the track-log tab as with Read, once
    @Test
    public void opensAFileSharedToIt() throws IOException {
        ActivityController<GpsDump> shared = share(write("two.igc", twoFlights()));
        assertTrack(shared.get(), 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
        // The file now holds junk, yet after recreate the same track shows, so the share was not
        // read again.
        write("two.igc", "Hello\r\n");
        shared.recreate();
        AppDriver.finishActiveTask(shared.get());
        assertTrack(shared.get(), 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
        GpsDump app = share(write("notes.txt", "Hello\r\n")).get();
        // An unrecognised file gives the unknown-format status.
        assertEquals(app.getString(R.string.file_read_unknown_track_log_format), text(app, R.id.tracklog_text_status));
    }

    @Test
    public void readsAnEarlierDownloadedTzInstrumentsFile() throws IOException {
        GpsDump app = trackLogTab();
        press(app, R.id.tracklog_button_mode_read);
        // In GPS mode Read first asks for an instrument; item 11 opens an earlier download from a
        // file whose lines end in bare CR.
        AppDriver.pick(app, "dlg_select_gps", 11);
        AppDriver.answerDocument(app, AppDriver.document(write("tz.igc", twoFlights(12 * 3600, "\r"))));
        AppDriver.finishActiveTask(app);
        assertTrack(app, 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
    }

    @Test
    public void savesTheTrackInEachFormatAndReadsItBack() throws IOException {
        GpsDump app = trackLogTab();
        File igc = write("two.igc", twoFlights());
        open(app, igc);

        // The format list is 0 KML, 1 IGC, 2 OziExplorer PLT, 3 GPX and 4 KML animation.
        File kml = save(app, 0, "flightlog.kml");
        assertEquals("Tracklog saved as KML file", text(app, R.id.tracklog_text_status));
        File igcOut = save(app, 1, "copy.igc");
        // The suggested IGC name begins with the flight's date.
        assertEquals("2024-06-01-XXX-000-01.igc", offered);
        assertEquals("Tracklog saved as IGC file", text(app, R.id.tracklog_text_status));
        // An IGC file that was read is written back byte for byte
        assertArrayEquals(Files.readAllBytes(igc.toPath()), Files.readAllBytes(igcOut.toPath()));
        File plt = save(app, 2, "track.plt");
        assertEquals("Tracklog saved as OziExplorer file", text(app, R.id.tracklog_text_status));
        File gpx = save(app, 3, "track.gpx");
        assertEquals("Tracklog saved as GPX file", text(app, R.id.tracklog_text_status));
        File animation = save(app, 4, "animation.kml");
        assertEquals("Tracklog saved as KML animation", text(app, R.id.tracklog_text_status));
        // Splitting on the tag gives one more part than there are tags, hence the minus 1; one
        // coord per fix gives 60.
        assertEquals(60, read(animation).split("<gx:coord>").length - 1);

        // The IGC copy is left out here because it is checked byte for byte above.
        for (File file : new File[] {kml, plt, gpx}) {
            open(app, file);
            assertTrack(app, 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
            assertEquals(file.getName(), "9.84", text(app, R.id.tracklog_data_statistics1));
        }
    }

    /** Write, IGC, the pilot data dialog's Upload with pilot {@code name}; returns the picker request. */
    static Intent saveIgcWithPilot(GpsDump app, String name) {
        // Picking IGC shows the pilot dialog, and Upload opens the picker; the request is returned
        // so the caller can read its title or answer it.
        press(app, R.id.tracklog_button_mode_write);
        AppDriver.pick(app, "tracklog_format", 1);
        DialogFragment pilot = (DialogFragment) app.getFragmentManager().findFragmentByTag("tracklog_igc_data");
        ((TextView) pilot.getView().findViewById(R.id.pilot_data_edit_name_input)).setText(name);
        pilot.getView().findViewById(R.id.pilot_data_edit_button_upload).performClick();
        AppDriver.idle();
        // Nothing is written until the caller answers this request.
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    // the IGC file name follows the file name type of the pilot data (saved as a preference)
    @Test
    public void namesTheIgcFileByTheChosenScheme() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        // Saving as GPX and reopening gives a track without IGC data, which is what brings up the
        // pilot dialog.
        open(app, save(app, 3, "track.gpx"));
        String[] types = {"Long", "Short", "Date/time"};
        // The Date/time name comes from the first fix, 10:00:00.
        String[] names = {"2024-06-01-XGD-000-01.igc", "461X00001.igc", "2024-06-01-100000.igc"};
        for (int i = 0; i < 3; i++) {
            // The preference is set before each save, and the changing names show it is read at
            // save time.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fileNameType", types[i]).commit();
            assertEquals(names[i], saveIgcWithPilot(app, "Ann").getStringExtra(Intent.EXTRA_TITLE));
        }
    }

    // a track without IGC data: the pilot data come first and go into the IGC file
    @Test
    public void savesIgcOfAnotherFormatWithThePilotData() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        File gpx = save(app, 3, "track.gpx");
        open(app, gpx);
        File igc = new File(tmp.getRoot(), "out.igc");
        Intent request = saveIgcWithPilot(app, "Ann Example");
        // receiveResult answers the picker with the target file, and the write then runs to its
        // end.
        shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(AppDriver.document(igc)));
        AppDriver.finishActiveTask(app);
        assertTrue(read(igc).contains("HFPLTPILOTINCHARGE:Ann Example\r\n"));
        open(app, igc);
        assertTrack(app, 60, "2024-06-01  10:00:00", "2024-06-01  12:04:50");
    }

    @Test
    public void splitsATracklogIntoFlights() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        // Item 8 of the action list splits the log into flights.
        misc(app, 8);
        AlertDialog split = AppDriver.dialog(app, "dlg_split_track");
        // The gap from 10:04:50 to 12:00:00 splits the 60 fixes into two flights.
        assertEquals(2, split.getListView().getCount());
        // The newest flight is first and checked; OK keeps it
        split.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);
        // Only the newest flight is left, 12:00:00 to 12:04:50.
        assertTrack(app, 30, "2024-06-01  12:00:00", "2024-06-01  12:04:50");
    }

    // the flights ticked in the list are kept
    @Test
    public void keepsTheTickedFlights() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        misc(app, 8);
        AlertDialog split = AppDriver.dialog(app, "dlg_split_track");
        // Item 1, the older flight, is ticked and item 0 unticked, so only 10:00:00 to 10:04:50 is
        // kept.
        shadowOf(split).clickOnItem(1);
        shadowOf(split).clickOnItem(0);
        split.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);
        assertTrack(app, 30, "2024-06-01  10:00:00", "2024-06-01  10:04:50");
    }

    // the gap that splits is the trackSplitTime preference, in minutes
    @Test
    public void splitsOnlyAtGapsOfTheSplitTime() throws IOException {
        // The value is stored as text with spaces around it, and the app still reads it as 10
        // minutes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("trackSplitTime", " 10 ").commit();
        GpsDump app = trackLogTab();
        // 5 minutes between the flights: one flight at 10 minutes
        open(app, write("two.igc", twoFlights(36000 + 290 + 300, "\r\n")));
        misc(app, 8);
        AlertDialog split = AppDriver.dialog(app, "dlg_split_track");
        assertEquals(1, split.getListView().getCount());
        split.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.finishActiveTask(app);
        // One flight of 60 points, ending at 10:09:50 + 290 s = 10:14:40.
        assertTrack(app, 60, "2024-06-01  10:00:00", "2024-06-01  10:14:40");
    }

    @Test
    public void showsTheDecoderNoticeAndTheRecordingState() throws IOException {
        GpsDump app = trackLogTab();
        open(app, write("two.igc", twoFlights()));
        // The online validation cannot be reached here: a G record error
        assertEquals("G record error, 60 points", text(app, R.id.tracklog_text_status));
        TrackLog log = app.getTaskFragment().getTrackLog();
        // With recording set and the track's created time, the status reads G record OK.
        app.setRecording(true, log.taskStatus.created);
        assertEquals("G record OK, 60 points", text(app, R.id.tracklog_text_status));
        // A notice text makes showTrackLog open an alert titled "Notice from decoder".
        app.showTrackLog(log, "Bad B record in line 7");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice from decoder", shadowOf(notice).getTitle().toString());
        assertEquals("Bad B record in line 7", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void refusesJobsWithoutATrackAndReportsFilesItCannotRead() throws IOException {
        GpsDump app = trackLogTab();
        press(app, R.id.tracklog_button_mode_gps);
        // In File mode Write with nothing loaded shows the tracklog_error dialog.
        press(app, R.id.tracklog_button_mode_write);
        assertEquals("No tracklog loaded", shadowOf(AppDriver.dialog(app, "tracklog_error")).getMessage().toString());
        misc(app, 8);
        // Splitting an empty log gives a toast, not the dialog.
        assertEquals("The tracklog is too short to split", ShadowToast.getTextOfLatestToast());
        press(app, R.id.tracklog_button_mode_read);
        // A cancelled picker gives an access error toast.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Read tracklog: Access error (1)", ShadowToast.getTextOfLatestToast());
        open(app, write("notes.txt", "Hello\r\n"));
        assertEquals(app.getString(R.string.file_read_unknown_track_log_format), text(app, R.id.tracklog_text_status));
        // After a failed read the loaded track is empty.
        assertEquals(0, app.getTaskFragment().getTrackLog().markers.size());
    }
}
