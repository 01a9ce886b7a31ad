/*
 * Exercises items of the misc list on tab 5: each test taps one item through tap and then reads
 * the dialog fragment, alert dialog, toasts or started activity that the item produces. Dialog
 * fields are filled and read by view id through type and text, buttons are clicked directly, and
 * results are compared as displayed strings. The distance and conversion tests also check that a
 * blank input raises a toast and leaves the shown result as it was. The preferences test carries
 * the imperial-units setting over to the waypoint list on tab 2.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    /** Starts GpsDump, shows the misc tab and taps its item {@code id}; returns the app. */
    private static GpsDump tap(int id) {
        GpsDump app = AppDriver.start();
        MenuFragment tab = AppDriver.tab(app, 5);
        ListView list = tab.getListView();
        // The same id serves as list position and as the adapter lookup; the clicked view is null.
        list.performItemClick(null, id, list.getAdapter().getItemId(id));
        // Idling lets the dialog or activity started by the click appear before the caller looks
        // for it.
        AppDriver.idle();
        return app;
    }

    private static View dialogView(GpsDump app, String tag) {
        // Dialog fragments are found by the tag they were shown with; the cast expects a
        // DialogFragment there.
        return ((DialogFragment) app.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionBuildTimeAndNotices() {
        GpsDump app = tap(0);
        View v = dialogView(app, "misc_about_gpsdump");
        assertEquals("Version 1.0, release 1", text(v, R.id.misc_about_version));
        assertEquals("Buildtime 2023-01-22  10:24:05", text(v, R.id.misc_about_buildtime));
        assertEquals(app.getString(R.string.about_gpsdump_copyright), text(v, R.id.misc_about_copyright));
        assertEquals(app.getString(R.string.about_gpsdump_disclaimer), text(v, R.id.misc_about_disclaimer));
    }

    @Test
    public void calculatesTheDistanceOnTheEllipsoid() {
        GpsDump app = tap(1);
        View v = dialogView(app, "misc_calculate_dist");
        // Vincenty's own test line, Flinders Peak to Buninyong: 54,972.271 m
        type(v, R.id.misc_calculate_dist_latitude1_input, "S 37 57 03.72030");
        type(v, R.id.misc_calculate_dist_longitude1_input, "E 144 25 29.52440");
        type(v, R.id.misc_calculate_dist_latitude2_input, "S 37 39 10.15610");
        type(v, R.id.misc_calculate_dist_longitude2_input, "E 143 55 35.38390");
        v.findViewById(R.id.misc_calculate_dist_button_calculate).performClick();
        assertEquals("54,972.271", text(v, R.id.misc_calculate_dist_distance_result));

        // One point in decimal degrees, the other in degrees-minutes and degrees-minutes-seconds:
        // 7 30.0 is 7.5 and 7 30 36 is 7.51, so the points lie 0.01 degree of longitude apart at
        // 46.5 N, 767.626 m on the ellipsoid.
        type(v, R.id.misc_calculate_dist_latitude1_input, "N 46.5");
        type(v, R.id.misc_calculate_dist_longitude1_input, "E 7 30.0");
        type(v, R.id.misc_calculate_dist_latitude2_input, "N 46 30");
        type(v, R.id.misc_calculate_dist_longitude2_input, "E 7 30 36");
        v.findViewById(R.id.misc_calculate_dist_button_calculate).performClick();
        assertEquals("767.626", text(v, R.id.misc_calculate_dist_distance_result));

        // A blank of one space counts as missing input, and the previous distance stays shown.
        type(v, R.id.misc_calculate_dist_longitude2_input, " ");
        v.findViewById(R.id.misc_calculate_dist_button_calculate).performClick();
        assertEquals("Missing input", ShadowToast.getTextOfLatestToast());
        assertEquals("767.626", text(v, R.id.misc_calculate_dist_distance_result));
    }

    @Test
    public void convertsBetweenLatitudeLongitudeAndUtm() {
        GpsDump app = tap(2);
        View v = dialogView(app, "misc_convert_pos");
        // the expected values come from the Krueger series, worked out apart from the app
        type(v, R.id.misc_convert_pos_latitude_input, "N 46 30");
        type(v, R.id.misc_convert_pos_longitude_input, "E 7 30");
        v.findViewById(R.id.misc_convert_pos_button_to_utm).performClick();
        assertEquals(List.of("32T", "384902.84", "5150696.35"), List.of(text(v, R.id.misc_convert_pos_zone_input),
                text(v, R.id.misc_convert_pos_easting_input), text(v, R.id.misc_convert_pos_northing_input)));

        // The band letter is accepted in lower case; H is a southern band, so the result comes
        // back with S.
        type(v, R.id.misc_convert_pos_zone_input, "34h");
        type(v, R.id.misc_convert_pos_easting_input, "259583.22");
        type(v, R.id.misc_convert_pos_northing_input, "6245888.05");
        v.findViewById(R.id.misc_convert_pos_button_to_geo).performClick();
        assertEquals("S 33 54 00.00", text(v, R.id.misc_convert_pos_latitude_input));
        assertEquals("E 18 24 00.00", text(v, R.id.misc_convert_pos_longitude_input));

        type(v, R.id.misc_convert_pos_zone_input, "");
        v.findViewById(R.id.misc_convert_pos_button_to_geo).performClick();
        assertEquals("Missing zone input", ShadowToast.getTextOfLatestToast());
        type(v, R.id.misc_convert_pos_latitude_input, "");
        v.findViewById(R.id.misc_convert_pos_button_to_utm).performClick();
        assertEquals("Missing input", ShadowToast.getTextOfLatestToast());
        // The failed conversion leaves the zone field empty, as it was typed.
        assertEquals("", text(v, R.id.misc_convert_pos_zone_input));
    }

    @Test
    public void listsTheCoordinateInputFormats() {
        tap(3);
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Coordinate input formats", shown.getTitle().toString());
        // The message holds a tab character between the example and its format name.
        assertTrue(shown.getMessage().toString().contains("N 59 30 30\t(D M S)"));
    }

    @Test
    public void preferencesReachTheWaypointList() {
        GpsDump app = tap(6);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
        // setup drives the preferences activity through create, start and resume so its
        // preferences can be found.
        Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();
        @SuppressWarnings("deprecation")
        CheckBoxPreference imperial = (CheckBoxPreference) prefs.findPreference("imperialUnits");
        imperial.setChecked(true);

        AppDriver.tab(app, 2);
        Button mode = app.findViewById(R.id.waypoint_button_mode);
        // The mode button toggles, so it is clicked only when the file mode label is not already
        // shown; this works from either starting mode.
        if (!mode.getText().toString().equals(app.getString(R.string.waypoint_button_text_file))) {
            mode.performClick();
        }
        app.findViewById(R.id.waypoint_button_abort).performClick();
        AppDriver.pick(app, "dlg_select_wpt_type", 4); // TEST07 first, 1241 m
        ListView list = ((WaypointFragment) app.getFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // With imperial units, 1241 m / 0.3048 = 4071.5 ft, shown rounded as 4072.
        assertEquals("4072", text(list.getAdapter().getView(0, null, list), R.id.waypoint_list_row_height));
    }

    @Test
    public void testItemShowsTheClockAndTheStoragePath() {
        // Seconds read before tapping; the check below also accepts the next second in case the
        // clock ticks in between.
        long now = System.currentTimeMillis() / 1000;
        tap(7);
        // Two toasts: the clock first, then the storage path as the latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(Long.toString(now)) || ShadowToast.showedToast(Long.toString(now + 1)));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), ShadowToast.getTextOfLatestToast());
    }
}
