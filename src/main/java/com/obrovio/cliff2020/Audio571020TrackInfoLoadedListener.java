/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, ends the pending lookup,
 * fills the activity's track-info fields from the item and, when present, the TrackInfo, then
 * opens dialog 2. The shoutcast text is always blanked on this path.
 */
package com.obrovio.cliff2020;

final class Audio571020TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio571020 audio;
  final AudioItem item;

  Audio571020TrackInfoLoadedListener(Audio571020 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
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
    audio.updateTrackInfoViews();
    // Set before showDialog(2), so the flag is already true when the dialog is requested.
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    // Dialog 3 was removed first, so only dialog 2 remains shown.
    audio.showDialog(2);
  }
}
