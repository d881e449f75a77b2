package com.obrovio.cliff2020;

final class Audio571021ShowTrackInfoRunnable implements Runnable {
    final Audio571021 outer;
    final AudioItem item;

    Audio571021ShowTrackInfoRunnable(Audio571021 audio571021, AudioItem audioitem) {
        outer = audio571021;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: only the item's title and description are filled, and all
        // other fields are blank.
        outer.removeDialog(3);
        outer.hideWaitCursor();
        outer.setupTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
