/*
 * Receives a TrackInfo for one item and shows it in dialog 2, with the item's title and
 * description plus artist, album and year from the result.
 */
package com.obrovio.cliff2020;

final class Audio571009TrackInfoLoadedListener implements TrackInfoListener {
    final Audio571009 activity;
    final AudioItem item;

    Audio571009TrackInfoLoadedListener(Audio571009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending lookup cleared before the new values are shown.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // The title always comes from the item, never from the read tags.
        this.activity.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, never null.
        if (trackInfo != null) {
            // Copied as they stand, so any null inside the TrackInfo reaches the dialog fields.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // No statistics text on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // All track fields are set before prepareTrackInfo, prepareTrackInfoDialog and dialog 2 run.
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        // Empty in Audio571009, so its place in the order has no effect there.
        this.activity.prepareTrackInfoDialog();
        // Opened last, after showingTrackInfo is true.
        this.activity.showDialog(2);
    }
}
