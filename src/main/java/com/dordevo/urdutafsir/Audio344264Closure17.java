package com.dordevo.urdutafsir;

final class Audio344264Closure17 implements TrackInfoListener {
	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264Closure17(Audio344264 $owner, AudioItem $item) {
		owner = $owner;
		item = $item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		owner.removeDialog(3);
		Audio344264.access$5100(owner);
		owner.trackInfoTitle = item.title;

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
		Audio344264.access$4900(owner);
		owner.showingTrackInfo = true;
		Audio344264.access$5300(owner);
		owner.showDialog(2);
	}
}
