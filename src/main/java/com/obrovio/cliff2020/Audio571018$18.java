package com.obrovio.cliff2020;

final class Audio571018$18
  implements Runnable
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018$18(Audio571018 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Fallback that shows the info dialog with only the item's title and description; every other
   * field is cleared.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio571018.access$5300(this.audio);
    Audio571018.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio571018.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
