package com.obrovio.cliff2020;

/**
 * <p>ResultListener that passes a retrieved item for a track on to its {@link Audio571011} owner, and remembers the
 *    message of certain errors.</p>
 */
final class TrackInfoItemListener implements ShoutcastInfoTask.ResultListener {
    private final Audio571011 owner;
    private final AudioItem item;

    /**
     * Constructor.
     * @param owner Audio571011 instance that invokes this TrackInfoItemListener
     * @param track track whose info is requested
     */
    TrackInfoItemListener(Audio571011 owner, AudioItem track) {
        this.owner = owner;
        this.item = track;
    }

    /**
     * Hands the retrieved item to the owner together with the track.
     */
    @Override
    public final void onResult(final ListenerStats stats) {
        // Passes both the track this listener was created for and the fetched result.
        owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the message:
        if (statusCode == -3 || statusCode == -1) {
            // Other status codes leave lastBadHtml holding its previous message.
            owner.lastBadHtml = html;
        }
    }
}
