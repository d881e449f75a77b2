/*
 * Runs when an Audio571022 track-info lookup fails. It needs only the activity, which is both the
 * dialog owner and the Toast's Context.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

/**
 * Replaces dialog 3 with an error toast when track info cannot be fetched.
 */
final class Audio571022TrackInfoErrorRunnable implements Runnable {
    final Audio571022 activity;

    Audio571022TrackInfoErrorRunnable(final Audio571022 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
