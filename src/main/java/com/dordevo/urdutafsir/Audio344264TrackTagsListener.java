/*
 * Takes the result of a track info lookup for one audio item, closes the waiting dialog, fills the
 * owner's track info fields and opens the track info dialog.
 */
package com.dordevo.urdutafsir;

final class Audio344264TrackTagsListener implements TrackInfoListener {
	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264TrackTagsListener(Audio344264 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		owner.removeDialog(Audio344264.DIALOG_GETTING_TRACK_INFO);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog: artist, album and year become empty, while title
		// and description come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum  = info.album;
			owner.trackInfoYear   = info.year;

		} else {
			// failed to get track info, at least display the title we have
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(Audio344264.DIALOG_TRACK_INFO);
	}
}
