package com.obrovio.cliff2020;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not rebuilt: it only keeps the opt-in flag that
 * the app sets and the About screen reads. Nothing is collected or sent.
 */
public class AnalyticsManager {
    private static boolean enabled;

    static void enable(Context context) {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    static boolean isEnabled() {
        return enabled;
    }
}
