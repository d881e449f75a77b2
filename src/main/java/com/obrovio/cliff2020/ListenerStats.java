/*
 * A plain holder of one stream's listener counts, bitrate and song title, filled in field by
 * field, with one shared instance that means no statistics.
 */
package com.obrovio.cliff2020;

/**
 * The listener statistics a stream's server reports.
 */
public class ListenerStats {
    /**
     * Every count is 0 and the title is empty, so the shared instance reads as offline.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    /** 0 when the stream is offline. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare with ==.
     */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /**
     * The song the stream is playing; "" when unknown, never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
