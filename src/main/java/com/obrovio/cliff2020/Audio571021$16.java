package com.obrovio.cliff2020;

final class Audio571021$16 implements Callbacks.ItemListener {
    final Audio571021 outer;
    final AudioItem item;

    Audio571021$16(Audio571021 audio571021, AudioItem audioitem) {
        outer = audio571021;
        item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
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
