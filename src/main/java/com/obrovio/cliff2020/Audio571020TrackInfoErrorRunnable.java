/*
 * Runs the failure path of a track-info lookup on the activity, swapping dialog 3 for a long toast
 * saying the info could not be fetched.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571020TrackInfoErrorRunnable
  implements Runnable
{
  final Audio571020 audio;

  Audio571020TrackInfoErrorRunnable(Audio571020 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
