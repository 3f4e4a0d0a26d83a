package com.dordevo.urdutafsir;

final class Audio344227Closure18 implements Runnable {

	final Audio344227 activity;
	final AudioItem item;
	
	Audio344227Closure18(Audio344227 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio344227.access$5100(activity);
		Audio344227.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio344227.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
