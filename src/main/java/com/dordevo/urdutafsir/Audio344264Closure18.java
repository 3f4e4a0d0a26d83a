package com.dordevo.urdutafsir;

final class Audio344264Closure18 implements Runnable {
	final Audio344264 owner;
	final AudioItem item;
	
	Audio344264Closure18(Audio344264 $owner, AudioItem $item) {
		owner = $owner;
		item = $item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio344264.access$5100(owner);
		Audio344264.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio344264.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
