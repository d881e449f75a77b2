package com.obrovio.cliff2020;

// Fills the track info from the TrackInfo if there is one, else from the AudioItem.
final class Audio571013$17 implements TrackInfoListener {

	private final AudioItem item;
	private final Audio571013 audio;

	Audio571013$17(Audio571013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Cleared first so fields not set below keep no values from a previous track.
		audio.clearTrackInfo();

		// The title always comes from the AudioItem, even when TrackInfo is given.
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			// Empty strings rather than null, as in the no-TrackInfo Runnable.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// Started after the fields are set, with trackShoutcast still empty.
		audio.lookForShoutcastInfo();
		audio.showingTrackInfo = true;
		// showingTrackInfo must be set before the dialog is reset and shown.
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
