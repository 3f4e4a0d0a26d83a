package com.dordevo.urdutafsir;

/**
 * Receives the result of an AssetMetadataTask or LocalMetadataTask on the main thread
 */
public interface TrackInfoListener {

    // The track's information, or null if the track could not be read
    void onTrackInfoReceived(TrackInfo result);
}
