package com.dallaria.sorensen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GpsDumpStartTest {
    @Test
    public void startsFromTheLauncherWithSixTabs() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallaria.sorensen");
        GpsDump app = Robolectric.buildActivity(GpsDump.class, launch).setup().get();
        ActionBar bar = app.getActionBar();
        assertEquals(6, bar.getTabCount());
        for (int i = 0; i < 6; i++) {
            bar.setSelectedNavigationItem(i);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Fragment f = app.getFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("TAB " + i + " " + f);
            assertNotNull(f.getView());
        }
    }
}
