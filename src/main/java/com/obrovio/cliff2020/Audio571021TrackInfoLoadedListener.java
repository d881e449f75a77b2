/*
 * Handles a TrackInfo lookup result for one Audio571021 item. It closes dialog 3, ends the pending
 * lookup through clearTrackInfo, fills the shared fields from the item plus any TrackInfo, then
 * opens dialog 2. Unlike showTrackInfo it posts nothing, so its dialog calls run on whatever
 * thread calls onTrackInfo.
 */
package com.obrovio.cliff2020;

final class Audio571021TrackInfoLoadedListener implements TrackInfoListener {
    final Audio571021 activity;
    final AudioItem item;

    Audio571021TrackInfoLoadedListener(Audio571021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previously shown item do
        // not remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank here; only showTrackInfo fills in the stats text.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields must be set before the dialog is reset, set up and shown, since the dialog
        // reads them.
        activity.resetTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.setupTrackInfoDialog();
        activity.showDialog(2);
    }
}
