/*
 * A mutable record of one cache entry: its keep flag, file path, state and saved position, with a
 * factory for an empty record and a copy method.
 */
package com.obrovio.cliff2020;

/**
 * One cache record, kept per URI key by AudioCacheMap.
 */
public class CacheItem
{
    /**
     * Download or playback state of a record
     */
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        STOPPED, PAUSED
    }

    /**
     * The "keep cached" flag
     */
    public boolean cached;

    /**
     * Local file path, or empty
     */
    public String filePath = "";

    public CacheState state = CacheState.NONE;

    /**
     * Saved playback position; 0 when reset
     */
    public int position;


    /**
     * Record for an untracked key: not cached, no state and no path
     *
     * @return  New empty record
     */
    public static CacheItem empty()
    {
        return(new CacheItem());
    }


    /**
     * Copies every field one by one, so later writes to the copy leave this record unchanged; the
     * path String and the state enum are immutable and can be shared.
     */
    final CacheItem copy()
    {
        CacheItem   item = new CacheItem();
        item.cached = cached;
        item.filePath = filePath;
        item.state = state;
        item.position = position;
        return(item);
    }
}
