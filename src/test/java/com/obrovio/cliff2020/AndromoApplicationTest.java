/*
 * Checks two things about starting AndromoApplication: it records an install date in the rating
 * preferences only once, and it adds one to the launch count on every start.
 */
package com.obrovio.cliff2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void startRecordsTheInstallDateOnceAndCountsEachLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(AndromoApplication.class, app.getClass());
        assertSame(app, AndromoApplication.getAppContext());
        SharedPreferences prefs = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = prefs.getLong("android_rate_install_date", 0);
        assertNotEquals(0, installDate);
        // Robolectric already created the application once before the test, so the count is 1
        // here. Calling onCreate again gives 2, while the stored date stays the same.
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));

        app.onCreate();

        assertEquals(installDate, prefs.getLong("android_rate_install_date", 0));
        assertEquals(2, prefs.getInt("android_rate_launch_times", 0));
    }
}
