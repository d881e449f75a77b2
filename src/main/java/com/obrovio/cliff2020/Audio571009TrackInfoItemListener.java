package com.obrovio.cliff2020;

final class Audio571009TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final Audio571009 outer;
    final AudioItem item;

    Audio571009TrackInfoItemListener(Audio571009 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ListenerStats metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int err) {
        // Only errors -3 and -1 store the returned html. Any other error leaves lastTrackHtml as
        // it was.
        if (err == -3 || err == -1) {
            this.outer.lastTrackHtml = html;
        }
    }
}
