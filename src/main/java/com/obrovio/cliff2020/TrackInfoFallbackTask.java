/*
 * Shows dialog 2 with only the item's own title and description, leaving the artist, album, year
 * and Shoutcast fields blank.
 */
package com.obrovio.cliff2020;

final class TrackInfoFallbackTask implements Runnable {
	final Audio571012 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio571012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideProgress();
        audio.resetTrackInfoState();
        // The fields are filled before applyTrackInfoFields runs, so it sees these values.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
