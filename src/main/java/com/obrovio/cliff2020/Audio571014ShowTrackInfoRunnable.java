package com.obrovio.cliff2020;

// Once an anonymous class of Audio571014
final class Audio571014ShowTrackInfoRunnable
  implements Runnable
{
  final Audio571014 this$0;
  final AudioItem val$item;

  Audio571014ShowTrackInfoRunnable(Audio571014 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    // Same fields as the track-info listener, but all lookup fields are blank. Only title and
    // description come from the item.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
