package com.obrovio.cliff2020;

/**
 * Fills the track info from the item alone, leaving artist, album, year and shoutcast empty.
 */
final class Audio571009ShowTrackInfoRunnable implements Runnable {
    final Audio571009 outer;
    final AudioItem item;

    Audio571009ShowTrackInfoRunnable(Audio571009 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.closeTrackInfoToasts();
        // Here the toast is shown before the track fields are reset, unlike the listener path.
        this.outer.toastTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.prepareTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
