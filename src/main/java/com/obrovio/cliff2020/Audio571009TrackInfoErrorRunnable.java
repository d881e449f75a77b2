package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571009TrackInfoErrorRunnable implements Runnable {
    final Audio571009 outer;

    Audio571009TrackInfoErrorRunnable(Audio571009 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
