package com.dordevo.urdutafsir;

final class Audio344239Closure18 implements Runnable {

    final Audio344239 activity;
    final AudioItem item;
    
    Audio344239Closure18(Audio344239 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audio344239.access$5100(activity);
        Audio344239.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio344239.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
