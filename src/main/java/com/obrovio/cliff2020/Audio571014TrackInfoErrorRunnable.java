/*
 * Failure path for Audio571014: removes dialog 3 and shows a long toast; no field changes and
 * dialog 2 stays closed.
 */
package com.obrovio.cliff2020;

import android.widget.Toast;

// Once an anonymous class of Audio571014
final class Audio571014TrackInfoErrorRunnable
  implements Runnable
{
  final Audio571014 audio;

  Audio571014TrackInfoErrorRunnable(Audio571014 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
