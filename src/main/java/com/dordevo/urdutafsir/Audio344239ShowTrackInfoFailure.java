/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying the track information
 * could not be fetched.
 */
package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344239ShowTrackInfoFailure implements Runnable {

    final Audio344239 activity;

    Audio344239ShowTrackInfoFailure(Audio344239 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
