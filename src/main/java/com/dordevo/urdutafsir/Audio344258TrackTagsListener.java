/*
 * Fills the screen's track-info fields from the tags read for an item, blanking artist, album and
 * year when none were read, then shows the info dialog.
 */
package com.dordevo.urdutafsir;

final class Audio344258TrackTagsListener implements TrackInfoListener {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258TrackTagsListener(Audio344258 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		// Shown last, after every field, including the cleared pending item, is set.
		audio.showDialog(2);
	}
}
