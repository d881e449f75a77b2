/*
 * A Runnable that reopens the owner's track-info dialog with only the item's title and
 * description. It removes dialog 3, resets the track-info fields, leaves the others blank,
 * refreshes the views and shows dialog 2.
 */
package com.obrovio.cliff2020;

final class Audio571015ClearTrackInfoTask implements Runnable
{
	private final Audio571015 owner;
	private final AudioItem item;
	
	Audio571015ClearTrackInfoTask(Audio571015 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

};
