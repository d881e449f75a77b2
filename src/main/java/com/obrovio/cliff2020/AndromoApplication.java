/*
 * Application class that keeps static copies of the resources and the application context for code
 * that has no Context of its own, and installs MultiDex before creation. Each time the process is
 * created it runs AppInitializer, configures the AppRate rating prompt, and updates the install
 * date and launch count in shared preferences. setOptOut switches analytics on or off, and
 * enabling uses the stored context, so it depends on onCreate having run.
 */
package com.obrovio.cliff2020;

import android.content.Context;
import android.content.res.Resources;

import hotchemi.android.rate.AppRate;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
    /**
     * Both statics stay null until onCreate assigns them.
     */
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }
    
    /**
     * Enabling passes appContext, which is null if called before onCreate.
     */
    static void setOptOut(boolean optOut) {
        if (optOut) {
            AnalyticsManager.disable();
        } else {
            AnalyticsManager.enable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init();
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(1)
                .setMessage(R.string.rate_popup_text);
        // Record the first install date and count launches for the rating prompt
        if (getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) == 0) {
            // Written only while the stored date is still the default 0, so the first recorded
            // date is kept.
            getSharedPreferences("android_rate_pref_file", 0).edit().putLong("android_rate_install_date", new Date().getTime()).apply();
        }
        // Counts process starts, not activity launches, for example a stored 4 becomes 5 on the
        // next start.
        int launchTimes = getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0) + 1;
        getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", launchTimes).apply();
    }
}
