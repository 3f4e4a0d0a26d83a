package com.dordevo.urdutafsir;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year, read from the track's own tags
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    // Reads the tags from a retriever that has its data source set; missing tags become ""
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }
}
