/*
 * Base type for the track-info lookups, with two helpers their background work shares. readTags
 * copies four metadata fields from a MediaMetadataRetriever into a TrackInfo. release frees the
 * retriever and swallows the IOException that release declares.
 */
package com.obrovio.cliff2020;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the track-info lookups (ShoutcastInfoTask, AssetInfoTask, RemoteInfoTask): a
 * screen keeps the running one in a single field so that it can cancel it. A task delivers its
 * result on the UI thread; a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The title, artist, album and year tags of the retriever's data source, or null when it has
     * none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Tags that are null or empty don't count, so a source with none of the four yields null
        // rather than an empty TrackInfo; a listener receives that null as "no tags".
        return info.hasTitle() || info.hasArtist() || info.hasAlbum() || info.hasYear() ? info : null;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Only read from, so nothing is lost.
        }
    }
}
