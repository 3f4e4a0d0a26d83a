package com.dordevo.urdutafsir;

import android.widget.Toast;

final class Audio344264Closure19 implements Runnable {
	final Audio344264 owner;
	
	Audio344264Closure19(Audio344264 $owner) {
		owner = $owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
