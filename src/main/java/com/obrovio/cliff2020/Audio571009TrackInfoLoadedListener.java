package com.obrovio.cliff2020;

final class Audio571009TrackInfoLoadedListener implements TrackInfoListener {
    final Audio571009 outer;
    final AudioItem item;

    Audio571009TrackInfoLoadedListener(Audio571009 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old toasts are closed before the new values are shown.
        this.outer.removeDialog(3);
        this.outer.closeTrackInfoToasts();
        this.outer.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, never null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All track fields are assigned before prepareTrackInfo, the toast and dialog 2 run.
        this.outer.prepareTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.toastTrackInfo();
        this.outer.showDialog(2);
    }
}
