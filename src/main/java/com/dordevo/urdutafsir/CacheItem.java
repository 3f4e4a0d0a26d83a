package com.dordevo.urdutafsir;

/**
 * What the audio cache knows about one track
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    // Where the downloaded file is (or will be) kept
    public String path = "";
    // True once the track's file has been downloaded
    public boolean downloaded;
    // The stored position in the track
    public int index;

    /**
     * The item of a track that is not in the cache
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
