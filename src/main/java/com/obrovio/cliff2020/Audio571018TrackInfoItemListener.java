/*
 * Passes one item's ShoutcastInfoTask outcome to Audio571018: results go to showTrackInfoAsync,
 * and errors -1 and -3 record the html.
 */
package com.obrovio.cliff2020;

final class Audio571018TrackInfoItemListener
  implements ShoutcastInfoTask.ResultListener
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018TrackInfoItemListener(Audio571018 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    // A null result is passed on unchanged.
    this.audio.showTrackInfoAsync(this.item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Codes -3 and -1 leave the switch and reach the assignment below; any other code returns
    // first. Example: -2 keeps lastBadHtml as it was.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = html;
  }
}
