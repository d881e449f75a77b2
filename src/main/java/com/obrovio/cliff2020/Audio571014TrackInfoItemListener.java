/*
 * Passes one item's ShoutcastInfoTask outcome to Audio571014: results go to showTrackInfo, and
 * some errors record the URL.
 */
package com.obrovio.cliff2020;

// Once an anonymous class of Audio571014
final class Audio571014TrackInfoItemListener
  implements ShoutcastInfoTask.ResultListener
{
  final Audio571014 audio;
  final AudioItem item;

  Audio571014TrackInfoItemListener(Audio571014 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 record the URL in lastBadUrl. Every other code is ignored.
    switch (code)
    {
    // Example: code -2 returns here and lastBadUrl keeps its old value.
    default:
      return;
    case -1:
    case -3:
      audio.lastBadUrl = url;
      return;
    }
  }

  @Override
  public final void onResult(ListenerStats result)
  {
    // The item fixed at construction is paired with the result, which may be null.
    audio.showTrackInfo(item, result);
  }
}
