/*
 * Repeats a tick on the main thread every half second. The loop Runnable runs the tick and then
 * posts itself again, so it keeps going until stop() removes the pending post.
 */
package com.obrovio.cliff2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start() until stop(); the screens use it to
 * blink the elapsed time while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * Starts ticking; a second start while running does not add a second loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
