/*
 * Runnable that swaps dialog 3 for the track-info dialog 2, showing only the item's title and
 * description and blanking the other fields.
 */
package com.dordevo.urdutafsir;

final class Audio344258ShowBasicTrackInfo implements Runnable {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258ShowBasicTrackInfo(Audio344258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Clears the pending lookup so it no longer counts as running.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
