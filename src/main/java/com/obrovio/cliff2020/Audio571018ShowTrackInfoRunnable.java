/*
 * Shows Audio571018's info dialog without a lookup result, filling it from the item alone.
 */
package com.obrovio.cliff2020;

final class Audio571018ShowTrackInfoRunnable
  implements Runnable
{
  final Audio571018 audio;
  final AudioItem item;

  Audio571018ShowTrackInfoRunnable(Audio571018 audio, AudioItem item)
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
    // Dialog 3 is removed and the lookup ended before anything else.
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // Runs before the fields are set, unlike in the loaded listener.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called once every field holds its new value.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
