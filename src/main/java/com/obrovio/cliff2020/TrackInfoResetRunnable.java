package com.obrovio.cliff2020;

/**
 * <p>Runnable that shows the track info dialog for a track with only the track's own title and description
 *    filled in.</p>
 */
final class TrackInfoResetRunnable implements Runnable {
    private final Audio571011 owner;
    private final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner the audio571011 instance that invokes this TrackInfoResetRunnable
     * @param track the track whose info is shown
     */
    TrackInfoResetRunnable(Audio571011 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoLoading();
        // Unlike TrackInfoLoadedListener, prepareTrackInfoView runs before the fields are
        // assigned.
        owner.prepareTrackInfoView();
        owner.trackInfoTitle = item.title;
        // No track info is used, so every field apart from title and description is blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
