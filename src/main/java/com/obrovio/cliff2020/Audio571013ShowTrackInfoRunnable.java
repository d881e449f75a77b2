/*
 * Shows the info dialog for an item without a lookup result, filling only title and description
 * before opening the track-info dialog.
 */
package com.obrovio.cliff2020;

/**
 * Fallback that shows track info from the AudioItem alone.
 */
final class Audio571013ShowTrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Audio571013 audio;

	Audio571013ShowTrackInfoRunnable(Audio571013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removes the progress dialog through its named constant.
		audio.removeDialog(Audio571013.DIALOG_PROGRESS_TRACK_INFO);
		audio.clearTrackInfo();
		// Reset here comes before the fields are set, unlike in the TrackInfo listener.
		audio.resetTrackInfoDialog();

		// Only what the AudioItem knows.
		//
		audio.trackTitle = item.title;
		// The four lookup fields are blanked so no value from an earlier track is shown.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		// Called once every field is set and before showingTrackInfo becomes true and the dialog
		// opens.
		audio.lookForShoutcastInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio571013.DIALOG_TRACK_INFO);
	}
}
