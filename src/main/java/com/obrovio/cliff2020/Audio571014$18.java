package com.obrovio.cliff2020;

// Annonymous class
final class Audio571014$18
  implements Runnable
{
  final Audio571014 this$0;
  final AudioItem val$item;

  Audio571014$18(Audio571014 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio571014.access$5300(this.this$0);
    Audio571014.access$5500(this.this$0);
    // Same fields as the track-info listener, but all lookup fields are blank. Only title and
    // description come from the item.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio571014.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
