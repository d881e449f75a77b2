/*
 * Receives track info for one AudioItem and shows it in dialog 2. Title and description come from
 * the item, and artist, album and year come from the lookup.
 */
package com.obrovio.cliff2020;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio571012 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio571012 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideProgress();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank. Shoutcast
        // is blank in both cases.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.applyTrackInfoFields();

        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(2);
	}
}
