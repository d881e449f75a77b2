/*
 * Runs a fallback display of one item's track info on the activity. It closes dialog 3, ends the
 * pending lookup, fills the activity's shared track-info fields from the item alone and opens
 * dialog 2.
 */
package com.obrovio.cliff2020;

final class Audio571020ShowTrackInfoRunnable
  implements Runnable
{
  final Audio571020 audio;
  final AudioItem item;

  Audio571020ShowTrackInfoRunnable(Audio571020 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast are cleared, so dialog 2 shows only this item's title and
    // description.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Called only after all six fields hold this item's values.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
