package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The trail tab's jobs on the loaded track: trim, filter, edit, list and commit. */
@RunWith(RobolectricTestRunner.class)
public class TrailJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opening an IGC file validates it online: here at a closed port of this machine. */
    @Before
    public void noValidationServer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("igcValidationServer", "http://localhost:1").commit();
    }

    private GpsDump app;
    private TrailFragment trail;

    /**
     * 55 fixes 10 s apart from 10:00:00: 10 standing at take-off, 30 flying north 150 m and climbing
     * 5 m (baro 4 m) each, 15 standing at the landing place. {@code spike} (if any) jumps 100 m up.
     */
    static String flight(int spike) {
        StringBuilder igc = new StringBuilder("AXXX001\r\nHFDTE010624\r\n");
        for (int i = 0; i < 55; i++) {
            int k = Math.max(0, Math.min(i - 9, 30));
            int t = 36000 + i * 10;
            igc.append(String.format(Locale.US, "B%02d%02d%02d46%05dN00730000EA%05d%05d\r\n",
                    t / 3600, t / 60 % 60, t % 60, 30000 + k * 81, 1000 + k * 4,
                    1000 + k * 5 + (i == spike ? 100 : 0)));
        }
        return igc.toString();
    }

    /** Loads {@code igc} on the track-log tab and goes to the trail tab. */
    void load(String igc) throws IOException {
        File file = new File(tmp.getRoot(), "flight.igc");
        Files.write(file.toPath(), igc.getBytes(StandardCharsets.ISO_8859_1));
        app = AppDriver.start();
        AppDriver.tab(app, 0);
        press(app, R.id.tracklog_button_mode_gps);
        press(app, R.id.tracklog_button_mode_read);
        AppDriver.answerDocument(app, AppDriver.document(file));
        AppDriver.finishActiveTask(app);
        trail = AppDriver.tab(app, 1);
    }

    static String text(GpsDump app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static void press(GpsDump app, int id) {
        app.findViewById(id).performClick();
        AppDriver.idle();
    }

    static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    void action(int item) {
        press(app, R.id.trail_button_action);
        AppDriver.pick(app, "dlg_trail_actions", item);
    }

    String status() {
        return text(app, R.id.trail_text_status);
    }

    /** The rows, as '-' for a disabled point and '+' for an enabled one. */
    String rows() {
        StringBuilder rows = new StringBuilder();
        for (Fix fix : app.getTaskFragment().getTrackLog().markers) {
            rows.append(fix.satelliteCount == 0 ? '+' : '-');
        }
        return rows.toString();
    }

    /** 55 rows, enabled from {@code first} to {@code last}. */
    static String rows(int first, int last) {
        return "-".repeat(first) + "+".repeat(last - first + 1) + "-".repeat(54 - last);
    }

    View row(int position) {
        ListView list = trail.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    String column(int position) {
        return ((TextView) row(position).findViewById(R.id.tracklog_list_row_speed)).getText().toString();
    }

    void tap(int position) {
        ListView list = trail.getListView();
        list.performItemClick(row(position), position, position);
        AppDriver.idle();
    }

    static void cylinderStart() {
        prefs().putBoolean("autoStartSylinderEnable", true).commit();
    }

    // leaving the 200 m cylinder at 10:01:50; the 30 s before it are kept
    @Test
    public void trimsTheStart() throws IOException {
        cylinderStart();
        load(flight(-1));
        assertEquals("55 points", status());
        action(0);
        assertEquals("55 points, 8 are disabled", status());
        assertEquals(rows(8, 54), rows());
        assertEquals(0xffff0000, ((TextView) row(7).findViewById(R.id.tracklog_list_row_time)).getCurrentTextColor());
        assertEquals(0xffffffff, ((TextView) row(8).findViewById(R.id.tracklog_list_row_time)).getCurrentTextColor());
    }

    // with the speed test too (5 m/s over 20 s, from 10:01:20; 30 s kept), the earlier start wins
    @Test
    public void trimsTheStartAtTheEarlierOfCylinderAndSpeed() throws IOException {
        cylinderStart();
        prefs().putBoolean("autoStartSpeedEnable", true).commit();
        load(flight(-1));
        action(0);
        assertEquals("55 points, 5 are disabled", status());
        assertEquals(rows(5, 54), rows());
    }

    // slower than 2 m/s for 60 s from 10:07:30; the 30 s after it are kept
    @Test
    public void trimsTheStop() throws IOException {
        load(flight(-1));
        action(1);
        assertEquals("55 points, 7 are disabled", status());
        assertEquals(rows(0, 47), rows());
        assertEquals(43, trail.getListView().getSelectedItemPosition());
    }

    @Test
    public void trimsStartAndStop() throws IOException {
        cylinderStart();
        load(flight(-1));
        action(2);
        assertEquals("55 points, 15 are disabled", status());
        assertEquals(rows(8, 47), rows());
    }

    // a 100 m jump in 10 s is over the 3 m/s filter
    @Test
    public void filtersVarioSpikes() throws IOException {
        prefs().putString("varioFilter", "3").commit();
        load(flight(20));
        action(3);
        assertEquals("55 points, 1 disabled", status());
        assertEquals('-', rows().charAt(20));
    }

    @Test
    public void restoresDisabledPoints() throws IOException {
        cylinderStart();
        load(flight(-1));
        action(2);
        action(4);
        assertEquals("55 points, 0 disabled", status());
        assertEquals(rows(0, 54), rows());
    }

    // the committed track is the enabled points, shown on the track-log tab
    @Test
    public void commitsTheEditedTrack() throws IOException {
        cylinderStart();
        load(flight(-1));
        action(2);
        action(5);
        AppDriver.finishActiveTask(app);
        assertEquals(0, app.getActionBar().getSelectedNavigationIndex());
        assertEquals("G record error, 40 points", text(app, R.id.tracklog_text_status));
        assertEquals("2024-06-01  10:01:20", text(app, R.id.tracklog_data_start));
        assertEquals("2024-06-01  10:07:50", text(app, R.id.tracklog_data_stop));
    }

    @Test
    public void showsTheChosenListColumn() throws IOException {
        load(flight(-1));
        assertEquals("Speed (km/h, 10s)", text(app, R.id.trail_text_columns));
        assertEquals("54", column(20));
        String[] labels = {"Vario, GPS alt. (m/s, 10s)", "Vario, baro alt. (m/s, 10s)",
            "Peak vario, GPS alt. (m/s)", "Peak vario, baro alt. (m/s)"};
        String[] values = {"0.5", "0.4", "0.5", "0.4"};
        for (int mode = 1; mode <= 4; mode++) {
            press(app, R.id.trail_button_list_type);
            AppDriver.pick(app, "dlg_trail_list_type_actions", mode);
            assertEquals(labels[mode - 1], text(app, R.id.trail_text_columns));
            assertEquals(values[mode - 1], column(20));
        }
    }

    // in imperial units: mph, feet, feet per second
    @Test
    public void showsTheListInImperialUnits() throws IOException {
        prefs().putBoolean("imperialUnits", true).commit();
        load(flight(-1));
        assertEquals("Speed (mph, 10s)", text(app, R.id.trail_text_columns));
        assertEquals("34", column(20));
        assertEquals("3461", ((TextView) row(20).findViewById(R.id.tracklog_list_row_height)).getText().toString());
        press(app, R.id.trail_button_list_type);
        AppDriver.pick(app, "dlg_trail_list_type_actions", 1);
        assertEquals("Vario, GPS alt. (f/s, 10s)", text(app, R.id.trail_text_columns));
        assertEquals("1.6", column(20));
    }

    // mark a row, tap another, choose the operation
    @Test
    public void disablesAndEnablesARange() throws IOException {
        load(flight(-1));
        tap(15);
        assertEquals(0xff00ff00, ((TextView) row(15).findViewById(R.id.tracklog_list_row_time)).getCurrentTextColor());
        tap(12);
        AppDriver.pick(app, "dlg_tracklog_edit", 0);
        assertEquals("55 points, 4 disabled", status());
        assertEquals("+".repeat(12) + "----" + "+".repeat(39), rows());
        tap(13);
        tap(14);
        AppDriver.pick(app, "dlg_tracklog_edit", 1);
        assertEquals("55 points, 2 disabled", status());
        tap(30);
        tap(31);
        AppDriver.pick(app, "dlg_tracklog_edit", 2);
        assertEquals("55 points, 0 disabled", status());
    }

    // a second tap on the marked row within 300 ms toggles it; a slower one only clears the mark
    @Test
    public void togglesOnePointByADoubleTap() throws Exception {
        load(flight(-1));
        tap(5);
        tap(5);
        assertEquals("55 points, 1 disabled", status());
        assertEquals('-', rows().charAt(5));
        tap(5);
        // The tab reads the wall clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        Thread.sleep(400);
        tap(5);
        assertEquals('-', rows().charAt(5));
        assertEquals(0xffff0000, ((TextView) row(5).findViewById(R.id.tracklog_list_row_time)).getCurrentTextColor());
    }
}
