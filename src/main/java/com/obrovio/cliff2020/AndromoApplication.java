package com.obrovio.cliff2020;

import android.content.Context;
import android.content.res.Resources;

import java.util.Date;

/**
 * The static resources and appContext fields are set in onCreate, so getAppContext returns null
 * before that has run.
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return AndromoApplication.appContext;
    }
    
    /**
     * Enabling analytics uses appContext, so this must not be called before onCreate.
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
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // when onCreate needs them.
        android.support.multidex.MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.init();
        a.a.a.a_2 appRate = a.a.a.a_2.a(this);
        appRate.c = 1;
        appRate.d = 0;
        appRate.e_3 = 1;
        appRate.b_3.g_3 = R.string.rate_popup_text;
        // Record the first install date and count launches for the rating prompt
        if (appRate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) == 0) {
            // The date is written only while the stored value is still 0, so later launches keep
            // the first install time.
            a.a.a.e.a(appRate.a_5).putLong("android_rate_install_date", new Date().getTime()).apply();
        }
        // The count goes up once per process start, which is each time onCreate runs.
        int launchTimes = a.a.a.e.c(appRate.a_5) + 1;
        a.a.a.e.a(appRate.a_5).putInt("android_rate_launch_times", launchTimes).apply();
    }
}
