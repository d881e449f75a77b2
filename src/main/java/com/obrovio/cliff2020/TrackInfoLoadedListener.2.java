package com.obrovio.cliff2020;

/**
 * Fills the activity's track-info fields for one item once loading finishes, then swaps dialog 3
 * for dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem item;
    final Audio571016 activity;
    TrackInfoLoadedListener(Audio571016 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio571016.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio571016.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio571016.access$5500(activity);
        activity.showDialog(2);
    }
}
