package com.obrovio.cliff2020;

/**
 * Forwards track-info results for one item to the activity.
 */
final class TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final AudioItem item;
    final Audio571016 activity;
    TrackInfoItemListener(Audio571016 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Audio571016.access$3300(activity, this.item, listenerStats);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only responses with code -1 or -3 are kept as the last track HTML. Others are ignored.
        if (i == -1 || i == -3) {
            this.activity.lastTrackHtml = s;
        }
    }
}
