/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344258ShowTrackInfoFailure implements Runnable {
	final Audio344258 audio;
	Audio344258ShowTrackInfoFailure(Audio344258 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
