/*
 * Success step of an Audio571022 track-info lookup for the item bound at construction. Title and
 * description always come from that item. Artist, album and year come from the TrackInfo when
 * there is one, and the shoutcast text is always emptied. Dialog preparation and showing come
 * last.
 */
package com.obrovio.cliff2020;

/**
 * Fills the track-info fields from a lookup result. Then it replaces dialog 3 with dialog 2.
 */
final class Audio571022TrackInfoLoadedListener implements TrackInfoListener {
    final Audio571022 activity;

    final AudioItem item;

    Audio571022TrackInfoLoadedListener(final Audio571022 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The pending lookup is cleared first, as showTrackInfo does.
        this.activity.clearTrackInfo();
        // The title is the item's own, never taken from the TrackInfo.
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
        // The fields must be assigned before dialog 2 is shown, because its preparation reads them.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
