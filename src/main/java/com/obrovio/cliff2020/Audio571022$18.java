package com.obrovio.cliff2020;

/**
 * Shows the track-info dialog with only the item's title and description, and all other fields
 * blank.
 */
final class Audio571022$18 implements Runnable {
    final Audio571022 activity;

    final AudioItem item;

    Audio571022$18(final Audio571022 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Clearing before assignment keeps fields from an earlier track out of this dialog.
        Audio571022.clearTrackInfo(this.activity);
        Audio571022.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views read these fields, so they are assigned first.
        Audio571022.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
