package com.obrovio.cliff2020;

/**
 * Fills the track-info fields from a lookup result. Then it replaces dialog 3 with dialog 2.
 */
final class Audio571022$17 implements TrackInfoListener {
    final Audio571022 activity;

    final AudioItem item;

    Audio571022$17(final Audio571022 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Clearing first keeps fields from an earlier track out of the dialog.
        Audio571022.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving them null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields must be assigned before the views are updated, because the update reads them.
        Audio571022.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio571022.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
