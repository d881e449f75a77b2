/*
 * Fills Audio571014's track-info fields for one item from a TrackInfo result, then opens dialog 2.
 */
package com.obrovio.cliff2020;

// Once an anonymous class of Audio571014
final class Audio571014TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio571014 audio;
  final AudioItem item;

  Audio571014TrackInfoLoadedListener(Audio571014 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 goes and the lookup is cleared before any field changes.
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year set to empty strings rather
    // than null.
    if (info != null)
    {
      // Copied as they stand from the result.
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // Cleared on every call so no earlier value carries over into this dialog.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Runs after every field is set.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // Called after showingTrackInfo is true and right before dialog 2 opens.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
