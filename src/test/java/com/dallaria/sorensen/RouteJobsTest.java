/*
 * Drives the route tab of GpsDump under Robolectric as a user would: it makes test waypoints in
 * the waypoint tab, adds route points through the edit dialog, then edits, reorders and deletes
 * them, and writes, clears and reads back route files. The helpers click a view or fill dialog
 * fields and then call AppDriver.idle, so dialogs and list updates have settled before the next
 * step looks at them. rows, names and plan read the plan held by the task fragment, and the tests
 * compare it with expected text. Each test starts a fresh app, and files for the document picker
 * come from a per-test temporary folder.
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
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
    /**
     * Each test gets its own folder, so files handed to the picker never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Idling after the click lets the dialogs and list updates that the click queued run before
     * the caller checks anything.
     */
    private static void press(GpsDump app, int id) {
        app.findViewById(id).performClick();
        AppDriver.idle();
    }

    /** The content of the dialog fragment under {@code tag}. */
    private static View dialogView(GpsDump app, String tag) {
        // A dialog fragment is added by a queued transaction, so idling first is what makes
        // findFragmentByTag find it.
        AppDriver.idle();
        // The cast and getView assume the tag names a showing DialogFragment; any other tag throws
        // here.
        return ((DialogFragment) app.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Sets the text directly and does not idle, so callers idle after the confirming click.
     */
    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    /** The eight test waypoints, made in the waypoint tab as a user would. */
    private static void testWaypoints(GpsDump app) {
        // Tab 2 is where the waypoints are made; the mode button toggles, and the next steps need
        // it in the mode whose label is the file text.
        AppDriver.tab(app, 2);
        Button mode = app.findViewById(R.id.waypoint_button_mode);
        // It is pressed only when it shows another label, so the helper works from either starting
        // mode.
        if (!mode.getText().toString().equals(app.getString(R.string.waypoint_button_text_file))) {
            press(app, R.id.waypoint_button_mode);
        }
        // In this mode the abort-id button opens the dlg_select_wpt_type list, and picking its
        // item 4 is what yields the test waypoints.
        press(app, R.id.waypoint_button_abort);
        AppDriver.pick(app, "dlg_select_wpt_type", 4);
    }

    /** Adds a route point: waypoint {@code wpt} of the library, turnpoint type, mode and radius. */
    private static void addPoint(GpsDump app, int wpt, int type, int mode, String radius) {
        // New opens the dialog under dlg_edit_route, while a long press on a row opens
        // dlg_edit_route_wpt.
        press(app, R.id.route_button_new);
        View v = dialogView(app, "dlg_edit_route");
        ((Spinner) v.findViewById(R.id.route_wpt_edit_wpt_spinner)).setSelection(wpt);
        // Android delivers the spinner's selection callback later, so idling runs it now and not
        // after the type, mode and radius below are set.
        AppDriver.idle();
        ((Spinner) v.findViewById(R.id.route_wpt_edit_turnpoint_type_spinner)).setSelection(type);
        ((Spinner) v.findViewById(R.id.route_wpt_edit_mode_spinner)).setSelection(mode);
        // The radius goes in as text, so a bad value such as "4x0" reaches the dialog's own check.
        type(v, R.id.route_wpt_edit_shape_input, radius);
        // Clicking the button and then idling lets the point reach the plan and the list before
        // the caller reads them.
        v.findViewById(R.id.route_wpt_edit_button_ok).performClick();
        AppDriver.idle();
    }

    /**
     * Builds one line per plan point: name, description, latitude and longitude in degrees to four
     * places, altitude, role code, mode, radius, start time and distance. Latitude and longitude
     * are held in radians, hence toDegrees. Locale.US keeps '.' as the decimal sign whatever the
     * device locale is.
     */
    private static List<String> rows(GpsDump app) {
        List<String> out = new ArrayList<>();
        for (RoutePoint p : app.getTaskFragment().getPlan().waypoints) {
            // The distance is the last field, which lets withoutLegs drop it by cutting at the
            // last '|'.
            out.add(String.format(Locale.US, "%s|%s|%.4f|%.4f|%d|%s|%d|%d|%d|%d", p.name, p.description,
                    Math.toDegrees(p.latitude), Math.toDegrees(p.longitude), p.altitude,
                    RouteFragment.typeCodes[p.role], p.mode, p.radius, p.startTime, p.distance));
        }
        return out;
    }

    /**
     * Builds the row's view afresh from the adapter, so it shows what the list would display
     * without needing laid-out rows.
     */
    private static String cell(RouteFragment tab, int row, int id) {
        ListView list = tab.getListView();
        // The view for the row id must be a TextView in the row layout, or the cast throws.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void longPress(RouteFragment tab, int row) {
        ListView list = tab.getListView();
        // Calls the listener directly with a null view, passing the row as its id, because the
        // unlaid-out list has no child view to long-press; a missing listener throws.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AppDriver.idle();
    }

    private static void tapRow(RouteFragment tab, int row) {
        // The tapped row becomes the one that the up, down and delete buttons act on.
        tab.getListView().performItemClick(null, row, row);
        AppDriver.idle();
    }

    private static List<String> names(GpsDump app) {
        List<String> out = new ArrayList<>();
        for (RoutePoint p : app.getTaskFragment().getPlan().waypoints) {
            out.add(p.name);
        }
        return out;
    }

    @Test
    public void buildsEditsAndOrdersARoute() {
        GpsDump app = AppDriver.start();
        testWaypoints(app);
        RouteFragment tab = AppDriver.tab(app, 3);
        // Waypoint 0, type 0 and mode 0 give TEST07 as TO with a 400 m radius, the first row
        // below.
        addPoint(app, 0, 0, 0, "400");
        addPoint(app, 2, 2, 1, "3000");
        addPoint(app, 4, 3, 2, "2000");
        // Three points mean three list rows.
        assertEquals(3, tab.getListView().getCount());
        List<String> rows = rows(app);
        // Only the first row is compared whole, because its distance is 0; the others end in a leg
        // length worked out from the coordinates.
        assertEquals("TEST07|Name07|65.3172|67.3225|1241|TO|0|400|0|0", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("TEST05|Name05|63.0253|-64.4577|1239|SSS|1|3000|0|"));
        assertTrue(rows.get(2), rows.get(2).startsWith("TEST03|Name03|-60.7335|-61.5930|1237|ESS|2|2000|0|"));
        RoutePoint sss = app.getTaskFragment().getPlanPoint(1);
        // The list shows metres as km with three decimals, for example 12345 as "12.345 km".
        assertEquals(String.format(Locale.US, "%d.%03d km", sss.distance / 1000, sss.distance % 1000),
                cell(tab, 1, R.id.route_list_row_distance));
        // Mode 1 of the second point is shown as "Exit", and its type 2 as "SSS".
        assertEquals("Exit", cell(tab, 1, R.id.route_list_row_wpt_mode));
        assertEquals("SSS", cell(tab, 1, R.id.route_list_shape_type));

        // edit the middle point: the fields show it, OK replaces it
        longPress(tab, 1);
        View v = dialogView(app, "dlg_edit_route_wpt");
        assertEquals("TEST05", ((EditText) v.findViewById(R.id.route_wpt_edit_wpt_id_input)).getText().toString());
        assertEquals("3000", ((EditText) v.findViewById(R.id.route_wpt_edit_shape_input)).getText().toString());
        // The dialog shows the stored type, SSS at position 2; position 1 then makes the point a
        // TP.
        assertEquals(2, ((Spinner) v.findViewById(R.id.route_wpt_edit_turnpoint_type_spinner)).getSelectedItemPosition());
        ((Spinner) v.findViewById(R.id.route_wpt_edit_turnpoint_type_spinner)).setSelection(1);
        type(v, R.id.route_wpt_edit_shape_input, "1500");
        v.findViewById(R.id.route_wpt_edit_button_ok).performClick();
        AppDriver.idle();
        // The edited point keeps its place and TEST05, now as a TP with 1500 m, and the count
        // stays 3.
        assertTrue(rows(app).get(1), rows(app).get(1).startsWith("TEST05|Name05|63.0253|-64.4577|1239|TP|1|1500|"));
        assertEquals(3, tab.getListView().getCount());

        // move the first point down and up again, then delete it
        int leg = app.getTaskFragment().getPlanPoint(1).distance;
        tapRow(tab, 0);
        // Down swaps the selected first row with the second.
        press(app, R.id.route_button_down);
        assertEquals(List.of("TEST05", "TEST07", "TEST03"), names(app));
        // Distances are worked out again after the move: the new first point gets 0, and the leg
        // between the same two points keeps its length.
        assertEquals(0, app.getTaskFragment().getPlanPoint(0).distance);
        assertEquals(leg, app.getTaskFragment().getPlanPoint(1).distance);
        // Up brings TEST07 back, so the selection moved down with the point.
        press(app, R.id.route_button_up);
        assertEquals(List.of("TEST07", "TEST05", "TEST03"), names(app));
        // Delete removes the selected TEST07, and the new first point's distance drops to 0.
        press(app, R.id.route_button_delete);
        assertEquals(List.of("TEST05", "TEST03"), names(app));
        assertEquals(0, app.getTaskFragment().getPlanPoint(0).distance);
        assertEquals(2, tab.getListView().getCount());
    }

    /**
     * Opens the route action list and picks an item; the tests use 0 to read a DGR file, 1 to read
     * an XCTrack task, 2 to read a waypoint file, 3 to write DGR and 7 to clear.
     */
    private static void routeAction(GpsDump app, int index) {
        press(app, R.id.route_button_misc);
        AppDriver.pick(app, "dlg_route_actions", index);
    }

    /**
     * Tapping the route name opens the setup dialog; times are typed as hh:mm, and any field may
     * be left empty.
     */
    private static void setup(GpsDump app, String name, String start, String end, String interval, String count) {
        press(app, R.id.route_text_name);
        View v = dialogView(app, "dlg_edit_route_setup");
        type(v, R.id.route_setup_name_input, name);
        type(v, R.id.route_setup_start_time_input, start);
        type(v, R.id.route_setup_end_time_input, end);
        type(v, R.id.route_setup_gate_interval_input, interval);
        type(v, R.id.route_setup_gate_count_input, count);
        v.findViewById(R.id.route_edit_name_button_ok).performClick();
        AppDriver.idle();
    }

    /**
     * Times are in minutes from midnight: 12:30 is 750, 18:00 is 1080 and 11:00 is 660.
     */
    private static String plan(GpsDump app) {
        Route r = app.getTaskFragment().getPlan();
        return r.name + "|" + r.startTime + "|" + r.endTime + "|" + r.gateCount + "|" + r.gateInterval;
    }

    @Test
    public void namesWritesClearsAndReadsBackADgrFile() throws Exception {
        GpsDump app = AppDriver.start();
        testWaypoints(app);
        RouteFragment tab = AppDriver.tab(app, 3);
        addPoint(app, 0, 0, 0, "400");
        addPoint(app, 2, 2, 1, "3000");
        addPoint(app, 4, 3, 2, "2000");
        addPoint(app, 6, 4, 0, "400");
        // Without a name there is a toast and no picker request.
        routeAction(app, 3); // no name yet: nothing to write
        assertEquals(app.getString(R.string.route_info_missing_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        // set up after the points: the start point takes the start time and gates at once
        setup(app, "Task 1", "12:30", "18:00", "15", "3");
        assertEquals("Task 1", ((TextView) app.findViewById(R.id.route_text_name)).getText().toString());
        assertEquals("Task 1|750|1080|3|15", plan(app));
        assertEquals(750, app.getTaskFragment().getPlanPoint(1).startTime);
        List<String> written = rows(app);

        // newFile creates an empty file, which the picker answer then points to.
        File dgr = tmp.newFile("task.dgr");
        routeAction(app, 3);
        // The picker suggests "route.dgr", not the route name.
        assertEquals("route.dgr", AppDriver.answerDocument(app, AppDriver.document(dgr))
                .getStringExtra(Intent.EXTRA_TITLE));
        // The write runs as a background task, and finishActiveTask runs it to its end before the
        // file is read.
        AppDriver.finishActiveTask(app);
        List<String> lines = Files.readAllLines(dgr.toPath(), StandardCharsets.ISO_8859_1);
        // This route of four points gives 2 + 16 * 6 = 98 lines.
        assertEquals(2 + 16 * 6, lines.size());
        // The first three points have modes 0, 1 and 2, and these cells carry them as IN, OUT and
        // ANY.
        assertEquals(List.of("IN", "OUT", "ANY"), lines.subList(63, 66)); // the cross modes
        // The 750 minutes are written as hours 12 and minutes 30, next to 3 gates and a 15-minute
        // interval.
        assertEquals(List.of("12", "30", "3", "15"), List.of( // the start point's hours, minutes, gates, interval
                lines.get(76), lines.get(82), lines.get(88), lines.get(94)));

        routeAction(app, 7);
        // Clearing asks for confirmation, and only the positive button clears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(0, tab.getListView().getCount());
        // An empty plan shows the no-route text in place of a name.
        assertEquals(app.getString(R.string.route_info_no_route),
                ((TextView) app.findViewById(R.id.route_text_name)).getText().toString());

        routeAction(app, 0);
        AppDriver.answerDocument(app, AppDriver.document(dgr));
        AppDriver.finishActiveTask(app);
        // Leg lengths are left out, since they are worked out again on reading.
        assertEquals(withoutLegs(written), withoutLegs(rows(app)));
        // The end time comes back as 0 after the DGR round trip, while the name, start and gates
        // are kept.
        assertEquals("Task 1|750|0|3|15", plan(app));
        assertEquals("Task 1", ((TextView) app.findViewById(R.id.route_text_name)).getText().toString());
        assertEquals(4, tab.getListView().getCount());
        assertEquals("Exit", cell(tab, 1, R.id.route_list_row_wpt_mode));
    }

    @Test
    public void readsAnXcTrackTaskAndAWaypointFileAsRoutes() throws Exception {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 3);
        File task = tmp.newFile("alps.xctsk");
        Files.write(task.toPath(), ("{\"version\": 1, \"taskType\": \"CLASSIC\", \"earthModel\": \"WGS84\", "
                + "\"turnpoints\": [{\"type\": \"TAKEOFF\", \"radius\": 400, \"waypoint\": {\"name\": \"T00\", "
                + "\"lat\": 46.45, \"lon\": 7.45, \"altSmoothed\": 1500}}, {\"type\": \"SSS\", \"radius\": 3000, "
                + "\"waypoint\": {\"name\": \"A01\", \"description\": \"Start\", \"lat\": 46.5, \"lon\": 7.5, "
                + "\"altSmoothed\": 1200}}, {\"radius\": 1000, \"waypoint\": {\"name\": \"B02\", \"lat\": 46.55, "
                + "\"lon\": 7.6, \"altSmoothed\": 900}}, {\"type\": \"ESS\", \"radius\": 2000, \"waypoint\": "
                + "{\"name\": \"C03\", \"lat\": 46.6, \"lon\": 7.7, \"altSmoothed\": 800}}], "
                + "\"takeoff\": {\"timeOpen\": \"10:00:00Z\", \"timeClose\": \"13:00:00Z\"}, "
                + "\"sss\": {\"type\": \"RACE\", \"direction\": \"EXIT\", \"timeGates\": [\"12:00:00Z\", \"12:20:00Z\"]}, "
                + "\"goal\": {\"type\": \"CYLINDER\", \"deadline\": \"18:00:00Z\"}}").getBytes(StandardCharsets.UTF_8));
        routeAction(app, 1);
        AppDriver.answerDocument(app, AppDriver.document(task));
        AppDriver.finishActiveTask(app);
        // The plan is named after the file, "alps"; the first gate, 12:00, gives 720, two
        // timeGates give 2, and 12:20 minus 12:00 gives a 20-minute interval; the deadline leaves
        // the end time at 0.
        assertEquals("alps|720|0|2|20", plan(app));
        // A turnpoint without a type becomes TP, every mode stays 0, and only the SSS point
        // carries the 720 start time.
        assertEquals(List.of("T00||46.4500|7.4500|1500|TO|0|400|0|0", "A01|Start|46.5000|7.5000|1200|SSS|0|3000|720|",
                "B02||46.5500|7.6000|900|TP|0|1000|0|", "C03||46.6000|7.7000|800|ESS|0|2000|0|"),
                withoutLegs(rows(app)));

        File geo = tmp.newFile("ridge.wpt");
        // Each GEO line holds a name, latitude and longitude in degrees, minutes and seconds, an
        // altitude and a description; 46 35 00 becomes 46.5833.
        Files.write(geo.toPath(), ("$FormatGEO\r\nTP01      N 46 30 00.00    E 007 30 00.00  1200  Summit\r\n"
                + "TP02      N 46 35 00.00    E 007 35 00.00   900  Valley [A]\r\n").getBytes(StandardCharsets.ISO_8859_1));
        routeAction(app, 2);
        AppDriver.answerDocument(app, AppDriver.document(geo));
        AppDriver.finishActiveTask(app);
        // A waypoint file names the plan after the file, "ridge".
        assertEquals("ridge", app.getTaskFragment().getPlanName());
        // Waypoint points all become TP with a 400 m radius, and "Valley [A]" is read as "Valley".
        assertEquals(List.of("TP01|Summit|46.5000|7.5000|1200|TP|0|400|0|0", "TP02|Valley|46.5833|7.5833|900|TP|0|400|0|"),
                withoutLegs(rows(app)));
    }

    /**
     * Writes text to a new file, runs a read action on it, and returns the message of the latest
     * alert, which is where read errors appear. newFile fails on a name already used, so each call
     * needs its own name.
     */
    private String notice(GpsDump app, int action, String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        routeAction(app, action);
        AppDriver.answerDocument(app, AppDriver.document(f));
        AppDriver.finishActiveTask(app);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void badInputIsReportedAndTheRouteKept() throws Exception {
        GpsDump app = AppDriver.start();
        testWaypoints(app);
        AppDriver.tab(app, 3);
        // 25:00 is refused with a toast, and the dialog stays open, which is why it can be found
        // again below.
        setup(app, "Keep", "25:00", "", "", "");
        assertEquals("Bad start time", ShadowToast.getTextOfLatestToast());
        View v = dialogView(app, "dlg_edit_route_setup");
        type(v, R.id.route_setup_start_time_input, "11:00");
        type(v, R.id.route_setup_gate_count_input, "-1");
        v.findViewById(R.id.route_edit_name_button_ok).performClick();
        // A negative gate count is refused; emptying the field then lets OK through with the count
        // at 0.
        assertEquals("Bad gate count", ShadowToast.getTextOfLatestToast());
        type(v, R.id.route_setup_gate_count_input, "");
        v.findViewById(R.id.route_edit_name_button_ok).performClick();
        AppDriver.idle();
        // 11:00 gives 660, and the empty end, count and interval fields give 0.
        assertEquals("Keep|660|0|0|0", plan(app));
        // The route's only point is TEST07, which every failed read below must leave alone.
        addPoint(app, 0, 1, 0, "400");

        // A first line of 15 in place of 16 is refused.
        assertEquals("Not 16 columns (1)", notice(app, 0, "a.dgr", "15\r\n3\r\n"));
        // Four lines fall short of the 50 that the reader wants.
        assertEquals("Too few lines (have 4, want 50) (0)", notice(app, 0, "b.dgr", "16\r\n3\r\n\r\n1\r\n"));
        // An hour of 25 in timeOpen is refused.
        assertEquals("JSON parse error \"Bad timeOpen\"", notice(app, 1, "c.xctsk",
                "{\"version\": 1, \"takeoff\": {\"timeOpen\": \"25:00:00Z\"}}"));
        // Turnpoint order is checked: ESS listed before SSS is refused.
        assertEquals("ESS before SSS", notice(app, 1, "d.xctsk", "{\"version\": 1, \"taskType\": \"CLASSIC\", "
                + "\"turnpoints\": [{\"type\": \"ESS\", \"radius\": 1, \"waypoint\": {\"name\": \"E\", \"lat\": 1, "
                + "\"lon\": 1, \"altSmoothed\": 1}}, {\"type\": \"SSS\", \"radius\": 1, \"waypoint\": {\"name\": \"S\", "
                + "\"lat\": 1, \"lon\": 1, \"altSmoothed\": 1}}], \"sss\": {\"timeGates\": [\"12:00:00Z\"]}}"));
        // The radius "4x0" is refused with a toast, and the point is not added.
        addPoint(app, 2, 1, 0, "4x0");
        assertEquals("Bad shape value", ShadowToast.getTextOfLatestToast());
        assertEquals("Keep|660|0|0|0", plan(app));
        // After every failure the plan still holds only TEST07.
        assertEquals(List.of("TEST07"), names(app));
    }

    /** The rows without the leg length of the points after the first. */
    private static List<String> withoutLegs(List<String> rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            out.add(i == 0 ? rows.get(i) : rows.get(i).substring(0, rows.get(i).lastIndexOf('|') + 1));
        }
        return out;
    }
}
