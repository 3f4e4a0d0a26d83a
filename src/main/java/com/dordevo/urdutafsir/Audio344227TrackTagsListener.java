/*
 * Receives fetched tags for one audio item and fills the activity's track-info fields, title and
 * description from the item and artist, album and year from the result, then clears the pending
 * load state and opens the track-info dialog.
 */
package com.dordevo.urdutafsir;

final class Audio344227TrackTagsListener implements TrackInfoListener {

	final Audio344227 activity;
	final AudioItem item;
	
	Audio344227TrackTagsListener(Audio344227 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfoReceived(TrackInfo result) {
		activity.removeDialog(Audio344227.DIALOG_GETTING_TRACK_INFO);
		activity.infoLoadTask = null;
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			// A null result still opens the dialog, with these three fields empty.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(Audio344227.DIALOG_TRACK_INFO);
	}
}
