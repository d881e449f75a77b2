/*
 * Passes a ShoutcastInfoTask's callbacks for one AudioItem on to Audio571013. Every result, null
 * included, goes to showTrackInfo with that item. For codes -1 and -3, onError stores the text it
 * receives in lastBadHtml.
 */
package com.obrovio.cliff2020;

/**
 * Passes results for the item given at construction to showTrackInfo. Errors only touch
 * lastBadHtml.
 */
final class ShoutcastInfoListener implements ShoutcastInfoTask.ResultListener {

	private final AudioItem item;
	private final Audio571013 audio;

	ShoutcastInfoListener(Audio571013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ListenerStats stats) {
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Keep the response of these failures.
		if (statusCode == -3 ||
		    statusCode == -1) {
			// Any other status code leaves lastBadHtml as it was.
			audio.lastBadHtml = html;
		}
	}
}
