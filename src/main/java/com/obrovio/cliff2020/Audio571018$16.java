package com.obrovio.cliff2020;

final class Audio571018$16
  implements ShoutcastInfoTask.ResultListener
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018$16(Audio571018 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    Audio571018.access$3300(this.audio, this.item, stats);
  }

  @Override
  public final void onError(String response, int code)
  {
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = response;
  }
}
