/*
 * Shows dialog 2 for one item in place of dialog 3. It uses the same fields as the other
 * Audio571021 paths but has no lookup data to add.
 */
package com.obrovio.cliff2020;

final class Audio571021ShowTrackInfoRunnable implements Runnable {
    final Audio571021 activity;
    final AudioItem item;

    Audio571021ShowTrackInfoRunnable(Audio571021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are filled, and all
        // other fields are blank.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.setupTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after the fields are set and zeroes trackInfoScrollY, so the new dialog starts
        // scrolled to 0.
        activity.resetTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
