/*
 * Shows Audio571014's info dialog from the item alone: removes dialog 3, ends the lookup, runs
 * prepareTrackInfoDialog, sets the fields, then updateTrackInfoViews and dialog 2.
 */
package com.obrovio.cliff2020;

// Once an anonymous class of Audio571014
final class Audio571014ShowTrackInfoRunnable
  implements Runnable
{
  final Audio571014 audio;
  final AudioItem item;

  Audio571014ShowTrackInfoRunnable(Audio571014 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // Runs before any field is set, the reverse of the loaded listener's order.
    audio.prepareTrackInfoDialog();
    // Same fields as the track-info listener, but all lookup fields are blank. Only title and
    // description come from the item.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Called after all six fields are set.
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    // showingTrackInfo is set first, so it is true when dialog 2 opens.
    audio.showDialog(2);
  }
}
