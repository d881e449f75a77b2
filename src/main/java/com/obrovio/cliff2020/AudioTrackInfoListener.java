/*
 * Fills an Audio571013's shared track fields when a track-info lookup finishes, then shows its
 * track info dialog. Title and description always come from the AudioItem. Artist, album and year
 * come from the TrackInfo, or become empty strings when it is null.
 */
package com.obrovio.cliff2020;

// Fills the track info from the TrackInfo if there is one, else from the AudioItem.
final class AudioTrackInfoListener implements TrackInfoListener {

	private final AudioItem item;
	private final Audio571013 audio;

	AudioTrackInfoListener(Audio571013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		// The finished fetch is cleared first, as showTrackInfo does.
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
		// Emptied on every call, so no value from an earlier track is left in place before
		// lookForShoutcastInfo runs.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// After the fields are set, the dialog is put back to its top.
		audio.lookForShoutcastInfo();
		audio.showingTrackInfo = true;
		// showingTrackInfo must be set before the dialog is reset and shown.
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
