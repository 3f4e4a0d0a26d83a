package com.dordevo.urdutafsir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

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

    /** Reads the tags of the track the source gives the retriever, or null when it can't be read */
    static TrackInfo read(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever;

        retriever = new MediaMetadataRetriever();
        try {
            source.accept(retriever);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The track can't be read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }
}
