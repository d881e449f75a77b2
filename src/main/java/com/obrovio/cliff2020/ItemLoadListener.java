/*
 * Passes Shoutcast info for one AudioItem to the Audio571012 screen, which shows it through
 * showTrackInfo.
 */
package com.obrovio.cliff2020;

import com.obrovio.cliff2020.ShoutcastInfoTask.ResultListener;

final class ItemLoadListener implements ResultListener {
	final Audio571012 audio;
	final AudioItem item;

	ItemLoadListener(Audio571012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
    	audio.showTrackInfo(item, result);
    }
    
	@Override
	public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastHtml; every other error is
        // ignored.
        switch (status) {
        case -3:
        case -1:
            audio.lastHtml = html;
            break;
        default:
            break;
        }
    }
}
