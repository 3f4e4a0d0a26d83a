/*
 * Reads the tags of a bundled track. doInBackground has TrackInfo.read point its retriever at the
 * asset's byte range, closes the descriptor and returns the result. onPostExecute then hands that
 * result to the listener.
 */
package com.dordevo.urdutafsir;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd;
        TrackInfo info;

        fd = params[0];
        // The offset and length are needed because an asset descriptor can cover a slice of a
        // larger file.
        info = TrackInfo.read(retriever -> retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()));
        try {
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfoReceived(result);
    }
}
