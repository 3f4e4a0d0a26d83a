package com.dordevo.urdutafsir;

import com.dordevo.urdutafsir.CacheItem.CacheStatus;

/**
 * The audio cache's index: what is stored for each track URL
 */
public interface MetadataTask {
    CacheItem getItem(String url);

    String getDirectory();

    void setStatusListener(StatusListener listener);

    void setIndex(String url, int index);

    void setStatusAt(String url, int index, CacheStatus status);

    void setStatus(String url, CacheStatus status);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean contains(String url);

    // True if the track's file has been downloaded
    boolean isCached(String url);

    CacheStatus getStatus(String url);

    String getPath(String url);

    String getFileName(String url);

    String createPath(String url);
}
