package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344227Closure19 implements Runnable {

	final Audio344227 activity;

	Audio344227Closure19(Audio344227 audio) {
		activity = audio;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
