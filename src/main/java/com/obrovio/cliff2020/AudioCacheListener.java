package com.obrovio.cliff2020;

/**
 * Marks the audio cache service; no member is used.
 */
public interface AudioCacheListener
{
}
