/*
 * ShoutcastInfoTask callback for one Audio571021 item. Results go to showTrackInfo, which posts
 * its work to the main thread, so onResult may be called from any thread.
 */
package com.obrovio.cliff2020;

final class Audio571021TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final Audio571021 activity;
    final AudioItem item;

    Audio571021TrackInfoItemListener(Audio571021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the message as lastBadHtml; every other error code is dropped.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }
}
