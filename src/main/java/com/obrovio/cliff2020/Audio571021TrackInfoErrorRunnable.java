package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571021TrackInfoErrorRunnable implements Runnable {
    final Audio571021 outer;

    Audio571021TrackInfoErrorRunnable(Audio571021 audio571021) {
        outer = audio571021;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
