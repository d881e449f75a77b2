/*
 * Receives a ShoutcastInfoTask outcome for one item. Stats go to the activity's showTrackInfo
 * together with that item, and some errors leave their HTML in the activity's lastBadHtml.
 */
package com.obrovio.cliff2020;

final class Audio571020TrackInfoItemListener
  implements ShoutcastInfoTask.ResultListener
{
  final Audio571020 audio;
  final AudioItem item;

  Audio571020TrackInfoItemListener(Audio571020 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    audio.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -1 and -3 fall through to record the HTML. -2 and any other code are ignored.
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    audio.lastBadHtml = html;
  }
}
