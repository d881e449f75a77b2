/*
 * Links a ShoutcastInfoTask to Audio571022 for the item bound at construction. onResult forwards
 * the stats unchanged, and onError writes the activity's single lastBadHtml field, so a later -1
 * or -3 error overwrites an earlier one.
 */
package com.obrovio.cliff2020;

/**
 * Callback for the listener-stats lookup of one track. It shows the stats, or records the bad
 * HTML.
 */
final class Audio571022TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final Audio571022 activity;

    final AudioItem item;

    Audio571022TrackInfoItemListener(final Audio571022 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats listenerStats) {
        this.activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // The HTML is kept only for codes -3 and -1. Other error codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
