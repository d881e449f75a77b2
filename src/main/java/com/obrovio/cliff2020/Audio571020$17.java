package com.obrovio.cliff2020;

final class Audio571020$17
  implements TrackInfoListener
{
  final Audio571020 audio;
  final AudioItem item;

  Audio571020$17(Audio571020 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio571020.access$5300(audio);
    audio.trackInfoTitle = item.title;
    // With no track info, the fields are blanked so values from a previously shown item are not
    // displayed.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio571020.access$5100(audio);
    audio.showingTrackInfo = true;
    Audio571020.access$5500(audio);
    // Dialog 3 was removed first, so only dialog 2 remains shown.
    audio.showDialog(2);
  }
}
