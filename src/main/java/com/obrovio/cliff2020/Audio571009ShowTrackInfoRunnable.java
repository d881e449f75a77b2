/*
 * Shows the info dialog when no lookup result is used: removes dialog 3, ends the pending lookup,
 * fills title and description from the item, resets the scroll and opens dialog 2.
 */
package com.obrovio.cliff2020;

/**
 * Fills the track info from the item alone, leaving artist, album, year and shoutcast empty.
 */
final class Audio571009ShowTrackInfoRunnable implements Runnable {
    final Audio571009 activity;
    final AudioItem item;

    Audio571009ShowTrackInfoRunnable(Audio571009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removed first so the progress dialog never stays under the info dialog.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the track fields are set, unlike the listener path.
        this.activity.prepareTrackInfoDialog();
        // Only title and description come from the item; the other four fields are blanked so
        // nothing from an earlier track remains.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll goes back to 0 once the fields are set.
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        // showingTrackInfo is already true when dialog 2 opens.
        this.activity.showDialog(2);
    }
}
