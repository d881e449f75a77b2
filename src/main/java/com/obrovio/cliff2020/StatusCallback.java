/*
 * Callback for cache records; it receives the record's key and its new CacheItem state.
 */
package com.obrovio.cliff2020;

/**
 * Told when a cache record changes state.
 */
public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
