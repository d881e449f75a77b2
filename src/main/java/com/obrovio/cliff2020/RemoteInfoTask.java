/*
 * Reads a remote track's metadata in doInBackground. It opens the URL with a
 * MediaMetadataRetriever, passes it to the inherited readTags, and hands it to release on every
 * path. onPostExecute then gives the result, or null after a runtime failure, to the
 * TrackInfoListener.
 */
package com.obrovio.cliff2020;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL, and hands them to the listener; null
 * when none could be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot reach or read.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
