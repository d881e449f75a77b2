/*
 * Receives one item's TrackInfo and shows it in Audio571018's dialog 2.
 */
package com.obrovio.cliff2020;

final class Audio571018TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018TrackInfoLoadedListener(Audio571018 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog goes and the lookup is ended before any field is written.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;

    // With no track info, artist, album and year become empty strings rather than keeping values
    // from an earlier item.
    if (trackInfo != null)
    {
      // Copied from the result as they stand.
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
    // Runs after all six fields are set.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Called after showingTrackInfo is true and just before dialog 2 opens.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
