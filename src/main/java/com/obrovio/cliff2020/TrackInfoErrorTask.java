/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio571012 audio;
	
	TrackInfoErrorTask(Audio571012 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
