/*
 * Starts the GpsDump activity through AppDriver and checks its six action-bar tabs and its
 * options-menu language switch. The tab test visits every tab with AppDriver.tab and checks the
 * fragment class against TABS. For tabs 0 to 4 it also checks that a button from BUTTONS has
 * non-empty text, and for tab 5 that the list fragment's adapter has entries. The language test
 * picks Italian and checks a label on the trail tab. It then picks Slovenian and starts again
 * under English qualifiers to see the saved choice take effect.
 */
package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsDumpStartTest {
    /**
     * Fragment class expected at each tab index, in tab order; index 5 is the list-based menu tab.
     */
    private static final Class<?>[] TABS = {TrackLogFragment.class, TrailFragment.class, WaypointFragment.class,
            RouteFragment.class, AirspaceFragment.class, MenuFragment.class};
    /**
     * One button id for each of tabs 0 to 4; the menu tab at index 5 has none, so the loop checks
     * it through its list adapter instead.
     */
    private static final int[] BUTTONS = {R.id.tracklog_button_mode_gps, R.id.trail_button_action,
            R.id.waypoint_button_mode, R.id.route_button_new, R.id.airspace_button_mode};

    @Test
    public void startsFromTheLauncherAndEachTabShowsItsFragment() {
        GpsDump app = AppDriver.start();
        assertEquals(6, app.getActionBar().getTabCount());
        assertEquals(0, app.getActionBar().getSelectedNavigationIndex());
        // Backwards, so that tab 0 is selected anew after the others.
        for (int i = 5; i >= 0; i--) {
            Fragment f = AppDriver.tab(app, i);
            assertSame(TABS[i], f.getClass());
            // The i < 5 guard keeps the index inside BUTTONS, which has five entries; BUTTONS[5]
            // would throw.
            if (i < 5) {
                TextView button = f.getView().findViewById(BUTTONS[i]);
                assertFalse(button.getText().toString().isEmpty());
            } else {
                assertTrue(((ListFragment) f).getListAdapter().getCount() > 0);
            }
        }
    }

    @Test
    public void languageMenuShowsItalianOnTheNextTabAndTheSavedSlovenianAfterANewStart() {
        GpsDump app = AppDriver.start();
        // performIdentifierAction returns false when the menu has no such item, so a missing
        // language entry fails here rather than later.
        assertTrue(shadowOf(app).getOptionsMenu().performIdentifierAction(R.id.language_it, 0));
        TextView action = AppDriver.tab(app, 1).getView().findViewById(R.id.trail_button_action);
        assertEquals("Azioni", action.getText().toString());
        assertTrue(shadowOf(app).getOptionsMenu().performIdentifierAction(R.id.language_sl, 0));
        // A new start is a new process, in the system's language until the saved one is applied.
        RuntimeEnvironment.setQualifiers("en");
        // Tab 3 is the route tab; its title reads the Slovenian word even though the qualifiers
        // say English, so the saved language was applied on start.
        assertEquals("Proga", AppDriver.start().getActionBar().getTabAt(3).getText());
    }
}
