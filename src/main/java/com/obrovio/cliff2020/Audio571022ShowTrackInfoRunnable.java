/*
 * Fallback display step for Audio571022 when a track has no fetched info. It relies on the
 * activity's clearTrackInfo, prepareTrackInfoDialog and updateTrackInfoViews, called in that order
 * around the field assignments.
 */
package com.obrovio.cliff2020;

/**
 * Shows the track-info dialog with only the item's title and description, and all other fields
 * blank.
 */
final class Audio571022ShowTrackInfoRunnable implements Runnable {
    final Audio571022 activity;

    final AudioItem item;

    Audio571022ShowTrackInfoRunnable(final Audio571022 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The pending lookup is cleared before the fields are assigned.
        this.activity.clearTrackInfo();
        // The loaded-info listener prepares the dialog after the views are updated. This path
        // prepares it before any field is assigned.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views read these fields, so they are assigned first.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
