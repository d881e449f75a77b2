package com.obrovio.cliff2020;

final class Audio571018$17
  implements TrackInfoListener
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018$17(Audio571018 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio571018.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;

    // With no track info, artist, album and year become empty strings rather than keeping values
    // from an earlier item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }

    // Shoutcast text is always cleared here, whatever trackInfo holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio571018.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio571018.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
