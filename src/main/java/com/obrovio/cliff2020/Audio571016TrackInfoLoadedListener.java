/*
 * Receives one item's TrackInfo and shows it with the item's title and description.
 */
package com.obrovio.cliff2020;

/**
 * Fills the activity's track-info fields for one item once loading finishes, then swaps dialog 3
 * for dialog 2.
 */
final class Audio571016TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio571016 activity;
    Audio571016TrackInfoLoadedListener(Audio571016 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the lookup ended before any field changes.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping an earlier track's
        // values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Scroll is reset after all fields are set.
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Empty in Audio571016; it runs after showingTrackInfo is true and before dialog 2.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
