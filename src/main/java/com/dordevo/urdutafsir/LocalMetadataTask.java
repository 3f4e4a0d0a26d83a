/*
 * Reads a track's tags in the background from params[0] through TrackInfo.read, then passes the
 * result to the listener, which gets null when the source can't be read.
 */
package com.dordevo.urdutafsir;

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
        final String url;

        url = params[0];
        return TrackInfo.read(retriever -> {
            // The prefix test is case-sensitive; remote URLs take the overload with headers, given
            // here as an empty map.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfoReceived(result);
    }
}
