/*
 * When run, closes the owner's getting-track-info dialog and shows a long toast saying track info
 * couldn't be fetched.
 */
package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344264ShowTrackInfoFailure implements Runnable {
	final Audio344264 owner;
	
	Audio344264ShowTrackInfoFailure(Audio344264 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio344264.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
