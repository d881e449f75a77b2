package com.obrovio.cliff2020;

import android.widget.Toast;

/**
 * <p>Runnable that removes the owner's dialog and shows a Toast saying that the track info could not be
 *    retrieved.</p>
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio571011 owner;

    /**
     * Constructor.
     * @param owner the Audio571011 instance that shows the error
     */
    TrackInfoErrorRunnable(Audio571011 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        // Only dialog 3 is removed. The loading state and showingTrackInfo are left as they were,
        // and owner serves as the Toast context.
        owner.removeDialog(3);
        // Show the error toast instead of the dialog:
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
