/*
 * Failure path for Audio571016; the track fields, the pending lookup and dialog 2 are left alone.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio571016TrackInfoErrorRunnable implements Runnable {
    final Audio571016 activity;

    Audio571016TrackInfoErrorRunnable(Audio571016 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
