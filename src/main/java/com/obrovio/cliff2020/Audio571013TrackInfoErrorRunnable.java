/*
 * Handles a failed track-info lookup for Audio571013 by dropping the progress dialog and telling
 * the user with a toast.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a toast shown, and no track info dialog is opened.
 */
final class Audio571013TrackInfoErrorRunnable implements Runnable {

	private final Audio571013 audio;

	Audio571013TrackInfoErrorRunnable(Audio571013 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The progress dialog is removed through its named constant before the toast is shown.
		audio.removeDialog(Audio571013.DIALOG_PROGRESS_TRACK_INFO);
		Toast.makeText(audio,
		               R.string.unable_to_get_track_info,
		               Toast.LENGTH_LONG).show();
	}
}
