package com.obrovio.cliff2020;

final class Audio571021TrackInfoLoadedListener implements TrackInfoListener {
    final Audio571021 outer;
    final AudioItem item;

    Audio571021TrackInfoLoadedListener(Audio571021 audio571021, AudioItem audioitem) {
        outer = audio571021;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.hideWaitCursor();
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previously shown item do
        // not remain.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields must be set before the dialog is reset, set up and shown, since the dialog
        // reads them.
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.setupTrackInfoDialog();
        outer.showDialog(2);
    }
}
