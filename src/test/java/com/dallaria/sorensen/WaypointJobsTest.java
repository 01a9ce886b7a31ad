/*
 * Drives the waypoint tab through its buttons and dialogs as a user would, and checks the waypoint
 * list the task fragment holds afterwards. The helpers press a button and then call AppDriver.idle
 * before anything is looked up. File reads and writes answer the document request with a temporary
 * file and then call finishActiveTask. Most tests first switch the tab to file mode and fill it
 * with the eight-entry test list, TEST07 down to TEST00. They then write and reread, edit, select
 * or sort that list.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class WaypointJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Latin-1 bytes keep ü as the single byte that the reader must decode when a file has no UTF-8
     * mark.
     */
    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static void press(GpsDump app, int id) {
        ((Button) app.findViewById(id)).performClick();
        AppDriver.idle();
    }

    /** Puts the tab in file mode, as the user does with the mode button. */
    private static void fileMode(GpsDump app) {
        Button mode = app.findViewById(R.id.waypoint_button_mode);
        // The mode button toggles and its label shows the current mode, so it is pressed only when
        // the label is not already the file one. A blind press would switch a tab already in file
        // mode back to GPS mode.
        if (!mode.getText().toString().equals(app.getString(R.string.waypoint_button_text_file))) {
            press(app, R.id.waypoint_button_mode);
        }
        // In file mode the abort button reads "new", which newTestList and the typed-entry test
        // rely on.
        assertEquals(app.getString(R.string.waypoint_button_text_new),
                ((Button) app.findViewById(R.id.waypoint_button_abort)).getText().toString());
    }

    private void open(GpsDump app, File f) {
        press(app, R.id.waypoint_button_read);
        // Pressing read only asks for a document; the file is handed over here, and
        // finishActiveTask is called before any list is inspected.
        AppDriver.answerDocument(app, AppDriver.document(f));
        AppDriver.finishActiveTask(app);
    }

    private static void newTestList(GpsDump app) {
        press(app, R.id.waypoint_button_abort);
        // Entry 4 of the type dialog fills the eight-entry test list; entries 0 and 1 open the
        // editor for a typed waypoint and a CIVL ID one.
        AppDriver.pick(app, "dlg_select_wpt_type", 4);
    }

    private static void removeAll(GpsDump app) {
        press(app, R.id.waypoint_button_misc);
        AppDriver.pick(app, "dlg_select_wpt_operation", 2);
        // Removing all asks for confirmation, so the positive button of that dialog must be
        // clicked before the list is empty.
        AppDriver.dialog(app, "dlg_clear_wpt_list").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** The waypoints shown, with the airport mark where the format carries one (not Ozi, not KML). */
    private static List<String> rows(GpsDump app, boolean airport) {
        List<String> out = new ArrayList<>();
        for (Waypoint w : app.getTaskFragment().getWaypointList().entries) {
            // Latitude and longitude print as stored radians. The airport flag is forced to false
            // when the format cannot hold it, so written and reread lists still compare.
            out.add(String.format(Locale.US, "%s|%s|%.5f|%.5f|%d|%b", w.name, w.description, w.latitude,
                    w.longitude, w.elevation, airport && w.isActive));
        }
        return out;
    }

    @Test
    public void savesEachFormatAndReadsItBack() throws Exception {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 2);
        fileMode(app);
        newTestList(app);
        // Both expected variants come from the list as first built, before any write, so every
        // format's reread list is compared with that same list.
        Map<Boolean, List<String>> expected = Map.of(true, rows(app, true), false, rows(app, false));
        assertEquals(8, app.getTaskFragment().getWaypointCount());
        for (int format = 0; format < 8; format++) {
            // A new test list each round keeps one format's losses from reaching the next round.
            newTestList(app);
            File out = tmp.newFile("out" + format);
            press(app, R.id.waypoint_button_write);
            AppDriver.pick(app, "waypoint_format", format);
            AppDriver.answerDocument(app, AppDriver.document(out));
            AppDriver.finishActiveTask(app);
            // Emptying the list before reading makes sure the compared rows can only come from the
            // file just written.
            removeAll(app);
            assertEquals(0, app.getTaskFragment().getWaypointCount());
            open(app, out);
            // Formats 1 and 2 are compared without the airport flag.
            boolean airport = format != 1 && format != 2;
            // On failure the message also shows the written file, each byte decoded as one Latin-1
            // character.
            assertEquals("format " + format + ":\n" + new String(Files.readAllBytes(out.toPath()),
                    StandardCharsets.ISO_8859_1), expected.get(airport), rows(app, airport));
        }
    }

    private static View editor(GpsDump app) {
        // The tag lookup below comes after idling, once the tap or pick that opens the editor has
        // been handled.
        AppDriver.idle();
        DialogFragment f = (DialogFragment) app.getFragmentManager().findFragmentByTag("waypoint_edit");
        // Going from the id field to its root view gives the dialog's whole view, in which the
        // other fields and buttons are then found.
        return f.getDialog().findViewById(R.id.waypoint_edit_id_input).getRootView();
    }

    private static void type(View editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private static String text(View editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    private static void tapRow(WaypointFragment tab, int position) {
        // The click goes through the list's item-click path with no row view; the position also
        // serves as the row id.
        tab.getListView().performItemClick(null, position, position);
    }

    private static void pressIn(View editor, int id) {
        editor.findViewById(id).performClick();
        AppDriver.idle();
    }

    @Test
    public void modeButtonSwitchesBetweenGpsAndFile() {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 2);
        fileMode(app);
        press(app, R.id.waypoint_button_read);
        // In file mode, read starts an ACTION_OPEN_DOCUMENT request rather than a dialog.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        press(app, R.id.waypoint_button_mode);
        assertEquals(app.getString(R.string.waypoint_button_text_gps),
                ((Button) app.findViewById(R.id.waypoint_button_mode)).getText().toString());
        assertEquals(app.getString(R.string.waypoint_button_text_abort),
                ((Button) app.findViewById(R.id.waypoint_button_abort)).getText().toString());
        press(app, R.id.waypoint_button_read);
        // In GPS mode read offers one choice per GPS type instead. The null check after it shows
        // no second activity was started, because the first check already took the earlier
        // request.
        assertEquals(WaypointFragment.gpsTypeNames.length, AppDriver.dialog(app, "dlg_select_gps").getListView().getCount());
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    @Test
    public void newWaypointTypedOrFromCivlId() {
        GpsDump app = AppDriver.start();
        WaypointFragment tab = AppDriver.tab(app, 2);
        fileMode(app);
        press(app, R.id.waypoint_button_abort);
        AppDriver.pick(app, "dlg_select_wpt_type", 0);
        View editor = editor(app);
        // Typed values are normalised: tp9 is upper-cased, " Top " is trimmed and 1200.6 is
        // rounded to 1201. "S 46 30" is read as -46.5 and "E 7 30 36" as 7 + 30/60 + 36/3600 =
        // 7.51.
        type(editor, R.id.waypoint_edit_id_input, "tp9");
        type(editor, R.id.waypoint_edit_name_input, " Top ");
        type(editor, R.id.waypoint_edit_height_input, "1200.6");
        type(editor, R.id.waypoint_edit_latitude_input, "S 46 30");
        type(editor, R.id.waypoint_edit_longitude_input, "E 7 30 36");
        pressIn(editor, R.id.waypoint_edit_button_ok);
        assertEquals(1, tab.getListView().getCount());
        assertEquals(List.of("TP9|Top|-46.5000|7.5100|1201|false"), degrees(app));

        press(app, R.id.waypoint_button_abort);
        AppDriver.pick(app, "dlg_select_wpt_type", 1);
        editor = editor(app);
        assertEquals("CIVLID", text(editor, R.id.waypoint_edit_id_input));
        // The CIVL ID is typed into the height field; its six digits give the position, and the
        // saved elevation is 0.
        type(editor, R.id.waypoint_edit_height_input, "123456");
        pressIn(editor, R.id.waypoint_edit_button_ok);
        // the six digits become 4°05'06" N and 1°02'03" E
        assertEquals("CIVLID|CIVLID|4.0850|1.0342|0|false", degrees(app).get(0));
        assertEquals(2, tab.getListView().getCount());
    }

    @Test
    public void rowEditReplacesCopiesAndDeletes() {
        GpsDump app = AppDriver.start();
        WaypointFragment tab = AppDriver.tab(app, 2);
        fileMode(app);
        newTestList(app);
        tapRow(tab, 0);
        View editor = editor(app);
        assertEquals("TEST07", text(editor, R.id.waypoint_edit_id_input));
        assertEquals("1241", text(editor, R.id.waypoint_edit_height_input));
        type(editor, R.id.waypoint_edit_id_input, "edit");
        // OK on a tapped row replaces that entry in place: the id comes back upper-cased and the
        // count stays at eight.
        pressIn(editor, R.id.waypoint_edit_button_ok);
        assertEquals("EDIT", app.getTaskFragment().getWaypoint(0).name);
        assertEquals(8, tab.getListView().getCount());

        tapRow(tab, 3);
        // The new button saves a copy instead; the copy goes on top, so the original TEST04 moves
        // from row 3 to row 4.
        pressIn(editor(app), R.id.waypoint_edit_button_new);
        assertEquals(9, tab.getListView().getCount());
        assertEquals("TEST04", app.getTaskFragment().getWaypoint(0).name);
        assertEquals("TEST04", app.getTaskFragment().getWaypoint(4).name);

        tapRow(tab, 1);
        // After the copy went on top, row 1 holds the edited entry; deleting it brings TEST06 up
        // to row 1.
        pressIn(editor(app), R.id.waypoint_edit_button_delete);
        assertEquals(8, tab.getListView().getCount());
        assertEquals("TEST06", app.getTaskFragment().getWaypoint(1).name);

        // a bad position keeps the dialog open and the list as it was
        tapRow(tab, 1);
        editor = editor(app);
        // A latitude without a hemisphere letter is refused with the sign error.
        type(editor, R.id.waypoint_edit_latitude_input, "46 30");
        pressIn(editor, R.id.waypoint_edit_button_ok);
        assertEquals(app.getString(R.string.waypoint_edit_err_bad_pos_sign), ShadowToast.getTextOfLatestToast());
        assertNotNull(app.getFragmentManager().findFragmentByTag("waypoint_edit"));
        assertEquals("TEST06", app.getTaskFragment().getWaypoint(1).name);
    }

    private static void operation(GpsDump app, int index) {
        press(app, R.id.waypoint_button_misc);
        AppDriver.pick(app, "dlg_select_wpt_operation", index);
    }

    private static String ids(GpsDump app) {
        StringBuilder b = new StringBuilder();
        for (Waypoint w : app.getTaskFragment().getWaypointList().entries) {
            // Each name is TEST plus two digits, so dropping the first four characters leaves the
            // digits, joined in list order.
            b.append(w.name.substring(4));
        }
        return b.toString();
    }

    @Test
    public void disableEnableAndSort() {
        GpsDump app = AppDriver.start();
        WaypointFragment tab = AppDriver.tab(app, 2);
        fileMode(app);
        newTestList(app);
        // Operation 0 clears every selection, and writing with nothing selected shows the error
        // dialog instead of the format choice; operation 1 selects all again.
        operation(app, 0);
        assertEquals(0, app.getTaskFragment().countSelected());
        press(app, R.id.waypoint_button_write);
        assertNotNull(app.getFragmentManager().findFragmentByTag("waypoint_error"));
        assertNull(app.getFragmentManager().findFragmentByTag("waypoint_format"));
        operation(app, 1);
        assertEquals(8, app.getTaskFragment().countSelected());

        assertEquals("0706050403020100", ids(app));
        operation(app, 3); // on ID: the list runs downwards, so it is sorted upwards
        assertEquals("0001020304050607", ids(app));
        operation(app, 3); // sorted already: reversed
        assertEquals("0706050403020100", ids(app));
        tapRow(tab, 0); // TEST07's name now sorts first
        View editor = editor(app);
        // Giving TEST07 this name puts it first when sorting on name, while the other entries stay
        // in ID order.
        type(editor, R.id.waypoint_edit_name_input, "Name");
        pressIn(editor, R.id.waypoint_edit_button_ok);
        operation(app, 4);
        assertEquals("0700010203040506", ids(app));
        operation(app, 5);
        assertEquals("0001020304050607", ids(app));
    }

    @Test
    public void decodesUtf8WithMarkElseLatin1AndReportsTheBadLine() throws Exception {
        GpsDump app = AppDriver.start();
        AppDriver.tab(app, 2);
        fileMode(app);
        File utf8 = tmp.newFile("utf8.wpt");
        // The U+FEFF mark at the start makes the reader decode UTF-8, so the two bytes of ü become
        // one character.
        Files.write(utf8.toPath(), ("\uFEFF$FormatGEO\r\nTP01      N 46 30 00.00    E 007 30 00.00  1200  Gr\u00fcn\r\n")
                .getBytes(StandardCharsets.UTF_8));
        open(app, utf8);
        // This file has no mark and stores ü as one byte, which is read as Latin-1. Its TP03 line
        // has X where a hemisphere letter belongs.
        open(app, file("latin1.wpt", "$FormatGEO\r\nTP02      N 46 30 00.00    E 007 30 00.00  1200  Gr\u00fcn\r\n"
                + "TP03      N 46 30 00.00    X 007 30 00.00  1200  Bad\r\n"));
        // Both reads end up in the list, TP01 from the first file ahead of TP02.
        assertEquals(List.of("TP01|Gr\u00fcn|46.5000|7.5000|1200|false", "TP02|Gr\u00fcn|46.5000|7.5000|1200|false"),
                degrees(app));
        // The status counts only the last file's accepted waypoints, leaving the bad line out.
        assertEquals("1 waypoints (GEO Format)",
                ((TextView) app.findViewById(R.id.waypoint_text_status)).getText().toString());
        // The alert quotes the rejected line without its line break.
        assertEquals("TP03      N 46 30 00.00    X 007 30 00.00  1200  Bad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The waypoints in degrees, rounded to about ten metres. */
    private static List<String> degrees(GpsDump app) {
        List<String> out = new ArrayList<>();
        for (Waypoint w : app.getTaskFragment().getWaypointList().entries) {
            out.add(String.format(Locale.US, "%s|%s|%.4f|%.4f|%d|%b", w.name, w.description,
                    Math.toDegrees(w.latitude), Math.toDegrees(w.longitude), w.elevation, w.isActive));
        }
        return out;
    }
}
