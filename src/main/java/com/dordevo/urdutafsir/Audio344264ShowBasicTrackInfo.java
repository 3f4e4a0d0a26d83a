/*
 * Runnable that shows an item's track-info dialog with only its title and description, after
 * closing the getting-info dialog and dropping the metadata task and pending item.
 */
package com.dordevo.urdutafsir;

final class Audio344264ShowBasicTrackInfo implements Runnable {
	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264ShowBasicTrackInfo(Audio344264 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio344264.DIALOG_GETTING_TRACK_INFO);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Shown last so the dialog sees every field set.
		owner.showDialog(Audio344264.DIALOG_TRACK_INFO);
	}
}
