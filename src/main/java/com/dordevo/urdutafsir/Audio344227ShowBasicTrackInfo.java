/*
 * Runnable that shows an item's track-info dialog from the item alone, with artist, album, year
 * and stream fields blanked and the pending load cleared.
 */
package com.dordevo.urdutafsir;

final class Audio344227ShowBasicTrackInfo implements Runnable {

	final Audio344227 activity;
	final AudioItem item;
	
	Audio344227ShowBasicTrackInfo(Audio344227 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(Audio344227.DIALOG_GETTING_TRACK_INFO);
		activity.infoLoadTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Shown last, so every field is set before the dialog is built.
		activity.showDialog(Audio344227.DIALOG_TRACK_INFO);
	}
}
