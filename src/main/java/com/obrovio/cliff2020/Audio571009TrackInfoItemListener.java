/*
 * Receives the outcome of a ShoutcastInfoTask for one item: a result goes on to showTrackInfo, and
 * an error may record the returned html on the activity.
 */
package com.obrovio.cliff2020;

final class Audio571009TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final Audio571009 activity;
    final AudioItem item;

    Audio571009TrackInfoItemListener(Audio571009 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats metadata) {
        // showTrackInfo posts its work to the activity's handler, so this may run on any thread; a
        // null result still shows the item's own title.
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int err) {
        // Only errors -3 and -1 store the returned html. Any other error leaves lastTrackHtml as
        // it was.
        if (err == -3 || err == -1) {
            this.activity.lastTrackHtml = html;
        }
    }
}
