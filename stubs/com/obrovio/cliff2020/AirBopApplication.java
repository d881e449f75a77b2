package com.obrovio.cliff2020;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's application base class, which cannot be had here.
 * It adds nothing to Application; push messaging is not rebuilt.
 */
public class AirBopApplication extends Application {
    public AirBopApplication() {
    }
}
