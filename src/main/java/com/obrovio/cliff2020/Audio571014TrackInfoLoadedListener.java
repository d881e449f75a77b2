package com.obrovio.cliff2020;

// Once an anonymous class of Audio571014
final class Audio571014TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio571014 this$0;
  final AudioItem val$item;

  Audio571014TrackInfoLoadedListener(Audio571014 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info still shows the dialog, with artist, album and year set to empty strings rather
    // than null.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Cleared on every call so no earlier value carries over into this dialog.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
