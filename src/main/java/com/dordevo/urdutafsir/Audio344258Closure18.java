package com.dordevo.urdutafsir;

final class Audio344258Closure18 implements Runnable {
	final Audio344258 audio;
	private final AudioItem item;
	Audio344258Closure18(Audio344258 a, AudioItem it) {
		super();
		audio = a;
		item = it;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio344258.access$5100(audio);
		Audio344258.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio344258.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
