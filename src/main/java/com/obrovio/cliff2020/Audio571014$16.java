package com.obrovio.cliff2020;

// Annonymous class
final class Audio571014$16
  implements BaseAudio571014.ItemListener
{
  final Audio571014 this$0;
  final AudioItem val$item;

  Audio571014$16(Audio571014 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -1 and -3 record the URL in lastBadUrl. Every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
      this.this$0.lastBadUrl = url;
      return;
    }
  }

  @Override
  public final void onItemChanged(ItemResult result)
  {
    Audio571014.access$3300(this.this$0, this.val$item, result);
  }
}
