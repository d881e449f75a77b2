/*
 * Failure step of an Audio571021 track-info lookup. It calls removeDialog and shows a Toast, so it
 * belongs on the main thread.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571021TrackInfoErrorRunnable implements Runnable {
    final Audio571021 activity;

    Audio571021TrackInfoErrorRunnable(Audio571021 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
