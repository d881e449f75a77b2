/*
 * Failure path for a track-info lookup: removes dialog 3 and shows a long toast, without opening
 * dialog 2 or touching the track fields or the pending lookup.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571009TrackInfoErrorRunnable implements Runnable {
    final Audio571009 activity;

    Audio571009TrackInfoErrorRunnable(Audio571009 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
