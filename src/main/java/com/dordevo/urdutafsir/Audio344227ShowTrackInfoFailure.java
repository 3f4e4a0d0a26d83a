/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast saying the
 * track information could not be fetched.
 */
package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344227ShowTrackInfoFailure implements Runnable {

	final Audio344227 activity;

	Audio344227ShowTrackInfoFailure(Audio344227 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio344227.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
