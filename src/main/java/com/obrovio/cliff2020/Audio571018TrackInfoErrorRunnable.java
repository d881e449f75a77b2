/*
 * Failure path for Audio571018: removes dialog 3 and shows a long toast, leaving the track fields
 * and dialog 2 untouched.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

final class Audio571018TrackInfoErrorRunnable
  implements Runnable
{
  final Audio571018 audio;

  Audio571018TrackInfoErrorRunnable(Audio571018 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
