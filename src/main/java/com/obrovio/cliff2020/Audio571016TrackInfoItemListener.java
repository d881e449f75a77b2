/*
 * Both callbacks act only on the activity and item given at construction.
 */
package com.obrovio.cliff2020;

/**
 * Forwards track-info results for one item to the activity.
 */
final class Audio571016TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Audio571016 activity;
    Audio571016TrackInfoItemListener(Audio571016 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        // showTrackInfo posts to the activity's handler, so this can be called from any thread.
        activity.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only responses with code -1 or -3 are kept as the last track HTML. Others are ignored.
        if (code == -1 || code == -3) {
            // Example: code -3 stores html, code -2 leaves lastTrackHtml as it was.
            this.activity.lastTrackHtml = html;
        }
    }
}
