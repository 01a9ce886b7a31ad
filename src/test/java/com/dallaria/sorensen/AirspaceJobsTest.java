/*
 * Robolectric tests that drive the airspace tab as a user would, through AppDriver: pressing
 * buttons, tapping list rows, picking list-dialog items and answering document pickers. Each test
 * launches a fresh app on tab 4 and opens OPENAIR, then checks the task fragment's entries as
 * "class|name|floor|ceiling|state" rows, the list view and the status line. Writes land in
 * temporary files, which are read back as ISO-8859-1 and often reopened to check that they parse
 * to the same rows. Calls must follow the UI's order: the press that starts a picker comes before
 * answerDocument, and finishActiveTask comes before any result is checked.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AirspaceJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three airspaces with CRLF line ends: a class C polygon of three DP points, a class D circle
     * (DC) around a V X centre, and a class R zone with a clockwise (V D=+) DB arc closed by a DP
     * point.
     */
    private static final String OPENAIR = "AC C\r\nAN TEST CTR\r\nAL GND\r\nAH 3000FT\r\n"
            + "DP 46:30:00 N 007:30:00 E\r\nDP 46:40:00 N 007:30:00 E\r\nDP 46:40:00 N 007:40:00 E\r\n"
            + "AC D\r\nAN CIRCLE ZONE\r\nAL 1000FT AGL\r\nAH FL95\r\nV X=46:35:00 N 007:35:00 E\r\nDC 2.0\r\n"
            + "AC R\r\nAN ARC ZONE\r\nAL GND\r\nAH 2000M\r\nV D=+\r\nV X=46:35:00 N 009:35:00 E\r\n"
            + "DB 46:37:00 N 009:35:00 E, 46:35:00 N 009:38:00 E\r\nDP 46:35:00 N 009:35:00 E\r\n";

    /**
     * Expected rows after opening OPENAIR, in file order, with every state 0; the tests show state
     * 1 for a disabled airspace.
     */
    private static final List<String> ROWS = List.of("C|TEST CTR|GND|3000FT|0", "D|CIRCLE ZONE|1000FT AGL|FL95|0",
            "R|ARC ZONE|GND|2000M|0");

    /**
     * TemporaryFolder.newFile throws if the name already exists, so each name can be used once per
     * test.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /**
     * Drains the main looper so that whatever the click posted has run before the test goes on.
     */
    private static void press(GpsDump app, int id) {
        app.findViewById(id).performClick();
        AppDriver.idle();
    }

    /**
     * Opens the misc action list and taps item index; in these tests 1 and 2 write without arcs
     * and as GPX, 3 enables all, 4 disables all, 5 removes disabled after a confirmation, 6 opens
     * the filter, 7 writes a binary file and 8 checks one.
     */
    private static void misc(GpsDump app, int index) {
        press(app, R.id.airspace_button_misc);
        AppDriver.pick(app, "dlg_ctr_actions", index);
    }

    /** Opens {@code f} in the file mode the tab starts in. */
    private static void open(GpsDump app, File f) {
        // In file mode the read button starts an open-document request; the picker's answer loads
        // the file in a background task, and the helper waits for that task.
        press(app, R.id.airspace_button_read);
        AppDriver.answerDocument(app, AppDriver.document(f));
        AppDriver.finishActiveTask(app);
    }

    private static List<String> rows(GpsDump app) {
        List<String> out = new ArrayList<>();
        for (Airspace a : app.getTaskFragment().getEntries()) {
            out.add(a.airspaceClass + "|" + a.name + "|" + a.floorText + "|" + a.ceilingText + "|" + a.state);
        }
        return out;
    }

    private static String status(GpsDump app) {
        return ((TextView) app.findViewById(R.id.airspace_text_status)).getText().toString();
    }

    /** Writes through the picker that the tab has just asked for and returns the file's text. */
    private String save(GpsDump app, String title) throws Exception {
        File out = tmp.newFile();
        assertEquals(title, AppDriver.answerDocument(app, AppDriver.document(out)).getStringExtra(Intent.EXTRA_TITLE));
        AppDriver.finishActiveTask(app);
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Tab 4 is the airspace tab; AppDriver.start also resets the waypoint tab's static mode.
     */
    private static GpsDump fresh() {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 4);
        return app;
    }

    /**
     * In GPS mode the misc button becomes abort, and read offers a choice of two devices instead
     * of starting a picker.
     */
    @Test
    public void modeButtonSwitchesBetweenFileAndGps() {
        GpsDump app = fresh();
        assertEquals(app.getString(R.string.airspace_button_text_file),
                ((Button) app.findViewById(R.id.airspace_button_mode)).getText().toString());
        press(app, R.id.airspace_button_mode);
        assertEquals(app.getString(R.string.airspace_button_text_gps),
                ((Button) app.findViewById(R.id.airspace_button_mode)).getText().toString());
        assertEquals(app.getString(R.string.airspace_button_text_abort),
                ((Button) app.findViewById(R.id.airspace_button_misc)).getText().toString());
        press(app, R.id.airspace_button_read);
        assertEquals(2, AppDriver.dialog(app, "dlg_select_gps").getListView().getCount());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        press(app, R.id.airspace_button_mode);
        assertEquals(app.getString(R.string.airspace_button_text_misc),
                ((Button) app.findViewById(R.id.airspace_button_misc)).getText().toString());
    }

    @Test
    public void opensWritesAndReadsBackOpenAir() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        assertEquals(ROWS, rows(app));
        ListView list = ((AirspaceFragment) app.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        assertEquals(3, list.getCount());
        // Builds row 1 through the adapter, just as the list does, to check the name field of its
        // row layout.
        assertEquals("CIRCLE ZONE", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.airspace_list_row_name)).getText().toString());

        // Each write suggests the opened file's name; the button keeps arcs and circles, misc 1
        // turns them into points, and misc 2 writes GPX.
        press(app, R.id.airspace_button_write);
        String openAir = save(app, "airspace.txt");
        misc(app, 1);
        String noArcs = save(app, "airspace.txt");
        misc(app, 2);
        String gpx = save(app, "airspace.txt");
        assertTrue(gpx, gpx.contains("<gpx") && gpx.contains("ARC ZONE"));
        assertTrue(openAir, openAir.contains("DB ") || openAir.contains("DC "));
        assertTrue(noArcs, !noArcs.contains("DB ") && !noArcs.contains("DC "));

        // The names differ by text length because file() cannot reuse a name; both OpenAir outputs
        // must give back the same class, name, limits and state.
        for (String text : new String[] {openAir, noArcs}) {
            open(app, file("again" + text.length() + ".txt", text));
            assertEquals(text, ROWS, rows(app));
        }
    }

    /**
     * One state digit per entry in list order, such as "010" when only the second is disabled.
     */
    private static String states(GpsDump app) {
        StringBuilder b = new StringBuilder();
        for (Airspace a : app.getTaskFragment().getEntries()) {
            b.append(a.state);
        }
        return b.toString();
    }

    private static AirspaceFragment tab(GpsDump app) {
        return (AirspaceFragment) app.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tapRow(GpsDump app, int row) {
        // Clicks with no view, using the row as both position and id.
        tab(app).getListView().performItemClick(null, row, row);
        AppDriver.idle();
    }

    @Test
    public void enablesDisablesAndRemoves() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        misc(app, 4);
        assertEquals("111", states(app));
        assertEquals("3 airspaces, 3 disabled", status(app));
        press(app, R.id.airspace_button_write);
        // With every airspace disabled, write shows a toast and starts no picker.
        assertEquals("No enabled airspaces", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        misc(app, 3);
        assertEquals("000", states(app));
        assertEquals("3 airspaces, 0 disabled", status(app));

        // a double tap toggles one airspace; a tap on another row opens the range actions
        tapRow(app, 1);
        tapRow(app, 1);
        assertEquals("010", states(app));
        // Row 2 is marked, then a tap on row 0 opens the range actions; "disable from mark" covers
        // rows 0 to 2, so all three become disabled.
        tapRow(app, 2);
        tapRow(app, 0);
        AppDriver.pick(app, "dlg_airspace_list_operation", 0); // disable from mark
        assertEquals("111", states(app));
        tapRow(app, 0);
        Thread.sleep(400);
        tapRow(app, 0); // too slow for a double tap: clears the mark only
        assertEquals("111", states(app));
        // Mark row 1, then tap row 2; "enable from mark" enables rows 1 and 2 and leaves row 0
        // disabled.
        tapRow(app, 1);
        tapRow(app, 2);
        AppDriver.pick(app, "dlg_airspace_list_operation", 1); // enable from mark
        assertEquals("100", states(app));
        assertEquals("3 airspaces, 1 disabled", status(app));

        // The confirmation removes the disabled row 0; with none disabled, the status drops its
        // disabled count.
        misc(app, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(ROWS.subList(1, 3), rows(app));
        assertEquals(2, tab(app).getListView().getCount());
        assertEquals("2 airspaces", status(app));
    }

    @Test
    public void writesAMarkedRange() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        // The mark is on row 2 and the tap on row 1; action 2 writes rows 1 to 2, and reopening
        // the result gives the last two rows.
        tapRow(app, 2);
        tapRow(app, 1);
        AppDriver.pick(app, "dlg_airspace_list_operation", 2);
        String range = save(app, "airspace.txt");
        open(app, file("range.txt", range));
        assertEquals(ROWS.subList(1, 3), rows(app));
    }

    /**
     * Positions are given as a hemisphere letter, degrees and optional minutes, such as "N 46 30";
     * an empty string leaves a field blank, and aroundMark uses the marked airspace as the centre.
     */
    private static void filter(GpsDump app, String maxLat, String maxLon, String minLat, String minLon,
            String radius, boolean aroundMark, String maxAltitude, String maxNodes) {
        misc(app, 6);
        View v = ((DialogFragment) app.getFragmentManager().findFragmentByTag("airspace_filter")).getView();
        ((EditText) v.findViewById(R.id.airspace_filter_max_lat_input)).setText(maxLat);
        ((EditText) v.findViewById(R.id.airspace_filter_max_lon_input)).setText(maxLon);
        ((EditText) v.findViewById(R.id.airspace_filter_min_lat_input)).setText(minLat);
        ((EditText) v.findViewById(R.id.airspace_filter_min_lon_input)).setText(minLon);
        ((EditText) v.findViewById(R.id.airspace_filter_radius_input)).setText(radius);
        ((EditText) v.findViewById(R.id.airspace_filter_max_al_input)).setText(maxAltitude);
        ((EditText) v.findViewById(R.id.airspace_filter_max_nodes_input)).setText(maxNodes);
        ((ToggleButton) v.findViewById(R.id.airspace_filter_use_ctr_centre)).setChecked(aroundMark);
        // OK starts a background filter task, which finishActiveTask waits for before the states
        // are read.
        v.findViewById(R.id.airspace_filter_button_ok).performClick();
        AppDriver.finishActiveTask(app);
    }

    @Test
    public void filtersOnBoxRadiusAndAltitude() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        // a box around the first two (they lie near 7.5 E, the arc zone near 9.6 E)
        filter(app, "N 47", "E 8", "N 46", "E 7", "", false, "", "");
        assertEquals("001", states(app));
        assertEquals("3 airspaces, 1 disabled", status(app));
        // 15 km around a point 12.8 km west of the control zone's corner (the circle zone is 17.5 km off)
        filter(app, "N 46 30", "E 7 20", "", "", "15", false, "", "");
        assertEquals("011", states(app));
        // a box around all three, with at most 10 outline points (the control zone has 3, the circle and arc zones more)
        filter(app, "N 47", "E 10", "N 46", "E 7", "", false, "", "10");
        assertEquals("011", states(app));
        // 50 km around the marked arc zone, with floors below 1000 ft only
        tapRow(app, 2);
        // The control zone lies about 2 degrees of longitude west at 46.6 N, about 2 × 111 × cos
        // 46.6° ≈ 153 km, which is beyond 50 km; the circle zone is out as well, which leaves only
        // the arc zone enabled.
        filter(app, "", "", "", "", "50", true, "1", "");
        assertEquals("110", states(app));
        // around a marked airspace east of 171.9 E (3 rad), which is its own centre
        tapRow(app, 2);
        open(app, file("nz.txt", "AC D\r\nAN WELLINGTON\r\nAL GND\r\nAH 2500FT\r\nDP 41:15:00 S 174:40:00 E\r\n"
                + "DP 41:15:00 S 174:50:00 E\r\nDP 41:25:00 S 174:45:00 E\r\n"));
        tapRow(app, 0);
        filter(app, "", "", "", "", "15", true, "", "");
        assertEquals("0", states(app));
        // missing positions: a notice, no change
        misc(app, 6);
        View v = ((DialogFragment) app.getFragmentManager().findFragmentByTag("airspace_filter")).getView();
        ((ToggleButton) v.findViewById(R.id.airspace_filter_use_ctr_centre)).setChecked(false);
        ((EditText) v.findViewById(R.id.airspace_filter_radius_input)).setText("");
        v.findViewById(R.id.airspace_filter_button_ok).performClick();
        assertEquals("Missing position(s)", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A double tap disables row 0, so the binary file holds only the two enabled airspaces; action
     * 8 reads the file back and asks to save its text dump as binary_ctr.txt.
     */
    @Test
    public void makesAndChecksABinaryFile() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        tapRow(app, 0);
        tapRow(app, 0); // double tap: the first is left out
        misc(app, 7);
        File bin = tmp.newFile("ctr.dat");
        assertEquals("binary_ctr.dat", AppDriver.answerDocument(app, AppDriver.document(bin))
                .getStringExtra(Intent.EXTRA_TITLE));
        AppDriver.finishActiveTask(app);
        assertTrue(bin.length() > 0);

        misc(app, 8);
        AppDriver.answerDocument(app, AppDriver.document(bin));
        AppDriver.finishActiveTask(app);
        String dump = save(app, "binary_ctr.txt");
        assertTrue(dump, dump.contains("CIRCLE ZONE") && dump.contains("ARC ZONE") && !dump.contains("TEST CTR"));
    }

    @Test
    public void editsAnAirspaceAsOpenAirText() throws Exception {
        GpsDump app = fresh();
        open(app, file("airspace.txt", OPENAIR));
        ListView list = tab(app).getListView();
        // Calls the long-click listener directly for row 1, which opens that airspace as OpenAir
        // text in the edit dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AppDriver.idle();
        View v = ((DialogFragment) app.getFragmentManager().findFragmentByTag("dlg_airspace_edit")).getView();
        EditText text = v.findViewById(R.id.airspace_edit_input);
        assertTrue(text.getText().toString(), text.getText().toString().contains("AN CIRCLE ZONE"));
        // Changing the AN and AC lines changes only row 1's name and class; its limits and the
        // other rows stay as they were.
        text.setText(text.getText().toString().replace("AN CIRCLE ZONE", "AN NEW ZONE").replace("AC D", "AC E"));
        v.findViewById(R.id.airspace_edit_button_ok).performClick();
        AppDriver.idle();
        assertEquals(List.of(ROWS.get(0), "E|NEW ZONE|1000FT AGL|FL95|0", ROWS.get(2)), rows(app));

        // text that is no airspace: a notice, the row stays
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AppDriver.idle();
        v = ((DialogFragment) app.getFragmentManager().findFragmentByTag("dlg_airspace_edit")).getView();
        ((EditText) v.findViewById(R.id.airspace_edit_input)).setText("AC E\nAN X\nDP 46 N 007 E\n");
        v.findViewById(R.id.airspace_edit_button_ok).performClick();
        AppDriver.idle();
        // Text that does not parse as an airspace gives a non-empty toast and leaves row 1 as
        // edited before.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals("E|NEW ZONE|1000FT AGL|FL95|0", rows(app).get(1));
    }
}
