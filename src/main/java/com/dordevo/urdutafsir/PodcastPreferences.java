package com.dordevo.urdutafsir;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The playback settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_STREAM_MODE = "stream_mode";

    private PodcastPreferences() {}

    /** The kept stream mode, STREAM when none is kept */
    public static StreamMode getStreamMode(Context context) {
        final SharedPreferences preferences;

        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        return StreamMode.valueOf(preferences.getString(KEY_STREAM_MODE, StreamMode.STREAM.name()));
    }
}
