package com.obrovio.cliff2020;

import android.widget.Toast;

// Once an anonymous class of Audio571014
final class Audio571014TrackInfoErrorRunnable
  implements Runnable
{
  final Audio571014 this$0;

  Audio571014TrackInfoErrorRunnable(Audio571014 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
