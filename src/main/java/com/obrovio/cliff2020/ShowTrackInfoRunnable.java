/*
 * Runnable that rebuilds the track-info dialog of an Audio571016 from one AudioItem: it takes
 * title and description from the item, blanks the other fields, refreshes the views, and marks the
 * info as showing before showing the dialog.
 */
package com.obrovio.cliff2020;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio571016 activity;
    ShowTrackInfoRunnable(Audio571016 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist =
        activity.trackInfoAlbum =
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
