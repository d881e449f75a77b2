/*
 * Holds the track-info state that the listener and runnable classes in this package write
 * directly. showTrackInfo builds a title and a listener-statistics text from a ListenerStats
 * result and shows dialog 2; clearTrackInfo ends the pending lookup, and prepareTrackInfo resets
 * the scroll position before a dialog opens. Fields are package-private so those classes can set
 * them before calling showDialog(2).
 */
package com.obrovio.cliff2020;

import android.app.Activity;
import android.os.Handler;

/**
 * Only the members that this activity's four track-info pieces call; the rest of the activity is
 * missing, so it has no layout and nothing opens it.
 */
public class Audio571009 extends Activity {
    /**
     * The track whose info is being fetched and its lookup; both are cleared once the info is
     * shown.
     */
    AudioItem pendingTrack;
    /**
     * Reset to null by clearTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set to 0 by prepareTrackInfo before each info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true just before dialog 2 opens.
     */
    boolean showingTrackInfo;
    /** The html of the last stream whose statistics failed with code -1 or -3. */
    volatile String lastTrackHtml;
    /** Created with the constructing thread's Looper, so posted runnables run on the main thread. */
    private final Handler handler = new Handler();

    /**
     * Posted to the handler, so callers on any thread can use it. The song title from the stats
     * goes below the item title, separated by two line separators.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Runs at once on the calling thread, before the posted work, so the lookup counts as
        // finished even while the dialog is still waiting.
        clearTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed before the info dialog is shown.
                removeDialog(3);

                String shoutcast = "";
                // An identity check: only null or the very instance from ListenerStats.empty()
                // counts as no statistics.
                if (stats != null && stats != ListenerStats.empty()) {
                    String separator = System.getProperty("line.separator");
                    // Example: title "Morning", song "Song A" and separator "\n" give
                    // "Morning\n\nSong A"; an empty song title leaves "Morning".
                    trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;

                    // A nonzero online value shows the online status.
                    shoutcast += getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                    // Current and unique listener counts share one line.
                    shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator;
                    shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator;
                    shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + separator;
                    // The bitrate line ends the text, with no trailing separator.
                    shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }

                // Without statistics this is empty, which clears text from an earlier track.
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are always blank on this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                prepareTrackInfo();

                showingTrackInfo = true;
                // showingTrackInfo is set before the dialog opens.
                showDialog(2);
            }
        });
    }

    /** The lookup is over: forgets its task and track. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** A new info dialog starts at the top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** No written activity has a counterpart, and it reads no field: empty. */
    void prepareTrackInfoDialog() {
    }
}
