/*
 * Reads an audio asset's metadata off the caller's thread and passes the resulting TrackInfo, or
 * null, to the listener given at construction.
 */
package com.obrovio.cliff2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, which must be stored uncompressed so that it opens as a file
 * descriptor, and hands them to the listener; null when none could be read. The descriptor is
 * closed.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's bytes out of the file that holds it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a file it cannot read.
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Only read from, so nothing is lost.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener receives null when reading failed, and must handle it.
        listener.onTrackInfo(info);
    }
}
