package com.dordevo.urdutafsir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL
 */
public class LocalMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url;
        MediaMetadataRetriever retriever;
        TrackInfo info;

        url = params[0];
        retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            info = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The track can't be read
            info = null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfoReceived(result);
    }
}
