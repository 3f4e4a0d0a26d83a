package com.dordevo.urdutafsir;

final class Audio344258Closure17 implements TrackInfoListener {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258Closure17(Audio344258 a, AudioItem it) {
		super();
		audio = a;
		item = it;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo i) {
		audio.removeDialog(3);
		Audio344258.access$5100(audio);
		audio.trackInfoTitle = item.title;
		if(i != null) {
			audio.trackInfoArtist = i.artist;
			audio.trackInfoAlbum = i.album;
			audio.trackInfoYear = i.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio344258.access$4900(audio);
		audio.showingTrackInfo = true;
		Audio344258.access$5300(audio);
		audio.showDialog(2);
	}
}
