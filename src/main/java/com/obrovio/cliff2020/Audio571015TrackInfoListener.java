/*
 * Shows the track details received for one AudioItem in the owner's track-info dialog. Dialog 3 is
 * removed, title and description come from the item, and artist, album and year come from the
 * TrackInfo, or are blank when it is null. Dialog 2 is shown after the views refresh.
 */
package com.obrovio.cliff2020;

final class Audio571015TrackInfoListener implements TrackInfoListener
{
	private final Audio571015 owner;
	private final AudioItem item;
	
	Audio571015TrackInfoListener(Audio571015 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
};
