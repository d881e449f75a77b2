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
    // Duration 1 equals Toast.LENGTH_LONG, so the message stays up longer.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
