package com.obrovio.cliff2020;

/**
 * <p>TrackInfoListener implementation that fills in and shows the track info dialog once track info is received.</p>
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio571011 owner;
    private final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner the audio571011 instance that invokes this TrackInfoLoadedListener
     * @param track the track whose info is loaded
     */
    TrackInfoLoadedListener(Audio571011 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    /**
     * Invoked with the received track info, or null if there is none; the fields taken from it are left
     * empty in that case.
     * @param trackInfo track info fields, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clears dialog 3 and the loading state before filling in the fields.
        owner.removeDialog(3);
        owner.clearTrackInfoLoading();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before refreshing and showing dialog 2, so it displays these values.
        // prepareTrackInfoView runs after the refresh here.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoView();
        owner.showDialog(2);
    }
}
