/*
 * Robolectric tests of AndromoAboutActivity. Each test opens a fully set-up activity, then checks
 * the texts it shows and that the Up item finishes it. They also check that the analytics notice
 * follows AndromoApplication's static opt-out flag.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {
    private AndromoAboutActivity open() {
        // setup() takes the activity through create, start and resume, so its views and action bar
        // are filled before any check.
        ActivityController<AndromoAboutActivity> controller = Robolectric.buildActivity(AndromoAboutActivity.class).setup();
        return controller.get();
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTitleVersionAndDeveloperAndUpFinishes() {
        AndromoAboutActivity activity = open();
        assertEquals("About Cliff 2020", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(activity, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(activity, R.id.build_version));

        // A menu item with android.R.id.home is what the action bar's Up button delivers.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsTheOptOut() {
        // The opt-out is static, so each check sets it and then opens a fresh activity; the flag
        // is left false when the test ends.
        AndromoApplication.setOptOut(true);
        assertEquals(View.GONE, open().findViewById(R.id.analytics_notice).getVisibility());
        AndromoApplication.setOptOut(false);
        assertEquals(View.VISIBLE, open().findViewById(R.id.analytics_notice).getVisibility());
    }
}
