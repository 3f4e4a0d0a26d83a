package com.dordevo.urdutafsir;

/**
 * Told when the cache status of a track changes
 */
public interface StatusListener {
    /**
     * Called with the track's file name and the status it has now.
     */
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
