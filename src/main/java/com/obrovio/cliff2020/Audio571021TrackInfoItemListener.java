package com.obrovio.cliff2020;

final class Audio571021TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    final Audio571021 outer;
    final AudioItem item;

    Audio571021TrackInfoItemListener(Audio571021 audio571021, AudioItem audioitem) {
        outer = audio571021;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats itemresult) {
        outer.showTrackInfo(item, itemresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message as lastBadHtml; every other error code is dropped.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
