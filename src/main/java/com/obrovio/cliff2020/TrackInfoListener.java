package com.obrovio.cliff2020;

/**
 * Receives the tags read by an AssetInfoTask or RemoteInfoTask, once per task, on the UI thread.
 */
public interface TrackInfoListener {
    /**
     * @param info the tags, or null when no tags could be read
     */
    void onTrackInfo(TrackInfo info);
}
