/*
 * Turns a millisecond count into "m:ss" text; integer division drops leftover milliseconds, so
 * 754999 also gives "12:34".
 */
package com.obrovio.cliff2020;

import java.util.Locale;

public class TimeFormatter {
    /**
     * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 754000 gives "12:34". Minutes
     * are not wrapped into hours.
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
